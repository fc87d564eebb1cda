/*
 * Runs as the app's Application and owns the process-wide context, sounds and vibrator. onCreate
 * stores the instance before calling PayApp.init, which needs getContext, and then runs
 * myOnCreate. myOnCreate feeds activity start and stop events into AppVisibilityStateManager and
 * tracks whether the PaymentMethods screen is alive. It also prepares three sounds at a fixed
 * volume, relaxes StrictMode, wraps the default crash handler and listens for the screen turning
 * off. Screen-off clears the session token outside merchant TPA mode; in that mode it returns to
 * HomeTpa unless a payment is under way.
 */
package pt.sapo.android.pay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.multidex.MultiDex;

import java.io.PrintWriter;
import java.io.StringWriter;

import pt.sapo.android.pay.ui.tpa.PaymentMethods;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.sapoApplication.SapoApplication;

@SuppressLint("NewApi")
public class PayApplication extends SapoApplication {

	private static final String TAG = PayApplication.class.getSimpleName();

	/**
	 * Set in onCreate; getContext fails before that point.
	 */
	private static PayApplication appInstance;
	private static SoundPool mSound;
	/**
	 * True from the start of PaymentMethods until it is destroyed, so a stopped but undestroyed
	 * PaymentMethods still counts as a payment in progress.
	 */
	private static boolean paymentOnGoing;
	private static int soundIdBeep, soundIdSuccess, soundIdFailure;
	private static int streamVolume;
	private static float soundVolume;

	private static Vibrator vibe;

	/**
	 * Unlike the background path in PayApp, this clears the token through clearSessionToken, so
	 * sentToBackground stays false.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive ( Context context, Intent intent ) {
			if ( intent.getAction().equalsIgnoreCase(Intent.ACTION_SCREEN_OFF) ) {
				Log.v(TAG, "BroadcastReceiver: ACTION_SCREEN_OFF");
				if ( SaveVariablesUtils.getModeValue(getApplicationContext()) != Modes.USER_MERCHANT_TPA_MODE ) {
					Log.v(TAG, "BroadcastReceiver: delete session token");
					PayApp.INSTANCE.clearSessionToken();
				} else {
					Log.v(TAG, "ACTION_SCREEN_OFF --- TPA MODE");
					// Launch Home TPA
					if ( !paymentOnGoing ) {
						// Skipped while a payment is in progress, so turning the screen off does
						// not interrupt it.
						PayApp.INSTANCE.launchHomeTPA();
					}
				}
			}
		}
	};

	@Override
	public void onCreate ( ) {
		super.onCreate();

		android.util.Log.v("PayApplication" , "onCreate");
		// Must come before PayApp.INSTANCE.init, which calls getContext.
		appInstance = this;

		//init other libs (i.e. mylog)
		PayApp.INSTANCE.init();

		//init this things
		myOnCreate();
	}

	@Override
	protected void attachBaseContext ( Context base ) {
		super.attachBaseContext(base);
		// Runs after super so that classes in secondary dex files can be loaded from here on.
		MultiDex.install(this);
	}

	/**
	 * Returns the context of the instance stored in onCreate.
	 */
	public static Context getContext ( ) {
		return appInstance.getApplicationContext();

	}

	private void myOnCreate ( ) {
		Log.v(TAG, "myOnCreate");

		// tracks activities to know the visibility state of the app and whether a payment is on going
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Callbacks are registered only on API 14 and up; below that the visibility manager
			// and paymentOnGoing get no updates.
			registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

				public void onActivityStopped(Activity activity) {
					Log.d(TAG, "onActivityStopped: " + activity.getClass().getSimpleName());
					AppVisibilityStateManager.INSTANCE.onActivityStop(activity);
				}

				public void onActivityStarted(Activity activity) {
					Log.d(TAG, "onActivityStarted: " + activity.getClass().getSimpleName());
					AppVisibilityStateManager.INSTANCE.onActivityStart(activity);

					// Activities are matched by simple class name, ignoring case.
					if(activity.getClass().getSimpleName().equalsIgnoreCase(PaymentMethods.class.getSimpleName())){
						Log.v(TAG, "PaymentMethods activity started => Payment is happening");
						paymentOnGoing = true;
					}
				}

				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

				}

				public void onActivityResumed(Activity activity) {
					Log.d(TAG, "onActivityResumed: " + activity.getClass().getSimpleName());

				}

				public void onActivityPaused(Activity activity) {
					Log.d(TAG, "onActivityPaused: " + activity.getClass().getSimpleName());
				}

