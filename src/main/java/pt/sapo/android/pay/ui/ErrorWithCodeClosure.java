/*
 * Opens BuyQr's error result screen, taking the activity from params[0] passed to run and the
 * error and message from state[1] and state[2].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.bocalls.PTPay;

public class ErrorWithCodeClosure extends AroundClosure {
	
	public ErrorWithCodeClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.errorBody((BuyQr) params[0], ((PTPay.Error) state[1]), ((java.lang.String) state[2]));
		return null;
	}

}
