package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

/**
 * Carries the activity in state[0] into the background run of subscribePf.
 */
public class SubscribePfClosure extends AroundClosure {
	
	public SubscribePfClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.subscribePfAround((BuyQr) state[0]);
		return null;
	}

}
