// Replacement of the maker's toolkit, written from its callers: runs methods annotated
// @annotation.Background on a worker thread. The weaver applies the @Around advice to the classes
// in source form; the hand-woven classes call the ajc$around method below with their closure.
package pt.sapo.mobile.android.sapokit.aspect;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.runtime.internal.AroundClosure;

import pt.sapo.mobile.android.sapokit.common.Log;

@Aspect
public class Background {

	private static final String TAG = "Background";

	public static Background ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new Background();
	}

	public static Background aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_Background", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "sapokit-background");
			thread.setDaemon(true);
			return thread;
		}
	});

	@Around("execution(@pt.sapo.mobile.android.sapokit.annotation.Background * *(..))")
	public Object aroundBackground(final ProceedingJoinPoint pjp) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					pjp.proceed();
				} catch (Throwable t) {
					Log.e(TAG, "background method failed: " + pjp.getSignature(), t);
				}
			}
		});
		return null;
	}

	public void ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(final AroundClosure closure) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					closure.run(new Object[0]);
				} catch (Throwable t) {
					Log.e(TAG, "background method failed", t);
				}
			}
		});
	}

	private void execute(Runnable work) {
		executor.execute(work);
	}
}