				public void onActivityDestroyed(Activity activity) {
					Log.d(TAG, "onActivityDestroyed: " + activity.getClass().getSimpleName());

					if(activity.getClass().getSimpleName().equalsIgnoreCase(PaymentMethods.class.getSimpleName())){
						Log.v(TAG, "PaymentMethods activity destroyed => Payment is no longer happening");
						paymentOnGoing = false;
					}
				}

				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				}
			});
		}


		//----------------- SOUNDS-----------------------------------------------------------------
		try {
			//preparação dos sons
			AudioManager mAudioManager = ( AudioManager ) getSystemService(Context.AUDIO_SERVICE);
			// One stream at most, so only one of the three sounds plays at a time.
			mSound = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
			soundIdBeep = mSound.load(this, R.raw.beep, 1);
			soundIdSuccess = mSound.load(this, R.raw.success, 1);
			soundIdFailure = mSound.load(this, R.raw.failure, 1);

			//obter o volume
			streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			Log.v(TAG, "onCreate: streamVolume: " + streamVolume);
			int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
			//garante que o volume é no mínimo a meio
			if ( streamVolume <= maxVolume / 2 ) {
				// Example: with a maximum of 15, a current 4 is raised to 15/2 = 7, giving about
				// 0.47; a current 12 gives 0.8.
				streamVolume = maxVolume / 2;
			}
			// Computed once here, so later changes to the device volume do not affect the beeps.
			soundVolume = (float) streamVolume / maxVolume;
			Log.v(TAG, "onCreate: streamVolume: " + streamVolume);

		} catch ( Exception e ) {
			Log.e(TAG, "onCreate: Error iniating sound", e);
		}

		//--------------- ALLOW NETWORK OPERATIONS ON MAIN THREAD-----------------

		try {
			// On Jelly Bean and up the policy change is posted at the front of the main thread's
			// queue; between Gingerbread and Jelly Bean it runs at once; older versions are left
			// unchanged.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // Jelly Bean
				new Handler().postAtFrontOfQueue(new Runnable() {
					public void run() {
						setLax();
					}
				});
			} else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
				setLax();
			}
		} catch (Throwable t) {
			Log.i(TAG, "No Policy Setting", t);
		}

		//---------------- Adds an exception Handler-----------------------------------------------------

		final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		// Keeps the handler that was installed before and hands every crash on to it.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

			public void uncaughtException(Thread thread, Throwable ex) {

				final StringWriter result = new StringWriter();
				final PrintWriter printWriter = new PrintWriter(result);

				ex.printStackTrace(printWriter);


				try {
					// Waits four seconds before delegating; an interruption only logs and then
					// delegates anyway.
					Thread.sleep(4000);
				} catch (InterruptedException e) {
					Log.e(TAG, "onCreate: InterruptedException: " , e);
				}

				defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
			}
		});


		//----------------- vibrator------------------------------------------------------------
		vibe = ( Vibrator ) getSystemService(VIBRATOR_SERVICE);

		//----------------- Register BroadcastReceiver-----------------------------------------
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(intentReceiver, filter);
	}

	@Override
	public void onTerminate ( ) {
		// Unregisters the screen-off receiver registered in myOnCreate.
		super.onTerminate();

		//------------- Unregister BroadcastReceiver -----------------------------------
		this.unregisterReceiver(this.intentReceiver);
	}

	/**
	 * Applies LAX to both the calling thread's policy and the VM policy.
	 */
	private void setLax ( ) {
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	public static void beep ( Context c ) {
		Log.v(TAG, "beep: streamVolume: " + streamVolume);
		// Each sound plays only when the sounds setting is on, once with no loop, at normal rate
		// and the fixed volume on both channels.
		if(SaveVariablesUtils.getSounds(c)){
			mSound.play(soundIdBeep, soundVolume, soundVolume, 1, 0, 1f);
		}
	}

	public static void beepSuccess ( Context c ) {
		Log.v(TAG, "beepSuccess: streamVolume: " + streamVolume);
		if(SaveVariablesUtils.getSounds(c)){
			mSound.play(soundIdSuccess, soundVolume, soundVolume, 1, 0, 1f);
		}
	}

	public static void beepFailure ( Context c ) {
		Log.v(TAG, "beepFailure: streamVolume: " + streamVolume);

		if(SaveVariablesUtils.getSounds(c)){
			mSound.play(soundIdFailure, soundVolume, soundVolume, 1, 0, 1f);
		}
	}

	public static void vibe ( Context c ) {
		// Always 50 milliseconds; the context argument is not used.
		vibe.vibrate(50);
	}
}
