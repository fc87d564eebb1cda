/*
 * Shows a long Toast whenever a catch block inside this app's packages catches a Throwable while
 * running in an Activity instance. The advice runs before the catch body, so the catch block
 * cannot suppress the toast. The message depends on the exception type, and the toast is posted to
 * the UI thread.
 */
package pt.sapo.android.pay.aspects;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

import pt.sapo.android.pay.R;

@Aspect
public class ThrowableHandler {

	/**
	 * The single shared instance, created in the static initializer.
	 */
	public static ThrowableHandler ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new ThrowableHandler();
	}

	public static ThrowableHandler aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_pay_aspects_ThrowableHandler", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	// The advice as the hand-woven classes call it
	public void ajc$before$pt_sapo_android_pay_aspects_ThrowableHandler$1$fa445ae(final Activity activity, final Throwable t) {
		beforeHandlerInActivity(activity, t);
	}

	@Pointcut("(execution(* android.content.Context+.*(..)) && (this(context) && within(android.content.Context+)))")
	void contextRequest(Context context) {
	}

	/**
	 * A handler join point is entry to a catch clause, and args binds the caught exception.
	 */
	@Pointcut("(handler(java.lang.Throwable) && args(t))")
	void handlerRequest(Throwable t) {
	}

	@Pointcut("handlerRequest ( t ) && this ( context ) ")
	void handlerInContextRequest(Context context, Throwable t) {
	}

	@Pointcut("handlerRequest ( t ) && this ( activity ) ")
	void handlerInActivityRequest(final Activity activity, final Throwable t) {
	}

	/**
	 * Static code has no this, so catch blocks in static methods never match.
	 */
	@Before("(handlerInActivityRequest(activity, t) && within(pt.sapo.android.pay..*))")
	public void beforeHandlerInActivity(final Activity activity, final Throwable t) {
		// A caught SocketTimeoutException, which is an IOException, gives no_connection_2, while a
		// NullPointerException gives request_deny.
		final int message = t instanceof IOException ? R.string.no_connection_2 : R.string.request_deny;
		// The catch block may run off the UI thread, so the toast is posted to the UI thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
