/*
 * Holds process-wide mutable state and groups of fixed keys and codes. The state is the active
 * environment, the session token and two user error flags. envType is read by ESBTokenManager and
 * MySslHttpClient, so it must be set before they first use it. setValues copies the session fields
 * from a SessionObject. The nested classes hold the string and int constants used as JSON keys,
 * intent extras and actions, request codes and preference names.
 */
package pt.sapo.android.paysdk.constants;

import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.utils.MyLog;

public class PayConstants {

	public static final String STATUS = "status";
	public static final String NFC = "nfc";
	public static final String QRCODE = "qrcode";

	/**
	 * DEV is the default until something assigns another environment.
	 */
	public static EnvironmentType envType = EnvironmentType.DEV;

	public static String sessionToken;
	public static boolean emailNotValidError = false;
	public static boolean incompleteRegistrationError = false;

	/**
	 * A null session leaves every field unchanged. Otherwise the token is overwritten, even with
	 * null, and each flag is read inside its own try.
	 */
	public static void setValues(SessionObject sessionObject) {
		if (sessionObject != null) {
			sessionToken = sessionObject.getKey();

			try {
				// Any exception along the config, user and userData chain resets the flag to false
				// instead of keeping its previous value.
				incompleteRegistrationError =
						sessionObject.getConfig().getUser().getUserData().incompleteRegistrationError();
			} catch (Exception e) {
				incompleteRegistrationError = false;
			}

			try {
				emailNotValidError = sessionObject.getConfig().getUser().getUserData().emailNotValidError();
			} catch (Exception e) {
				emailNotValidError = false;
			}

			try {
				// Logging is wrapped too, so a null status or link in the chain cannot break
				// setValues.
				MyLog.v(
						"PayConstants",
						"setValues: status: "
								+ sessionObject.getConfig().getUser().getUserData().getStatus().name());
			} catch (Exception e) {
				/* eat it */
			}

			try {
				MyLog.v("PayConstants", "setValues: incompleteRegistrationError: " + incompleteRegistrationError
						+ "\t\temailNotValidError: " + emailNotValidError);
			} catch (Exception e) {
				/* eat it */
			}

		}
	}

	/**
	 * Action string for a broadcast; senders and receivers must use this exact value.
	 */
	public static class BROADCAST {
		public static final String DB_ADD = "receivers.DataBaseAddLineReceiver.ADD_LINE";
	}

	/**
	 * Login result codes. Every value is distinct, and LOGIN_DEFAULT (100) sits apart from the
	 * small negative-to-one range of the others.
	 */
	public static class Activity {
		public static final int LOGIN_DEFAULT = 100;
		public static final int LOGIN_NOK = -1;
		public static final int LOGIN_OK = 1;
		public static final int LOGIN_OK_NO_PIN = 0;
		public static final int LOGIN_OK_CHANGE_PIN = -2;
		public static final int LOGIN_REGISTER = -3;
		public static final int LOGIN_OK_WITH_PIN = -4;
		public static final int LOGIN_PWD_RECOVERY = -5;
		public static final String LOGIN_STATUS = "loginStatus";
		public static final String USER = "user";
		public static final String PWD = "pwd";
	}

	/**
	 * Keys used in request and response JSON. Keys are case-sensitive, so values such as "name"
	 * here and "NAME" in EXTRA are not interchangeable. INVALID_PIN_CODE and FORCE_LOGIN are the
	 * only int members.
	 */
	public static class JSON {
		public static final String DEV_ID = "dev_id";
		public static final String DEV_TYPE = "dev_type";
		public static final String DEV_TYPE_ANDROID = "ANDROID";
		public static final String DEV_NAME = "dev_name";
		public static final String PIN = "pin";
		public static final String message = "message";
		public static final int INVALID_PIN_CODE = 20001;
		public static final int FORCE_LOGIN = 20009;
		public static final String LOGIN_RESPONSE = "data";
		public static final String ANONYMOUS = "anonymous";
		public static final String AMOUNT = "amount";
		public static final String TOKEN = "token";
		public static final String DESCRIPTION = "description";

