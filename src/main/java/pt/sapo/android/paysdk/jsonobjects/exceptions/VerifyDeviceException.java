/*
 * PayException subtype holding an ErrorObject and its context-resolved message, or the message and
 * error copied from another PayException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class VerifyDeviceException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public VerifyDeviceException(Context context,  ErrorObject error) {
		super(context, error);
	}
	public VerifyDeviceException(PayException excetion) {
		super(excetion);
	}
}
