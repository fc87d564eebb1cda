/*
 * Message comes from the resource resId through the context; as with any string-built
 * PayException, the error object is the dummy one.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

public class IncompleteRegistrationException extends PayException {
	private static final long serialVersionUID = 1L;

	public IncompleteRegistrationException(Context context, int resId) {
		super(context.getString(resId));
	}
	
	
}
