/*
 * Holds the app's constants as public static final fields, grouped by kind into nested static
 * classes (extras, statuses, request codes, preference names, JSON names, sizes). The outer class
 * and most nested classes extend the SDK class of the same name. One qualified name such as
 * PayConstants.EXTRA therefore reaches both the inherited constants and those added here. There
 * are no methods and no mutable state. Every field is a compile-time constant, so callers embed
 * its value, and a changed value takes effect only in code recompiled against it.
 */
package pt.sapo.android.pay;

public class PayConstants extends pt.sapo.android.paysdk.constants.PayConstants {

	/** EXTRAS **/
	public static class EXTRA extends pt.sapo.android.paysdk.constants.PayConstants.EXTRA {

		public static final String TRANSF_QR_CODE = "TRANSF_QR_CODE";
		public static final String EXTERNAL_DEVICE_PAYMENT = "EXTERNAL_DEVICE_PAYMENT";

		public static final String FILTER = "FILTER";
		public static final String FILTER_POSITION_TYPE = "FILTER_POSITION_TYPE";
		public static final String FILTER_POSITION_STATUS = "FILTER_POSITION_STATUS";
		public static final String FILTER_POSITION_DATE = "FILTER_POSITION_DATE";
		public static final String ERROR_OBJECT = "ERROR_OBJECT";
		public static final String CANCEL = "CANCEL";
		public static final String PAYMENT_SUCCESS = "PAYMENT_SUCCESS";
		public static final String INVOICE_ID = "INVOICE_ID";
		public static final String PAYMENT_METHODS_ALLOWED = "PAYMENT_METHODS_ALLOWED";
		public static final String TERMS_AND_CONDITIONS = "TERMS_AND_CONDITIONS";
		public static final String ACCEPT_TERMS_AND_CONDITIONS = "ACCEPT_TERMS_AND_CONDITIONS";
		public static final String NO_FAVOURITE = "NO_FAVOURITE";
		public static final String QR_CODE_MODE = "QR_CODE_MODE";
		public static final String COMMISSION = "COMMISSION";
		public static final String REQUEST_VERIFICATION_CODE = "REQUEST_VERIFICATION_CODE";
		public static final String REQUEST_MERCHANT_TO_SELECT_EXTERNAL_DEVICE = "REQUEST_MERCHANT_TO_SELECT_EXTERNAL_DEVICE";
		public static final String PWD_RECOVERY = "PWD_RECOVERY";
		public static final String SDK_ERROR_CODE = "SDK_ERROR_CODE";
		public static final String URL_CANCEL = "URL_CANCEL";
		public static final String URL_CONFIRM = "URL_CONFIRM";
		public static final String FROM_3DS = "FROM_3DS";
		public static final String FROM_3DS_TOPUP = "FROM_3DS_TOPUP";
		public static final String COLOUR = "COLOUR";
		public static final String TRANSF = "TRANSF";
		public static final String TOKEN = "TOKEN";
		public static final String TOKEN_TYPE = "TOKEN_TYPE";
		public static final String PAYMENT_SUCCESS_WITH_STAMP = "PAYMENT_SUCCESS_WITH_STAMP";
	}

	/**
	 * CANCELLED is lower case while COMPLETED and CONFIRM are upper case. String.equals is
	 * case-sensitive, so a status text must match this exact spelling.
	 */
	public static class NFC_STATUS {
		public static final String COMPLETED = "COMPLETED";
		public static final String CONFIRM = "CONFIRM";
		public static final String CANCELLED = "cancelled";
	}

	public static class REQUEST_MONEY {
		static public final String NOT_DEF = "?";

	}
	
	/**
	 * Shares its simple name with android.app.Activity, so code that uses both must qualify one of
	 * them.
	 */
	public static class Activity extends pt.sapo.android.paysdk.constants.PayConstants.Activity {

