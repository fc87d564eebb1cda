/*
 * Static helpers that keep app settings in a preference store named "settings" through
 * SharedPreferencesOperations. Wallet data, auth token and full clearing go to the SDK's
 * SharedPreferencesManager. Other getters read server configuration from PayApp.INSTANCE and wrap
 * the whole getter chain in try/catch, so a missing link anywhere yields a fixed fallback such as
 * 0, "", "5000", null or SessionStatusType.NULL. A few objects are stored as JSON text through
 * Gson. getTokensAgain uses the login and session state to send the user back to Launcher or Pin.
 */
package pt.sapo.android.pay.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashSet;
import java.util.Set;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.paysdk.jsonobjects.QrObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.FeesUtils;
import pt.sapo.android.paysdk.utils.SessionStatusType;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.sharedpreference.SharedPreferencesOperations;

public class SaveVariablesUtils {

    private static final String TAG = SaveVariablesUtils.class.getSimpleName();

    /**
     * Returned by getShopId when no shop has been stored.
     */
    public static final int SHOP_ID_DEFAULT = -1;

    /**
     * Does nothing when the user is logged in and a session token exists. Without an auth token it
     * restarts at Launcher, and with an auth token but an empty session token it goes to Pin.
     * Either way the current activity is finished, so Back does not return to it.
     */
    public static void getTokensAgain(Activity activity) {
        if (!SaveVariablesUtils.isUserLoggedIn(activity)) {
            Intent intent = new Intent(activity, Launcher.class);
            // If Launcher is already in the task, the activities above it are closed instead of a
            // new copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
            activity.finish();
        } else if (PayApp.INSTANCE.isEmptySessionToken()) {
            Log.v(TAG, "getTokensAgain: going to pin");
            Intent intent = new Intent(activity, Pin.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Wipes both stores: the app's own "settings" keys first, then the SDK preferences.
     */
    public static void clear(final Context context) {
        SharedPreferencesOperations.getInstance(context, "settings").clear();
        //Clear SDK shared preferences
        SharedPreferencesManager.clearAll(context);
    }

    public static boolean isUserLoggedIn(Context context) {
        // Logged in means a non-empty auth token in the SDK store; TextUtils.isEmpty treats null
        // as empty too.
        return !TextUtils.isEmpty(SharedPreferencesManager.getAuthToken(context));
    }

    /**
     * Any exception in the config chain, such as a config or user not loaded yet, gives a
     * threshold of 0.
     */
    public static float getNoConfirmationValue() {
        float v = 0;
        try {
            v = PayApp.INSTANCE.getConfigObject().getUser().getUserData().getConfirm_threshold();
        } catch (Exception ex) {
            v = 0;
        }
        return v;
    }

    public static boolean getChangePinValue(Context context) {
        // Defaults to false when the flag was never stored.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("changePin", false);
    }

    public static void storeChangePinValue(Context context, boolean use) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("changePin", use, false);
    }

    /**
     * The tracker is optional; when it is given, the analytics action is sent before the choice is
     * persisted.
     */
    public static void storePayment(Context context, Tracker tracker, PaymentTechnology value) {
        if (tracker != null) {
            PayAnalyticsFacade.sendAction(tracker, value);
        }
        storePayment(context, value);
    }

    public static void storePayment(Context context, PaymentTechnology value) {
        // Stored as the enum's integer tech code, not its name, so getPayment must map it back.
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("payment", value.getTech(), false);
    }

    public static PaymentTechnology getPayment(Context context) {
        // Defaults to the QR_CODE code when nothing is stored; getPaymentTechnology turns the
        // integer back into the enum.
        int payment = SharedPreferencesOperations.getInstance(context, "settings").retrieveIntegerValue("payment", PaymentTechnology.QR_CODE.getTech());
        PaymentTechnology value = PaymentTechnology.getPaymentTechnology(payment);
        return value;
    }

    public static void storePaymentUsedInTPA(Context context, PaymentTechnology value) {
        // Kept under its own key, separate from the general "payment" choice, so the two can
        // differ.
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("paymentTpa", value.getTech(), false);
    }

    public static PaymentTechnology getPaymentUsedInTPA(Context context) {
        int payment = SharedPreferencesOperations.getInstance(context, "settings").retrieveIntegerValue("paymentTpa", PaymentTechnology.QR_CODE.getTech());
        PaymentTechnology value = PaymentTechnology.getPaymentTechnology(payment);
        return value;
    }

    public static void storeUserEmail(Context context, String value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("userEmail", value, false);
    }

    public static String getUserEmail(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("userEmail", "");
    }

    public static void storeUserName(Context context, String value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("userName", value, false);
    }

    public static String getUserName(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("userName", "");
    }

    public static void storeUserBusinessName(Context context, String value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("userBusinessName", value, false);
    }

    public static String getUserBusinessName(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("userBusinessName", "");
    }

    /**
     * Falls back to SessionStatusType.NULL, after printing the stack trace, when the configuration
     * is incomplete.
     */
    public static SessionStatusType getUserStatusType() {
        SessionStatusType value;
        try {
            value = PayApp.INSTANCE.getConfigObject().getUser().getUserData().getStatus();
        } catch (Exception e) {
            e.printStackTrace();
            value = SessionStatusType.NULL;
        }
        return value;
    }

    public static Modes getModeValue(Context context) {
        // The stored integer defaults to 0 and is matched by linear search against each mode's
        // getValue. If no mode has that value, USER_ONLY is returned.
        int mode = SharedPreferencesOperations.getInstance(context, "settings").retrieveIntegerValue("mode", 0);
        Modes[] arr = Modes.values();
        for (Modes m : arr) {
            if (m.getValue() == mode)
                return m;
        }
        return Modes.USER_ONLY;
    }

    public static void storeModeValue(Context context, Modes mode) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("mode", mode.getValue(), false);
    }

    /**
     * The argument is written as the new sound setting despite its name; getSounds defaults to
     * true when nothing is stored.
     */
    public static void storeSounds(Context context, boolean previousValue) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("sound", previousValue, false);
    }

