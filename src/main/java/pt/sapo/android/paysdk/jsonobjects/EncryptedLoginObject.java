package pt.sapo.android.paysdk.jsonobjects;

/**
 * JSON object holding only the attribute "data".
 */
public class EncryptedLoginObject {
    /**
     * null when the response has no "data" key.
     */
    private String data;

    public String getData() {
        return this.data;
    }
}
