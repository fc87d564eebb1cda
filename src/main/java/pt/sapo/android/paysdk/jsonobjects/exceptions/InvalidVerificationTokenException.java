/*
 * Distinct PayException type for its own catch clause; the ErrorObject constructor resolves the
 * message through the context, and the other constructor copies an existing exception.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class InvalidVerificationTokenException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public InvalidVerificationTokenException(Context context, ErrorObject error) {
		super(context, error);
	}
	public InvalidVerificationTokenException(PayException excetion) {
		super(excetion);
	}
}