		public static final int LOGIN_OK_WITH_PIN_WITH_MULTI_WALLETS = -6;
		public static final String LOGIN_STATUS = "loginStatus";
		public static final String GO_TO_TPA = "GO_TO_TPA";
	}
 	
 public static class METHOD extends pt.sapo.android.paysdk.constants.PayConstants.METHOD {
	  
	  public static final String SEPA = "SEPA";
	}

 public static class BROADCAST extends pt.sapo.android.paysdk.constants.PayConstants.BROADCAST{
	 public static final String BROKER ="BROKER";
 }
 
  public static class BANK {

    /**
     * PT is a prefix of PT50, so a startsWith test against PT also accepts any text that starts
     * with PT50.
     */
    public static final String PT50 = "PT50";
    public static final String PT = "PT";

  }
 
  /**
   * Mixes int and float constants: 485 / 1.5857725 is promoted to float and gives about 305.85,
   * whereas dividing two of the int constants would truncate.
   */
  public static class PUNCH_CARD_SIZES {

    public static final int CARD_LARGE_XXHDPI = 485;
    public static final int LOGO_LARGE_MDPI = 63;
    public static final float LOGO_PADDING = 10.0f;
    public static final float CARD_RATIO = 1.5857725f;

  }
	
  public static class INTENT extends pt.sapo.android.paysdk.constants.PayConstants.INTENT {
	  
	  public static final String PAY_SCAN = "PAY.SCAN";
	}
	
/**
 * QR_CODE is defined as DEFAULT_PAYMENT, so both equal 1 and a switch cannot give them separate
 * cases, since duplicate case labels do not compile; SMS is 2.
 */
public static class PAYMENT extends pt.sapo.android.paysdk.constants.PayConstants.PAYMENT {
	
	public static final int DEFAULT_PAYMENT = 1;
	public static final int QR_CODE = DEFAULT_PAYMENT;
	public static final int SMS = 2;

  }
	
	/**
	 * Within this class every code is distinct, and the largest, 1337, fits in the 16 bits that
	 * androidx FragmentActivity allows for request codes.
	 */
	public static class REQUEST_CODE extends pt.sapo.android.paysdk.constants.PayConstants.REQUEST_CODE {

		/** codes for startactivityforresult calls * */
		static public final int PAYMENT = 2;
		static public final int EDIT = 42;
		static public final int TC = 39;
		static public final int TRANSF_QR_CODE = 38;
		static public final int NEW_SESSION_TOKEN_GET_EXCLUDE_PAYMENTS = 37;
		static public final int NEW_SESSION_TOKEN_ACCEPT = 35;
		static public final int NEW_SESSION_TOKEN_REJECTED = 34;
		static public final int NEW_SESSION_TOKEN_CARDS = 32;
		static public final int NEW_SESSION_TOKEN_FAV = 40;
		static public final int NEW_SESSION_TOKEN_FAV_NOT = 41;
		static public final int NEW_SESSION_TOKEN_MORE = 25;
		static public final int NEW_SESSION_TOKEN_MERCHANT_NAME = 21;
		static public final int NFC_SETTINGS = 16;
		static public final int HISTORY_FILTER = 30;
		static public final int REQUEST_CODE_3D_SECURE = 1337;
		/**
		 * PAYMENT here is this class's own field (2), not the outer PAYMENT class, so the value is
		 * 2 * 5 * 7 = 70; changing PAYMENT moves this code too.
		 */
		static public final int VALIDATE_DEVICE = PAYMENT * 5 * 7;
		/**
		 * 2 * 6 * 6 = 72, also tied to PAYMENT; both derived codes must stay clear of the literal
		 * codes listed here.
		 */
		static public final int VALIDATION_NEEDED = PAYMENT * 6 * 6;
		static public final int LOYALTY = 43;
		static public final int NEW_SESSION_CARD_DETAIL = 44;
		static public final int NEW_SESSION_LOYALTY_DETAIL = 45;
		static public final int MULTI_WALLETS = 46;

	}

