/*
 * Also the base of UnsuccessfulPaymentException, so catching this type catches both; it is built
 * from an ErrorObject and context, or copied.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class ResourceNotFoundException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public ResourceNotFoundException(Context context, ErrorObject error) {
		super(context, error);
	}
	public ResourceNotFoundException(PayException excetion) {
		super(excetion);
	}
	
}