		public static final String operation_id = "operation_id";
		public static final String cardNumber = "cardNumber";
		public static final String REQUEST_ID = "request_id";
		public static final String NIF = "nif";
		public static final String METHOD = "method";
		public static final String TYPE = "type";
		public static final String TYPE_EXTERNAL = "EXTERNAL";
		public static final String CLIENT = "client";
		public static final String MERCHANT = "merchant";
		public static final String DECISION = "decision";
		public static final String REJECT = "REJECT";
		public static final String ACCEPT = "ACCEPT";
		public static final String barcodeNumber = "barcodeNumber";
		public static final String NAME = "name";
		public static final String CARD_SECURE_URL_CANCEL = "cardsecure_url_cancel";
		public static final String CARD_SECURE_URL_CONFIRM = "cardsecure_url_confirm";
		public static final String CARD_TOKEN = "cardtoken";
		public static final String CURRENCY = "currency";
	}

	/**
	 * Intent extra keys. AMOUNT and DESCRIPTION match the JSON values, but NAME, NIF and NFC
	 * differ in case from their namesakes elsewhere.
	 */
	public static class EXTRA {

		public static final String FROM_BUY_STEP2 = "from_buy_step2";
		public static final String CREDIT_CARD = "credit_card";
		public static final String ANON_CARD = "anon_card";
		public static final String JSON = "JSON";
		public static final String AMOUNT_MIN = "AMOUNT_MIN";
		public static final String AMOUNT_MAX = "AMOUNT_MAX";
		public static final String AMOUNT = "amount";
		public static final String ID = "id";
		public static final String NAME = "NAME";
		public static final String MESSAGE = "MESSAGE";
		public static final String MESSAGE_ID = "MESSAGE_ID";
		public static final String TITLE = "TITLE";
		public static final String BTN_POSITIVE = "BTN_POSITIVE";
		public static final String PAYMENT_METHODS_AVAILABLE = "PAYMENT_METHODS_AVAILABLE";
		public static final String STATUS = "status";
		public static final String NFC = "NFC";
		public static final String DO_NOT_GO_TO_HOME = "DO_NOT_GO_TO_DASHBOARD";
		public static final String TID = "TID";
		public static final String SHOW_EMAIL_FIELD = "SHOW_EMAIL_FIELD";
		//QR Code
		public static final String QR_TYPE1 = "QR_TYPE1";
		public static final String CARDS = "CARDS";
		public static final String QR_STRING = "QR_STRING";
		public static final String DESCRIPTION = "description";
		public static final String BONUS_MANUAL = "BONUS_MANUAL";
		public static final String FINISH = "FINISH";
		public static final String WALLET_ID = "wallet_id";
		public static final String NIF = "NIF";

		public static final String EXTERNAL_PAYMENT_REQUEST = "EXTERNAL_PAYMENT_REQUEST";
	}

	/**
	 * Intent names. The NFC value matches the NfcAdapter class name, while the callback actions
	 * carry a full package prefix.
	 */
	public static class INTENT {

		public static final String NFC = "android.nfc.NfcAdapter";
		public static final String EXTERNAL_CHECKOUT_ID = "INTENT.EXTERNAL_CHECKOUT_ID";
		public static final String EXTERNAL_CALLBACK_CONFIRM = "pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM";
		public static final String EXTERNAL_CALLBACK_CANCEL = "pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL";

	}

	/**
	 * Payment method codes exchanged as strings.
	 */
	public static class METHOD {
		public static final String CC = "CC";
		public static final String WALLET = "WALLET";
		public static final String MB = "MB";
	}

	public static class PAYMENT {
		public static final int NFC = 0;
	}

