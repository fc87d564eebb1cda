/*
 * Lets AspectJ around advice proceed into the showCcDialog body, passing the activity from run's
 * arguments plus the BigDecimal, two Strings and an int from state slots 1 to 4.
 */
package pt.sapo.android.pay.ui;

import java.math.BigDecimal;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class BuyStep2$AjcClosure85 extends AroundClosure {
    public BuyStep2$AjcClosure85(Object[] args) {
        super(args);
    }

    public Object run(Object[] args) {
        Object[] state = this.state;
        // Slot 4 holds a boxed value, so Conversions.intValue unboxes it before the call.
        BuyStep2.showCcDialog_aroundBody84((BuyStep2) args[0], (BigDecimal) state[1], (String) state[2], (String) state[3], Conversions.intValue(state[4]));
        return null;
    }
}
