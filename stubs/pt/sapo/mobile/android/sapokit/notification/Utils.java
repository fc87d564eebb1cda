// Replacement of the maker's toolkit, written from its callers. It keeps its values in the
// "Timestamp" preferences, under the same keys as pt.sapo.android.paysdk.utils.sapokit.Utils, so
// both give the same id.
package pt.sapo.mobile.android.sapokit.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

public final class Utils {

	private static final String PREFS_NAME = "Timestamp";
	private static final String KEY_TIMESTAMP = "timestamp";
	private static final String KEY_INSTALLATION_TIMESTAMP = "installationTimestamp";
	private static final String KEY_UNIQUE_ID = "UniqueID";

	private Utils() {
	}

	/** The stored timestamp, or null when none (or -1) is stored. */
	public static Long retrieveTimestamp(Context context) {
		long ts = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_TIMESTAMP, -1L);
		return ts == -1L ? null : ts;
	}

	/**
	 * An id for this installation: the Android id encrypted with the application's package and the
	 * installation time, made once and stored.
	 */
	public static String getAndroidId(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY_UNIQUE_ID, null);
		if (id != null) {
			return id;
		}
		String installation = preferences.getString(KEY_INSTALLATION_TIMESTAMP, "");
		if (installation.isEmpty()) {
			installation = String.valueOf(System.currentTimeMillis());
			preferences.edit().putString(KEY_INSTALLATION_TIMESTAMP, installation).commit();
		}
		String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceId == null) {
			deviceId = "EMULATOR";
		}
		String applicationPackage = context.getApplicationContext().getClass().getPackage().getName();
		id = Crypto.getInstance().encrypt(deviceId, applicationPackage, installation, false);
		preferences.edit().putString(KEY_UNIQUE_ID, id).commit();
		return id;
	}
}
