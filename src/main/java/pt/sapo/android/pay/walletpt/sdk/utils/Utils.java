/*
 * Builds JSON request bodies with org.json for card and bank account setup, charges, transfers,
 * validation, transactions, registration, PIN, device name, sharing, refunds, stamps and money
 * requests. Every method is a standalone static builder; those taking a Context read string
 * resources for the date separator or currency. Builders that wrap each put in a try never throw,
 * while the rest pass JSONException to the caller. All of them except createSetPin log their
 * output, or part of it, under the Connection tag when verbose logging is on.
 */
package pt.sapo.android.pay.walletpt.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Utils {

	/**
	 * Tag shared by every verbose log line in this class.
	 */
	private static final String TAG = "Connection";

	/**
	 * Each key is put in its own try, so a failure on one key leaves the others in place and a
	 * body is still returned. The same uid becomes request_id and is embedded in both callback
	 * URLs, linking the request to its confirm and cancel return paths.
	 */
	public static String createJsonAddCard(Context context, String uid, String cardNumber, String month, String year, String cvv, String requestName) {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("number", cardNumber);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			// The expiry is month, then the card_date_separator resource, then year, joined as
			// given, with no padding or range check here.
			jsonObject.put("valdate", month + context.getString(R.string.card_date_separator) + year);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("vcode", cvv);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("name", requestName);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("request_id", uid);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			// Both callback URLs use the same app scheme and path with the uid, and differ only in
			// the final confirm or cancel segment.
			jsonObject.put("cardsecure_url_confirm", "meowallet://v2/cardsecure/" + uid + "/confirm");
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("cardsecure_url_cancel", "meowallet://v2/cardsecure/" + uid + "/cancel");
		} catch (JSONException e) {
			// nothing to do
		}
		if (Log.isVerbose()) {
			// card data is not logged
			Log.v(TAG, "createJsonAddCard: request_id=" + uid);
		}

		return jsonObject.toString();
	}

	public static String createJsonAddBankAccount(Context context, String nib, String bankName, String accountOwnerName) {

		JSONObject jsonObject = new JSONObject();

		try {
			// The account number is the nib with the fixed text PT50 in front; for example, a nib
			// of "123" becomes "PT50123". The nib is not checked for length or digits.
			jsonObject.put("number", "PT50" + nib);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("local", bankName);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("name", accountOwnerName);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			// Country and bic are fixed constants, so every account built here carries the same
			// values whatever bank name is passed.
			jsonObject.put("country", "PT");
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("bic", "MPIOPTPLTIT");
		} catch (JSONException e) {
			// nothing to do
		}
		if (Log.isVerbose()) {
			Log.v(TAG, "createJsonAddBankAccount: " + jsonObject.toString());
		}

		return jsonObject.toString();
	}

	/**
	 * Takes ready-made confirm and cancel URLs, unlike createJsonAddCard, which derives them from
	 * a uid.
	 */
	public static String createJsonCardGetValidation(Context context, String requestUrl, String cancelUrl) {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("cardsecure_url_confirm", requestUrl);
		} catch (JSONException e) {
			// nothing to do
		}

		try {
			jsonObject.put("cardsecure_url_cancel", cancelUrl);
		} catch (JSONException e) {
			// nothing to do
		}
		if (Log.isVerbose()) {
			Log.v(TAG, "createJsonCardGetValidation: " + jsonObject.toString());
		}

		return jsonObject.toString();
	}

	/**
	 * This overload sends only the user token under user_token, with no callback URLs.
	 */
	public static String createJsonCardGetValidation(Context context, String token) {

		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("user_token", token);
		} catch (JSONException e) {
			// nothing to do
		}
		if (Log.isVerbose()) {
			Log.v(TAG, "createJsonCardGetValidation: " + jsonObject.toString());
		}

		return jsonObject.toString();
	}

	/**
	 * JSONException reaches the caller instead of being swallowed. The cardId argument is used as
	 * the key and cardName as its value, and amount must be non-null because toString is called on
	 * it.
	 */
	public static JSONObject chargeRequest(String cardId, String cardName, BigDecimal amount, final String payType, String cardsecureUrlConfirm, String cardsecureUrlCancel)
			throws JSONException {
		JSONObject chargeObject = new JSONObject();
		chargeObject.put("method", payType);
		chargeObject.put(cardId, cardName);
		// The amount goes out as text with its scale kept: a BigDecimal of 12.50 is sent as
		// "12.50".
		chargeObject.put("amount", "" + amount.toString());

		// The callback URLs are added only as a pair; if either one is null or empty, neither is
		// sent.
		if (!TextUtils.isEmpty(cardsecureUrlConfirm) && !TextUtils.isEmpty(cardsecureUrlCancel)) {
			chargeObject.put("cardsecure_url_confirm", cardsecureUrlConfirm);
			chargeObject.put("cardsecure_url_cancel", cardsecureUrlCancel);
		}
		if (Log.isVerbose()) {
			Log.v(TAG, "ChargeRequest: " + chargeObject.toString());
		}

		return chargeObject;
	}

	/**
	 * A charge with the method fixed to MB that carries only the amount, with no card key or
	 * callback URLs.
	 */
	public static JSONObject chargeRequestForMb(BigDecimal amount) throws JSONException {
		JSONObject chargeObject = new JSONObject();
		chargeObject.put("method", "MB");
		chargeObject.put("amount", "" + amount.toString());

		if (Log.isVerbose()) {
			Log.v(TAG, "chargeRequestForMb: " + chargeObject.toString());
		}

		return chargeObject;
	}

	public static String createJsonForTransferWithWalletPt(BigDecimal pay, String token) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("amount", pay.toString());
		json.put("method", "WALLET");

		// The token key is left out when token is null or empty, so the body then has only amount
		// and method.
		if (!TextUtils.isEmpty(token)) {
			json.put("token", token);
		}

		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonForTransferWithWalletPt: json=" + json.toString());
		}

		return json.toString();
	}

	/**
	 * isNfc picks the type, NFC when true and SMS when false, and the code goes under
	 * validationcode either way.
	 */
	public static String createValidationMessage(String validateMsg, boolean isNfc) throws JSONException {

		JSONObject json = new JSONObject();
		if (isNfc) {
			json.put("type", "NFC");
		} else {
			json.put("type", "SMS");
		}
		json.put("validationcode", validateMsg);
		if (Log.isVerbose()) {
			Log.v(TAG, "createValidationMessage: " + json.toString());
		}

		return json.toString();
	}

	public static String createTransaction(BigDecimal price, String storeCurrency, int shopId, String employeeName, String punchCardProgramId, String invoiceId)
			throws JSONException {

		JSONObject json = new JSONObject();

		// payment
		JSONObject payment = new JSONObject().put("amount", price);
		payment.put("currency", storeCurrency);

		// -1 marks that there is no store and omits the key; any other value, including 0, is
		// sent.
		if (shopId != -1) {
			payment.put("store", shopId);
		}

		// The employee name is put without a check, unlike the invoice id below, which is added
		// only when non-empty.
		payment.put("ext_employee", employeeName);

		if (!TextUtils.isEmpty(invoiceId)) {
			payment.put("ext_invoiceid", invoiceId);
		}

		json.put("payment", payment);

		// A non-empty punch card program id adds both the id and a stamp flag of true at top
		// level, beside payment rather than inside it.
		if (!TextUtils.isEmpty(punchCardProgramId)) {
			json.put("punch_card_program_id", punchCardProgramId);
			json.put("allows_punch_card_stamp", true);
		}

		if (Log.isVerbose()) {
			Log.d(TAG, "createTransaction: json=" + json.toString());
		}
		return json.toString();
	}

	public static String createRegister(String nameUser, String email, String password, String cellPhone, String nif) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", nameUser);
		json.put("username", email);
		json.put("password", password);
		json.put("country", "pt");
		// The phone is sent as 351 followed by cellPhone as text, so cellPhone is expected without
		// a country code.
		json.put("mphone", "351" + cellPhone);
		json.put("nif", nif);

		if (Log.isVerbose()) {
			// the password is not logged
			Log.d(TAG, "createRegister: username=" + email);
		}
		return json.toString();
	}

	/**
	 * The PIN body is returned without being logged.
	 */
	public static String createSetPin(String pin) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("pin", pin);
		return json.toString();
	}

	public static String createJsonForDeviceName(String name) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonForDeviceName: json=" + json.toString());
		}
		return json.toString();
	}

	public static String createJsonForShareOperationByEmail(String email) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("email", email);

		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonForShareOperationByEmail: json=" + json.toString());
		}

		return json.toString();

	}

	/**
	 * Returns null, not an empty body, when refundValue is null; otherwise it sends the amount as
	 * text and the currency from the currency_eur_service resource.
	 */
	public static String createJsonRefund(Context context, BigDecimal refundValue) throws JSONException {
		String json = null;
		if (refundValue != null) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("amount", refundValue.toString());
			jsonObject.put("currency", context.getString(R.string.currency_eur_service));

			if (Log.isVerbose()) {
				Log.d(TAG, "createJsonRefund: json=" + jsonObject.toString());
			}

			json = jsonObject.toString();
		}
		return json;
	}

	public static String createJsonStamp(BigDecimal price, String token) throws JSONException {
		JSONObject json = new JSONObject();
		// This body uses the key transactionValue rather than amount; price must be non-null.
		json.put("transactionValue", price.toString());
		json.put("notificationToken", token);
		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonStamp: json=" + json.toString());
		}
		return json.toString();
	}

	public static String createJsonNotificaitonToken(String token) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("notificationToken", token);
		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonNotificaitonToken: json=" + json.toString());
		}
		return json.toString();
	}

	/**
	 * Uses the same currency resource as createJsonRefund; amount must be non-null because
	 * toString is called on it.
	 */
	public static String createJsonRequestMoney(Context context, BigDecimal amount, String message) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("amount", amount.toString());
		json.put("currency", context.getString(R.string.currency_eur_service));
		json.put("message", message);

		if (Log.isVerbose()) {
			Log.d(TAG, "createJsonRequestMoney: json=" + json.toString());
		}

		return json.toString();
	}

}
