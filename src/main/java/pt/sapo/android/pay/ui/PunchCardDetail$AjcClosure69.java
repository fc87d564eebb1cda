/*
 * AspectJ around closure whose run calls PunchCardDetail.error_aroundBody68 with the instance from
 * run's first argument slot and the String from state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure69 extends AroundClosure {
    public PunchCardDetail$AjcClosure69(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.error_aroundBody68((PunchCardDetail) _pc[0],
                (String) _state[1]);
        return null;
    }

}
