package pt.sapo.android.pay.utils.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

import java.nio.charset.Charset;

import pt.sapo.android.pay.PayApp;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * NFC for one activity. The buyer's side pushes its payment message (Android Beam); the
 * terminal's side takes every tag to the activity's onNewIntent while it is in front. Devices
 * without NFC get NfcUtilsNoNfc, which does nothing.
 */
public class NfcUtils {

    private static final String TAG = NfcUtils.class.getSimpleName();

    private final Activity activity;
    private final NfcAdapter adapter;

    protected NfcUtils(Activity activity, NfcAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    public static NfcUtils getInstance(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        return adapter == null ? new NfcUtilsNoNfc(activity) : new NfcUtils(activity, adapter);
    }

    public static boolean hasNfc(Context context) {
        return NfcAdapter.getDefaultAdapter(context) != null;
    }

    public boolean isEnabled() {
        return adapter.isEnabled();
    }

    public boolean isNdefPushEnabled() {
        return adapter.isNdefPushEnabled();
    }

    /**
     * Pushes "NFC;name;nif;session token" in one record. The terminal sends that text to the
     * server as the validation code, and the server knows the buyer by the session token. A
     * missing name or nif is an empty field.
     */
    public void enableSendingBuyNfcMessage(String name, String nif) {
        String text = "NFC;" + (name == null ? "" : name) + ";" + (nif == null ? "" : nif) + ";"
                + PayApp.INSTANCE.getSessionToken();
        NdefRecord record = NdefRecord.createMime("text/plain", text.getBytes(Charset.forName("UTF-8")));
        adapter.setNdefPushMessage(new NdefMessage(record), activity);
    }

    public void disableSendingMessage() {
        adapter.setNdefPushMessage(null, activity);
    }

    public void enableGettingMessage() {
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
        try {
            adapter.enableForegroundDispatch(activity, pending, null, null);
        } catch (IllegalStateException e) {
            Log.w(TAG, "enableGettingMessage: activity not in front", e);
        }
    }

    public void disableGettingMessage() {
        try {
            adapter.disableForegroundDispatch(activity);
        } catch (IllegalStateException e) {
            Log.w(TAG, "disableGettingMessage: activity not in front", e);
        }
    }
}
