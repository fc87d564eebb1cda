/*
 * Closure that swaps one grid item: it passes the fragment taken from run's arguments and the
 * punch-card element captured at state index 1 to updateReclycleViewBody, which removes the
 * clicked item and inserts this one.
 */
package pt.sapo.android.pay.ui.fragment;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;

public class LoyaltyProgramFragment$UpdateReclycleViewClosure extends AroundClosure {
    public LoyaltyProgramFragment$UpdateReclycleViewClosure(Object[] args) {
        super(args);
    }

    public java.lang.Object run(Object[] args) {
        Object[] state = this.state;
        LoyaltyProgramFragment.updateReclycleViewBody((LoyaltyProgramFragment) args[0], (PunchCardObject.PunchCardElementObject) state[1]);
        return null;
    }
}
