/*
 * Forwards a deferred finish request to Register.goBackWithResultsBody, taking the activity from
 * the advice arguments and unboxing the result code kept in captured state slot 1.
 */
package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class GoBackWithResultsClosure extends AroundClosure {
    public GoBackWithResultsClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        Register.goBackWithResultsBody((Register) args[0], Conversions.intValue(state[1]));
        return null;
    }
}
