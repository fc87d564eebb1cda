// Stand-in for the maker's analytics library, written from its callers: when a method annotated
// @Timestamp ends, logs how long it took since the toolkit's Timestamp advice noted its start and,
// when it ran on a Context (a screen), keeps a "timing" hit in memory (see SapoAnalytics). The
// weaver applies the @After advice to the classes in source form; the hand-woven classes call the
// ajc$after method below.
package pt.sapo.android.sapokit.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

import pt.sapo.mobile.android.sapokit.aspect.Timestamp;

@Aspect
public class AnalyticsTimestamp {

	public static AnalyticsTimestamp ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new AnalyticsTimestamp();
	}

	public static AnalyticsTimestamp aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_sapokit_analytics_AnalyticsTimestamp", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@After("execution(@pt.sapo.mobile.android.sapokit.annotation.Timestamp * *(..))")
	public void afterTimestamp(JoinPoint jp) {
		end(jp.getThis(), jp.getStaticPart());
	}

	public void ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(Object target, JoinPoint.StaticPart jp) {
		end(target, jp);
	}

	private static void end(Object target, JoinPoint.StaticPart jp) {
		long elapsed = Timestamp.aspectOf().end(target, jp);
		String method = jp.getSignature().toShortString();
		Log.d("AnalyticsTimestamp", method + " took " + elapsed + " ms");
		if (target instanceof Context && elapsed >= 0) {
			Map<String, String> hit = new HashMap<String, String>();
			hit.put("metric", "timing");
			hit.put("screen", target.getClass().getName());
			hit.put("method", method);
			hit.put("elapsed", String.valueOf(elapsed));
			SapoAnalytics.getInstance((Context) target).record(hit);
		}
	}
}
