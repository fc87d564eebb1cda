/*
 * A second SessionTokenException subtype next to DeattachMobileException, so it is caught by the
 * same session-token handlers; it takes an ErrorObject and context, or copies a PayException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class DeattachMobileTpaException extends SessionTokenException {

	private static final long serialVersionUID = 1L;
	
	public DeattachMobileTpaException(Context context, ErrorObject error) {
		super(context, error);
	}
	
	public DeattachMobileTpaException(PayException excetion) {
		super(excetion);
	}
	
}
