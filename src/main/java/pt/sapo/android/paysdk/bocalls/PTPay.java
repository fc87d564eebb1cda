package pt.sapo.android.paysdk.bocalls;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.connectivity.ESBTokenManager;
import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.AnonCardObject;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.LoginObject;
import pt.sapo.android.paysdk.jsonobjects.MerchantObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.QrObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.WalletsObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeviceAlreadyVerifiedException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.EmailNotValidException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ExpiredTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.IncompleteRegistrationException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidVerificationTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinTriesException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinWrongException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.QrNotSupportedException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.UnsuccessfulPaymentException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

/**
 * Main class of the Pay SDK. It exposes the calls of the pay solution, like the login
 * or the retrieval of the details of a QR code.
 */
public final class PTPay {

	/** The tag used for log messages */
	private static final String TAG = PTPay.class.getSimpleName();
	
	/** When the result code is RESULT_CODE_SUCCESS, this means a positive return. */
	public static final int RESULT_CODE_SUCCESS = 100;
	
	/** If the result code is RESULT_CODE_USER_CANCELED, that means the user has canceled the operation. */
	public static final int RESULT_CODE_USER_CANCELED = 101;
	
	/** Means that an error was returned, which an error message and type are found on the result returning message. */
	public static final int RESULT_CODE_ERROR = 102;
	
	/** The result return message's key, used to set the result returning message in the intent result. */
	public static final String RESULT_MESSAGE = "returningMessage";

	/** The result return user unique id's key, used to set the result returning user unique id in the intent result. */
	public static final String RESULT_USER_UNIQUE_ID = "returningUserUniqueId";

	/** Mandatory intent extra value, where should contain the id of the invoice that will be paid. */
	public static final String INTENT_EXTRA_ID = "id";
	
	/** Optional intent extra value, which contains the uri string to be open if the payment has been a success. */
	public static final String INTENT_EXTRA_URI_CONFIRM = "INTENT_URI_CONFIRM";
	
	/** Optional intent extra value, which contains the uri string to be open if the user cancels the payment. */
	public static final String INTENT_EXTRA_URI_CANCEL = "INTENT_EXTRA_URI_CANCEL";

	/** Optional intent extra value, which contains boolean flag to determine if bonus it is shown on the payment result or not. */
	public static final String INTENT_EXTRA_SHOW_BONUS = "show_bonus";

	/** Optional intent extra value, which contains boolean flag to determine if get the user unique id or not. */
	public static final String INTENT_EXTRA_GET_USER_UNIQUE_ID = "get_user_unique_id";
	
	/** The general result message's key, used to set the result error returning message in the intent result. */
	public static final String SDK_ERROR_CODE = "sdkErrorCode";
	
	/**
	 * Sets the ESB token to the SDK, for the production environment.
	 * @param token The ESB token
	 * @see PTPay#setProductionMode(EnvironmentType)
	 **/
	public static void setESBToken(String token) {
		// Tokens set through this overload always belong to production, and storing one also
		// switches the SDK to production.
		setESBToken(token, EnvironmentType.PRODUCTION);
	}

	/**
	 * Sets the ESB token to the SDK. Empty tokens are ignored.
	 * @param token The ESB token
	 * @param envType ENVIRONMENT type which token belongs
	 * @see PTPay#setProductionMode(EnvironmentType)
	 **/
	public static void setESBToken(String token, EnvironmentType envType) {
		// A null or empty token changes nothing, including the environment. The environment is
		// switched before the token is stored under it.
		if(!TextUtils.isEmpty(token)) {
			setProductionMode(envType);
			ESBTokenManager.setToken(token, envType);
		}
	}
	
	/**
	 * Sets the environment type.
	 * @param envType ENVIRONMENT type which will be used in the API calls
	 **/
	public static void setProductionMode(EnvironmentType envType) {
		// This is global state read by all later API calls, so switching it affects every call
		// made afterwards.
		PayConstants.envType = envType;
	}

