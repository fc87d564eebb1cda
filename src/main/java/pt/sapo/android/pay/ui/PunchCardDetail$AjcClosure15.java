/*
 * AspectJ around closure whose run calls PunchCardDetail.getLpDetail_aroundBody14 on the instance
 * stored in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure15 extends AroundClosure {
    public PunchCardDetail$AjcClosure15(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getLpDetail_aroundBody14((PunchCardDetail) this.state[0]);
        return null;
    }

}
