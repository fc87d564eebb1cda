/*
 * Intercepts reads, inside an Activity, of JSONObject, String and int fields annotated with
 * InjectExtra. Each advice first lets the read happen. If the field holds its default (null or 0),
 * the advice returns the intent extra named by the annotation instead. The field itself is never
 * assigned, so the lookup repeats on every read while the field stays unset.
 */
package pt.sapo.android.pay.aspects;

import android.app.Activity;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.Conversions;
import org.json.JSONObject;

import pt.sapo.mobile.android.sapokit.annotation.InjectExtra;

@Aspect
public class ExtraInjector {

	@Around("(this(activity) && (get(JSONObject *.*) && @annotation(annot)))")
	public JSONObject aroundJsonExtra(Activity activity, InjectExtra annot, ProceedingJoinPoint pjp) {

		try {

			JSONObject result = (JSONObject) pjp.proceed();
			if (result == null) {
				try {
					// Any exception while parsing, such as a malformed extra, yields an empty
					// object, so this advice never returns null.
					result = new JSONObject(activity.getIntent().getStringExtra(annot.value()));
				} catch (Exception e) {
					result = new JSONObject();
				}
			}
			return result;

		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	@Around("(this(activity) && (get(String *.*) && @annotation(annot)))")
	public String aroundStringExtra(Activity activity, InjectExtra annot, ProceedingJoinPoint pjp) {

		try {

			String result = (String) pjp.proceed();

			if (result == null) {
				result = activity.getIntent().getStringExtra(annot.value());
			}
			return result;

		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	@Around("(this(activity) && (get(int *.*) && @annotation(annot)))")
	public int aroundIntExtra(Activity activity, InjectExtra annot, ProceedingJoinPoint pjp) {

		try {

			int result = Conversions.intValue(pjp.proceed());

			// Zero counts as unset, so a field deliberately holding 0 is replaced by the extra,
			// and a missing extra gives 0 again.
			if (result == 0) {
				result = activity.getIntent().getIntExtra(annot.value(), 0);
			}
			return result;

		} catch (Throwable e) {
			throw rethrow(e);
		}

	}

	// Rethrows the throwable as is, without wrapping checked exceptions
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked Throwable through; the RuntimeException return type
		// only lets callers write throw rethrow(e), since nothing is ever returned.
		throw (T) thrown;
	}

}
