/*
 * Closure for around advice: when the advice runs it, it calls cancelSubscriptionOuterCall on the
 * fragment captured as element 0 of its state array.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$CancelSubscriptionClosure extends AroundClosure {
    public LoyaltyProgramFragment$CancelSubscriptionClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        LoyaltyProgramFragment.cancelSubscriptionOuterCall((LoyaltyProgramFragment) this.state[0]);
        return null;
    }
}
