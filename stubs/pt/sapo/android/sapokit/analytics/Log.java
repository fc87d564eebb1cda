// Stand-in for the maker's analytics library, written from its callers: its logger, which goes
// through the toolkit's common Log (and so its level).
package pt.sapo.android.sapokit.analytics;

public final class Log {

	private Log() {
	}

	public static void d(String tag, String msg) {
		pt.sapo.mobile.android.sapokit.common.Log.d(tag, msg);
	}

	public static void w(String tag, String msg) {
		pt.sapo.mobile.android.sapokit.common.Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		pt.sapo.mobile.android.sapokit.common.Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		pt.sapo.mobile.android.sapokit.common.Log.e(tag, msg, tr);
	}
}
