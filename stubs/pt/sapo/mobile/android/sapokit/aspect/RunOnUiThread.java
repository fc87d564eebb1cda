// Replacement of the maker's toolkit, written from its callers: runs methods annotated
// @annotation.RunOnUiThread on the main looper (at once when already there, else posted). The
// weaver applies the @Around advice to the classes in source form; the hand-woven classes call the
// ajc$around methods below for an Activity ($2) or a support Fragment ($3), and their closures read
// that target from args[0].
package pt.sapo.mobile.android.sapokit.aspect;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

@Aspect
public class RunOnUiThread {

	public static RunOnUiThread ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new RunOnUiThread();
	}

	public static RunOnUiThread aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@Around("execution(@pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread * *(..))")
	public Object aroundRunOnUiThread(final ProceedingJoinPoint pjp) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					pjp.proceed();
				} catch (Throwable t) {
					throw unchecked(t);
				}
			}
		});
		return null;
	}

	public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(Activity activity, AroundClosure closure) {
		proceedOnUiThread(activity, closure);
	}

	public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(Fragment fragment, AroundClosure closure) {
		proceedOnUiThread(fragment, closure);
	}

	private static void proceedOnUiThread(final Object target, final AroundClosure closure) {
		onUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					closure.run(new Object[] {target});
				} catch (Throwable t) {
					throw unchecked(t);
				}
			}
		});
	}

	private static void onUiThread(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
		} else {
			new Handler(Looper.getMainLooper()).post(work);
		}
	}

	private static RuntimeException unchecked(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		}
		return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
	}
}
