/*
 * Exposes app version and build metadata as static fields. The static block overwrites their
 * built-in defaults one by one from the same-named public fields of BuildConfig, looked up by
 * reflection. Each lookup sits in its own try block with an empty catch, so a failure, whether
 * from a wrong type or any other cause, affects only that one field.
 */
package pt.sapo.android.pay;

import android.os.Build;

import java.lang.reflect.Field;

public class ApplicationVersion {

    public static String VERSION_NAME = "0.0.0";

    public static int VERSION_CODE = 1;

    public static String PACKAGE_NAME = "pt.sapo.android.pay";

    public static String APPLICATION_ID = "pt.sapo.android.pay";

    public static boolean PRODUCTION_MODE = false;

    public static int JENKINS_BUILD_NUMBER = -1;

    /**
     * Field initializers run before the static block below, so this default is built from the
     * default version name and code; it is replaced whole if BuildConfig has USER_AGENT.
     */
    public static String USER_AGENT = PACKAGE_NAME + "_" + VERSION_NAME + "_" + VERSION_CODE + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;

    public static String VERSION_TIMESTAMP = "-";

    public static String PROVIDER = "pt.sapo.android.pay";

    public static String PACKAGE_NAME_SUFFIX = "";

    static {
        // Obter campos do BuildConfig, mantendo os valores por omissão se faltarem
        Field field;
        try {
            field = BuildConfig.class.getField("VERSION_NAME");
            VERSION_NAME = field != null ? (String) field.get(null) : VERSION_NAME;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("VERSION_CODE");
            VERSION_CODE = field != null ? field.getInt(null) : VERSION_CODE;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("APPLICATION_ID");
            APPLICATION_ID = field != null ? (String) field.get(null) : APPLICATION_ID;
        } catch (Exception e) {
        }
        try {
            // PACKAGE_NAME is read from APPLICATION_ID, so both end up with the same value when
            // that field exists.
            field = BuildConfig.class.getField("APPLICATION_ID");
            PACKAGE_NAME = field != null ? (String) field.get(null) : PACKAGE_NAME;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("PACKAGE_NAME_SUFFIX");
            PACKAGE_NAME_SUFFIX = field != null ? (String) field.get(null) : PACKAGE_NAME_SUFFIX;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("PRODUCTION_MODE");
            // getBoolean accepts only a boolean field; any other type throws, and the default
            // false stays.
            PRODUCTION_MODE = field != null ? field.getBoolean(null) : PRODUCTION_MODE;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("JENKINS_BUILD_NUMBER");
            JENKINS_BUILD_NUMBER = field != null ? field.getInt(null) : JENKINS_BUILD_NUMBER;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("USER_AGENT");
            USER_AGENT = field != null ? (String) field.get(null) : USER_AGENT;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("VERSION_TIMESTAMP");
            VERSION_TIMESTAMP = field != null ? (String) field.get(null) : VERSION_TIMESTAMP;
        } catch (Exception e) {
        }
        try {
            field = BuildConfig.class.getField("PROVIDER");
            PROVIDER = field != null ? (String) field.get(null) : PROVIDER;
        } catch (Exception e) {
        }
    }
}
