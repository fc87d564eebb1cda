/*
 * Lets AspectJ around advice proceed into the two-argument error body; the activity comes from
 * run's arguments, and the String and ErrorObject come from state slots 1 and 2.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class BuyStep2$AjcClosure83 extends AroundClosure {
    public BuyStep2$AjcClosure83(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.error_aroundBody82((BuyStep2) args[0], (String) state[1], (ErrorObject) state[2]);
        return null;
    }
}
