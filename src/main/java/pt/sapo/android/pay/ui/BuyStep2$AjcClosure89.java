/*
 * Lets AspectJ around advice proceed into the showEditablePaymentDialog body, which takes only the
 * activity from run's first argument.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;

public class BuyStep2$AjcClosure89 extends AroundClosure {
    public BuyStep2$AjcClosure89(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.showTc_aroundBody88((BuyStep2) args[0], (PunchCardObject.PunchCardElementObject) state[1]);
        return null;
    }
}
