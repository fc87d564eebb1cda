/*
 * Shows the success dialog when the RunOnUiThread advice proceeds, taking the Register from the
 * advice arguments and passing it to showMessageAndLeaveBody.
 */
package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;

public class ShowMessageAndLeaveClosure extends AroundClosure {
    public ShowMessageAndLeaveClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Register.showMessageAndLeaveBody((Register) args[0]);
        return null;
    }
}
