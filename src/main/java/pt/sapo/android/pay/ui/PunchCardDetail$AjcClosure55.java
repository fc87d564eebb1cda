/*
 * AspectJ around closure whose run calls PunchCardDetail.setBarcodeView_aroundBody54 on the
 * instance in the first slot of run's argument array, returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure55 extends AroundClosure {
    public PunchCardDetail$AjcClosure55(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.setBarcodeView_aroundBody54((PunchCardDetail) _pc[0]);
        return null;
    }

}
