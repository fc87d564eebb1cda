/*
 * Maps a login response: a key, a display name, a username, a nested SessionObject, and a nopin
 * flag that is false when the key is absent.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class LoginObject {

    private String key;
    private String name;
    private String username;
    private SessionObject session;
    private boolean nopin;

    public String getKey() {
        return key;
    }

    public boolean isNopin() {
        return nopin;
    }

    public String getName() {
        return name;
    }

    public String getUsername() {
        return username;
    }

    public SessionObject getSession() {
        return session;
    }


    /**
     * Prints key, nopin, name and username, one per line, between dashed rules. The session object
     * is not included.
     */
    @Override
    public String toString() {

        String key = "key: " + this.key + "\n";
        String nopin = "nopin: " + this.nopin + "\n";
        String name = "name: " + this.name + "\n";
        String username = "username: " + this.username + "\n";

        StringBuilder sb = new StringBuilder()
                .append("\n-----------------\n")
                .append(key)
                .append(nopin)
                .append(name)
                .append(username)
                .append("-----------------\n");

        return sb.toString();
    }
}
