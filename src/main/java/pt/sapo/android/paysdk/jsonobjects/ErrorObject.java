/*
 * Maps an error response and classifies it. Each is* or deattach* method compares the numeric
 * code, and in some cases statusCode, against the constants below. getErrorMessage turns the code
 * into a localized string by looking up a string resource named error_<code>, and falls back to a
 * general message. Static helpers round-trip the object through Gson, and the dummy factories
 * build a placeholder with code -1.
 */
package pt.sapo.android.paysdk.jsonobjects;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class ErrorObject {
    /**
     * This constant and UNSUCCESSFUL_PAYMENT_STATUS_CODE are compared against statusCode. All the
     * other constants are compared against code.
     */
    private static final int SESSION_TOKEN_INVALID = 401;

    private static final int DEATTACH_MOBILE = 20013;
    /**
     * Same value as PIN_WRONG. A code of 20001 therefore makes isPinWrong true, and together with
     * the SESSION_TOKEN_INVALID status it also makes deattachMobileTpa true.
     */
    private static final int DEATTACH_MOBILE_TPA = 20001;

    private static final int VERIFY_DEVICE = 20016;
    private static final int VERIFY_ACTION = 20020;
    private static final int TOKEN_EXPIRED = 20022;
    private static final int DEVICE_ALREADY_VERIFIED = 20017;
    private static final int INVALID_VERIFICATION_CODE = 20018;

    private static final int PIN_WRONG = 20001;
    private static final int PIN_TRIES_END = 20009;

    private static final int TPA_MIN = 40009;

    private static final int BUS_ERROR = 2610;
    private static final int SMS_ERROR = 50002;
    private static final int UNSUCCESSFUL_PAYMENT_STATUS_CODE = 404;
    private static final int RESOURCE_NOT_FOUND = 10004;
    private static final int GENERAL_ERROR = 19999;
    private static final int INVALID_PARAMETER = 10002;
    private static final int INSUFFICIENT_TRANSACTION_VALUE = 90102;
    private static final int FRAUD_38_MIN_CODE = 38000;
    private static final int FRAUD_38_MAX_CODE = 38999;
    private static final int FRAUD_48_MIN_CODE = 48000;
    private static final int FRAUD_48_MAX_CODE = 48999;
    private static final int MIURA_NOT_FOUND = 50005;
    private static final int QR_CODE_INVALID = 10016;

    /**
     * Stays 0 unless the JSON carries a statusCode key or setStatusCode is called. Gson skips the
     * static constants, so only these instance fields are read and written.
     */
    private int statusCode;
    private int code;
    private String message;
    private String parameter;
    private String reason;
    private String link;
    private String tid;

    /**
     * Builds a placeholder with code -1 and status -1. Neither value matches any constant, so
     * every is* and deattach* check returns false.
     */
    public static ErrorObject getDummyErrorObject() {
        return getDummyErrorObject(-1);
    }

    public static ErrorObject getDummyErrorObject(int statusCode) {
        ErrorObject error = new ErrorObject();
        error.code = -1;
        error.statusCode = statusCode;
        return error;
    }

    public String getMessage() {
        return message;
    }

    public String getReason() {
        return reason;
    }

    public String getLink() {
        return link;
    }

    public int getCode() {
        return code;
    }

    public String getTid() {
        return tid;
    }

    public String getParameter() {
        return parameter;
    }

    public boolean isSessionTokenProblem() {
        return statusCode == SESSION_TOKEN_INVALID;
    }

    public boolean isPinWrong() {
        return (code == PIN_WRONG);
    }

    public boolean isStopPinTries() {
        return (code == PIN_TRIES_END);
    }

    /**
     * Needs both the SESSION_TOKEN_INVALID status and the DEATTACH_MOBILE code. A 20013 code with
     * any other status returns false.
     */
    public boolean deattachMobile() {
        return statusCode == SESSION_TOKEN_INVALID && code == DEATTACH_MOBILE;
    }

    public boolean deattachMobileTpa() {
        return statusCode == SESSION_TOKEN_INVALID && code == DEATTACH_MOBILE_TPA;
    }

    public boolean isMinValueTpa() {
        return code == TPA_MIN;
    }

    public boolean isBusError() {
        return code == BUS_ERROR;
    }

    public boolean isSmsError() {
        return code == SMS_ERROR;
    }

    /**
     * Requires both values to match. Every unsuccessful payment therefore also passes
     * isResourceNotFound, but not the other way round.
     */
    public boolean isUnsuccessfulPayment() {
        return code == RESOURCE_NOT_FOUND && statusCode == UNSUCCESSFUL_PAYMENT_STATUS_CODE;
    }

    public boolean isResourceNotFound() {
        return code == RESOURCE_NOT_FOUND;
    }

    public boolean isDefaultError() {
        return code == GENERAL_ERROR;
    }

    public boolean isInvalidParameterError() {
        return code == INVALID_PARAMETER;
    }

    public boolean isInsufficientTransactionValueError() {
        return code == INSUFFICIENT_TRANSACTION_VALUE;
    }

    /**
     * Both ranges include their ends: 38000 and 48999 match, while 37999 and 39000 do not.
     */
    public boolean isFraudError() {
        return (code >= FRAUD_38_MIN_CODE && code <= FRAUD_38_MAX_CODE) ||
                (code >= FRAUD_48_MIN_CODE && code <= FRAUD_48_MAX_CODE);
    }

    public boolean isVerifyDeviceProblem() {
        return code == VERIFY_DEVICE;
    }

    public boolean isVerificationNeeded() {
        return code == VERIFY_ACTION;
    }

    public boolean isTokenExpired() {
        return code == TOKEN_EXPIRED;
    }

    public boolean isDeviceAlreadyVerified() {
        return code == DEVICE_ALREADY_VERIFIED;
    }

    public boolean isInvalidVerificationCode() {
        return code == INVALID_VERIFICATION_CODE;
    }

    public boolean isQrCodeInvalid() {
        return code == QR_CODE_INVALID;
    }

    public boolean isMiuraNotFound() {
        return code == MIURA_NOT_FOUND;
    }

    /**
     * The order matters. GENERAL_ERROR is checked first so it always gets the status/code suffix.
     * Fraud codes all share the single error_38000 resource. Any other code looks up error_<code>,
     * for example error_10002.
     */
    public String getErrorMessage(Context context) {
        String errorMessage;

        if (code == GENERAL_ERROR) {
            errorMessage = getGeneralErrorMessage(context);

        } else if (isFraudError()) {
            errorMessage = ResourcesUtils.getStringResourceByName(context, "error_38000");

        } else {
            errorMessage = ResourcesUtils.getStringResourceByName(context, "error_" + code);

            // TextUtils.isEmpty is true for both null and the empty string, so a code with no
            // resource falls back to the general message. The dummy error, for example, looks up
            // error_-1 and ends here if no such resource exists.
            if (TextUtils.isEmpty(errorMessage)) {
                errorMessage = getGeneralErrorMessage(context);
            }
        }
        return errorMessage;
    }

    /**
     * Returns a general error message, containing the statusCode and the errorCode that had been returned by the server.
     *
     * @param context The Context
     * @return A general error message.
     */
    private String getGeneralErrorMessage(Context context) {
        // With statusCode 500 and code 12345, the result is the error_19999 string followed by "
        // (500/12345)".
        return ResourcesUtils.getStringResourceByName(context, "error_" + GENERAL_ERROR) + " (" + statusCode + "/" + code + ")";
    }

    /**
     * Lets callers fill in the status after parsing, because a JSON body without statusCode leaves
     * it at 0.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public static String convertErrorObjectToJson(ErrorObject errorObject) {
        return new Gson().toJson(errorObject);
    }

    public static ErrorObject convertJsonToErrorObject(String jsonObject) {
        return new Gson().fromJson(jsonObject, ErrorObject.class);
    }
}
