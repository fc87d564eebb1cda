/*
 * Base for DeattachMobileException and DeattachMobileTpaException, so catching it covers both; it
 * is built from an ErrorObject and context, or copied.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class SessionTokenException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public SessionTokenException(Context context, ErrorObject error) {
		super(context, error);
	}
	public SessionTokenException(PayException excetion) {
		super(excetion);
	}
	
}
