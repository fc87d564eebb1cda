/*
 * AspectJ around closure whose run calls PunchCardDetail.getPunchCardDetail_aroundBody26 on the
 * instance in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure27 extends AroundClosure {
    public PunchCardDetail$AjcClosure27(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getPunchCardDetail_aroundBody26((PunchCardDetail) this.state[0]);
        return null;
    }

}
