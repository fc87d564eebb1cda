/*
 * AspectJ around closure whose run calls PunchCardDetail.getTc_aroundBody10 on the instance stored
 * in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure11 extends AroundClosure {
    public PunchCardDetail$AjcClosure11(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getTc_aroundBody10((PunchCardDetail) this.state[0]);
        return null;
    }

}
