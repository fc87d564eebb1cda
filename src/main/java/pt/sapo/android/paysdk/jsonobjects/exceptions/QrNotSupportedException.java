/*
 * Both context constructors take their message from the error_10016 string resource, while the
 * third copies another PayException's message and error object.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class QrNotSupportedException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public QrNotSupportedException(Context context) {
		super(ResourcesUtils.getStringResourceByName(context, "error_10016"));
	}
	
	public QrNotSupportedException(PayException excetion) {
		super(excetion);
	}
	
	public QrNotSupportedException(Context context, Exception excetion) {
		super(ResourcesUtils.getStringResourceByName(context, "error_10016"));
	}
	
	
	
}
