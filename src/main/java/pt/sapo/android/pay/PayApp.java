/*
 * Holds the app-wide payment state as static fields behind one singleton: the config object
 * fetched from the backend, the session-token flags and the last two balances. init must run once
 * at startup, after PayApplication has set its context. It repairs or creates the stored device id
 * and name, sets up logging, subscribes to visibility changes, picks the SDK environment and sets
 * the token. Afterwards, callers feed it a config through setConfigObject, which copies user,
 * wallet, loyalty and mode values into SaveVariablesUtils. The session token itself lives in the
 * SDK's static PayConstants.sessionToken, alongside two flags kept here.
 */
package pt.sapo.android.pay;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.math.BigDecimal;

import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.jsonobjects.UserObject;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.notification.Crypto;
import pt.sapo.mobile.android.sapokit.notification.Utils;

public class PayApp implements AppVisibilityStateManager.OnAppVisibilityStateChangeListener {

	private static final String TAG = PayApp.class.getSimpleName();

	/**
	 * The only instance, since the constructor is private; all state below is static, so every
	 * call through it shares the same fields.
	 */
	public static final PayApp INSTANCE = new PayApp();

	/**
	 * A stored device id equal to this value is treated as bad by init and replaced.
	 */
	private static final String LG_MERCHANT_DEV_ID_PROBLEM = "afa5b576626c46aca04d6600c8e9191efdc6f560";
	/**
	 * Upper bound on the stored device name; longer MANUFACTURER/MODEL strings are cut to this
	 * many characters.
	 */
	private static final int DEV_NAME_LENGTH = 45;

	private PayApp ( ) {

	}

	/**
	 * Null until setConfigObject is first called; setLoyaltyObject and saveMode dereference it
	 * without a check.
	 */
	private static ConfigObject configObject;

	/**
	 * Both start at zero, so setting a first balance of 0 makes balanceHasChange report false.
	 */
	private static BigDecimal currentBalance = BigDecimal.ZERO;
	private static BigDecimal previousBalance = BigDecimal.ZERO;

	/**
	 * Set only when the token is cleared because the app went to the background;
	 * isComingFromBackground reads it.
	 */
	private static boolean sentToBackground = false;
	private static boolean sessionTokenUsedForPayment = false;

	/**
	 * Runs from PayApplication.onCreate, so PayApplication.getContext is already usable here.
	 */
	public void init ( ) {
		// a known bad stored dev_id is replaced by a newly generated one
		String oldDevId = SharedPreferencesManager.getDeviceID(PayApplication.getContext());
		if ( LG_MERCHANT_DEV_ID_PROBLEM.equals(oldDevId) ) {
			Log.w(TAG, "init: re-create dev_id and dev_name " );
			// The repair path derives the id from generateKey, whereas a missing id below is
			// derived from the Android id.
			String dev_id = getDevId(false);
			String dev_name = getDevName();

			// Nothing is stored unless both values are non-empty, leaving the old id in place.
			if ( !TextUtils.isEmpty(dev_id) && !TextUtils.isEmpty(dev_name) ) {
				Log.v(TAG, "init: dev_id and dev_name were saved");
				SharedPreferencesManager.storeDeviceIDAndName(PayApplication.getContext(), dev_id, dev_name);
			} else {
				Log.w(TAG, "init: dev_id and dev_name were not saved");
			}

		}

		//init MyLog utils
		MyLog.configFromContext(PayApplication.getContext());

		//init Log utils
		Log.configFromContext(PayApplication.getContext());

		// to check visibility state of the app
		AppVisibilityStateManager.INSTANCE.addListener(this);


		// Reads the preferences again, so an id just repaired above counts as present and is not
		// overwritten.
		if (TextUtils.isEmpty(SharedPreferencesManager.getDeviceID(PayApplication.getContext())) || TextUtils
				.isEmpty(SharedPreferencesManager.getDeviceName(PayApplication.getContext()))) {
			String dev_name = getDevName();
			String dev_id = getDevId(true);

			Log.d(TAG, "init: dev_id and dev_name were created");
			Log.v(TAG, "init: dev_id: " + dev_id);
			Log.v(TAG, "init: dev_name: " + dev_name);

			if ( !TextUtils.isEmpty(dev_id) && !TextUtils.isEmpty(dev_name) ) {
				Log.v(TAG, "init: dev_id and dev_name were saved");
				SharedPreferencesManager.storeDeviceIDAndName(PayApplication.getContext(), dev_id, dev_name);
			} else {
				Log.w(TAG, "init: dev_id and dev_name were not saved");
			}


		} else {

			if(Log.isVerbose()){
				Log.d(TAG, "init: dev_id and dev_name are not empty ");
				Log.v(TAG, "init: dev_id: " + SharedPreferencesManager.getDeviceID(PayApplication.getContext()));
				Log.v(TAG, "init: dev_name: " + SharedPreferencesManager.getDeviceName(PayApplication.getContext()));
			}

		}

		EnvironmentType env;
		// Package-name checks run in this order, so a name containing both "sandbox" and
		// ".dev.debug" selects SANDBOX; any name matching none selects PRODUCTION. The token
		// passed to the SDK is the two string resources joined.
		if (PayApplication.getContext().getPackageName().contains("sandbox")) {
			env = EnvironmentType.SANDBOX;
		} else if (PayApplication.getContext().getPackageName().contains(".dev.debug")) {
			env = EnvironmentType.DEV;
		} else if (PayApplication.getContext().getPackageName().contains(".stg.debug")) {
			env = EnvironmentType.STAGING;
		} else {
			env = EnvironmentType.PRODUCTION;
		}



		//set ESBToken to SDK
		PTPay.setESBToken( PayApplication.getContext().getString(R.string.esbtoken_1) + PayApplication.getContext().getString(R.string.esbtoken_2), env);
		Log.v(TAG, "init: Mode: " + pt.sapo.android.paysdk.constants.PayConstants.envType );
	}

