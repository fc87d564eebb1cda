// Replacement of the maker's toolkit, written from its callers: runs methods annotated
// @annotation.RunOnUiThread on the main looper (at once when already there, else posted), and the
// calls on views made in the body of a @Background method (the first commit's woven closures for
// setEnabled, setRefreshing and setOnItemClickListener calls show that such calls were advised). The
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

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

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

	/** A call on a view from a background method runs on the main looper; the caller waits for it. */
	@Around("call(* android.view.View+.*(..)) && withincode(@pt.sapo.mobile.android.sapokit.annotation.Background * *(..))")
	public Object aroundViewCall(final ProceedingJoinPoint pjp) throws Throwable {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			return pjp.proceed();
		}
		FutureTask<Object> call = new FutureTask<Object>(new Callable<Object>() {
			@Override
			public Object call() {
				try {
					return pjp.proceed();
				} catch (Throwable t) {
					throw unchecked(t);
				}
			}
		});
		new Handler(Looper.getMainLooper()).post(call);
		try {
			return call.get();
		} catch (ExecutionException e) {
			throw e.getCause();
		}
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
