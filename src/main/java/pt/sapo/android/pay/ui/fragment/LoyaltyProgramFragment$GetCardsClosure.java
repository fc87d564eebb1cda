/*
 * Closure for around advice: when run, it calls getCardsOuterCall on the fragment captured as
 * element 0 of its state array.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$GetCardsClosure extends AroundClosure {
    public LoyaltyProgramFragment$GetCardsClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        LoyaltyProgramFragment.getCardsOuterCall((LoyaltyProgramFragment) this.state[0]);
        return null;
    }
}
