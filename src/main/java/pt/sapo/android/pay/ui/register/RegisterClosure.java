/*
 * Runs a registration for the Background aspect, taking the Register from slot 0 of its captured
 * state rather than from the advice arguments.
 */
package pt.sapo.android.pay.ui.register;

import org.aspectj.runtime.internal.AroundClosure;

public class RegisterClosure extends AroundClosure {
    public RegisterClosure(Object[] state) {
        super(state);
    }

    @Override
    public Object run(Object[] args) {
        Register.registerWithProgress((Register) this.state[0]);
        return null;
    }
}
