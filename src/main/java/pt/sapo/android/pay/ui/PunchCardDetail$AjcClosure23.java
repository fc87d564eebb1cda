/*
 * AspectJ around closure whose run calls PunchCardDetail.getSimpleCardDetail_aroundBody22 on the
 * instance in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure23 extends AroundClosure {
    public PunchCardDetail$AjcClosure23(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getSimpleCardDetail_aroundBody22((PunchCardDetail) this.state[0]);
        return null;
    }

}
