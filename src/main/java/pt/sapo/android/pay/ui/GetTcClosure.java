/*
 * Runs BuyQr's terms fetch with its progress wrapping, taking the activity from state[0].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

public class GetTcClosure extends AroundClosure {
	
	public GetTcClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.getTcAround((BuyQr) state[0]);
		return null;
	}

}
