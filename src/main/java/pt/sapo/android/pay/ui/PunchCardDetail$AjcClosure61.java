/*
 * AspectJ around closure whose run calls PunchCardDetail.cancelConfirmDialog_aroundBody60 on the
 * instance in the first slot of run's argument array, returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure61 extends AroundClosure {
    public PunchCardDetail$AjcClosure61(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.cancelConfirmDialog_aroundBody60((PunchCardDetail) _pc[0]);
        return null;
    }

}
