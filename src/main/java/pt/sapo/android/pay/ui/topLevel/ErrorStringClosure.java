/*
 * Around-advice closure from the AspectJ runtime for the String error overload. When run, it takes
 * the fragment from its arguments and the message text from stored state index 1.
 */
package pt.sapo.android.pay.ui.topLevel;

import org.aspectj.runtime.internal.AroundClosure;

public class ErrorStringClosure extends AroundClosure {
    public ErrorStringClosure(Object[] args) {
        super(args);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        TopUp.TopUpFragment.error_aroundBody40((TopUp.TopUpFragment) args[0], (String) state[1]);
        return null;
    }
}
