/*
 * AspectJ around closure whose run calls PunchCardDetail.cancelSubscription_aroundBody6 on the
 * instance stored in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure7 extends AroundClosure {
    public PunchCardDetail$AjcClosure7(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.cancelSubscription_aroundBody6((PunchCardDetail) this.state[0]);
        return null;
    }

}
