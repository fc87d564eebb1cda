/*
 * Receives a deep-link URI and routes it to a screen. onCreate sets up the analytics tracker,
 * which exit uses and onStop dispatches. onStart stores the intent URI and checks whether it
 * matches the external TPA payment host and path. If it does not, and only when a session token
 * exists, it parses the card-security callback, which maps the operation name to a
 * SchemeOperations value and lets exit start the matching activity with its result extras. Each
 * parse path starts another activity or logs, then finishes this one.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.regex.Pattern;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.Cards;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.PayAnonymous;
import pt.sapo.android.pay.ui.topLevel.TopUp;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.myenum.SchemeOperations;
import pt.sapo.android.sapokit.analytics.AnalyticsTimestamp;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;

public class CallbackReceiver extends PayActivity {
    /**
     * Static join point for onCreate's execution, passed to both the Timestamp before advice and
     * the AnalyticsTimestamp after advice.
     */
    private static final JoinPoint.StaticPart ajc$tjp_0;
    private static final String TAG;
    /**
     * Created in onCreate and dispatched in onStop.
     */
    private SapoAnalytics sapoAnalytics;
    /**
     * Used by exit to record the add-card event.
     */
    private Tracker tracker;
    /**
     * Set in onStart from the intent data; the parse and match methods all read it.
     */
    private Uri uri;

    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        try {
            // The before advice runs first; the finally block makes the after advice run even if
            // super.onCreate or the tracker lookup throws.
            pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf().ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, ajc$tjp_0);
            super.onCreate(savedInstanceState);
            this.sapoAnalytics = SapoAnalytics.getInstance(this);
            this.tracker = this.sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));
        } finally {
            AnalyticsTimestamp.aspectOf().ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(this, ajc$tjp_0);
        }
    }

    static {
        Factory factory = new Factory("CallbackReceiver.java", CallbackReceiver.class);
        ajc$tjp_0 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onCreate", "pt.sapo.android.pay.ui.CallbackReceiver", "android.os.Bundle", "savedInstanceState", "", "void"), 37);
        TAG = CallbackReceiver.class.getSimpleName();
    }

    protected void onStart() {
        super.onStart();
        this.uri = getIntent().getData();
        Log.d(TAG, "onStart - Uri - " + this.uri.toString());
        // TPA payment links are handled whether or not a session token is present; when no token
        // is present, a non-TPA URI is left unparsed.
        if (isExternalPaymentToTpa()) {
            parseSchemeExternalPaymentToTpa();
        } else if (!PayApp.INSTANCE.isEmptySessionToken()) {
            if (isExternalPaymentToTpa()) {
                parseSchemeExternalPaymentToTpa();
            } else {
                parseSchemeCardsecure();
            }
        }
    }

    /**
     * Parses the card-security callback. If the operation name is missing or unknown, it opens
     * Home with CLEAR_TOP. A known name goes to exit, and a URI that does not match only logs a
     * warning.
     */
    private void parseSchemeCardsecure() {
        if (isCardsecure()) {
            // Boolean.parseBoolean gives true only for "true" in any case; for example "TRUE"
            // gives true, while "1" or a missing parameter gives false.
            boolean status = Boolean.parseBoolean(this.uri.getQueryParameter(getString(R.string.schema_cardsecure_status)));
            String operationName = this.uri.getQueryParameter(getString(R.string.schema_cardsecure_operation));
            String externalCheckoutId = this.uri.getQueryParameter(getString(R.string.schema_cardsecure_external_checkoutid));
            Log.d(TAG, "parseSchemeCardsecure - operation - " + operationName);
            Log.d(TAG, "parseSchemeCardsecure - status - " + status);
            Log.d(TAG, "parseSchemeCardsecure - checkoutId - " + externalCheckoutId);
            if (TextUtils.isEmpty(operationName)) {
                startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            } else {
                SchemeOperations operation = SchemeOperations.getSchemeOperation(operationName);
                if (operation != null) {
                    exit(operation, status, externalCheckoutId);
                    // Returns here because exit already calls finish.
                    return;
                }
                Log.d(TAG, "parseSchemeCardsecure -- null operation?!?");
                startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        } else {
            Log.w(TAG, "parseSchemeCardsecure: parsing problem: " + this.uri.toString());
        }
        finish();
    }

    /**
     * Sends the user to Launcher unless they are logged in and in TPA merchant mode. The amount
     * must be all digits, so "1250" passes while "12.50", "-5" or "" fall to the Launcher branch.
     */
    private void parseSchemeExternalPaymentToTpa() {
        if (!SaveVariablesUtils.isUserLoggedIn(this) || SaveVariablesUtils.getModeValue(this) != Modes.USER_MERCHANT_TPA_MODE) {
            Log.d(TAG, "parseSchemeExternalPaymentToTpa: login is not done or not in TPA mode");
            startActivity(new Intent(this, Launcher.class));
        } else if (this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_amount)) != null && Pattern.matches("\\d+", this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_amount)))) {
            String amount = this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_amount));
            String invoiceId = this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_invoiceId));
            String confirm = this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_url_confirm));
            String cancel = this.uri.getQueryParameter(getString(R.string.schema_external_payment_to_tpa_parameter_url_cancel));
            Log.d(TAG, "parseSchemeExternalPaymentToTpa: login is done and in TPA mode");
            // The invoice id and the two URLs are forwarded as they are, so each may be null if
            // absent from the URI.
            startActivity(new Intent(this, HomeTpa.class).putExtra("amount", amount).putExtra("INVOICE_ID", invoiceId).putExtra("URL_CONFIRM", confirm).putExtra("URL_CANCEL", cancel));
        } else {
            Log.d(TAG, "parseSchemeExternalPaymentToTpa: invalid value");
            startActivity(new Intent(this, Launcher.class));
        }
        finish();
    }

    /**
     * Matches only when the host equals the resource host exactly and the path contains the
     * resource path as a substring, so extra path segments still match.
     */
    private boolean isExternalPaymentToTpa() {
        Log.v(TAG, "host: " + this.uri.getHost());
        Log.v(TAG, "path: " + this.uri.getPath());
        if (this.uri == null || !getString(R.string.schema_external_payment_to_tpa_host).equals(this.uri.getHost()) || this.uri.getPath() == null || !this.uri.getPath().contains(getString(R.string.schema_external_payment_to_tpa_path))) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same host-equals and path-contains rule as isExternalPaymentToTpa, with the
     * card-security resources.
     */
    private boolean isCardsecure() {
        Log.v(TAG, "host: " + this.uri.getHost());
        Log.v(TAG, "path: " + this.uri.getPath());
        if (this.uri == null || !getString(R.string.schema_cardsecure_host).equals(this.uri.getHost()) || this.uri.getPath() == null || !this.uri.getPath().contains(getString(R.string.schema_cardsecure_path))) {
            return false;
        }
        return true;
    }

    protected void onStop() {
        super.onStop();
        // Sends the analytics collected through the tracker, including the add-card event from
        // exit.
        this.sapoAnalytics.dispatch();
    }

    /**
     * Chooses the target screen by operation. The checkout operations go to BuyStep2 with the
     * checkout id. TOPUP and ANONYMOUS go to their own screens, and all of these get FROM_3DS and
     * a status of RESULT_OK on success or RESULT_CANCELED otherwise. CARD opens Cards and records
     * the add-card event.
     */
    private void exit(SchemeOperations operation, boolean success, String externalCheckoutId) {
        Intent intent = null;
        Log.d(TAG, "exit - operation: " + operation.operationName());
        Log.d(TAG, "exit - success: " + success);
        if (operation == SchemeOperations.CHECKOUT || operation == SchemeOperations.CHECKOUT_AND_TOPUP) {
            intent = new Intent(this, BuyStep2.class).putExtra("FROM_3DS", true).putExtra("status", success ? RESULT_OK : RESULT_CANCELED).putExtra("INTENT.EXTERNAL_CHECKOUT_ID", externalCheckoutId);
        } else if (operation == SchemeOperations.CARD) {
            intent = new Intent(this, Cards.class);
            PayAnalyticsFacade.sendAddBankCard3Ds(this.tracker);
        } else if (operation == SchemeOperations.TOPUP) {
            intent = new Intent(this, TopUp.class).putExtra("FROM_3DS", true).putExtra("status", success ? RESULT_OK : RESULT_CANCELED);
        } else if (operation == SchemeOperations.ANONYMOUS) {
            intent = new Intent(this, PayAnonymous.class).putExtra("FROM_3DS", true).putExtra("status", success ? RESULT_OK : RESULT_CANCELED);
        }
        // CHECKOUT_AND_TOPUP already got its BuyStep2 intent in the first branch, so this only
        // adds the top-up flag to it.
        if (operation == SchemeOperations.CHECKOUT_AND_TOPUP) {
            intent.putExtra("FROM_3DS_TOPUP", true);
        }
        startActivity(intent);
        finish();
    }
}
