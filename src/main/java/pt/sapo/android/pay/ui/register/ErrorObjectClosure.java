/*
 * Forwards a deferred error-dialog request to Register.showErrorDialog, taking the activity from
 * the advice arguments and the message and ErrorObject from captured state slots 1 and 2.
 */
package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class ErrorObjectClosure extends AroundClosure {
    public ErrorObjectClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Object[] state = this.state;
        Register.showErrorDialog((Register) args[0], (String) state[1], (ErrorObject) state[2]);
        return null;
    }
}
