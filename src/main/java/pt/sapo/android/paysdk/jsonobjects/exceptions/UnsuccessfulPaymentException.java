/*
 * Extends ResourceNotFoundException, so handlers for that type also catch it; it is built from an
 * ErrorObject and context, or copied.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class UnsuccessfulPaymentException extends ResourceNotFoundException {

	private static final long serialVersionUID = 1L;
	
	public UnsuccessfulPaymentException(Context context, ErrorObject error) {
		super(context, error);
	}
	public UnsuccessfulPaymentException(PayException excetion) {
		super(excetion);
	}
	
}
