/*
 * Holds an operation and status pair, with Gson helpers that turn it into JSON text and back.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

public class CmPushMessageObject {

    private String operation;
    private String status;

    public String getOperation() {
        return operation;
    }

    public String getStatus() {
        return status;
    }

    /**
     * A new Gson per call with default settings, so null fields are left out of the output.
     */
    public static String convertCmPushMessageToJson(CmPushMessageObject message) {
        return new Gson().toJson(message);
    }
    
    /**
     * Gson returns null for null or empty input.
     */
    public static CmPushMessageObject convertJsonToCmPushMessage(String json) {
      return new Gson().fromJson(json, CmPushMessageObject.class);
    }
}
