/*
 * Carries the activity in state[0] and the optional token in state[1], then starts BuyQr's confirm
 * path.
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class ConfirmClosure extends AroundClosure {
	
	public ConfirmClosure(Object[] state) {
		super(state);
	}

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.confirmAround((BuyQr) state[0], ((java.lang.String) state[1]));
		return null;
	}

}