	/**
	 * Logs in with email and password. The device ID and name are computed first, and the initial
	 * message is built after them. On success the auth token and user name are persisted.
	 */
	public static LoginObject login(final Context context, final String email, final String pass)
			throws CryptoException, ConnectTimeoutException, SocketTimeoutException, IOException, ServerErrorException, IllegalStateException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, InvalidParameterException, PayException {

		// set device id and name
		SecurityUtils.computeDeviceIDAndName(context.getApplicationContext());

		String data;
		try {
			data = SecurityUtils.getInitialMessage(context.getApplicationContext());
		} catch (JSONException e) {
			MyLog.e(TAG, "LoginObject", e);
			throw new ServerErrorException(context, e);
		}
		// The login URL comes from the "pay_login" string resource, resolved for the current
		// environment.
		LoginObject loginObj = Authentication.doLogin(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_login")), email, pass, data, LoginObject.class);

		// A null result is returned as-is, and nothing is stored.
		if (loginObj != null) {
			// store generated token
			SharedPreferencesManager.storeAuthToken(context, loginObj.getKey());
			SharedPreferencesManager.storeUserName(context, loginObj.getName());
			// For a no-PIN login the global session values are left as they were. The session
			// token then has to come from getSession before calling any endpoint that uses
			// PayConstants.sessionToken.
			if (!loginObj.isNopin()) {
				PayConstants.setValues(loginObj.getSession());
				storeUserUniqueId(context, loginObj.getSession());
			}
		}
		return loginObj;
	}

	/**
	 * The stored auth token and user id are cleared before the server call, so the local logout
	 * holds even when deleteSession fails. Every exception from deleteSession is swallowed, and
	 * PayConstants.sessionToken is not reset here.
	 */
	public static void logout(Context context) {
		SharedPreferencesManager.clearAuthTokenAndUserId(context);
		try {
			deleteSession(context);
		} catch (Exception ignore) {
			//ignore exception
		}
	}


	/**
	 * Requires a stored wallet id. If it is null or empty, an unchecked NullPointerException is
	 * thrown before any request.
	 */
	public static BalanceObject.BalanceElementObject getBalance(Context context) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		String walletId = SharedPreferencesManager.getWalletId(context);
		if (TextUtils.isEmpty(walletId)) {
			throw new NullPointerException("Missing wallet ID");
		}
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_get_balance"), walletId), PayConstants.sessionToken, BalanceObject.BalanceElementObject.class);
	}

