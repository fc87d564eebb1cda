/*
 * AspectJ around closure whose run calls PunchCardDetail.markAsFav_aroundBody44 on the instance
 * stored in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure45 extends AroundClosure {
    public PunchCardDetail$AjcClosure45(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.markAsFav_aroundBody44((PunchCardDetail) this.state[0]);
        return null;
    }

}
