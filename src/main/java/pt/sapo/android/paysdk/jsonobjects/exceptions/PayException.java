/*
 * Base of the pay exceptions, pairing a message with an ErrorObject that is copied from another
 * PayException, taken from an ErrorObject whose message is resolved with a context, or defaulted
 * to a dummy when only text is given. A null error in the context constructor throws
 * NullPointerException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class PayException extends Exception {

	private static final long serialVersionUID = 1L;
	private ErrorObject error;
	
	
	public PayException(PayException excetion) {
		super(excetion.getMessage());
		error = excetion.getErrorObj();
	}
	
	public PayException(Context context,  ErrorObject error) {
		super(error.getErrorMessage(context));
		this.error = error;
	}
	public PayException(String msg) {
		super(msg);
		error = ErrorObject.getDummyErrorObject();
	}
	
	public ErrorObject getErrorObj(){
		return error;	
	}
}