	public ConfigObject getConfigObject ( ) {
		return configObject;
	}

	/**
	 * Only a move to BACKGROUND acts; in merchant TPA mode the token is kept.
	 */
	@Override
	public void onAppVisibilityStateChange ( AppVisibilityStateManager.AppVisibilityState newState ) {
		Log.v(TAG, "onAppVisibilityStateChange: " + newState);

		if ( newState == AppVisibilityStateManager.AppVisibilityState.BACKGROUND ) {
			if ( SaveVariablesUtils.getModeValue(PayApplication.getContext()) != Modes.USER_MERCHANT_TPA_MODE ) {
				Log.v(TAG, "onAppVisibilityStateChange: delete session token");
				INSTANCE.clearSessionTokenReasonBackground();
			}
		}


	}

	/**
	 * NEW_TASK is needed because the activity is started from the application context rather than
	 * from an activity.
	 */
	public void launchHomeTPA ( ) {
		Intent intentHomeTpa = new Intent(PayApplication.getContext(), HomeTpa.class);
		// If HomeTpa is already in the task, the activities above it are finished and it comes to
		// the front.
		intentHomeTpa.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //to clean previous activities
		intentHomeTpa.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PayApplication.getContext().startActivity(intentHomeTpa);

	}

	/**
	 * Either source is hashed with SHA-1 and lower-cased; if hashing throws, the unhashed value is
	 * returned, and an empty source is returned as is.
	 */
	private String getDevId(boolean useAndroidId) {

		String dev_id;

		if (useAndroidId) {
			dev_id = Utils.getAndroidId(PayApplication.getContext());
		} else {
			dev_id = generateKey(PayApplication.getContext());
		}

		if (TextUtils.isEmpty(dev_id)) {
			Log.w(TAG, "getDevId: could not get key");
		} else {
			try {
				dev_id = SecurityUtils.sha1(dev_id).toLowerCase();
			} catch (CryptoException e) {
				Log.w(TAG, "getDevId: could not generate dev_id");
			}

		}

		return dev_id;
	}

	/**
	 * For example, a 30-character manufacturer plus a 20-character model gives 51 characters with
	 * the slash, trimmed to 45.
	 */
	private String getDevName() {
		String dev_name = Build.MANUFACTURER + "/" + Build.MODEL;
		if (dev_name != null && dev_name.length() > DEV_NAME_LENGTH) {
			dev_name = dev_name.substring(0, DEV_NAME_LENGTH);
		}
		return dev_name;
	}

