/*
 * Server failure exception built from a status code, a Throwable or an ErrorObject; the first two
 * go through dummy error objects from ErrorObject, then all reach the ErrorObject constructor.
 */
package pt.sapo.android.paysdk.jsonobjects.exceptions;

import android.content.Context;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class ServerErrorException extends PayException {

	private static final long serialVersionUID = 1L;
	
	public ServerErrorException(Context context, int statusCode) {
		this(context, ErrorObject.getDummyErrorObject(statusCode));
	}
	
	public ServerErrorException(Context context, Throwable throwable) {
		this(context, ErrorObject.getDummyErrorObject());
		// initCause is allowed here because the chained constructors set no cause, and the
		// throwable stays reachable through getCause.
		initCause(throwable);
	}
	
	public ServerErrorException(Context context, ErrorObject error) {
		super(context, error);
	}
	
	public ServerErrorException(PayException excetion) {
		super(excetion);
	}
	
}
