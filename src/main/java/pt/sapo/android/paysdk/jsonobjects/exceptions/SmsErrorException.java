/*
 * PayException subtype that carries an ErrorObject with a context-resolved message, or copies the
 * message and error of another PayException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class SmsErrorException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public SmsErrorException(Context context,  ErrorObject error) {
		super(context, error);
	}
	public SmsErrorException(PayException excetion) {
		super(excetion);
	}
	
	
}
