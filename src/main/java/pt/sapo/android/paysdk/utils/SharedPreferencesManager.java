/*
 * Gives static access to the app's private "settings" preferences, which hold login tokens, device
 * and user details, payment flags, the selected wallet and a counter. The preferences object and
 * one Editor are created on first use and then shared by every method. Each store method puts its
 * values and calls apply on that same Editor. String getters return null when a key is unset,
 * except the wallet getters, which return an empty string; boolean getters default to false.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public final class SharedPreferencesManager {

	private static SharedPreferences settings_;

	private static final String USER_UNIQUE_ID = "USER_UNIQUE_ID";
	private static final String AUTH_TOKEN = "AUTH_TOKEN";
	private static final String DEV_ID = "DEV_ID";
	private static final String DEV_NAME = "DEV_NAME";
	private static final String CTR = "CTR";
	private static final String userName = "userName";
	private static final String userBusinessName = "userBusinessName";
	private static final String userEmail = "userEmail";
	private static final String hmacUsernameHex = "hmacUsernameHex";
	private static final String TPA_SESSION_TOKEN = "TPA_SESSION_TOKEN";
	private static final String changePin = "changePin";
	private static final String hasCc = "hasCc";
	private static final String hasSepa = "hasSepa";
	private static final String WALLET_ID = "WALLET_ID";
	private static final String WALLET_NAME = "WALLET_NAME";

	/**
	 * Only the Context passed on the first call is used; later calls return the cached instance
	 * whatever Context they pass.
	 */
	private static SharedPreferences settings(Context c) {

		if (settings_ == null) {
			settings_ = c.getSharedPreferences("settings", Context.MODE_PRIVATE);
		}
		return settings_;
	}

	/**
	 * PREFERENCES EDITOR
	 */
	private static SharedPreferences.Editor editor_;

	/**
	 * A single Editor collects every write, and apply saves all of its pending changes at once,
	 * asynchronously.
	 */
	private static SharedPreferences.Editor editor(Context c) {

		if (editor_ == null) {
			editor_ = settings(c).edit();
		}
		return editor_;
	}

	public static boolean isUserLoggedIn(Context c) {
		// Logged in means a non-empty token, so the empty string stored by clearAuthTokenAndUserId
		// counts as logged out.
		return !TextUtils.isEmpty(getAuthToken(c));
	}

	public static void storeAuthToken(Context c, String AuthToken) {
		editor(c).putString(AUTH_TOKEN, AuthToken);
		editor(c).apply();
	}

	public static String getAuthToken(Context c) {
		return settings(c).getString(AUTH_TOKEN, null);
	}

	public static void storeHmacUsernameHexValue(Context c, String hash) {
		editor(c).putString(hmacUsernameHex, hash);
		editor(c).apply();
	}

	public static String getHmacUsernameHexValue(Context c) {
		return settings(c).getString(hmacUsernameHex, null);
	}

	public static void storeDeviceIDAndName(Context c, String DevID,
			String DevName) {
		editor(c).putString(DEV_ID, DevID);
		editor(c).putString(DEV_NAME, DevName);
		// Both values are put before a single apply, so they are saved together.
		editor(c).apply();
	}

	public static String getDeviceID(Context c) {
		return settings(c).getString(DEV_ID, null);
	}

	public static String getDeviceName(Context c) {
		return settings(c).getString(DEV_NAME, null);
	}

	/**
	 * Reads the stored value (1 if unset), adds one, stores the result and returns it: the first
	 * call returns 2, the next 3, and so on.
	 */
	public static int getCtrValue(Context c) {
		int value = settings(c).getInt(CTR, 1);
		value = value + 1;
		storeCtrValue(c, value);
		return value;
	}

	private static void storeCtrValue(Context c, int value) {
		editor(c).putInt(CTR, value);
		editor(c).apply();
	}

	public static void storeUserName(Context c, String userName_) {
		editor(c).putString(userName, userName_);
		editor(c).apply();
	}

	public static String getUserName(Context c) {
		return settings(c).getString(userName, null);
	}

	public static void storeUserEmail(Context c, String userEmail_) {
		editor(c).putString(userEmail, userEmail_);
		editor(c).apply();
	}

	public static String getUserEmail(Context c) {
		return settings(c).getString(userEmail, null);
	}

	public static void storeTpaSessionToken(Context c, String value) {
		editor(c).putString(TPA_SESSION_TOKEN, value);
		editor(c).apply();
	}

	public static String getTpaSessionToken(Context c) {
		return settings(c).getString(TPA_SESSION_TOKEN, null);
	}

	public static void storeUserUniqueId(Context c, String Id) {
		editor(c).putString(USER_UNIQUE_ID, Id);
		editor(c).apply();
	}

	public static boolean getChangePinValue(Context c) {
		return settings(c).getBoolean(changePin, false);
	}

	public static void storeChangePinValue(Context c, boolean value) {
		editor(c).putBoolean(changePin, value);
		editor(c).apply();
	}

	public static boolean hasCc(Context c) {
		return settings(c).getBoolean(hasCc, false);
	}

	public static void storeHasCc(Context c, boolean value) {
		editor(c).putBoolean(hasCc, value);
		editor(c).apply();
	}

	public static boolean hasSepa(Context c) {
		return settings(c).getBoolean(hasSepa, false);
	}

	public static void storeHasSepa(Context c, boolean value) {
		editor(c).putBoolean(hasSepa, value);
		editor(c).apply();
	}

	public static void storeUserBusinessName(Context c, String billingName) {
		editor(c).putString(userBusinessName, billingName);
		editor(c).apply();
	}

	public static String getUserBusinessName(Context c) {
		return settings(c).getString(userBusinessName, null);
	}

	public static String getUserUniqueId(Context c) {
		return settings(c).getString(USER_UNIQUE_ID, null);
	}

	public static void clearAuthTokenAndUserId(Context c) {
		// Writes empty strings rather than removing the keys, so afterwards the getters return ""
		// and not null.
		storeAuthToken(c, "");
		storeUserUniqueId(c, "");
	}

	public static void clearAll(Context c) {
		// Removes every key, the counter included, so the next getCtrValue returns 2 again.
		editor(c).clear();
		editor(c).apply();
	}
	
	/**
	 * 
	 * Functions that handle users wallets
	 */
	public static String getWalletId(Context c) {
		return settings(c).getString(WALLET_ID, "");
	}
	
	public static String getWalletName(Context c) {
		return settings(c).getString(WALLET_NAME, "");
	}
	
	public static void storeWalletIdAndName(Context c, String walletId, String walletName) {
		editor(c).putString(WALLET_ID, walletId);
		editor(c).putString(WALLET_NAME, walletName);
		editor(c).apply();
	}
}
