/*
 * Separate PayException type that callers can catch on its own, built either from an ErrorObject
 * and context or by copying an existing PayException's message and error.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class InsufficientTransactionValueException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public InsufficientTransactionValueException(Context context, ErrorObject error) {
		super(context, error);
	}
	
	public InsufficientTransactionValueException(PayException excetion) {
		super(excetion);
	}
}
