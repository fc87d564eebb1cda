/*
 * Around-advice closure from the AspectJ runtime. When run, it calls the fragment's showCcDialog
 * body with the fragment from its arguments and these values from stored state: the BigDecimal
 * amount (index 1), two strings (indices 2 and 3) and an int unboxed from index 4.
 */
package pt.sapo.android.pay.ui.topLevel;

import java.math.BigDecimal;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ShowCcDialogClosure extends AroundClosure {
    public ShowCcDialogClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.showCcDialog_aroundBody36((TopUp.TopUpFragment) args[0], (BigDecimal) state[1], (String) state[2], (String) state[3], Conversions.intValue(state[4]));
        return null;
    }
}
