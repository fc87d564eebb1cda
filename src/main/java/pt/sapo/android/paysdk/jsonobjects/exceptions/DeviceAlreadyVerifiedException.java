/*
 * Direct PayException subtype that lets callers tell this case apart by type; its message and
 * error object come from an ErrorObject, or from another PayException.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class DeviceAlreadyVerifiedException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public DeviceAlreadyVerifiedException(Context context, ErrorObject error) {
		super(context, error);
	}
	public DeviceAlreadyVerifiedException(PayException excetion) {
		super(excetion);
	}
}
