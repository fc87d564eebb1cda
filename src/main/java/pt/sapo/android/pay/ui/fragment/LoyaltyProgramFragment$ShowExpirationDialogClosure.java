/*
 * Closure that shows the expiration dialog: it passes the fragment taken from run's arguments and
 * the message captured at state index 1 to showExpirationDialogBody.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$ShowExpirationDialogClosure extends AroundClosure {
    public LoyaltyProgramFragment$ShowExpirationDialogClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        Object[] state = this.state;
        LoyaltyProgramFragment.showExpirationDialogBody((LoyaltyProgramFragment) args[0], (String) state[1]);
        return null;
    }
}
