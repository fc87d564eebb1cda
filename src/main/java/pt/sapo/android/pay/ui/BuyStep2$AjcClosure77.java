/*
 * Lets AspectJ around advice proceed into the exitActivityWithOkResult body; run takes the
 * activity from its own arguments and unboxes state slot 1 with Conversions.booleanValue.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BuyStep2$AjcClosure77 extends AroundClosure {
    public BuyStep2$AjcClosure77(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        BuyStep2.exitActivityWithOkResult_aroundBody76((BuyStep2) args[0], Conversions.booleanValue(state[1]));
        return null;
    }
}