	/**
	 * Mixes the Android id, the package of the Application class and the current time, so each
	 * call yields a different key.
	 */
	public String generateKey(Context context) {
		Log.w(TAG, "generateKey");
		String installationTimestamp = "" + System.currentTimeMillis();
		String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (deviceID == null) {
			// no android id available
			deviceID = "EMULATOR";
		}
		String applicationPackage = ((Application) context.getApplicationContext()).getClass().getPackage().getName();
		String androidID = Crypto.getInstance().encrypt(deviceID, applicationPackage, installationTimestamp, false);

		// A result of 101 or more characters is cut to its first 99; one of exactly 100 is kept
		// whole.
		if (androidID.length() > 100) {
			androidID = androidID.substring(0, 99);
		}

		return androidID;
	}

	/**
	 * Marks the current token as spent, which makes isEmptySessionTokenOrUsedForPayment return
	 * true until one of the clear methods runs.
	 */
	public void setPaymentWithSessionToken ( ) {
		sessionTokenUsedForPayment = true;
	}

	/**
	 * Limpa as variáveis da sessionToken
	 */
	public void clearSessionTokenVariables ( ) {
		sessionTokenUsedForPayment = false;
		sentToBackground = false;
	}

	/**
	 * Limpa a sessionToken e as suas variáveis
	 */
	public void clearSessionToken() {
		pt.sapo.android.paysdk.constants.PayConstants.sessionToken = null;

		sessionTokenUsedForPayment = false;
		sentToBackground = false;
	}

	/**
	 * Same as clearSessionToken except that sentToBackground ends up true, which is what lets
	 * isComingFromBackground tell the two cases apart.
	 */
	public void clearSessionTokenReasonBackground ( ) {
		Log.d(TAG,"clearSessionTokenReasonBackground");
		pt.sapo.android.paysdk.constants.PayConstants.sessionToken = null;

		sessionTokenUsedForPayment = false;
		sentToBackground = true;
	}

	public boolean isEmptySessionToken ( ) { return TextUtils.isEmpty(pt.sapo.android.paysdk.constants.PayConstants.sessionToken);}

	/**
	 * True when there is no token or the token has already paid; false only for a present, unused
	 * token.
	 */
	public boolean isEmptySessionTokenOrUsedForPayment ( ) {

		boolean result = TextUtils.isEmpty(pt.sapo.android.paysdk.constants.PayConstants.sessionToken);

		if ( !result ) {
			result = sessionTokenUsedForPayment;
		}

		return result;
	}

	public String getSessionToken ( ) { return pt.sapo.android.paysdk.constants.PayConstants.sessionToken;}

	public boolean isComingFromBackground ( ) {
		return sentToBackground;
	}

	//************************************* BALANCE *********************************************** //
	public void setBalanceValueLast ( BigDecimal balanceValueLast ) {
		// Shifts the old current value into previous, so balanceHasChange always compares the two
		// most recent calls.
		previousBalance = currentBalance;

		currentBalance = balanceValueLast;
	}

	public BigDecimal getBalanceValueLast ( ) {
		return currentBalance;
	}

	public boolean balanceHasChange ( ) {

		boolean result = false;
		// Examples: 10 then 10 gives false, 10 then 12 gives true, a value then null gives true,
		// null then null gives false. The equals check is BigDecimal's, so 10.0 and 10.00 count as
		// a change.
		if ( currentBalance == null && previousBalance != null || currentBalance != null && !currentBalance.equals(previousBalance) ) {
			result = true;
		}

		Log.i(TAG, "balanceHasChange: " + result);
		return result;
	}

	//************************************* Loyalty *********************************************** //
	public void setLoyaltyObject ( Context c,  ConfigObject.LoyaltyObject loyaltyObject ) {
		// Requires a config from setConfigObject first; the loyalty values are then re-saved to
		// preferences.
		configObject.setLoyalty(loyaltyObject);
		saveLoyaltyValues(c);
	}

