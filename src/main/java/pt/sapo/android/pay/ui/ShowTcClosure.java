/*
 * Shows BuyQr's programme terms dialog, taking the activity from params[0] passed to run and the
 * programme details from state[1].
 */
package pt.sapo.android.pay.ui;

import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;

public class ShowTcClosure extends AroundClosure {
	
	public ShowTcClosure(Object[] state) {
	    super(state);
    }

	public Object run(Object[] params) { 
		Object[] state = this.state;
		BuyQr.showTcBody((BuyQr) params[0], ((PunchCardObject.PunchCardElementObject) state[1]));
		return null;
	}

}
