/*
 * Wraps each execution of a void method annotated with the Background annotation in a progress
 * indicator, picking either a loading dialog or the host activity's own indeterminate progress bar
 * by host type. Fragment advice looks up the host activity: HomeTpa gets the dialog, other
 * TopLevelActivity hosts get the bar, and anything else runs with no indicator. Activity advice
 * skips Launcher and Transfer, uses the bar for Map and the dialog for the rest. Each show and
 * hide pair sits in try/finally, and all UI changes are posted to the UI thread.
 */
package pt.sapo.android.pay.aspects;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v4.app.Fragment;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.Map;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.paysdk.views.MarshmallowProgressDialog;

@Aspect
public class IndeterminateProgress {

	/**
	 * The single instance built in the static initializer; all advice runs on it, so the progress
	 * field is shared by every activity.
	 */
	public static IndeterminateProgress ajc$perSingletonInstance = null;
	private static Throwable ajc$initFailureCause;

	static {
		try {
			ajc$postClinit();
		} catch (Throwable e) {
			// Kept so aspectOf can report why the instance is missing.
			ajc$initFailureCause = e;
		}
	}

	private static void ajc$postClinit() {
		ajc$perSingletonInstance = new IndeterminateProgress();
	}

	public static IndeterminateProgress aspectOf() {
		if (ajc$perSingletonInstance == null) {
			throw new NoAspectBoundException("pt_sapo_android_pay_aspects_IndeterminateProgress", ajc$initFailureCause);
		}
		return ajc$perSingletonInstance;
	}

	public static boolean hasAspect() {
		return ajc$perSingletonInstance != null;
	}

	// Accessors for the hand-woven classes, which cannot reach the package-private methods
	public static void ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(IndeterminateProgress aspect, Activity activity, boolean show) {
		aspect.showProgress(activity, show);
	}

	public static void ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(IndeterminateProgress aspect, TopLevelActivity activity, boolean show) {
		aspect.showProgressBarIndeterminate(activity, show);
	}

	/**
	 * The one dialog currently held, or null; only setProgress replaces it.
	 */
	ProgressDialog progress = null;

	/**
	 * Matches execution of any void method carrying the Background annotation, in any class and
	 * with any arguments.
	 */
	@Pointcut("execution(@pt.sapo.mobile.android.sapokit.annotation.Background void *(..))")
	void backgroundOps() {

	}

	@Around("(backgroundOps() && this(fragment))")
	public void aroundFragmentOne(final Fragment fragment, ProceedingJoinPoint pjp) throws Throwable {
		// A fragment whose getActivity is null fails this instanceof test, so detached fragments
		// run with no indicator.
		if (fragment.getActivity() instanceof TopLevelActivity) {
			final TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();

			if(activity instanceof HomeTpa){
				try {
					showProgress(activity, true);
					// The finally block hides the dialog even when the wrapped method throws.
					pjp.proceed();
				} finally {
					showProgress(activity, false);
				}

			}else{
				try {
					showProgressBarIndeterminate(activity, true);
					pjp.proceed();
				} finally {
					showProgressBarIndeterminate(activity, false);
				}
			}


		} else {
			pjp.proceed();
		}
	}

	@Around("(backgroundOps() && this(fragment))")
	public void aroundFragmentTwo(final Fragment fragment, ProceedingJoinPoint pjp) throws Throwable {
		if (fragment.getActivity() instanceof TopLevelActivity) {
			final TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();

			if(activity instanceof HomeTpa){
				try {
					showProgress(activity, true);
					pjp.proceed();
				} finally {
					showProgress(activity, false);
				}

			}else{
				try {
					showProgressBarIndeterminate(activity, true);
					pjp.proceed();
				} finally {
					showProgressBarIndeterminate(activity, false);
				}
			}


		} else {
			pjp.proceed();
		}
	}


	@Around("(backgroundOps() && this(activity))")
	public void aroundActivity(final Activity activity, ProceedingJoinPoint pjp) throws Throwable {
		// Launcher and Transfer run their background work without any progress indicator
		if(activity instanceof Launcher || activity instanceof Transfer){
			pjp.proceed();
		}else if(activity instanceof Map){
			try {
				showProgressBarIndeterminate((TopLevelActivity)activity, true);
				pjp.proceed();
			} finally {
				showProgressBarIndeterminate((TopLevelActivity)activity, false);
			}

		}else{
			try {
				showProgress(activity, true);
				pjp.proceed();
			} finally {
				showProgress(activity, false);
			}
		}
	}

	/**
	 * The runnable reads the title and message resources on each call and builds or clears the
	 * dialog while holding the activity's lock.
	 */
	void showProgress(final Activity activity, final boolean show) {
		// Nothing is shown for a finishing activity, but a hide is still posted so the dialog
		// is dismissed.
		if (!show || !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					synchronized (activity) {
						try {
							String title = activity.getString(R.string.dialog_generic_loading_title);
							String message = activity.getString(R.string.dialog_generic_loading_message);
							// With show true, setProgress first dismisses any held dialog, so two
							// shows in a row leave only the newer dialog; with show false it
							// dismisses and stores null.
							setProgress(show ? MarshmallowProgressDialog.show(activity, title, message, true, false) : null);
						} catch (Exception e) {
						}

					}
				}
			});
		}
	}

	/**
	 * The new value is stored in finally, so the field is updated even when dismiss throws.
	 */
	void setProgress(final ProgressDialog progress) {
		try {
			if (this.progress != null) {
				this.progress.dismiss();
			}
		} catch (Exception e) {
		} finally {
			this.progress = progress;
		}
	}

	void showProgressBarIndeterminate(final TopLevelActivity activity, final boolean show) {
		// Unlike showProgress, a finishing activity gets neither a start nor a stop.
		if (!activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// This is the same lock the showProgress runnable takes.
					synchronized (activity) {
						if(show){
							activity.startProgress();
						}else{
							activity.stopProgress();
						}
					}
				}
			});
		}
	}

}
