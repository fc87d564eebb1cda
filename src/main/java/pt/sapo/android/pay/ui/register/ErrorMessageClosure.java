/*
 * Forwards a deferred error-dialog request to Register.showErrorMessage, taking the activity from
 * the advice arguments and the message from captured state.
 */
package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;

public class ErrorMessageClosure extends AroundClosure {
    public ErrorMessageClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        Register.showErrorMessage((Register) args[0], (String) state[1]);
        return null;
    }
}
