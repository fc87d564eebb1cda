/*
 * AspectJ around closure whose run calls PunchCardDetail.getPunchCardRewardCode_aroundBody32 on
 * the instance in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure33 extends AroundClosure {
    public PunchCardDetail$AjcClosure33(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getPunchCardRewardCode_aroundBody32((PunchCardDetail) this.state[0]);
        return null;
    }

}
