/*
 * AspectJ around closure whose run calls PunchCardDetail.getScView2Fields_aroundBody52 on the
 * instance in the first slot of run's argument array, returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure53 extends AroundClosure {
    public PunchCardDetail$AjcClosure53(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.getScView2Fields_aroundBody52((PunchCardDetail) _pc[0]);
        return null;
    }

}
