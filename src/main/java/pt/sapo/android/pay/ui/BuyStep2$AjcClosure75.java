/*
 * Lets AspectJ around advice proceed into the updateAmountFromTypeSix body, taking the activity
 * from run's arguments and the String from state slot 1.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure75 extends AroundClosure {
    public BuyStep2$AjcClosure75(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Run's first argument supplies the BuyStep2 instance, and the stored state supplies the
        // String.
        BuyStep2.updateAmountFromTypeSix_aroundBody74((BuyStep2) args[0], (String) state[1]);
        return null;
    }
}
