/*
 * Wraps each wallet and merchant backend call in a static method that builds a URL from a string
 * resource, attaches a session token and a JSON body, and sends it through Connection, which
 * deserializes the response into the requested class. Wallet-user calls take the token from
 * PayApp.INSTANCE.getSessionToken(), while merchant, reader, stamp and punch-card calls take
 * SharedPreferencesManager.getTpaSessionToken(context), and POI lookups send the maps_token
 * resource through getWithCustomESBToken instead. Several methods catch PayException and rethrow a
 * narrower exception chosen by predicates on its error object, so callers can branch on exception
 * type. Top-up and wallet transfer first check two static flags in PayConstants and fail before
 * any request when either is set.
 */
package pt.sapo.android.pay.walletpt.sdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.RequestMoneyStatus;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.CardValidationObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MiuraReader;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MiuraSession;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MiuraTransaction;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.POIsResponse;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.PunchCardMovementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.RequestMoneyObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ResultObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ShopsObject;
import pt.sapo.android.pay.walletpt.sdk.utils.Utils;
import pt.sapo.android.paysdk.bocalls.AuthorizationType;
import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.BankAccountObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.ReportObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.EmailNotValidException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.IncompleteRegistrationException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InsufficientTransactionValueException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.MinValueTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ServerErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SmsErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Holds no instance state; every member is static and TAG is the only field, so methods can be
 * called from any context without setup beyond a valid Context and stored session tokens.
 */
public class MyPtPay {

    /**
     * Tag for the debug lines that print the built history, punch-card and request-money URLs.
     */
    private static final String TAG = MyPtPay.class.getSimpleName();

