/*
 * AspectJ around closure whose run calls PunchCardDetail.setTitleOnAb_aroundBody56 with the
 * instance from run's first argument slot and the title String from state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure57 extends AroundClosure {
    public PunchCardDetail$AjcClosure57(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.setTitleOnAb_aroundBody56((PunchCardDetail) _pc[0],
                (String) _state[1]);
        return null;
    }

}
