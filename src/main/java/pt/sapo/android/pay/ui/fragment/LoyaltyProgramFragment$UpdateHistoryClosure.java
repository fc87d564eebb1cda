/*
 * Closure that refreshes the empty view: it reads the fragment from element 0 of the arguments
 * given to run, not from its captured state.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$UpdateHistoryClosure extends AroundClosure {
    public LoyaltyProgramFragment$UpdateHistoryClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        LoyaltyProgramFragment.updateHistoryBody((LoyaltyProgramFragment) args[0]);
        return null;
    }
}
