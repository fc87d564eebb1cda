/*
 * Shows BuyQr's plain problem dialog, taking the activity from params[0] passed to run and the
 * message from state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class ErrorMessageClosure extends AroundClosure {
	
	public ErrorMessageClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.errorBody((BuyQr) params[0], ((java.lang.String) state[1]));
		return null;
	}

}
