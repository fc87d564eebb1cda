/*
 * Holds a session read from JSON: its key, expiry and inactivity expiry dates, wallet public id,
 * tuid and a nested ConfigObject. All values are exposed only through getters, with no setters.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class SessionObject {

    private String key;
    private String expire_date;
    private String inactivity_expire_date;
    private String wallet_public_id;
    private String tuid;
    private ConfigObject config;

    public String getKey() {
        return key;
    }

    public String getExpire_date() {
        return expire_date;
    }

    public String getInactivity_expire_date() {
        return inactivity_expire_date;
    }

    public String getWalletPublicId() {
        return wallet_public_id;
    }

    public ConfigObject getConfig() {
        return config;
    }

    public String getTuid() {
        return tuid;
    }

    /**
     * Builds a multi-line debug text with the key and both dates. The config contents, wallet id
     * and tuid are left out; "ConfigObject" is printed only as a header line.
     */
    @Override
    public String toString() {
        String result = "\n" +
                "-----------------" + "\n";
        result += "key: " + key + "\n";
        result += "expire_date: " + expire_date + "\n";
        result += "inactivity_expire_date: " + inactivity_expire_date + "\n";
        result += "ConfigObject" + " \n" +
                "-----------------" + "\n";
        return result;
    }

}
