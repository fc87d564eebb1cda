// Replacement of the maker's toolkit, written from its callers: android.util.Log behind a level,
// which configFromContext reads from the string resource
// "pt_sapo_mobile_android_sapokit_common_Log_level" (a level name such as DEBUG, NONE, or an
// android.util.Log number). Until then, and when the resource is missing, everything is logged.
package pt.sapo.mobile.android.sapokit.common;

import android.content.Context;

public final class Log {

	private static final String[] NAMES = {"VERBOSE", "DEBUG", "INFO", "WARN", "ERROR", "ASSERT"};

	private static volatile int level = android.util.Log.VERBOSE;

	private Log() {
	}

	public static void configFromContext(Context context) {
		int id = context.getResources().getIdentifier("pt_sapo_mobile_android_sapokit_common_Log_level", "string", context.getPackageName());
		if (id == 0) {
			return;
		}
		String value = context.getString(id).trim().toUpperCase();
		if ("NONE".equals(value)) {
			level = Integer.MAX_VALUE;
			return;
		}
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i].equals(value)) {
				level = android.util.Log.VERBOSE + i;
				return;
			}
		}
		try {
			level = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			android.util.Log.w("Log", "configFromContext: unknown level " + value);
		}
	}

	public static boolean isVerbose() {
		return level <= android.util.Log.VERBOSE;
	}

	public static void v(String tag, String msg) {
		if (level <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.VERBOSE) android.util.Log.v(tag, msg, tr);
	}

	public static void d(String tag, String msg) {
		if (level <= android.util.Log.DEBUG) android.util.Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.DEBUG) android.util.Log.d(tag, msg, tr);
	}

	public static void i(String tag, String msg) {
		if (level <= android.util.Log.INFO) android.util.Log.i(tag, msg);
	}

	public static void i(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.INFO) android.util.Log.i(tag, msg, tr);
	}

	public static void w(String tag, String msg) {
		if (level <= android.util.Log.WARN) android.util.Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.WARN) android.util.Log.w(tag, msg, tr);
	}

	public static void e(String tag, String msg) {
		if (level <= android.util.Log.ERROR) android.util.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (level <= android.util.Log.ERROR) android.util.Log.e(tag, msg, tr);
	}

	// The caller itself as the tag: its class's simple name.
	public static void v(Object caller, String msg) {
		v(caller.getClass().getSimpleName(), msg);
	}

	public static void d(Object caller, String msg) {
		d(caller.getClass().getSimpleName(), msg);
	}

	public static void e(Object caller, String msg, Throwable tr) {
		e(caller.getClass().getSimpleName(), msg, tr);
	}
}
