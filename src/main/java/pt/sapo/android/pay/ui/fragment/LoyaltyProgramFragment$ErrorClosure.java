/*
 * Closure that shows the error dialog: it passes the fragment taken from run's arguments and the
 * message captured at state index 1 to errorBody.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$ErrorClosure extends AroundClosure {
    public LoyaltyProgramFragment$ErrorClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        Object[] state = this.state;
        LoyaltyProgramFragment.errorBody((LoyaltyProgramFragment) args[0], (String) state[1]);
        return null;
    }
}
