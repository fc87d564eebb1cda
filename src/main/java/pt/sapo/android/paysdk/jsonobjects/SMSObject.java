/*
 * Holds two string values from JSON, send and number, behind getters.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class SMSObject {

    private String send;
    private String number;

    public String getNumber() {
        return number;
    }

    public String getSend() {
        return send;
    }


}
