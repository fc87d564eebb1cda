/*
 * AspectJ around closure whose run calls PunchCardDetail.updateStamps_aroundBody72 on the instance
 * in the first slot of run's argument array, returning null.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure73 extends AroundClosure {
    public PunchCardDetail$AjcClosure73(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.updateStamps_aroundBody72((PunchCardDetail) _pc[0]);
        return null;
    }

}
