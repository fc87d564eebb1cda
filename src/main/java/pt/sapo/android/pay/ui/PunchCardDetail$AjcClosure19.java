/*
 * AspectJ around closure whose run calls PunchCardDetail.getCardDetailAndFillView_aroundBody18 on
 * the instance in state[0], ignoring run's argument array.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class PunchCardDetail$AjcClosure19 extends AroundClosure {
    public PunchCardDetail$AjcClosure19(Object[] state) {
        super(state);
    }

    public Object run(Object[] _pc) {
        PunchCardDetail.getCardDetailAndFillView_aroundBody18((PunchCardDetail) this.state[0]);
        return null;
    }

}
