/*
 * PayException subtype built from an ErrorObject, with its message resolved through a context, or
 * copied from another PayException's message and error.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class PinTriesException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public PinTriesException(Context context, ErrorObject error) {
		super(context, error);
	}
	public PinTriesException(PayException excetion) {
		super(excetion);
	}
	
	
}
