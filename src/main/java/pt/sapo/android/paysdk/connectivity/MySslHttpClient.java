/*
 * Shares one Apache HTTP client per process through a soft-referenced singleton. DefaultHttpClient
 * builds the connection manager lazily through createClientConnectionManager. That method
 * registers plain HTTP on 80 and HTTPS on 443 with a truststore picked by PayConstants.envType. It
 * also sets the user agent, HTTP/1.1, UTF-8 and 10-second timeouts. The environment in effect when
 * the manager is first built fixes the truststore for the life of that instance.
 */
package pt.sapo.android.paysdk.connectivity;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;

public class MySslHttpClient extends DefaultHttpClient {

    private static final String TAG = MySslHttpClient.class.getSimpleName();
    private static final int TIMEOUT = 10000;
    /**
     * The soft reference lets the garbage collector drop the client under memory pressure. The
     * next getInstance then builds a fresh one, and with it a fresh truststore choice.
     */
    private static SoftReference<MySslHttpClient> instanceRef;
    final Context context;

    public MySslHttpClient(Context context) {
        MyLog.v(TAG, "MySslHttpClient");
        this.context = context;
    }

    /**
     * Synchronized so that concurrent first calls build only one client. The context is kept only
     * when a client is created; later calls ignore theirs.
     */
    public static synchronized MySslHttpClient getInstance(Context context) {
        MySslHttpClient myHttpClient;
        if (instanceRef == null || instanceRef.get() == null) {
            instanceRef = new SoftReference<MySslHttpClient>(new MySslHttpClient(context));
            myHttpClient = instanceRef.get();

            // never retry failed requests
            myHttpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        } else {
            myHttpClient = instanceRef.get();
        }

        return myHttpClient;
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        MyLog.v(TAG, "createClientConnectionManager");
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // dev and staging use the self signed certificate from their own keystore
        SSLSocketFactory sslSocketFactory = newSslSocketFactory();
        schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

        // The same params object is filled here and passed to the manager, so the user agent and
        // timeouts apply to every connection.
        HttpParams httpParams = getParams();
        HttpProtocolParams.setUserAgent(httpParams, getUserAgent());
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
        // 10000 ms is used both for connecting and for waiting on socket reads.
        HttpConnectionParams.setConnectionTimeout(httpParams, TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT);

        // The thread-safe manager lets the shared singleton serve requests from several threads at
        // once.
        return new ThreadSafeClientConnManager(httpParams, schemeRegistry);
    }

    private SSLSocketFactory newSslSocketFactory() {
        MyLog.v(TAG, "newSslSocketFactory");
        try {
            // BKS is the Bouncy Castle keystore format that Android can load.
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = null;

            // PRODUCTION loads the root keystore and SANDBOX loads the sdbx one. DEV, STAGING and
            // any other value load the pay keystore.
            if (PayConstants.envType.isProduction()) {
                in =
                        context.getResources().openRawResource(ResourcesUtils.getRawID(context, "mykeystore_sapo_root"));
            } else if (PayConstants.envType.isSandbox()) {
                in =
                        context.getResources().openRawResource(ResourcesUtils.getRawID(context, "mykeystore_sapo_sdbx"));
            } else {
                in =
                        context.getResources().openRawResource(ResourcesUtils.getRawID(context, "mykeystore_sapo_pay"));
            }

            try {
                trusted.load(in, "mysecret".toCharArray());
            } finally {
                // The finally block closes the resource stream even when load throws.
                in.close();
            }

            // The keystore is used as the truststore, so the server certificate must chain to one
            // of its entries.
            SSLSocketFactory sf = new SSLSocketFactory(trusted);

            // Strict verification requires the host name to match the certificate.
            sf.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

            return sf;
        } catch (Exception e) {
            MyLog.e(TAG, "newSslSocketFactory exception: ", e);
            // Any failure is rethrown as an AssertionError, an Error that passes through callers
            // catching Exception and stops the connection manager from being built.
            throw new AssertionError(e);
        }
    }

    /**
     * Builds "package_versionName_versionCode/release/fingerprint", for example
     * "app.pkg_1.2_12/9/<fingerprint>". If a prefix "X" is stored, the result becomes "X
     * app.pkg_1.2_12/9/<fingerprint>". A missing package gives "-1" for both version fields.
     */
    private String getUserAgent() {
        String UserAgent;
        String defaultUserAgent;

        String appVersionName;
        int appVersionNumber;
        try {
            appVersionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersionName = "-1";
        }
        try {
            appVersionNumber = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            appVersionNumber = -1;
        }
        UserAgent = context.getPackageName() + "_" + appVersionName + "_" + appVersionNumber;

        UserAgent = UserAgent + "/" + Build.VERSION.RELEASE + "/" + Build.FINGERPRINT;

        // Reads the stored prefix; absent or empty values leave the agent without a prefix.
        defaultUserAgent = context.getSharedPreferences(SHARED_PREFS_FILE, Context.MODE_PRIVATE).getString(
                SHARED_PREFS_KEY_USER_AGENT_PREFIX, null);

        if (TextUtils.isEmpty(defaultUserAgent)) {
            MyLog.e(TAG, "getUserAgent(): UserAgent no prefix=" + UserAgent);
        } else {
            UserAgent = defaultUserAgent + " " + UserAgent;
            MyLog.d(TAG, "getUserAgent(): UserAgent prefix=" + UserAgent);
        }
        return UserAgent;
    }

    /**
     * The preferences file and its key share the same name.
     */
    public static final String SHARED_PREFS_FILE = "UserAgent";
    public static final String SHARED_PREFS_KEY_USER_AGENT_PREFIX = "UserAgent";
}
