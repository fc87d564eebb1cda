/*
 * Holds a client's nif and name as read from JSON.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

public class ClientObject {

    private String nif;
    private String name;


    public String getNif() {
        return nif;
    }

    public String getName() {
        return name;
    }
}
