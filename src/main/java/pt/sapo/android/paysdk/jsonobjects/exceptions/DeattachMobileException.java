/*
 * Subtype of SessionTokenException, so handlers that catch SessionTokenException also receive it;
 * it is built from an ErrorObject with a context, or copied from a PayException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class DeattachMobileException extends SessionTokenException {

	private static final long serialVersionUID = 1L;
	
	public DeattachMobileException(Context context, ErrorObject error) {
		super(context, error);
	}
	
	public DeattachMobileException(PayException excetion) {
		super(excetion);
	}
	
}