	/**
	 * Fetches every wallet page by page, 10 at a time. With a total of 25, requests go out at
	 * offsets 0, 10 and 20, and the loop stops once the offset reaches 30. A total of 0 still
	 * costs one request. Every page is appended, so the returned list holds all elements across
	 * all pages.
	 */
	public static List<WalletsObject.WalletElementObject> getListOfWallets(Context context) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		boolean iteration = false;
		List<WalletsObject.WalletElementObject> list = new ArrayList<>();
		int limit = 10;
		int offset = 0;
		while (!iteration){
			WalletsObject walletsObject = Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_get_all_wallets"), limit, offset), PayConstants.sessionToken, WalletsObject.class);
			// getElements() of each page is appended, so the order of pages is kept in the result.
			list.addAll(new ArrayList<>(Arrays.asList(walletsObject.getElements())));
			offset += limit;
			// The loop ends only when the offset reaches the total the server reports. The offset
			// grows by the limit whatever number of elements actually came back.
			if (offset >= walletsObject.getTotal()){
				iteration = true;
			} else {
				iteration = false;
			}
		}
		return list;
	}

	public static CardObject getCards(Context context) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cards_list")), PayConstants.sessionToken, CardObject.class);
	}


	/**
	 * The wallet id is sent as {"wallet_id": id} only when one is stored; otherwise the request
	 * has no body. The returned session becomes the global state used by later calls.
	 */
	public static SessionObject getSession(Context context, String pin) throws CryptoException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, PinWrongException, PinTriesException, ServerErrorException, JSONException, InvalidParameterException, PayException {
		SessionObject session;
		String id = SharedPreferencesManager.getWalletId(context);
		if(TextUtils.isEmpty(id)) {
			session = getSession(context, pin, null);
		} else {
			session = getSession(context, pin, new JSONObject().put("wallet_id", id).toString());
		}
		// Every method that passes PayConstants.sessionToken depends on this step.
		PayConstants.setValues(session);
		storeUserUniqueId(context, session);
		return session;
	}

	/**
	 * Always sends type "TPA", plus the stored wallet id when there is one. Unlike
	 * getSession(Context, String), it does not update PayConstants; the key goes to shared
	 * preferences instead.
	 */
	public static SessionObject getSessionTPA(Context context, String pin) throws CryptoException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, PinWrongException, PinTriesException, ServerErrorException, JSONException, InvalidParameterException, PayException {
		JSONObject obj = new JSONObject().put("type", "TPA");
		String id = SharedPreferencesManager.getWalletId(context);
		if (!TextUtils.isEmpty(id))
			obj.put("wallet_id", id);
		SessionObject session =  getSession(context, pin, obj.toString());
		// The TPA token is persisted through the application context, so it does not depend on the
		// caller's Activity.
		SharedPreferencesManager.storeTpaSessionToken(context.getApplicationContext(), session.getKey());
		return  session;
	}

	private static SessionObject getSession(Context context, String pin, String strEntity) throws CryptoException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, PinWrongException, PinTriesException, ServerErrorException, InvalidParameterException, PayException {
		try{
			return Authentication.getSession(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_pin")), pin, strEntity, SessionObject.class);
		}catch (PayException e){
			// The wrong-PIN check runs before the stop-tries check. If the error carries both
			// flags, the caller gets a PinWrongException. Any other PayException is rethrown
			// unchanged.
			if (e.getErrorObj().isPinWrong()) {
				throw new PinWrongException(e);
			}
			if (e.getErrorObj().isStopPinTries()){
				throw new PinTriesException(e);
			}
			throw e;
		}
	}

	public static QrObject getQrDetail(Context context, String url) throws CryptoException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, PinWrongException, PinTriesException, ServerErrorException, InvalidParameterException, QrNotSupportedException, PayException {

		// ignore all url info until qr
		if(url.contains("http")) {
			url = url.replaceFirst("(.*qr)", "");
		}

		try {
			return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_transaction_qr_detail"), url), PayConstants.sessionToken, QrObject.class);
		} catch (IllegalArgumentException e) {
			throw new QrNotSupportedException(context);
		} catch (ResourceNotFoundException e) {
			if (e.getErrorObj().isUnsuccessfulPayment()) {
				throw new UnsuccessfulPaymentException(e);
			}
			throw e;
		} catch (PayException e) {
			// The device-verification problem is checked before the invalid-QR flag, so an error
			// carrying both becomes a VerifyDeviceException.
			if (e.getErrorObj().isVerifyDeviceProblem()) {
				throw new VerifyDeviceException(e);
			}

			if (e.getErrorObj().isQrCodeInvalid()) {
				throw new QrNotSupportedException(e);
			}

			throw e;
		}
	}

	/**
	 * The caller supplies the session token, so this can cancel with a token other than the global
	 * one.
	 */
	public static SuccessfulTransactionObject deleteTransaction (Context context, String transactionID, String sessionToken) throws IllegalStateException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		return Connection.delete(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_transaction_checkout_cancel"), transactionID), sessionToken, SuccessfulTransactionObject.class);
	}

	public static SuccessfulTransactionObject deleteTransaction (Context context, String transactionID) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
		// Uses whatever session token is current in PayConstants at call time.
		return deleteTransaction(context, transactionID, PayConstants.sessionToken);
	}

	public static SuccessfulTransactionObject deleteTransaction(Context context, IPaymentInfo qrcode) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
		// Without a cancel URL no request is made and null is returned, so callers must handle a
		// null result.
		if(TextUtils.isEmpty(qrcode.getUrlTransactionCancel(context)))
			return null;
		// Here the cancel URL comes from the payment info itself, not from a string resource.
		return Connection.delete(context, qrcode.getUrlTransactionCancel(context), PayConstants.sessionToken, SuccessfulTransactionObject.class);
	}

	public static SuccessfulTransactionObject deleteAnonTransaction(Context context, String transactionID) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
		// Anonymous cancellation, so no session token is sent.
		return Connection.delete(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_transaction_cancel_anon"), transactionID), null, SuccessfulTransactionObject.class);
	}

	public static void deleteSession(Context context) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// Deletes the session resource through the same "pay_pin" endpoint that getSession opens
		// it on.
		Connection.delete(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_pin")), PayConstants.sessionToken, SessionObject.class);

	}


	/**
	 * Anonymous PAY using MB.
	 * @param context The context
	 * @param checkoutId The merchant's transaction checkout id.
	 * @return SuccessfulTransactionObject with transaction's information, or null
	 * @throws ConnectTimeoutException The connection had timeout.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws PayException
	 * @throws JSONException
	 */
	public static SuccessfulTransactionObject payAnonWithMB(Context context, String checkoutId, BigDecimal amount)
			throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException,
				   SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException,
				   InvalidParameterException,IOException, PayException, JSONException {

		// MB needs no card and no card-secure URLs, so all three are null.
		return payAnon(context, checkoutId, amount, "MB", null, null, null);
	}

	/**
	 * Anonymous PAY using CC.
	 * @param context The context
	 * @param checkoutId The merchant's transaction checkout id.
	 * @return SuccessfulTransactionObject with transaction's information, or null
	 * @throws ConnectTimeoutException The connection had timeout.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws PayException
	 * @throws JSONException
	 */
	public static SuccessfulTransactionObject payAnonWithCC(Context context, String checkoutId, BigDecimal amount, AnonCardObject card, String cardsecureUrlConfirm, String cardsecureUrlCancel)
			throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException,
			SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException,
			InvalidParameterException,IOException, PayException, JSONException {

		// The card and the card-secure URLs are passed through unchanged to the confirmation body.
		return payAnon(context, checkoutId, amount, "CC", card, cardsecureUrlConfirm, cardsecureUrlCancel);
	}

	private static SuccessfulTransactionObject payAnon(Context context, String checkoutId, BigDecimal amount, String method, AnonCardObject card, String cardsecureUrlConfirm, String cardsecureUrlCancel)
			throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException,
			SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException,
			InvalidParameterException,IOException, PayException, JSONException {

		// Anonymous confirmation goes out with no session token, and the body is built from the
		// amount, method and optional card data.
		return Connection.post(
						context,
						Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_transaction_confirm_anon"), checkoutId),
						null,
						null,
						Utils.createAnonConfirm(amount, method, card, cardsecureUrlConfirm, cardsecureUrlCancel).toString(),
						SuccessfulTransactionObject.class);
	}


	/**
	 * It is used to make a payment with an invoice that reads from a QR Code, using the wallet.
	 * @param context The context
	 * @param qrCode The QRCOde object
	 * @param token The Session token.
	 * @return SuccessfulTransactionObject with transaction's information, or null
	 * @throws ConnectTimeoutException When a network error occurred.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws VerifyDeviceException When device is NOT verified
	 * @throws EmailNotValidException
	 * @throws IncompleteRegistrationException
	 * @throws UnsuccessfulPaymentException When the payment was unsuccessful
	 */
	public static SuccessfulTransactionObject payWithWallet(Context context, IPaymentInfo qrCode, String userName, String nif, String token) throws SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, UnsuccessfulPaymentException, ConnectTimeoutException, SocketTimeoutException, IOException, InvalidParameterException, VerifyDeviceException, EmailNotValidException, IncompleteRegistrationException, PayException {
		// A wallet payment has no card id and no card-secure URLs.
		return payTransaction(context, qrCode, "WALLET", null, userName, nif, null, null, token);
	}

	/**
	 * It is used to make a payment with an invoice that reads from a QR Code, with the CREDIT CARD method.
	 * @param context The context
	 * @param qrCode The QRCOde object
	 * @param cardToken Credit card id present in the server.
	 * @return SuccessfulTransactionObject with transaction's information, or null
	 * @throws ConnectTimeoutException When a network error occurred.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws PayException
	 * @throws UnsuccessfulPaymentException
	 */
	public static SuccessfulTransactionObject payWithCC(Context context, IPaymentInfo qrCode, String cardToken,
			String userName, String nif, String cardsecureUrlConfirm, String cardsecureUrlCancel, String token) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, UnsuccessfulPaymentException, InvalidParameterException, VerifyDeviceException, EmailNotValidException, IncompleteRegistrationException, PayException {
		// The card token is sent as the card id of the confirmation body.
		return payTransaction(context, qrCode, "CC", cardToken, userName, nif, cardsecureUrlConfirm, cardsecureUrlCancel, token);
	}

	/**
	 * It is used to make a payment with an invoice that reads from a QR Code.
	 * @param context The context
	 * @param qrCode The QRCOde object
	 * @param paymentMethod The payment method to be used: WALLET or CC.
	 * @param cardId Credit card id present in the server.
	 * @return SuccessfulTransactionObject with transaction's information, or null
	 * @throws ConnectTimeoutException When a network error occurred.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws EmailNotValidException
	 * @throws IncompleteRegistrationException
	 * @throws PayException
	 * @throws UnsuccessfulPaymentException
	 */
	private static SuccessfulTransactionObject payTransaction(Context context, IPaymentInfo qrCode, String paymentMethod, String cardId,
		String userName, String nif, String cardUrlConfirm, String cardUrlCancel, String token) throws SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, ConnectTimeoutException, SocketTimeoutException, IOException, UnsuccessfulPaymentException, InvalidParameterException, VerifyDeviceException, EmailNotValidException, IncompleteRegistrationException, PayException {

		//fail if the email not valid flag is set
		if (PayConstants.emailNotValidError) {
			throw new EmailNotValidException(context, ResourcesUtils.getStringResourceID(context, "email_not_valid_error"));
		}

		//fail if the incomplete registration flag is set
		if (PayConstants.incompleteRegistrationError) {
			throw new IncompleteRegistrationException(context, ResourcesUtils.getStringResourceID(context, "incomplete_registration_error"));
		}

		try {
			// prepare JSON Object
			JSONObject jOb;

			//wallet-type confirmation
			if (paymentMethod.equals("WALLET")) {
				jOb = Utils.createConfirmWallet(qrCode.getAmount(), qrCode.getCurrency(), qrCode.getMerchantName(), qrCode.getDescription(), userName, nif, token);
			}
			//credit-card-type confirmation
			else {
				jOb = Utils.createConfirmCc(qrCode.getAmount(), qrCode.getCurrency(), cardId, qrCode.getMerchantName(),
						qrCode.getDescription(), userName, nif, cardUrlConfirm, cardUrlCancel, token);
			}
			String url = qrCode.getUrlTransactionConfirm(context);
			// invoices and authorizations return only the payment
			if (qrCode.isInvoice() || qrCode.isAuthorization()) {
				SuccessfulTransactionObject.Payment payment = Connection.post(context, url, PayConstants.sessionToken, "", jOb.toString(), SuccessfulTransactionObject.Payment.class);
				SuccessfulTransactionObject response = new SuccessfulTransactionObject();
				response.setPayment(payment);
				return response;
			}

			return Connection.post(context, url, PayConstants.sessionToken, "", jOb.toString(), SuccessfulTransactionObject.class);

		} catch (JSONException e) {
			throw new ServerErrorException(context, e);
		} catch (ResourceNotFoundException e) {

			// Only a 404 flagged as an unsuccessful payment is converted. Any other 404 is
			// rethrown as-is and skips the device check below.
			if (e.getErrorObj().isUnsuccessfulPayment()) {
				throw new UnsuccessfulPaymentException(e);
			} else {
				throw e;
			}
		} catch (PayException e) {

			if (e.getErrorObj().isVerifyDeviceProblem()) {
				throw new VerifyDeviceException(e);
			}
			throw e;
		}
	}

	/**
	 * Gets the merchant name by its account id.
	 * @param context The context
	 * @param accountID the account id of the merchant, that is on the merchant object itself.
	 * @return the merchant's name, or null.
	 * @throws ConnectTimeoutException When a network error occurred.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws PayException
	 */
	public static String getMerchantNameByAccountId(Context context, String accountID) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		MerchantObject merchant = Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_merchant_name_by_account_id"), accountID), PayConstants.sessionToken, MerchantObject.class);
		// A null merchant yields null, not an exception.
		return merchant != null ? merchant.getName() : null;
	}
	
	/**
	 * @param context The context
	 * @param merchantID the user id of the merchant.
	 * @return the merchant's name, or null.
	 * @throws ConnectTimeoutException When a network error occurred.
	 * @throws SocketTimeoutException when socket connection timeouts.
	 * @throws DeattachMobileException
	 * @throws DeattachMobileTpaException
	 * @throws SessionTokenException When server returns 401 code because token provoke a problem.
	 * @throws BusErrorException When server returns 403 code because BUS has a problem.
	 * @throws ResourceNotFoundException When server returns 404 code.
	 * @throws ServerErrorException When server returns 500 code, the server itself has a problem.
	 * @throws InvalidParameterException
	 * @throws IOException
	 * @throws PayException
	 */
	public static String getMerchantNameByUserId(Context context, String merchantID) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		MerchantObject merchant = Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_merchant_name_by_user_id"), merchantID), PayConstants.sessionToken, MerchantObject.class);
		// A null merchant yields null, not an exception.
		return merchant != null ? merchant.getName() : null;
	}

	public static SuccessfulTransactionObject getCheckoutIdDetailsAnonymous(final Context context, String checkoutId) throws ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
		// Anonymous lookup: no session token is sent.
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_checkout_info_anon"), checkoutId), null, SuccessfulTransactionObject.class);
	}

	/** The session's tuid is the user's unique id that PTPayActivity and PaymentResult return. */
	private static void storeUserUniqueId(Context context, SessionObject session) {
		if (session != null && !TextUtils.isEmpty(session.getTuid())) {
			SharedPreferencesManager.storeUserUniqueId(context, session.getTuid());
		}
	}

	public static String getUserUniqueId(Context context) {
		return SharedPreferencesManager.getUserUniqueId(context);
	}

	public static PunchCardObject listOfCm(Context context, int displayLength, int displayStart) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, EmailNotValidException, IncompleteRegistrationException, PayException {
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_list"), displayLength, displayStart), PayConstants.sessionToken, PunchCardObject.class);
	}

	public static PunchCardObject listOfCmMyCards(Context context, int displayLength, int displayStart) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, EmailNotValidException, IncompleteRegistrationException, PayException {
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_list_my_cards"), displayLength, displayStart), PayConstants.sessionToken, PunchCardObject.class);
	}

	public static PunchCardObject listOfCmMyFavourite(Context context, int displayLength, int displayStart) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, EmailNotValidException, IncompleteRegistrationException, PayException {
		return Connection.get(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_list_fav"), displayLength, displayStart), PayConstants.sessionToken, PunchCardObject.class);
	}

	public static PunchCardObject.PunchCardElementObject subscribeLpPc(final Context context, String templatePk, LoyaltyAnonymus anonymus) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// Same as the four-argument overload with no operation id.
		return subscribeLpPc(context, templatePk, anonymus, null);
	}

	public static PunchCardObject.PunchCardElementObject subscribeLpPc(final Context context, String templatePk, LoyaltyAnonymus anonymus, String operationId) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// The first argument true selects the punch-card form of the accept body. number, barcode
		// and form are left null.
		return Connection.post(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_subscribe_lp_pc"), templatePk),
				PayConstants.sessionToken,
				null,
				pt.sapo.android.paysdk.utils.Utils.createCmAcceptJson(true, anonymus, operationId, null, null, null),
				PunchCardObject.PunchCardElementObject.class);
	}

	public static PunchCardObject.PunchCardElementObject subscribeLpSc(final Context context, String templatePk, LoyaltyAnonymus anonymus, String number, String barcode, JSONArray form) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// The first argument false selects the simple-card form, which carries the number, barcode
		// and form; no operation id is sent.
		return Connection.post(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_subscribe_lp_sc"), templatePk),
				PayConstants.sessionToken,
				null,
				pt.sapo.android.paysdk.utils.Utils.createCmAcceptJson(false, anonymus, null, number, barcode, form),
				PunchCardObject.PunchCardElementObject.class);
	}

	public static PunchCardObject.PunchCardElementObject acceptLpSc(final Context context, String pk) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// Accepts with no request body.
		return Connection.post(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_accept_lp_sc"), pk),
				PayConstants.sessionToken,
				null,
				null,
				PunchCardObject.PunchCardElementObject.class);
	}

	public static PunchCardObject unsubscribePf(final Context context, String pk) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// Same as the three-argument overload with no operation id.
		return unsubscribePf(context, pk, null);
	}

	public static PunchCardObject unsubscribePf(final Context context, String pk, String operationId) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		return Connection.post(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_subscribe_pc"), pk),
				PayConstants.sessionToken,
				null,
				pt.sapo.android.paysdk.utils.Utils.createCmRejecteJson(operationId),
				PunchCardObject.class);
	}

	public static void unSubscribePc(final Context context, String pk) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// Any response body is parsed as a plain Object and discarded.
		Connection.delete(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_unsubscribe_pc"), pk),
				PayConstants.sessionToken,
				Object.class);
	}

	public static PunchCardObject.PunchCardElementObject getLpDetail(final Context context, String pk) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		return Connection.get(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_lp_detail"), pk),
				PayConstants.sessionToken,
				PunchCardObject.PunchCardElementObject.class);
	}

	public static PunchCardObject.PunchCardElementObject getCardDetail(final Context context, String pk) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		return Connection.get(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_lp_sc_pc_detail"), pk),
				PayConstants.sessionToken,
				PunchCardObject.PunchCardElementObject.class);
	}

	public static String getPunchCardRewardCode(Context context, String pk) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		PunchCardObject.PunchCardElementObject response = getCardDetail(context, pk);
		// Returns an empty string, not null, when no card detail comes back.
		return response != null ? response.getRewardCode() : "";
	}

	public static PunchCardObject editSimpleCard(Context context, String pk, String cardNumber, String barcode, JSONArray cardForm) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
		// The body is built the same way as for a simple-card subscription, with
		// LoyaltyAnonymus.UNDEFINED as the anonymity value.
		return  Connection.post(
				context,
				Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_cm_edit_info"), pk),
				PayConstants.sessionToken,
				null,
				pt.sapo.android.paysdk.utils.Utils.createCmAcceptJson(false, LoyaltyAnonymus.UNDEFINED, null, cardNumber, barcode, cardForm),
				PunchCardObject.class);
	}

	public static void verifyDevice(Context context, String verificationCode) throws JSONException, ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, IOException, DeviceAlreadyVerifiedException, InvalidVerificationTokenException, PayException {
		// The verification code is sent as {"token": code}.
		JSONObject data = new JSONObject();
		data.put("token", verificationCode);

		try {
			// Sent as a PUT with the DEFAULT authorization type together with the current session
			// token.
			Connection.putCustomAuth(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_verify_device")), PayConstants.sessionToken, data.toString(), AuthorizationType.DEFAULT, Object.class);
		} catch (PayException e) {
			// The checks run in this order: already verified, then invalid code, then expired
			// token. The first match decides which exception the caller sees.
			if(e.getErrorObj().isDeviceAlreadyVerified()) {
				throw new DeviceAlreadyVerifiedException(e);
			}
			if(e.getErrorObj().isInvalidVerificationCode()) {
				throw new InvalidVerificationTokenException(e);
			}
			if(e.getErrorObj().isTokenExpired()) {
				throw new ExpiredTokenException(e);
			}
			throw e;
		}
	}

	public static void requestVerificationToken(Context context) throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, IOException, PayException {
		// Sent with no body. The overload below adds a type.
		Connection.post(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_request_verification_token")), PayConstants.sessionToken, null, null, Object.class);
	}

	public static void requestVerificationToken(Context context, String typeJsonValue) throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, JSONException, IOException, PayException {
		// The body is {"type": typeJsonValue}.
		Connection.post(context, Connection.getURL(context, ResourcesUtils.getStringResourceByName(context, "pay_request_custom_verification_token")), PayConstants.sessionToken, null, new JSONObject().put("type", typeJsonValue).toString(), Object.class);
	}

	/**
	 * Each constant carries a fixed numeric code read through getErrorCode. The codes are not in
	 * declaration order; QR_CODE_EXPIRED, for one, is declared last but has a lower code than
	 * most. Any code lookup should therefore use getErrorCode, not ordinal().
	 */
	public enum Error {
		/** No error to display */
		ERROR_HIDE_TITLE(-1),
		/** Internet connection error */
		NETWORK_ERROR(10000),
		/** Connection timeout */
		NETWORK_TIMEOUT(10005),
		/** Unauthorized access */
		INVALID_APP_TOKEN(10020),
		/** User has canceled the payment */
		USER_CANCELED(10030),
		/** Error that happenned for unknown reasons */
		GENERIC_ERROR(10040),
		/** QRCODE not found */
		INVALID_TRANSACTION_ID(20100),
		/** The QRCODE have been already paid */
		TRANSACTION_ALREADY_CONFIRMED(20110),
		/** Transaction waiting for cancelation or acceptance */
		PENDING_TRANSACTION(20120),
		/** The QRCODE has expired */
		QR_CODE_EXPIRED(10017);

		int errorCode;

		Error(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}
}
