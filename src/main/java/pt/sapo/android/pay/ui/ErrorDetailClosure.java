/*
 * Runs BuyQr's detailed error dialog, taking the activity from params[0] passed to run and the
 * message and ErrorObject from state[1] and state[2].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class ErrorDetailClosure extends AroundClosure {
	
	public ErrorDetailClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.errorBody((BuyQr) params[0], ((java.lang.String) state[1]), ((ErrorObject) state[2]));
		return null;
	}

}
