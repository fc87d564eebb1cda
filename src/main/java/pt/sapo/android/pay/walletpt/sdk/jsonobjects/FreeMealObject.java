/*
 * Holds the operation and status of a free-meal reply, with Gson helpers for converting it to and
 * from JSON text.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

public class FreeMealObject {

    private String operation;
    private String status;

    public String getOperation() {
        return operation;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The match ignores case. A null or any other status gives false.
     */
    public boolean isSuccess() {
        return "SUCCESS".equalsIgnoreCase(getStatus());
    }

    public static String convertFreeMealObjectToJson(FreeMealObject freemealobject) {
        return new Gson().toJson(freemealobject);
    }

    public static FreeMealObject convertJsonToFreeMealObject(String json) {
        return new Gson().fromJson(json, FreeMealObject.class);
    }
}
