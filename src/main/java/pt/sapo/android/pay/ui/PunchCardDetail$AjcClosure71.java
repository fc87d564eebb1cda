/*
 * AspectJ around closure whose run calls the no-argument PunchCardDetail.error_aroundBody70 on the
 * instance in the first slot of run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure71 extends AroundClosure {
    public PunchCardDetail$AjcClosure71(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.error_aroundBody70((PunchCardDetail) _pc[0]);
        return null;
    }

}
