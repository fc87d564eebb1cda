/*
 * AspectJ around closure whose run calls PunchCardDetail.markAsNotFav_aroundBody48 on the instance
 * stored in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure49 extends AroundClosure {
    public PunchCardDetail$AjcClosure49(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.markAsNotFav_aroundBody48((PunchCardDetail) this.state[0]);
        return null;
    }

}
