/*
 * Lets AspectJ around advice proceed into the timeout alert body, passing the activity from run's
 * arguments and the Runnable held in state slot 1.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class BuyStep2$AjcClosure79 extends AroundClosure {
    public BuyStep2$AjcClosure79(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.showTimeoutAlertWithRetryOption_aroundBody78((BuyStep2) args[0], (Runnable) state[1]);
        return null;
    }
}