    /**
     * Delegates to SetPin.setPin, passing currentPin and newPin as given, with confirmNewPin
     * wrapped first by Utils.createSetPin; the result of that helper is what SetPin receives as
     * its fourth argument.
     */
    public static ResultObject setPin(Context context, String currentPin, String newPin, String confirmNewPin) throws IOException, NullPointerException, CryptoException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return SetPin.setPin(context, currentPin, newPin, Utils.createSetPin(confirmNewPin));
    }

    /**
     * Posts the registration body built by Utils.createRegister under the user session token; the
     * response is read as Object and dropped, so success is signalled only by the absence of an
     * exception.
     */
    public static void register(Context context, String name, String mail, String pin, String msisdn, String countryCode) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_register)), PayApp.INSTANCE.getSessionToken(), null, Utils.createRegister(name, mail, pin, msisdn, countryCode), Object.class);
    }

    /**
     * Card data and pin travel in the body built by Utils.createJsonAddCard, and the created card
     * element deserialized from the response is returned to the caller.
     */
    public static CardObject.CardElementObject addCard(Context context, String name, String number, String expirationDateMonth, String expirationDateYear, String cvc, String pin) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cards_add)), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonAddCard(context, name, number, expirationDateMonth, expirationDateYear, cvc, pin), CardObject.CardElementObject.class);
    }

    /**
     * The card id is substituted into the resource string itself before Connection.getURL, unlike
     * getCardValidation, which hands cardId to getURL as an extra argument.
     */
    public static void deleteCard(Context context, String cardId) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        Connection.delete(context, Connection.getURL(context, context.getString(R.string.pay_cards_delete, cardId)), PayApp.INSTANCE.getSessionToken(), Object.class);
    }

    /**
     * Both getCardValidation overloads post to the same per-card URL; this one sends a body built
     * from transactionId and url, the other from an sms value only.
     */
    public static CardValidationObject getCardValidation(Context context, String cardId, String transactionId, String url) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cards_validation), cardId), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonCardGetValidation(context, transactionId, url), CardValidationObject.class);
    }

    /**
     * Same endpoint and result type as the overload above; only the body helper differs, so the
     * server tells the two cases apart by body content.
     */
    public static CardValidationObject getCardValidation(Context context, String cardId, String sms) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cards_validation), cardId), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonCardGetValidation(context, sms), CardValidationObject.class);
    }

    /**
     * The pin goes in the body with iban and address, and the created account object from the
     * response is returned.
     */
    public static BankAccountObject addBankAccount(Context context, String iban, String address, String pin) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_accounts_add)), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonAddBankAccount(context, iban, address, pin), BankAccountObject.class);
    }

    /**
     * Reads the account list with the user session token; the whole list comes back as one
     * BankAccountObject rather than an array.
     */
    public static BankAccountObject getBankAccounts(Context context) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_accounts_list)), PayApp.INSTANCE.getSessionToken(), BankAccountObject.class);
    }

    /**
     * The account id is formatted into the resource string, and the response is read as Object and
     * discarded.
     */
    public static void deleteBankAccounts(Context context, String id) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        Connection.delete(context, Connection.getURL(context, context.getString(R.string.pay_accounts_delete, id)), PayApp.INSTANCE.getSessionToken(), Object.class);
    }

    /**
     * Builds the charge body with the key "cardtoken", the card id, the value, method "CC" and
     * both redirect URLs, then hands its string form to topUp so all top-up kinds share the same
     * guards and endpoint.
     */
    public static SuccessfulTransactionObject.Payment topUpWithCc(Context context, String cardId, BigDecimal value, String confirm_url, String cancel_url) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        JSONObject jsonObject = Utils.chargeRequest("cardtoken", cardId, value, "CC", confirm_url, cancel_url);
        return topUp(context, jsonObject.toString());
    }

    /**
     * Same charge helper as the card path but keyed "iban" with method "SEPA"; the two redirect
     * URLs are passed as null.
     */
    public static SuccessfulTransactionObject.Payment topUpWithSepa(Context context, String iban, BigDecimal value) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        JSONObject jsonObject = Utils.chargeRequest("iban", iban, value, "SEPA", null, null);
        return topUp(context, jsonObject.toString());
    }

    /**
     * Uses a separate helper that takes only the value, since no account or card reference is sent
     * for this kind of top-up.
     */
    public static SuccessfulTransactionObject.Payment topUpWithMb(Context context, BigDecimal value) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        JSONObject jsonObject = Utils.chargeRequestForMb(value);
        return topUp(context, jsonObject.toString());
    }

    /**
     * Shared sender for every top-up kind: the flag checks run before any network call, so nothing
     * is posted while either flag is set.
     */
    private static SuccessfulTransactionObject.Payment topUp(Context context, String data) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, IncompleteRegistrationException, EmailNotValidException, PayException {
        // Checked before the e-mail flag, so when both flags are true the caller gets
        // IncompleteRegistrationException.
        if (PayConstants.incompleteRegistrationError) {
            throw new IncompleteRegistrationException(context, R.string.incomplete_registration_error);
        }
        if (PayConstants.emailNotValidError) {
            throw new EmailNotValidException(context, R.string.email_not_valid_error);
        }
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_top_up_main)), PayApp.INSTANCE.getSessionToken(), null, data, SuccessfulTransactionObject.Payment.class);
    }

    /**
     * Overload without a token; passes null, which Utils.createJsonForTransferWithWalletPt
     * receives as the token argument.
     */
    public static SuccessfulTransactionObject.Payment transferWithWalletPt(Context context, String id, BigDecimal value) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, MinValueTpaException, VerifyDeviceException, PayException {
        return transferWithWallet(context, id, value, null);
    }

    /**
     * Public entry that accepts a token, used when the caller already holds one to include in the
     * transfer body.
     */
    public static SuccessfulTransactionObject.Payment transferWithWalletPt(Context context, String id, BigDecimal value, String token) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, MinValueTpaException, VerifyDeviceException, PayException {
        return transferWithWallet(context, id, value, token);
    }

    /**
     * The recipient id goes into the URL as a getURL argument, while value and optional token go
     * into the body; the same two flag guards as topUp run first and in the same order.
     */
    private static SuccessfulTransactionObject.Payment transferWithWallet(Context context, String id, BigDecimal value, String token) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, MinValueTpaException, VerifyDeviceException, IncompleteRegistrationException, EmailNotValidException, PayException {
        if (PayConstants.incompleteRegistrationError) {
            throw new IncompleteRegistrationException(context, R.string.incomplete_registration_error);
        }
        if (PayConstants.emailNotValidError) {
            throw new EmailNotValidException(context, R.string.email_not_valid_error);
        }
        try {
            return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_transfer), id), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonForTransferWithWalletPt(value, token), SuccessfulTransactionObject.Payment.class);
        } catch (PayException e) {
            if (e.getErrorObj().isMinValueTpa()) {
                throw new MinValueTpaException(e);
            } else if (e.getErrorObj().isVerifyDeviceProblem()) {
                throw new VerifyDeviceException(e);
            } else if (e.getErrorObj().isVerificationNeeded()) {
                throw new VerificationNeededException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * Convenience overload that refunds under the user session token.
     */
    public static SuccessfulTransactionObject.Payment refund(Context context, String id, BigDecimal value) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return refund(context, id, value, PayApp.INSTANCE.getSessionToken());
    }

    /**
     * Lets the caller supply the session token, so a refund can be sent under a session other than
     * the app's current one; the operation id is in the URL and the value in the body.
     */
    public static SuccessfulTransactionObject.Payment refund(Context context, String id, BigDecimal value, String sessionToken) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_refund), id), sessionToken, null, Utils.createJsonRefund(context, value), SuccessfulTransactionObject.Payment.class);
    }

    /**
     * Fetches the shop list with the user session token.
     */
    public static ShopsObject getShops(Context context) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_shops)), PayApp.INSTANCE.getSessionToken(), ShopsObject.class);
    }

    /**
     * Sends the device name with PUT through putCustomAuth with AuthorizationType.DEFAULT, rather
     * than through the post and get helpers the other calls use.
     */
    public static void saveDeviceName(Context context, String deviceName) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        Connection.putCustomAuth(context, Connection.getURL(context, context.getString(R.string.pay_device_name)), PayApp.INSTANCE.getSessionToken(), Utils.createJsonForDeviceName(deviceName), AuthorizationType.DEFAULT, Object.class);
    }

    /*
    * ***********************************************************************************************
    * MERCHANT WALLETPT
    * ***********************************************************************************************
    * */

    public static SuccessfulTransactionObject getCheckoutIdDetails(Context context, String checkoutId) throws IllegalStateException, ConnectTimeoutException, SocketTimeoutException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, PayException {
        // Looks up a checkout by id under the merchant token from SharedPreferencesManager, not
        // the user session, as do all calls in this section.
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_checkout_details), checkoutId), SharedPreferencesManager.getTpaSessionToken(context), SuccessfulTransactionObject.class);
    }

    public static SuccessfulTransactionObject createTransaction(Context context,
                                                                BigDecimal amount,
                                                                String pin,
                                                                int shopId,
                                                                String employeeName,
                                                                boolean addFidelityStamp) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, MinValueTpaException, InvalidParameterException, PayException {
        // Overload without an invoice; forwards null as invoiceId to the full version.
        return createTransaction(context, amount, pin, shopId, employeeName, addFidelityStamp, null);
    }

    public static SuccessfulTransactionObject createTransaction(Context context,
                                                                BigDecimal amount,
                                                                String pin,
                                                                int shopId,
                                                                String employeeName,
                                                                boolean addFidelityStamp,
                                                                String invoiceId) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, MinValueTpaException, InvalidParameterException, PayException {
        // The fidelity id defaults to the empty string, not null, so with addFidelityStamp false
        // the body helper receives "" and the stored id is never read.
        String fidelityId = "";
        if (addFidelityStamp) {
            // Only when a stamp is requested is the stored id read from
            // SaveVariablesUtils.getPfId.
            fidelityId = SaveVariablesUtils.getPfId(context);
        }
        try {
            return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_create_transaction)), SharedPreferencesManager.getTpaSessionToken(context), null, Utils.createTransaction(amount, pin, shopId, employeeName, fidelityId, invoiceId), SuccessfulTransactionObject.class);
        } catch (PayException e) {
            if (e.getErrorObj().isMinValueTpa()) {
                throw new MinValueTpaException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * The transaction id goes in the URL, while type and needsMessageValidation are turned into
     * the body by Utils.createValidationMessage.
     */
    public static SuccessfulTransactionObject tpaConfirmPayment(Context context, String transactionId, String type, boolean needsMessageValidation) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException, SmsErrorException {
        try {
            return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_transaction_commit), transactionId), SharedPreferencesManager.getTpaSessionToken(context), null, Utils.createValidationMessage(type, needsMessageValidation), SuccessfulTransactionObject.class);
        } catch (PayException e) {
            // An error object flagged as an SMS error becomes SmsErrorException so the caller can
            // tell it apart from other commit failures.
            if (e.getErrorObj().isSmsError()) {
                throw new SmsErrorException(e);
            } else {
                throw e;
            }
        }
    }

    /**
     * start and end are passed to getURL as given, with no encoding or validation here, so they
     * must already be in the form the URL expects.
     */
    public static ReportObject getTotalReport(Context context, String start, String end) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_tpa_total), start, end), SharedPreferencesManager.getTpaSessionToken(context), ReportObject.class);
    }

    /**
     * Ends the merchant session with a DELETE under the merchant token; the response is discarded.
     */
    public static void logoutOnTpa(Context context) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        Connection.delete(context, Connection.getURL(context, context.getString(R.string.pay_logout)), SharedPreferencesManager.getTpaSessionToken(context), Object.class);
    }

    /**
     * Reloads the full configuration under the merchant token.
     */
    public static ConfigObject refreshConfig(Context context) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_config)), SharedPreferencesManager.getTpaSessionToken(context), ConfigObject.class);
    }

    /**
     * Fetches only the loyalty part of the configuration, deserialized straight into the nested
     * LoyaltyObject class.
     */
    public static ConfigObject.LoyaltyObject getConfigLoyalty(Context context) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.pay_config_loyalty)), SharedPreferencesManager.getTpaSessionToken(context), ConfigObject.LoyaltyObject.class);
    }

    /*
    * ***********************************************************************************************
    * MIURA ON ANDROID
    * ***********************************************************************************************
    * */

    public static MiuraSession getMiuraSession(Context context) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, ConnectTimeoutException, SocketTimeoutException, InvalidParameterException, PayException {
        // Gets a session object for the calls below this banner, using the merchant token like the
        // rest of them.
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.payworks_session)), SharedPreferencesManager.getTpaSessionToken(context), MiuraSession.class);
    }

    public static List<MiuraReader> getMiuraReaders(Context context) throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, IOException, PayException {
        // The response is deserialized as an array class because the reader list arrives as a
        // top-level array, then wrapped with Arrays.asList.
        MiuraReader[] readers = Connection.get(context, Connection.getURL(context, context.getString(R.string.payworks_readers)), SharedPreferencesManager.getTpaSessionToken(context), MiuraReader[].class);
        // A null response passes through as null, not an empty list; the non-null result is
        // fixed-size, so add or remove on it throws UnsupportedOperationException.
        return readers != null ? Arrays.asList(readers) : null;
    }

    public static MiuraTransaction createMiuraTransaction(Context context, String checkoutId) throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, IOException, PayException {
        // Posts with a null body; the checkout id in the URL is the only input the server gets.
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.payworks_create_transaction), checkoutId), SharedPreferencesManager.getTpaSessionToken(context), null, null, MiuraTransaction.class);
    }

    public static SuccessfulTransactionObject getMiuraTransactionStatus(Context context, String checkoutId) throws ConnectTimeoutException, SocketTimeoutException, DeattachMobileException, DeattachMobileTpaException, SessionTokenException, BusErrorException, ResourceNotFoundException, ServerErrorException, InvalidParameterException, IOException, PayException {
        // Status is returned as a SuccessfulTransactionObject, the same type getCheckoutIdDetails
        // returns, looked up by the same checkout id.
        return Connection.get(context, Connection.getURL(context, context.getString(R.string.payworks_transaction_status), checkoutId), SharedPreferencesManager.getTpaSessionToken(context), SuccessfulTransactionObject.class);
    }

    public static void sendMiuraReceipt(Context context, String transactionId, String email) throws IOException, PayException, JSONException {
        // Body is built inline with a single key; with org.json, putting a null email removes the
        // mapping, so the posted body becomes "{}".
        JSONObject json = new JSONObject();
        json.put("email", email);

        // Posts under the merchant token and discards the response.
        Connection.post(context, Connection.getURL(context, context.getString(R.string.payworks_receipt), transactionId), SharedPreferencesManager.getTpaSessionToken(context), null, json.toString(), Object.class);
    }

    /***********************************************************************************************
     * HISTORY
     * *********************************************************************************************/

    public static MovementObject getMovements(Context context, int page, int size) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // Default overload: an empty filter and null session make the full version fall back to no
        // filter and the user session token.
        return getMovements(context, page, size, "", null);
    }

    public static MovementObject getMovements(Context context, int page, int size, String filter, String userSession) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // Normalises the filter so null or empty becomes "", because a null format argument would
        // be written into the URL as the text null.
        String myFilter = "";
        if (!TextUtils.isEmpty(filter)) {
            myFilter = filter;
        }

        // The caller's session wins only when non-empty; for example userSession "" or null keeps
        // the app session token.
        String mySession = PayApp.INSTANCE.getSessionToken();
        if (!TextUtils.isEmpty(userSession)) {
            mySession = userSession;
        }
        // page, size and the filter are substituted into the resource string before getURL, and
        // the filter is not URI-encoded, so it must already be safe for the URL.
        String url = Connection.getURL(context, context.getString(R.string.pay_get_history, page, size, myFilter));
        Log.d(TAG, "getTransaction -- url -- " + url);
        return Connection.get(context, url, mySession, MovementObject.class);
    }

    /**
     * Same session override as getMovements: a non-empty userSession replaces the app session
     * token for this call.
     */
    public static void shareOperationByEmail(Context context, String id, String email, String userSession) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        String mySession = PayApp.INSTANCE.getSessionToken();
        if (!TextUtils.isEmpty(userSession)) {
            mySession = userSession;
        }
        // The operation id goes in the URL and the e-mail address in the body built by
        // Utils.createJsonForShareOperationByEmail.
        Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_share_operation), id), mySession, null, Utils.createJsonForShareOperationByEmail(email), Object.class);
    }

    /**
     * Posts a stamp for a card under the merchant token, with value and expiry date in the body
     * built by Utils.createJsonStamp.
     */
    public static void getStamp(Context context, String cardID, BigDecimal value, String expiryDate) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, InsufficientTransactionValueException, PayException {
        try {
            Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cm_pc_stamp), cardID), SharedPreferencesManager.getTpaSessionToken(context), null, Utils.createJsonStamp(value, expiryDate), Object.class);
        } catch (PayException e) {
            // Only the insufficient-value error is remapped; the caller gets
            // InsufficientTransactionValueException for it and the original PayException
            // otherwise.
            if (e.getErrorObj().isInsufficientTransactionValueError()) {
                throw new InsufficientTransactionValueException(e);
            } else {
                throw e;
            }
        }
    }

    public static void getFreeMeal(Context context, String cardID, String expiryDate) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // Sends only the expiry date in the body, through the same merchant token as getStamp, and
        // discards the response.
        Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cm_pc_free_meal), cardID), SharedPreferencesManager.getTpaSessionToken(context), null, Utils.createJsonNotificaitonToken(expiryDate), Object.class);
    }

    public static PunchCardMovementObject getPunchCardMovements(Context context, int page, int size) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // Page and size are formatted into the resource string before getURL, as in getMovements,
        // but no filter is added and the merchant token is used.
        String url = Connection.getURL(context, context.getString(R.string.pay_cm_history, page, size));
        Log.d(TAG, "getPunchCardMovements -- url -- " + url);
        return Connection.get(context, url, SharedPreferencesManager.getTpaSessionToken(context), PunchCardMovementObject.class);
    }

    public static PunchCardObject.PunchCardElementObject getPunchCardSearch(Context context, String key) throws IllegalStateException, IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // The search key is passed through Uri.encode first, so reserved characters cannot break
        // the URL; for example "a b/c" becomes "a%20b%2Fc".
        String url = Connection.getURL(context, context.getString(R.string.pay_cm_bonus_search), Uri.encode(key));
        Log.d(TAG, "getPunchCardSearch -- url -- " + url);
        return Connection.get(context, url, SharedPreferencesManager.getTpaSessionToken(context), PunchCardObject.PunchCardElementObject.class);
    }

    public static PunchCardObject.PunchCardElementObject markLcAsFavourite(Context context, String lcId) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // Marking and unmarking share one URL resource: a POST with a null body marks and returns
        // the updated element, and the DELETE below unmarks.
        return Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_cm_mark_as_favourite), lcId), PayApp.INSTANCE.getSessionToken(), null, null, PunchCardObject.PunchCardElementObject.class);
    }

    public static void markLcAsNotFavourite(Context context, String lcId) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // DELETE on the same URL as markLcAsFavourite, under the user session token, with the
        // response discarded.
        Connection.delete(context, Connection.getURL(context, context.getString(R.string.pay_cm_mark_as_favourite), lcId), PayApp.INSTANCE.getSessionToken(), Object.class);
    }

    public static RequestMoneyObject getRequestMoneyList(Context context, int page, int size) throws IOException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // The status argument is the string forms of PENDING and REJECTED joined by a comma,
        // formatted into the resource string with page and size.
        String url = Connection.getURL(context, context.getString(R.string.pay_request_money_list, page, size, RequestMoneyStatus.PENDING + "," + RequestMoneyStatus.REJECTED));
        Log.d(TAG, "getRequestMoneyList -- url -- " + url);
        return Connection.get(context, url, PayApp.INSTANCE.getSessionToken(), RequestMoneyObject.class);
    }

    public static void requestMoney(Context context, String email, BigDecimal value, String description) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, PayException {
        // The e-mail address is formatted into the resource string without encoding, while value
        // and description go in the body.
        Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_request_money, email)), PayApp.INSTANCE.getSessionToken(), null, Utils.createJsonRequestMoney(context, value, description), Object.class);
    }

    public static void requestMoneyAccept(Context context, String id, String token) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, VerifyDeviceException, PayException {
        try {
            // With no token the body is the literal "{}"; with one it is a single-key object such
            // as {"token":"..."}, so an empty JSON object is still posted.
            String jsonToSend = "{}";
            if (token != null) {
                JSONObject jsonToken = new JSONObject();
                jsonToken.put("token", token);
                jsonToSend = jsonToken.toString();
            }
            Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_request_money_accept, id)), PayApp.INSTANCE.getSessionToken(), null, jsonToSend, Object.class);
        } catch (PayException e) {
            // Same remapping order as the wallet transfer, minus the minimum-value case: device
            // verification first, then verification needed, else the original exception.
            if (e.getErrorObj().isVerifyDeviceProblem()) {
                throw new VerifyDeviceException(e);
            } else if (e.getErrorObj().isVerificationNeeded()) {
                throw new VerificationNeededException(e);
            } else {
                throw e;
            }
        }
    }

    public static void requestMoneyReject(Context context, String id) throws IOException, JSONException, SessionTokenException, BusErrorException, DeattachMobileException, DeattachMobileTpaException, ResourceNotFoundException, ServerErrorException, VerifyDeviceException, PayException {
        try {
            // Unlike the accept call, this posts a null body rather than "{}".
            Connection.post(context, Connection.getURL(context, context.getString(R.string.pay_request_money_reject, id)), PayApp.INSTANCE.getSessionToken(), null, null, Object.class);
        } catch (PayException e) {
            // Maps the error object the same way as requestMoneyAccept, so both calls surface
            // device and verification problems as the same exception types.
            if (e.getErrorObj().isVerifyDeviceProblem()) {
                throw new VerifyDeviceException(e);
            } else if (e.getErrorObj().isVerificationNeeded()) {
                throw new VerificationNeededException(e);
            } else {
                throw e;
            }
        }
    }


   /*GET POI*/

    public static POIsResponse getPOIByCoordinates(Context context, double latitude, double longitude, int range) throws IOException, PayException {
        // Default paging for coordinate lookups: start 1, limit 100.
        return getPOIByCoordinates(context, latitude, longitude, range, 1, 100);
    }

    public static POIsResponse getPOIByCoordinates(Context context, double latitude, double longitude, int range, int start, int limit) throws IOException, PayException {
        // POI requests read their URL pattern from a string resource and authenticate with the
        // maps_token resource, so they need no user or merchant session.
        String poiUrl = context.getString(R.string.get_poi_by_coordinates);
        // Locale.US is passed with the coordinate arguments instead of the device locale; under
        // Locale.US a format such as %f always writes a dot as the decimal separator.
        String url = Connection.getURLWithLocale(context, Locale.US, poiUrl, latitude, longitude, range, start, limit);

        // Uses getWithCustomESBToken with the token from resources, unlike every other call here,
        // which sends a session token.
        return Connection.getWithCustomESBToken(context, url, context.getString(R.string.maps_token), POIsResponse.class);
    }

    public static POIsResponse getPOIByBoundingBox(Context context, LatLngBounds bounds) throws IOException, PayException {
        // Default paging for bounding-box lookups: start 1, limit 100, matching the coordinate
        // overload.
        return getPOIByBoundingBox(context, bounds, 1, 100);
    }

    public static POIsResponse getPOIByBoundingBox(Context context, LatLngBounds bounds, int start, int limit) throws IOException, PayException {
        String poiUrl = context.getString(R.string.get_poi_by_bounding_box);
        // The argument order, southwest latitude, southwest longitude, northeast latitude,
        // northeast longitude, then start and limit, must match the placeholder order in the
        // get_poi_by_bounding_box resource.
        String url = Connection.getURLWithLocale(context,
                Locale.US,
                poiUrl,
                bounds.southwest.latitude,
                bounds.southwest.longitude,
                bounds.northeast.latitude,
                bounds.northeast.longitude,
                start,
                limit
        );
        return Connection.getWithCustomESBToken(context, url, context.getString(R.string.maps_token), POIsResponse.class);
    }

    public static POIsResponse getPOIBySearch(Context context, String searchString) throws IOException, PayException {
        String poiUrl = context.getString(R.string.get_poi_by_search);
        // The search text is Uri.encoded before formatting, and paging is fixed at start 1 and
        // limit 10, with no overload to change it.
        String url = Connection.getURLWithLocale(context, Locale.US, poiUrl, Uri.encode(searchString), 1, 10);

        return Connection.getWithCustomESBToken(context, url, context.getString(R.string.maps_token), POIsResponse.class);
    }

}
