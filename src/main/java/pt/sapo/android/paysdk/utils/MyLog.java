package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

/**
 * The SDK's log. Verbose and debug lines are written only once configFromContext has found a
 * debuggable application; warnings and errors always are.
 */
public final class MyLog {

	private static boolean verbose = false;

	public static void configFromContext(Context context) {
		verbose = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isVerbose() {
		return verbose;
	}

	public static void v(String tag, String msg) {
		if (verbose)
			Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable t) {
		if (verbose)
			Log.v(tag, msg, t);
	}

	public static void d(String tag, String msg) {
		if (verbose)
			Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
