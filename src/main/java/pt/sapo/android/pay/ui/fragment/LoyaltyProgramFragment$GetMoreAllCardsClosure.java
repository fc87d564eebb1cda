/*
 * Closure for around advice: when run, it calls getMoreAllCardsOuterCall on the fragment captured
 * as element 0 of its state array.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

public class LoyaltyProgramFragment$GetMoreAllCardsClosure extends AroundClosure {
    public LoyaltyProgramFragment$GetMoreAllCardsClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        LoyaltyProgramFragment.getMoreAllCardsOuterCall((LoyaltyProgramFragment) this.state[0]);
        return null;
    }
}