    public static boolean getSounds(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("sound", true);
    }

    /**
     * Builds a semicolon-terminated list of the configured top-up amounts. It returns null if the
     * config chain throws, and an empty string for an empty array. For example, formatted values
     * "20,00" and "10,50" yield "20;10,5;".
     */
    public static String getTopUpGlobalAmounts(Context context) {
        StringBuilder sb = null;
        float[] floatValues;
        try {
            floatValues = PayApp.INSTANCE.getConfigObject().getGlobal().getAmounts();
        } catch (Exception e) {
            return null;
        }
        sb = new StringBuilder();
        for (float value : floatValues) {
            // The float becomes text through concatenation (10.5f gives "10.5") before formatting,
            // and every ",00" is removed so whole amounts show no decimals.
            String tmp = BigDecimalUtils.balanceFormat(context, value + "").replace(",00", "");
            // After the ",00" removal, a value that still has a comma and ends in 0 loses one
            // trailing zero, turning "10,50" into "10,5".
            if (tmp.contains(",") && tmp.endsWith("0")) {
                sb.append(tmp.substring(0, tmp.length() - 1));
            } else {
                sb.append(tmp);
            }
            sb.append(";");
        }
        return sb.toString();
    }

    public static String getPaymentMethodsValue() {
        // Returns the external threshold as text, or "0" when any part of the config chain throws.
        String value = "0";
        try {
            value = PayApp.INSTANCE.getConfigObject().getGlobal().getExternal_threshold().toString();
        } catch (Exception ex) {
            value = "0";
        }
        return value;
    }

    public static String getUserNif() {
        // An exception in the chain gives an empty string; the value returned by getNif is passed
        // through as is.
        String value = "";
        try {
            value = PayApp.INSTANCE.getConfigObject().getUser().getUserData().getNif();
        } catch (Exception ex) {
            value = "";
        }
        return value;
    }

