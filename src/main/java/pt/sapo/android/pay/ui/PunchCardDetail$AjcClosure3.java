/*
 * AspectJ around closure whose run calls PunchCardDetail.setMenuItem_aroundBody2 on the instance
 * in the first slot of run's argument array, returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure3 extends AroundClosure {
    public PunchCardDetail$AjcClosure3(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.setMenuItem_aroundBody2((PunchCardDetail) _pc[0]);
        return null;
    }

}