	//************************************* CONFIG *********************************************** //
	public void setConfigObject( Context c, boolean modeTpa, ConfigObject configObject ) {
		// The mode is saved first, and then each value is copied in its own try block, so a null
		// part of the config skips only that value.
		PayApp.configObject = configObject;

		//actualizar modo + actualizar ficheiro
		saveMode(c, modeTpa);

		// On failure the card, SEPA and user-name values keep whatever was stored before, while
		// business name and email are reset to empty.
		try {
			SaveVariablesUtils.storeHasCc(c, PayApp.configObject.getUser().getCards().getTotal() > 0 );
		} catch ( Exception ignore ) { }

		try {
			SaveVariablesUtils.storeHasSepa(c, PayApp.configObject.getUser().getBankAccounts().getTotal() > 0 );
		} catch ( Exception ignore ) { }

		try {
			SaveVariablesUtils.storeUserName(c, PayApp.configObject.getUser().getUserData().getName() );
		} catch ( Exception ignore ) { }

		try {
			SaveVariablesUtils.storeUserBusinessName(c, PayApp.configObject.getUser().getUserData().getBusiness().getName() );
		} catch ( Exception e ) {  SaveVariablesUtils.storeUserBusinessName(c, "" ); }

		try {
			SaveVariablesUtils.storeUserEmail(c, getConfigObject().getUser().getUserData().getUsername() );
		} catch ( Exception e ) {  SaveVariablesUtils.storeUserEmail(c, "" ); }

			// A stored wallet name is kept; the config's current wallet is copied only when none
			// is stored yet.
			if ( TextUtils.isEmpty(SaveVariablesUtils.getWalletName(c)) ) {

				try {
					SaveVariablesUtils.storeWalletIdAndName(c, PayApp.configObject.getCurrent_wallet().getPublic_id(), PayApp.configObject.getCurrent_wallet().getName());
				} catch ( Exception e ) { SaveVariablesUtils.storeWalletIdAndName(c, "", "" );	}
			}

		saveLoyaltyValues(c);
	}

	/**
	 * A missing punch card stores an empty id and a 0 minimum amount.
	 */
	private void saveLoyaltyValues(Context c) {

		try {
			SaveVariablesUtils.storePfId(c, getConfigObject().getLoyalty().getPunch_card().getProgram_id());
		} catch ( Exception e ) {  SaveVariablesUtils.storePfId(c, "" ); }

		try {
			SaveVariablesUtils.storePfMinValue(c, getConfigObject().getLoyalty().getPunch_card().getProgram_minimum_amount());
		} catch ( Exception e ) {  SaveVariablesUtils.storePfMinValue(c, 0f); }
	}

	/**
	 * Does nothing when the user data is null. A merchant means a type containing "merchant"
	 * together with TPA support.
	 */
	private void saveMode(Context c, boolean modeTpa) {
		UserObject.UserData json = configObject.getUser().getUserData();

		if(json!=null){
			String merchant = json.getType();
			boolean tpa = json.isTpa_support();

			Log.v(TAG, "saveMode: type: " + merchant + "  tpa_support: " + tpa );

			if(modeTpa){
				Log.v(TAG, "saveMode: now: tpa mode");

				// In TPA mode a TPA-capable merchant leaves the stored mode untouched, so a
				// previously stored mode stays in effect.
				if ( !TextUtils.isEmpty(merchant) && merchant.contains("merchant") && tpa ) {
					Log.v(TAG, "saveMode: file: USER_MERCHANT_TPA_MODE: do nothing");
				} else {
					Log.v(TAG, "saveMode: file: USER_ONLY");
					SaveVariablesUtils.storeModeValue(c, Modes.USER_ONLY);
				}
			} else {
				Log.v(TAG, "saveMode: now: not tpa mode");

				// Example: type "merchant" with TPA support while not in TPA mode stores
				// USER_MERCHANT_NO_TPA_MODE; any other user stores USER_ONLY.
				if ( !TextUtils.isEmpty(merchant) && merchant.contains("merchant") && tpa ) {
					Log.v(TAG, "saveMode: file: USER_MERCHANT_NO_TPA_MODE");
					SaveVariablesUtils.storeModeValue(c, Modes.USER_MERCHANT_NO_TPA_MODE);
				} else {
					Log.v(TAG, "saveMode: file: USER_ONLY");
					SaveVariablesUtils.storeModeValue(c, Modes.USER_ONLY);
				}
			}
		}
	}


	public boolean hasMultiWallets(){

		boolean result = false;
		try {
			// Any failure, such as a null config or wallet list, yields false.
			result = ( configObject.getUser().getWallets().getTotal() > 1 );
		} catch ( Exception ignore ) { }
		return result;
	}

	public boolean isDeviceVerified ( ) {
		// False while no config has been set.
		return configObject !=null && configObject.isDeviceVerified();
	}

	public void setDeviceVerified ( boolean deviceIsVerified ) {
		// Ignored while no config has been set, so the flag is lost until a config exists.
		if ( configObject != null ) {
			configObject.setDeviceVerified(deviceIsVerified);
		}
	}

}
