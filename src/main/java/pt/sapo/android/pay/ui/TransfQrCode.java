/*
 * Shows a full-brightness QR code that encodes a transfer of the amount extra together with the
 * user's token, plus the last known balance, and listens for broker messages while open. onCreate
 * binds the views, draws the code and starts BrokerService with the token. Resume and pause raise
 * and then restore screen brightness and hold a wake lock, and onDestroy releases the lock and
 * cancels the broker. Broker messages arrive as local broadcasts on the BROKER action and are only
 * logged.
 */
package pt.sapo.android.pay.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.ThrowableHandler;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsQrCodes;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;

@SuppressLint("NewApi")
public class TransfQrCode extends ActionBarActivity {

    private static final String TAG = TransfQrCode.class.getSimpleName();

    @InjectView(android.R.id.icon)
    ImageView qrcode;

    /**
     * Window brightness saved on each resume so onPause can restore it after the QR code forces
     * full brightness.
     */
    private float initialScreenBrightness = 0;
    /**
     * Created once and kept until onDestroy, so the screen stays on across pause and resume.
     */
    private PowerManager.WakeLock wl;
    private BroadcastReceiver receiver;

    /**
     * Filled from PayUtils.getToken when empty; both the QR code and the broker service use it.
     */
    private String token;

    @InjectView(R.id.balance)
    TextView tv_amount;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        try {
            // The finally runs the view-injection advice even if inflation throws, and it must
            // come before the uses of qrcode and tv_amount below, which it fills in.
            setContentView(pt.sapo.android.pay.R.layout.payment_select);
        } finally {
            InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
        }

        findViewById(R.id.btn_external_device).setVisibility(View.GONE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (TextUtils.isEmpty(token)) {
            token = PayUtils.getToken(this);
        }

        try {
            // A missing amount extra becomes -1; any failure to build or encode the code is logged
            // and leaves the image empty.
            int amount = getIntent().getIntExtra("amount", -1);
            qrcode.setImageBitmap(PayUtils.encodeAsBitmap(this, PayUtilsQrCodes.createTransQr(this, amount, token), ErrorCorrectionLevel.M));
        } catch (Exception e) {
            Log.w(TAG, "Error creating transfer QR code", e);
        }

        // Only shown when a balance was cached earlier; otherwise the layout's own text stays.
        if (PayApp.INSTANCE.getBalanceValueLast() != null) {
            tv_amount.setText(BigDecimalUtils.balanceFormat(this, PayApp.INSTANCE.getBalanceValueLast()));
        }

        try {
            initBroker();
        } catch (Throwable throwable) {
            // A broker start failure is handed to the ThrowableHandler advice and not rethrown, so
            // the screen still opens.
            ThrowableHandler.aspectOf().ajc$before$pt_sapo_android_pay_aspects_ThrowableHandler$1$fa445ae(this, throwable);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        Log.v(TAG, "onResume: enableGettingMessage");

        // Read before the change so the value restored later is the one the user had.
        initialScreenBrightness = getWindow().getAttributes().screenBrightness;
        PayUtils.setBrightness(this, 1);
        Log.v(TAG, "onCreate: qrcode: brightness: " + initialScreenBrightness);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wl == null) {
            wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        }
        // The isHeld check stops repeated resumes from stacking acquisitions on the one lock.
        if (!wl.isHeld()) {
            wl.acquire();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        PayUtils.setBrightness(this, initialScreenBrightness);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Released only here, so the lock lasts until the activity is destroyed.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }

        shutdownBroker();
    }


    public void onCancelClick(View view) {
        finish();
    }

    private void initBroker() {
        Log.d(TAG, "initBroker");
        // The receiver is built once and reused; messages flagged ERROR_OBJECT are dropped, and
        // the rest pass their JSON extra on.
        if (receiver == null) {

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive");
                    if (!intent.getBooleanExtra("ERROR_OBJECT", false)) {
                        onReceiveFromBroker(intent.getStringExtra("JSON"));
                    }
                }
            };
        }

        if (TextUtils.isEmpty(token)) {
            token = PayUtils.getToken(this);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("BROKER"));
        // TRANSF marks a transfer session and TOKEN carries the token to the service.
        startService(new Intent(this, BrokerService.class).putExtra("TRANSF", true).putExtra("TOKEN", token));
    }

    private void shutdownBroker() {
        Log.d(TAG, "shutdownBroker");
        if (receiver != null) {
            // Unregister failures, such as a receiver that was never registered, are ignored so
            // the cancel request below still goes out.
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
        // The service is started again with CANCEL to end the session begun by initBroker.
        startService(new Intent(this, BrokerService.class).putExtra("CANCEL", true));
    }

    /**
     * Only logs the received JSON; nothing on screen changes.
     */
    public void onReceiveFromBroker(String json) {
        Log.d(TAG, "onReceiveFromBroker");
        try {
            Log.v(TAG, "onReceiveFromBroker: json: " + json);
        } catch (Exception e) {
            Log.w(TAG, "Error in onReceiveFromBroker format", e);
        }
    }

}
