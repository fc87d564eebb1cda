/*
 * Runs BuyQr's programme opt-out with its progress wrapping, taking the activity from state[0].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class UnsubscribePfClosure extends AroundClosure {
	
	public UnsubscribePfClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.unsubscribePfAround((BuyQr) state[0]);
		return null;
	}

}