	public static class PF_STATUS {
		/**
		 * NO_STAMP (0) is the case left when neither ASK nor STAMP applies.
		 */
		public static final int NO_STAMP = 0;
		public static final int ASK = 1; // the QRCODE is valid and there is a stamp to put on the PF
		public static final int STAMP = 2; // the QRCODE is valid but you already have that stamp
	}

	public static class QR_CODES_PUNCH_CARD {
		/**
		 * Fields in a punch-card QR payload are split on ";", the same separator QRCodeBuy uses.
		 */
		public static final String SEPARATOR = ";";
		public static final String CARD_ID = "cardId";
		public static final String REWARD_CODE = "rewardCode";
	}

	public static class QRCodeBuy {
		public static final String SEPARATOR = ";";
		/**
		 * Status strings for a QR purchase, compared as exact case-sensitive text.
		 */
		public static final String NEW = "NEW";
		public static final String PIN = "PIN";
		public static final String PENDING = "PENDING";
		public static final String FAILED = "FAILED";
		public static final String COMPLETED = "COMPLETED";
	}

	public static class SCREEEN_BRIGHTNESS {
		/**
		 * 1.0f is the top of Android's 0 to 1 window brightness scale.
		 */
		public static final float BRIGHTNESS_MAX = 1.0f;
	}

	/*** Request codes **/
	public static class REQUEST_CODE {
		/**
		 * The values are not in order but are all distinct; 36 comes after 49. Where names match
		 * RequestCode, the numbers match too (1, 10 to 15), and none of these reuse RequestCode's
		 * 0, 2, 16 or 30.
		 */
		public static final int NEW_SESSION_TOKEN = 1;
		public static final int LOGIN = 10;
		public static final int PIN = 11;
		public static final int TPA = 12;
		public static final int REGISTER = 13;
		public static final int NEW_SESSION_TOKEN_BALANCE = 14;
		public static final int TOP_UP = 15;
		public static final int PAYMENT_METHOD = 17;
		public static final int NEW_SESSION_TOKEN_TC = 18;
		public static final int NEW_SESSION_TOKEN_SUBSCRIBE_PF = 19;
		public static final int NEW_SESSION_TOKEN_UNSUBSCRIBE_PF = 20;
		public static final int NEW_SESSION_TOKEN_REWARD = 23;
		public static final int NEW_SESSION_TOKEN_CANCEL = 24;
		public static final int NEW_SESSION_TOKEN_CHECKOUT_ID = 31;
		public static final int NEW_SESSION_TOKEN_GET_EXCLUDE_PAYMENTS = 37;
		public static final int NEW_SESSION_TOKEN_QR_DETAIL = 47;
		public static final int NEW_SESSION_TOKEN_GET_CARDS = 49;
		public static final int NEW_SESSION_TOKEN_GET_FEES = 36;
		public static final int ADD_CARD = 33;
	}

	/*** Preference Manager constants **/
	public static class PreferenceManager_NAMES {
		/**
		 * The "settings" file is separate from the "UserAgent" file that MySslHttpClient reads.
		 */
		public static final String FILE_NAME = "settings";
		public static final String USER_NAME = "userName";
		public static final String AUTH_TOKEN = "AUTH_TOKEN";
		public static final String DEV_NAME = "DEV_NAME";
		public static final String DEV_ID = "DEV_ID";
		public static final String USER_UNIQUE_ID = "USER_UNIQUE_ID";
		public static final String TPA_SESSION_TOKEN = "TPA_SESSION_TOKEN";
		public static final String WALLET_ID = "WALLET_ID";
		public static final String WALLET_NAME = "WALLET_NAME";
		public static final String CTR = "CTR";
		public static final String CHANGE_PIN = "changePin";
		public static final String USER_BUSINESS_NAME = "userBusinessName";
		public static final String HMAC_USER_NAME_HEX = "hmacUsernameHex";
		public static final String HAS_CC = "hasCc";
		public static final String USER_EMAIL = "userEmail";
		public static final String HAS_SEPA = "hasSepa";
	}
}
