/*
 * Lets AspectJ around advice proceed into BuyStep2's editable payment dialog logic through an
 * AroundClosure.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure87 extends AroundClosure {
    public BuyStep2$AjcClosure87(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // args[0] must be the BuyStep2 instance, and run returns null because the call yields
        // nothing.
        BuyStep2.showEditablePaymentDialog_aroundBody86((BuyStep2) args[0]);
        return null;
    }
}
