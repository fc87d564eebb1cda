/*
 * Finishes a successful BuyQr payment, taking the activity from params[0] passed to run and
 * unboxing the stamp flag stored in state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;

public class ExitActivityWithOkResultClosure extends AroundClosure {
	
	public ExitActivityWithOkResultClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.exitActivityWithOkResultBody((BuyQr) params[0], Conversions.booleanValue(state[1]));
		return null;
	}

}
