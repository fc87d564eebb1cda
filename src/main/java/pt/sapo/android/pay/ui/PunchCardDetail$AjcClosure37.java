/*
 * AspectJ around closure whose run calls PunchCardDetail.getFreeMeal_aroundBody36 on the instance
 * stored in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure37 extends AroundClosure {
    public PunchCardDetail$AjcClosure37(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getFreeMeal_aroundBody36((PunchCardDetail) this.state[0]);
        return null;
    }

}
