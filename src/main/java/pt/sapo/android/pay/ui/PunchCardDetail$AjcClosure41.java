/*
 * AspectJ around closure whose run calls PunchCardDetail.getStamp_aroundBody40 with the instance
 * from state[0] and the String from state[1], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure41 extends AroundClosure {
    public PunchCardDetail$AjcClosure41(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        Object[] _state = this.state;
        PunchCardDetail.getStamp_aroundBody40((PunchCardDetail) _state[0], (String) _state[1]);
        return null;
    }

}
