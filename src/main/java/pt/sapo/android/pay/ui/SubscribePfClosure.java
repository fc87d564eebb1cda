package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Carries the activity in state[0] into the background run of subscribePf.
 * Holds the activity in state[0] so the Background aspect can run the subscription.
 */
public class SubscribePfClosure extends AroundClosure {
	
	public SubscribePfClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		// BuyQr and PunchCardSubscribe both hand their subscription to this closure.
		if (state[0] instanceof PunchCardSubscribe) {
			PunchCardSubscribe.subscribePfEntry((PunchCardSubscribe) this.state[0]);
			return null;
		}
		BuyQr.subscribePfAround((BuyQr) state[0]);
		return null;
	}

}
