// Replacement of the maker's toolkit, written from its callers: notes when a method annotated
// @annotation.Timestamp starts; analytics.AnalyticsTimestamp takes the elapsed time when it ends.
// The weaver applies the @Before advice to the classes in source form; the hand-woven classes call
// the ajc$before method below.
package pt.sapo.mobile.android.sapokit.aspect;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

import pt.sapo.mobile.android.sapokit.common.Log;

@Aspect
public class Timestamp {

	private static final String TAG = "Timestamp";

	public static Timestamp ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new Timestamp();
	}

	public static Timestamp aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_aspect_Timestamp", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	/** Start times in ms, by (this, join point) of the runs not yet ended. */
	private final Map<List<Object>, Long> starts = new HashMap<List<Object>, Long>();

	@Before("execution(@pt.sapo.mobile.android.sapokit.annotation.Timestamp * *(..))")
	public void beforeTimestamp(JoinPoint jp) {
		start(jp.getThis(), jp.getStaticPart());
	}

	public void ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(Object target, JoinPoint.StaticPart jp) {
		start(target, jp);
	}

	private synchronized void start(Object target, JoinPoint.StaticPart jp) {
		Log.v(TAG, "start: " + jp.getSignature().toShortString());
		starts.put(Arrays.asList(target, jp), System.currentTimeMillis());
	}

	/** Ms since the run of jp on target started, -1 if no start was noted; forgets the start. */
	public synchronized long end(Object target, JoinPoint.StaticPart jp) {
		Long start = starts.remove(Arrays.asList(target, jp));
		return start == null ? -1 : System.currentTimeMillis() - start;
	}
}
