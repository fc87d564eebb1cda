/*
 * Around-advice closure from the AspectJ runtime for the int error overload. When run, it takes
 * the fragment from its arguments and the message resource id from stored state index 1, unboxed
 * by Conversions.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ErrorIntClosure extends AroundClosure {
    public ErrorIntClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.error_aroundBody38((TopUp.TopUpFragment) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
