/*
 * Distinct PayException type; the ErrorObject constructor takes its message through the context,
 * and the copy constructor reuses an existing exception's message and error.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class VerificationNeededException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public VerificationNeededException(Context context,  ErrorObject error) {
		super(context, error);
	}
	public VerificationNeededException(PayException excetion) {
		super(excetion);
	}
	
}