    public static void storeUserAddress(Context context, String address) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("userAddress", address, false);
    }

    public static String getUserAddress(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("userAddress", "");
    }

    // format CC, SEPA, zero commission, MB
    public static String[] getTopUpComissions(Context context) {
        // The four slots are always in the order CC, SEPA, zero, MB. Slot 2 is the localized
        // zero-commission text, not a configured fee. Any failure discards the whole array and
        // returns null, never a partial one.
        String[] comissions = null;
        try {
            comissions = new String[]{FeesUtils.getComission(context,
                    PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getFunds().getCC()),
                    FeesUtils.getComission(context,
                            PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getFunds().getSEPA()),
                    context.getString(R.string.commission_zero),
                    FeesUtils.getComission(context,
                            PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getFunds().getMB())};
        } catch (Exception e) {
            comissions = null;
        }
        return comissions;
    }

    // format wallet and credit card
    public static String[] getPaymentComissions(Context context) {
        // Slot 0 is the wallet fee and slot 1 the card fee. Any failure returns null rather than a
        // partial array.
        String[] comissions = null;
        try {
            comissions = new String[]{
                    FeesUtils.getComission(context,
                            PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getPaymentMobile().getWALLET()),
                    FeesUtils.getComission(context,
                            PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getPaymentMobile().getCC())
            };
        } catch (Exception e) {
            comissions = null;
        }
        return comissions;
    }

    // fee-wallet
    public static String getTransfComissions(Context context) {
        String fees = null;
        try {
            // Null when the transfer wallet fee is missing anywhere in the config chain.
            fees = FeesUtils.getComission(context,PayApp.INSTANCE.getConfigObject().getGlobal().getFees().getUserTransf().getWALLET());
        } catch (Exception ex) {
            fees = null;
        }
        return fees;
    }

    //CC
    public static boolean hasCc(Context context) {
        // False until storeHasCc records that a card exists.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("hasCc", false);
    }

    public static void storeHasCc(Context context, boolean value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("hasCc", value, false);
    }

    //SEPA
    public static boolean hasSepa(Context context) {
        // False until storeHasSepa records a SEPA method.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("hasSepa", false);
    }

    public static void storeHasSepa(Context context, boolean value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("hasSepa", value, false);
    }

    public static String getSmsNumber() {
        // Empty string when the SMS block is missing.
        String msg = "";
        try {
            msg = PayApp.INSTANCE.getConfigObject().getGlobal().getSMS().getNumber();
        } catch (Exception ex) {
            msg = "";
        }
        return msg;
    }

    public static String getSmsText() {
        // Empty string when the SMS block is missing; the text comes from getSend.
        String num = "";
        try {
            num = PayApp.INSTANCE.getConfigObject().getGlobal().getSMS().getSend();
        } catch (Exception ex) {
            num = "";
        }
        return num;
    }

    public static String getTpaMinValue() {
        String minValue = "";
        try {
            // The minimum is turned into text by concatenation, so the string has whatever form
            // the numeric type prints. Any failure gives "0".
            minValue = "" + PayApp.INSTANCE.getConfigObject().getGlobal().getPayAmount().getMethods().getWALLET().getMin();
        } catch (Exception ex) {
            minValue = "0";
        }
        return minValue;
    }

    public static String getMaxValue(Context context) {
        String minValue = "";
        try {
            // The context parameter is not used. Any failure in the chain gives "5000".
            minValue = "" + PayApp.INSTANCE.getConfigObject().getGlobal().getPayAmount().getMax();
        } catch (Exception ex) {
            minValue = "5000";
        }
        return minValue;
    }

    public static String getTransfMinValue() {
        String minValue = "";
        try {
            // Transfer minimum as text, with "0" on failure.
            minValue = "" + PayApp.INSTANCE.getConfigObject().getGlobal().getUsertranf().getMin();
        } catch (Exception ex) {
            minValue = "0";
        }
        return minValue;
    }

    public static String getTransfMaxValue() {
        String maxValue = "";
        try {
            // Transfer maximum as text, with "5000" on failure, matching the fallback in
            // getMaxValue.
            maxValue = "" + PayApp.INSTANCE.getConfigObject().getGlobal().getUsertranf().getMax();
        } catch (Exception ex) {
            maxValue = "5000";
        }
        return maxValue;
    }

    public static void storeBootValue(Context context, boolean value) {
        // getBootValue reads this back, defaulting to false.
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("isToBoot", value, false);
    }

    public static boolean getBootValue(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("isToBoot", false);
    }

    public static void storeShareNifAndName(Context context, boolean value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("shareNifAndName", value, false);
    }

    public static boolean getShareNifAndName(Context context) {
        // Sharing defaults to true when the user never chose.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveBooleanValue("shareNifAndName", true);
    }

    public static String getTopUpTransfCode() {
        String code = "";
        try {
            // The transfer code comes from the current wallet rather than the global block.
            code = PayApp.INSTANCE.getConfigObject().getCurrent_wallet().getTxcode();
        } catch (Exception ex) {
            code = "";
        }
        return code;
    }

    public static String getTopUpTransfIban() {
        String iban = "";
        try {
            iban = PayApp.INSTANCE.getConfigObject().getGlobal().getPTPay().getIban();
        } catch (Exception ex) {
            iban = "";
        }
        return iban;
    }

    public static String getTopUpTransfNib() {
        String nib = "";
        try {
            // The first four characters of the IBAN are dropped. For example, "PT50" followed by
            // 21 digits yields just the 21 digits. A shorter value is kept whole, and a null IBAN
            // throws and is caught as "".
            nib = PayApp.INSTANCE.getConfigObject().getGlobal().getPTPay().getIban();
            if (nib.length() >= 4) {
                nib = nib.substring(4);
            }
        } catch (Exception ex) {
            nib = "";
        }
        return nib;
    }

    public static String getTopUpTransfName() {
        String name = "";
        try {
            // Empty string when the payee block is missing.
            name = PayApp.INSTANCE.getConfigObject().getGlobal().getPTPay().getName();
        } catch (Exception ex) {
            name = "";
        }
        return name;
    }

    //SHOP POS
    public static void storeShopIdAndName(Context context, int value, String value2) {
        // The id and the name are two separate writes under separate keys.
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("SHOP_ID", value, false);
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("SHOP_NAME", value2, false);
    }

    public static int getShopId(Context context) {
        // Returns SHOP_ID_DEFAULT (-1) when no shop has been chosen.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveIntegerValue("SHOP_ID", SHOP_ID_DEFAULT);
    }

    public static String getShopName(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("SHOP_NAME", "");
    }

    /**
     * Reads the set, removes the name and writes the set back. A name that is not in the set just
     * rewrites it unchanged, and the selected EMPLOYEE_NAME is not touched.
     */
    public static void deleteEmployeeNameFromList(Context context, String employeeName) {
        Set<String> employeeNameList = getEmployeeNameList(context);
        employeeNameList.remove(employeeName);
        storeEmployeeNameList(context, employeeNameList);
    }

    public static void removeSelectedEmployeeName(Context context) {
        // Clears only the selected name; the remembered list stays.
        SharedPreferencesOperations.getInstance(context, "settings").removeKey("EMPLOYEE_NAME", false);
    }

    public static void storeEmployeeName(Context context, String value2) {
        // Null or empty names are ignored. Longer names are cut to 45 characters, so a
        // 50-character name keeps its first 45, and the same cut value is used for the selection
        // and the list.
        if (!TextUtils.isEmpty(value2)) {
            if (value2.length() > 45) {
                value2 = value2.substring(0, 45);
            }
            SharedPreferencesOperations.getInstance(context, "settings").storeValue("EMPLOYEE_NAME", value2, false);

            //store on list and save on preferences
            Set<String> employeeList = getEmployeeNameList(context);
            // Being a set, the list holds each name once, so selecting a known name again adds
            // nothing.
            employeeList.add(value2);
            storeEmployeeNameList(context, employeeList);
        }
    }


    public static String getEmployeeName(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("EMPLOYEE_NAME", "");
    }

    public static void storeEmployeeNameList(Context context, Set<String> value2) {
        // A null set is stored as an empty set, so getEmployeeNameList never sees a missing key
        // after this call.
        if (value2 != null) {
            SharedPreferencesOperations.getInstance(context, "settings").storeValue("EMPLOYEE_NAME_LIST", value2, false);
        } else {
            SharedPreferencesOperations.getInstance(context, "settings").storeValue("EMPLOYEE_NAME_LIST", new HashSet<String>(), false);
        }
    }


    public static Set<String> getEmployeeNameList(Context context) {
        // Gives a new empty HashSet when nothing has been stored yet.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringSetValue("EMPLOYEE_NAME_LIST", new HashSet<String>());
    }


    public static String getPfId(Context context) {
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("PF_ID", "");
    }

    public static void storePfId(Context context, String value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("PF_ID", value, false);
    }

    public static float getPfMinValue(Context context) {
        // Defaults to 0 when no minimum is stored.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveFloatValue("PF_MIN_VALUE", 0);
    }

    public static void storePfMinValue(Context context, float value) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("PF_MIN_VALUE", value, false);
    }

    public static SuccessfulTransactionObject getLastCheckoutDetails3DS(Context context) {
        String lastCheckoutDetails3DS = SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("LAST_CHECKOUT_DETAILS_3DS", null);
        // Returns null when nothing is stored or the stored text is empty; otherwise the JSON is
        // parsed with a plain Gson.
        if (!TextUtils.isEmpty(lastCheckoutDetails3DS)) {
            return new Gson().fromJson(lastCheckoutDetails3DS, SuccessfulTransactionObject.class);
        }
        return null;
    }

    public static void storeLastCheckoutDetails3DS(Context context, SuccessfulTransactionObject lastCheckout3DS) {
        Gson gson = new Gson();
        String lastCheckoutDetails3DS = gson.toJson(lastCheckout3DS);
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("LAST_CHECKOUT_DETAILS_3DS", lastCheckoutDetails3DS, false);
    }

    public static IPaymentInfo getLastQrCode3DS(Context context) {
        // Registers InterfaceAdapter for IPaymentInfo, the same configuration used in
        // storeLastQrCode3DS, so reading and writing handle that type the same way.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(IPaymentInfo.class, new InterfaceAdapter<IPaymentInfo>())
                .create();
        String lastQrCode = SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("LAST_QRCODE_3DS", null);
        if (!TextUtils.isEmpty(lastQrCode)) {
            // The JSON is always read back as the concrete QrObject, whatever class was stored.
            return gson.fromJson(lastQrCode, QrObject.class);
        }
        return null;
    }

    public static void storeLastQrCode3DS(Context context, IPaymentInfo lastQrCode) {
        // A null argument leaves any earlier stored value in place.
        if (lastQrCode != null) {
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(IPaymentInfo.class, new InterfaceAdapter<IPaymentInfo>())
                    .create();
            // Gson serializes the object by its runtime class.
            String lastQrCodeDetails3DS = gson.toJson(lastQrCode);
            SharedPreferencesOperations.getInstance(context, "settings").storeValue("LAST_QRCODE_3DS", lastQrCodeDetails3DS, false);
        }
    }

    public static void storeMiuraMerchanIdenfier(Context context, String merchantIdentifier) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("MIURA_MERCHANT_IDENTIFIER", merchantIdentifier, false);
    }

    public static String getMiuraMerchanIdenfier(Context context) {
        // Null when no identifier has been stored.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("MIURA_MERCHANT_IDENTIFIER", null);
    }

    public static void storeMiuraMerchanSecret(Context context, String merchanSecret) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("MIURA_MERCHANT_SECRET", merchanSecret, false);
    }

    public static String getMiuraMerchanSecret(Context context) {
        // Null when no secret has been stored.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("MIURA_MERCHANT_SECRET", null);
    }

    public static String getWalletId(Context context) {
        // The wallet id and name live in the SDK store, not in "settings".
        return SharedPreferencesManager.getWalletId(context);
    }

    public static String getWalletName(Context context) {
        return SharedPreferencesManager.getWalletName(context);
    }

    public static void storeWalletIdAndName(Context context, String walletId, String walletName) {
        SharedPreferencesManager.storeWalletIdAndName(context, walletId, walletName);
    }

    public static void storeExternalCheckoutId(Context context, String externalCheckoutId) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("EXTERNALCHECKOUT_ID", externalCheckoutId, false);
    }

    public static String getExternalCheckoutId(Context context) {
        // Null when no external checkout is recorded.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveStringValue("EXTERNALCHECKOUT_ID", null);
    }

    public static void storeLoyaltyProgramTab(Context context, int position) {
        SharedPreferencesOperations.getInstance(context, "settings").storeValue("LOYALTY_PROGRAM_TAB", position, false);
    }

    public static int getLoyaltyProgramTab(Context context) {
        // Tab 3 is shown when no tab has been stored.
        return SharedPreferencesOperations.getInstance(context, "settings").retrieveIntegerValue("LOYALTY_PROGRAM_TAB", 3);
    }
}