  static public class Utils {
    static public final String UTF_8 = "UTF-8";
    static public final int EMPLOYEE_MAX_SIZE = 45;
  }

  /**
   * All values are lower case, unlike most strings in this class, and must be compared in that
   * exact case.
   */
  static public class CM_PUSH_MESSAGE {

    public static final String SUCCESS = "success";
    public static final String ERROR = "error";
    public static final String STAMP = "stamp";
    public static final String REDEEM = "redeem";

  }

  /**
   * The stored key is the value, not the field name, so BOOT_VALUE is saved as isToBoot. Renaming
   * a value means anything saved under the old string is no longer found.
   */
  static public class PreferenceManager_NAMES extends pt.sapo.android.paysdk.constants.PayConstants.PreferenceManager_NAMES {
    public static final String USER_ADDRESS = "userAddress";
    public static final String PAYMENT = "payment";
    public static final String PAYMENT_TPA = "paymentTpa";
    public static final String SHARE_NIF_NAME = "shareNifAndName";
    public static final String SOUND = "sound";
    public static final String MODE = "mode";
    public static final String BOOT_VALUE = "isToBoot";
    public static final String EXTERNAL_DEVICE_TO_USE = "EXTERNAL_DEVICE_TO_USE";
    public static final String MIURA_MERCHANT_IDENTIFIER = "MIURA_MERCHANT_IDENTIFIER";
    public static final String MIURA_MERCHANT_SECRET = "MIURA_MERCHANT_SECRET";
    public static final String EMPLOYEE_NAME = "EMPLOYEE_NAME";
    public static final String EMPLOYEE_NAME_LIST = "EMPLOYEE_NAME_LIST";
    
    public static final String PF_ID = "PF_ID";
    public static final String PF_MIN_VALUE = "PF_MIN_VALUE";
    public static final String EXTERNALCHECKOUT_ID = "EXTERNALCHECKOUT_ID";
    public static final String SHOP_ID = "SHOP_ID";
    public static final String SHOP_NAME = "SHOP_NAME";
    public static final String LOYALTY_PROGRAM_TAB = "LOYALTY_PROGRAM_TAB";
    public static final String LAST_QRCODE_3DS = "LAST_QRCODE_3DS";
    public static final String LAST_CHECKOUT_DETAILS_3DS = "LAST_CHECKOUT_DETAILS_3DS";

    
  }

  /**
   * Values are the case-sensitive names matched in JSON text. Several field names differ from
   * their values, e.g. PWD is password, EMPLOYEE is ext_employee and EXT_INVOICE is ext_invoiceid.
   */
  static public class JSON extends pt.sapo.android.paysdk.constants.PayConstants.JSON {

    public static final String BIC = "bic";
    public static final String COUNTRY = "country";
    public static final String EMAIL = "email";
    public static final String EMPLOYEE = "ext_employee";
    public static final String EXT_INVOICE = "ext_invoiceid";
    public static final String IBAN = "iban";
    public static final String ID = "id";
    public static final String LOCAL = "local";
    public static final String MPHONE = "mphone";
    public static final String NOTIFICATION_TOKEN = "notificationToken";
    public static final String NUMBER = "number";
    public static final String PAYMENT = "payment";
    public static final String PWD = "password";
    public static final String STORE = "store";
    public static final String TOKEN = "token";
    public static final String TRANSACTION_VALUE = "transactionValue";
    public static final String TYPE_NFC = "NFC";
    public static final String TYPE_SMS = "SMS";
    public static final String USERNAME = "username";
    public static final String USER_TOKEN = "user_token";
    public static final String VALIDATION_CODE = "validationcode";
    public static final String VAL_DATE = "valdate";
    public static final String V_CODE = "vcode";
    public static final String allows_punch_card_stamp = "allows_punch_card_stamp";
    public static final String punch_card_program_id = "punch_card_program_id";
    public static final String url_cancel = "url_cancel";
    public static final String url_confirm = "url_confirm";

  }

}
