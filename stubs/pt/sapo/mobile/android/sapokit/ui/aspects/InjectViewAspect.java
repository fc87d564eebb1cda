// Replacement of the maker's toolkit, written from its callers: after an Activity's
// setContentView, sets each field annotated @InjectView (in its class and superclasses) to the view
// with that id. The weaver applies the @After advice to the classes in source form; the hand-woven
// classes call the ajc$after method below.
package pt.sapo.mobile.android.sapokit.ui.aspects;

import android.app.Activity;

import java.lang.reflect.Field;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Aspect;

import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

@Aspect
public class InjectViewAspect {

	public static InjectViewAspect ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new InjectViewAspect();
	}

	public static InjectViewAspect aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	@After("call(void android.app.Activity+.setContentView(..)) && target(android.app.Activity)")
	public void afterSetContentView(JoinPoint jp) {
		inject((Activity) jp.getTarget());
	}

	public void ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(Activity activity) {
		inject(activity);
	}

	private static void inject(Activity activity) {
		for (Class<?> c = activity.getClass(); c != null && c != Activity.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				InjectView annotation = field.getAnnotation(InjectView.class);
				if (annotation != null) {
					field.setAccessible(true);
					try {
						field.set(activity, activity.findViewById(annotation.value()));
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			}
		}
	}
}
