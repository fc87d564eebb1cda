/*
 * Runs a payment-terminal screen that shows one checkout amount and lets the customer pay it by QR
 * code, SMS code, NFC tag or an external device, then hands the outcome to PaymentResult. onCreate
 * parses the checkout JSON from the launching intent, draws the QR code and prepares SMS and NFC,
 * and onStart registers a local "BROKER" receiver and starts BrokerService with the checkout id so
 * that pushed status messages reach onReceiveFromBroker. NFC tags arrive through onNewIntent and
 * are confirmed on the server by onTag, and after 15 seconds a wait button lets the user query the
 * checkout status with getCheckoutIdDetails. The payment technology stored through
 * SaveVariablesUtils chooses the visible panel and the disabled menu item. Every exit path,
 * whether success, failure, cancel or back, ends in finishIt, which cancels the pending SMS
 * timeout, releases the wake lock and finishes.
 */
package pt.sapo.android.pay.ui.tpa;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import pt.sapo.android.pay.PayApplication;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsQrCodes;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.pay.utils.nfc.NfcUtils;
import pt.sapo.android.pay.utils.nfc.NfcUtilsNoNfc;
import pt.sapo.android.pay.utils.ui.RobotoRegularTextView;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.PushMessage;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.MerchantObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class PaymentMethods extends ActionBarActivity {

    final static String TAG = PaymentMethods.class.getSimpleName();

    /**
     * The four panel containers: showView makes the requested one VISIBLE and every other one
     * GONE, so at most one payment panel shows at a time.
     */
    private static final int[] paymentMethodsViewIds = {R.id.ll_qr, R.id.ll_sms, R.id.ll_nfc, R.id.ll_devices};
    private static final int SMS_CODE_MAX_LENGHT = 6;

    /**
     * Delay in milliseconds before the wait buttons appear: 15000 ms is 15 seconds after onCreate.
     */
    private static final long TIME_TO_SHOW_WAIT_BTN = 15000;

    /**
     * The six PIN digit boxes, collected in order into pinBoxes in onCreate.
     */
    @InjectView(R.id.pin1) TextView pin1;
    @InjectView(R.id.pin2) TextView pin2;
    @InjectView(R.id.pin3) TextView pin3;
    @InjectView(R.id.pin4) TextView pin4;
    @InjectView(R.id.pin5) TextView pin5;
    @InjectView(R.id.pin6) TextView pin6;

    TextView[] pinBoxes;

    /**
     * qrcode receives the ZXing-generated bitmap, while qrcodeTop is the view that zoomAnimation
     * animates once a QR payment completes.
     */
    @InjectView(android.R.id.icon) ImageView qrcode;
    @InjectView(android.R.id.icon2) View qrcodeTop;
    @InjectView(R.id.device_image) ImageView deviceImage;

    /**
     * Holds an AnimationDrawable that stopLoadingAnim stops and hides, revealing deviceImage in
     * its place.
     */
    @InjectView(R.id.device_loading_image) ImageView deviceImageLoading;
    @InjectView(R.id.device_loading_continue) ImageView deviceImageLoadingContinue;
    @InjectView(R.id.device_message) RobotoRegularTextView deviceMessage;


    @InjectView(R.id.tv_sms_text) TextView tv_sms_text;

    @InjectView(R.id.tv_balance_1) TextView tv_amount;
    /**
     * Created lazily in initBroker and set back to null in shutdownBroker, so each onStart
     * registers a receiver that is not already registered.
     */
    private BroadcastReceiver receiver;
    /**
     * Payload encoded into the QR code; it stays null when the checkout has no payment or no
     * merchant.
     */
    private String uri;
    private String otp = "";
    /**
     * Stays null unless the checkout carries a payment, which is why onResume, onPause and
     * onActivityResult check it before use.
     */
    private NfcUtils nfc = null;
    /**
     * Window brightness captured on every resume and written back on pause, so full brightness
     * applies only while this screen is in front.
     */
    private float initialScreenBrightness = 0;

    /**
     * Screen-dim wake lock; each resume creates a fresh one, while pause and finishIt release it
     * if it is held.
     */
    private PowerManager.WakeLock wl;

    /**
     * Fires showWaitBtn once after TIME_TO_SHOW_WAIT_BTN; onDestroy cancels it so the task does
     * not run against a destroyed activity.
     */
    private Timer waitBtnTimer;

    /**
     * The checkout being paid; its id keys the broker service, the QR payload, NFC confirmation,
     * status queries and cancellation.
     */
    private SuccessfulTransactionObject checkoutReceived;
    /**
     * True while the external-device panel is chosen; it asks for confirmation on cancel, blocks
     * back, and makes the other method clicks cancel the transaction. onPause resets it.
     */
    private boolean usingExternalDevice;
    protected SapoAnalytics sapoAnalytics;
    protected Tracker tracker;
    private ProgressBar toolbarSpinner;

    /**
     * Handler created when the activity is constructed; it only schedules and removes
     * smsRunnableHack.
     */
    private Handler smsHandlerHack = new Handler();
    /**
     * When it runs, the broker is shut down and the screen exits as a network timeout.
     */
    private Runnable smsRunnableHack = new Runnable() {
        @Override
        public void run() {
            showConfirmTransactionOnHome();
        }
    };


    /**
     * Makes the stored default panel apply only on the first resume, so later resumes keep
     * whatever panel the user picked.
     */
    private boolean isFirstOnResume = true;

    /**
     * Delay in milliseconds for smsRunnableHack: 10000 ms is 10 seconds.
     */
    private static final long SMS_TIMEOUT_HACK = 10000;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d(TAG, "onCreateOptionsMenu");
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_payment_selector_combo, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            PaymentTechnology paymentTechnology = SaveVariablesUtils.getPaymentUsedInTPA(getApplication());
            Log.d(TAG, "onPrepareOptionsMenu - paymentTechnology: " + paymentTechnology.name());
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);

                if (menuItem.getItemId() == R.id.action_nfc) {
                    menuItem.setIcon(NfcUtils.getInstance(this).isEnabled() ? R.drawable.ab_nfc_on : R.drawable.ab_nfc_off);
                }

                // the currently selected payment method is disabled
                boolean enabled = true;

                switch (menuItem.getItemId()) {
                    case R.id.action_qr:
                        enabled = !paymentTechnology.equals(PaymentTechnology.QR_CODE);
                        break;
                    case R.id.action_sms:
                        enabled = !paymentTechnology.equals(PaymentTechnology.SMS);
                        break;
                    case R.id.action_nfc:
                        enabled = !paymentTechnology.equals(PaymentTechnology.NFC);
                        break;
                }

                menuItem.setEnabled(enabled);
                // 255 is fully opaque; 70 is roughly 27% opacity, marking the disabled current
                // method.
                menuItem.getIcon().setAlpha(enabled ? 255 : 70);


            }
            return true;
        } catch (Exception e) {

        }
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean toReturn = true;
        switch (item.getItemId()) {
            case R.id.action_nfc:
                if (NfcUtils.getInstance(this).isEnabled()) {
                    onNFCClick();
                } else {
                    nfcInactiveDialog();
                }
                break;
            case R.id.action_qr:
                if (findViewById(R.id.ll_qr).getVisibility() != View.VISIBLE) {
                    onQrCodeClick(null);
                }
                break;
            case R.id.action_sms:
                if (findViewById(R.id.ll_sms).getVisibility() != View.VISIBLE) {
                    onSmsClick(null);
                }
                break;
            default:
                toReturn = super.onOptionsItemSelected(item);
                break;
        }

        return toReturn;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        try {
            setContentView(R.layout.payment_select);
        } finally {
            // Binds the @InjectView fields; it runs in finally so injection happens even if
            // inflation throws.
            InjectViewAspect.aspectOf().ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
        }

        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The progress bar is taken as the toolbar's first child, so it depends on that child
        // order in the layout.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        try {
            // The checkout arrives as a JSON string under the "JSON" extra; a checkout without a
            // payment leaves the amount label as it is.
            checkoutReceived = SuccessfulTransactionObject.convertJsonToSuccessfulTransaction(
                    getIntent().getStringExtra("JSON")
            );

            SuccessfulTransactionObject.Payment payment = checkoutReceived.getPayment();
            if (payment != null) {
                // Formatted amount followed by the currency suffix string.
                tv_amount.setText(BigDecimalUtils.balanceFormat(this, payment.getAmount()) + getString(R.string.currency_eur));
                Log.v(TAG, "onCreate: amount: " + payment.getAmount());
            }
            Log.v(TAG, "onCreate: id: " + checkoutReceived.getId());
        } catch (Exception e) {
            // With unreadable JSON there is no checkout to pay: the amount is set to zero and the
            // screen closes.
            tv_amount.setText(BigDecimalUtils.balanceFormat(this, new BigDecimal(0)));
            finishIt();
            return;
        }

        ((TextView) findViewById(R.id.tv_balance_2)).setText(R.string.value_to_pay);


        // Order of the array follows the digit positions pin1 to pin6.
        pinBoxes = new TextView[]{pin1, pin2, pin3, pin4, pin5, pin6};
        //Methods setup

        setQrCodeSMSAndNFCStuff();

        // TimerTask runs on the Timer's own thread; showWaitBtn carries @RunOnUiThread because it
        // touches views.
        Timer t = new Timer();
        waitBtnTimer = t;
        t.schedule(new TimerTask() {
            @Override
            public void run() {
                showWaitBtn();
            }
        }, TIME_TO_SHOW_WAIT_BTN);


        // Hide the three dots from menu bar
        try {
            // Uses reflection to set ViewConfiguration's private sHasPermanentMenuKey to false for
            // this configuration; any failure is only printed and the screen carries on.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {

                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(TAG, "onStart: initBroker");
        initBroker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFirstOnResume) {
            setDefaultView();

            isFirstOnResume = false;
        }


        Log.d(TAG, "onResume");
        Log.v(TAG, "onResume: enableGettingMessage");
        initialScreenBrightness = getWindow().getAttributes().screenBrightness;
        PayUtils.setBrightness(this, 1);
        Log.v(TAG, "onCreate: qrcode: brightness: " + initialScreenBrightness);
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // release the lock from an earlier resume before replacing it
        if (wl != null && wl.isHeld()) wl.release();
        // A dim wake lock keeps the screen on while payment codes are shown. onPause releases
        // it, and the next resume acquires it again.
        wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
        wl.acquire();
        if (nfc != null) nfc.enableGettingMessage();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        PayUtils.setBrightness(this, initialScreenBrightness);
        Log.v(TAG, "onPause: disableGettingMessage");
        if (nfc != null) nfc.disableGettingMessage();
        if (wl != null && wl.isHeld()) wl.release();
        usingExternalDevice = false;
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        try {
            shutdownBroker();
        } catch (Exception e) {

        }
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onDestroy() {
        if (waitBtnTimer != null) waitBtnTimer.cancel();
        super.onDestroy();
    }

    /**
     * Shows the panel for the payment technology stored from the last use.
     */
    private void setDefaultView() {
        PaymentTechnology paymentTechnology = SaveVariablesUtils.getPaymentUsedInTPA(getApplicationContext());
        setMethodTypeView(paymentTechnology);
    }

    @RunOnUiThread
    private void setQrCodeSMSAndNFCStuff() {
        Log.v(TAG, "setQrCodeSMSAndNFCStuff");

        SuccessfulTransactionObject.Payment payment = checkoutReceived.getPayment();
        if (payment != null) {
            MerchantObject merchant = payment.getMerchant();
            if (merchant != null) {
                uri = PayUtilsQrCodes.createQrType1(checkoutReceived.getId(), merchant.getId(),  merchant.getName(), payment.getAmount().multiply(new BigDecimal("100")), getString(R.string.currency_eur_service));
                Log.v(TAG, "setQrCodeSMSAndNFCStuff: uri: " + uri);

                if (uri != null) {
                    try {
                        qrcode.setImageBitmap(PayUtils.encodeAsBitmap(this, uri, ErrorCorrectionLevel.M));
                    } catch (WriterException e) {

                    }
                }
            }


            Log.v(TAG, "setQrCodeSMSAndNFCStuff: smscode");
            //sms
            tv_sms_text.setText(getString(R.string.sms_msg_3, SaveVariablesUtils.getSmsNumber(), SaveVariablesUtils.getSmsText()));
            // The PIN row starts hidden and the SMS cancel row shown.
            findViewById(R.id.ll_pin).setVisibility(View.GONE);
            findViewById(R.id.ll_sms_cancel).setVisibility(View.VISIBLE);

            //nfc
            Log.v(TAG, "setQrCodeSMSAndNFCStuff: nfc");
            nfc = NfcUtils.getInstance(this);
            if (!(nfc instanceof NfcUtilsNoNfc)) {
                Log.v(TAG, "setQrCodeSMSAndNFCStuff: has nfc");
                if (nfc.isEnabled()) {
                    Log.v(TAG, "setQrCodeSMSAndNFCStuff: disableSendingMessage");
                    nfc.disableSendingMessage();
                } else {
                    Log.v(TAG, "setQrCodeSMSAndNFCStuff: settings: NFC not available");
                }
            }
        }
    }

    /**
     * Page for the slide-to-dismiss pager: "hasLayout" true inflates slide_to_unlock, false gives
     * an empty full-size view. getArguments must hold the flag, which the pager adapter always
     * sets.
     */
    public static class DummyFragment extends Fragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view;
            boolean hasLayout = getArguments().getBoolean("hasLayout");
            if (hasLayout) {
                view = inflater.inflate(R.layout.slide_to_unlock, container, false);
            } else {
                view = new View(getActivity());

                view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            return view;
        }
    }


    /**
     * Full-screen translucent dialog holding a two-page pager that opens on page 1; swiping to
     * page 0 dismisses it, and the back key is swallowed while it shows.
     */
    public static class MyDialogFragment extends DialogFragment {

        static MyDialogFragment newInstance() {
            MyDialogFragment f = new MyDialogFragment();

            return f;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Translucent no-title theme, so the pager's own background is the only dimming.
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Translucent_NoTitleBar);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final ViewPager viewPager = new ViewPager(getActivity());
            viewPager.setId(R.id.viewpager);
            viewPager.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT));
            viewPager.setBackgroundColor(getResources().getColor(android.R.color.transparent));

            final FragmentPagerAdapter adapter = new FragmentPagerAdapter(getChildFragmentManager()) {
                @Override
                public Fragment getItem(int i) {
                    // Page 1 gets the slide_to_unlock layout and page 0 the empty view.
                    Fragment f = new DummyFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("hasLayout", i == 1);
                    f.setArguments(args);
                    return f;
                }

                @Override
                public int getCount() {
                    return 2;
                }
            };

            viewPager.setAdapter(adapter);
            // Starts on the layout page so the user has to swipe back to the empty page to
            // dismiss.
            viewPager.setCurrentItem(1);

            viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i2) {
                    // fade the dark background while sliding towards the first page
                    int bgAlpha = 217;
                    if (i == 0) {
                        bgAlpha *= v;
                    }
                    viewPager.setBackgroundColor(Color.argb(bgAlpha, 0, 0, 0));
                }

                @Override
                public void onPageSelected(int i) {
                    // Settling on the empty page closes the dialog.
                    if (i == 0) {
                        dismiss();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int i) {
                }
            });

            return viewPager;
        }

        @Override
        public void onResume() {
            super.onResume();

            Dialog dialog = getDialog();
            if (dialog != null) {
                dialog.setOnKeyListener(new Dialog.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // Any back event with repeat count 0, key down or key up, is consumed, so
                        // back cannot close the dialog; repeated key events fall through.
                        if (keyCode == KeyEvent.KEYCODE_BACK
                                && event.getRepeatCount() == 0) {
                            return true; //Capture onKey
                        }
                        return false; // Don't capture
                    }
                });
            }
        }
    }

    /**
     * Zooms qrcodeTop out, then back in, then waits one second before exitSuccess, so the user
     * sees the QR area react before the result screen. The success is always reported without the
     * external-device flag.
     */
    private void zoomAnimation(final String status, final BigDecimal price, final String name, final String nif) {
        final Animation zoom_out = AnimationUtils.loadAnimation(PaymentMethods.this, R.anim.zoom_out_w);
        final Animation zoom_in = AnimationUtils.loadAnimation(PaymentMethods.this, R.anim.zoom_in_w);
        zoom_out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Chains the second animation from the end of the first.
                qrcodeTop.startAnimation(zoom_in);
            }
        });
        zoom_in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Handler is created inside an animation callback, which runs on the UI thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        exitSuccess(status, price, name, nif);
                    }
                }, 1000);
            }
        });
        qrcodeTop.startAnimation(zoom_out);
    }

    @RunOnUiThread
    private void initBroker() {

        Log.d(TAG, "initBroker");
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive");
                    if (intent.getBooleanExtra("ERROR_OBJECT", false)) {
                        errorDialog(
                                getString(R.string.broker_error_msg)
                        );
                    } else {
                        onReceiveFromBroker(intent.getStringExtra("JSON"));
                    }
                }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("BROKER"));
        startService(
                new Intent(PaymentMethods.this, BrokerService.class)
                        .putExtra("id", checkoutReceived.getId())
        );
    }

    private void shutdownBroker() {
        // Unregisters the receiver only if one exists; failures are logged and the field is
        // cleared in finally so the next initBroker builds a new one. The service is always sent a
        // CANCEL intent, even when no receiver was registered.
        Log.d(TAG, "shutdownBroker");
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                Log.d(TAG, "shutdownBroker --- " + e.getMessage());
            } finally {
                receiver = null;
            }

        }
        startService(
                new Intent(PaymentMethods.this, BrokerService.class)
                        .putExtra("CANCEL", true)
        );
    }


    /**
     * Acts only on a message whose checkout id equals this one, compared case-insensitively.
     * Messages without data or payment are logged and dropped. The message event becomes the
     * status given to completeTransaction, and a missing client gives empty name and NIF. Parse
     * errors and other exceptions are only logged.
     */
    public void onReceiveFromBroker(String json) {
        Log.d(TAG, "onReceiveFromBroker");
        try {
            Log.v(TAG, "onReceiveFromBroker: json: " + json);
            PushMessage pushMessage = PushMessage.convertJsonToPushMessage(json);
            if (pushMessage.getData() == null) {
                Log.w(TAG, "onReceiveFromBroker: checkout is null ");
            } else if (pushMessage.getData().getPayment() == null) {
                Log.w(TAG, "onReceiveFromBroker: payment is null ");
            } else if (checkoutReceived.getId().equalsIgnoreCase(pushMessage.getData().getId())) {
                Log.v(TAG, "onReceiveFromBroker: same id ");

                if (pushMessage.getData().getPayment().getClient() == null) {
                    completeTransaction(
                            pushMessage.getEvent(),
                            pushMessage.getData().getPayment().getAmount(),
                            "",
                            ""
                    );
                } else {
                    completeTransaction(
                            pushMessage.getEvent(),
                            pushMessage.getData().getPayment().getAmount(),
                            pushMessage.getData().getPayment().getClient().getName(),
                            pushMessage.getData().getPayment().getClient().getNif()
                    );
                }
            } else {
                Log.w(TAG, "onReceiveFromBroker: not for this transaction: different id ");
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in onReceiveFromBroker format", e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        Log.d(TAG, "onNewIntent");
        String nfcMessage = "";

        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {

            Parcelable[] rawMessage = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage mesg;
            if (rawMessage != null && rawMessage.length > 0) {
                // Only the first record of the first NDEF message is read, decoded with the
                // platform default charset.
                mesg = (NdefMessage) rawMessage[0];

                byte[] payload = mesg.getRecords()[0].getPayload();
                nfcMessage = new String(payload);
            } else {
                // no NDEF message: use the tag id as hex
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                // Each id byte becomes two lowercase hex digits: bytes 0x0A and 0xFF give "0aff".
                byte[] contents = tag.getId();
                for (byte b : contents) {
                    String id = Integer.toHexString(0xff & b);
                    nfcMessage += (id.length() < 2 ? "0" + id : id);
                }
            }
            Log.v(TAG, "onNewIntent: " + nfcMessage);

            // A tag counts only with at least four ';'-separated fields; split drops trailing
            // empty fields, so "a;b;c;" gives 3 and fails. A hex tag id holds no ';' and so never
            // passes.
            if (!TextUtils.isEmpty(nfcMessage) && nfcMessage.split(";").length >= 4) {
                Log.v(TAG, "onNewIntent: tag is valid");
                onTag(nfcMessage);
            } else {
                Log.w(TAG, "onNewIntent: tag not valid");
            }

        } else {
            Log.d(this, "Action==============" + intent.getAction());
        }
    }

    @Background
    private void getCheckoutIdDetails() {
        Log.d(TAG, "getCheckoutIdDetails");
        try {
            SuccessfulTransactionObject s = MyPtPay.getCheckoutIdDetails(this, checkoutReceived.getId());
            Log.v(TAG, "getCheckoutIdDetails: is valid");
            // Passing the status itself, which is "COMPLETED" here, satisfies
            // completeTransaction's own check.
            if (s != null && s.getPayment() != null && "COMPLETED".equalsIgnoreCase(s.getPayment().getStatus())) {
                if (s.getPayment().getClient() == null) {
                    completeTransaction(
                            s.getPayment().getStatus(),
                            s.getPayment().getAmount(),
                            "",
                            ""
                    );
                } else {
                    completeTransaction(
                            s.getPayment().getStatus(),
                            s.getPayment().getAmount(),
                            s.getPayment().getClient().getName(),
                            s.getPayment().getClient().getNif()
                    );
                }
            } else if (s != null && s.getPayment() != null) {
                if ("FAIL".equalsIgnoreCase(s.getPayment().getStatus())) {
                    exitUnsuccess(
                            BigDecimal.ZERO,
                            getString(R.string.error_checkout_fail),
                            PTPay.Error.GENERIC_ERROR
                    );
                } else if ("VOIDED".equalsIgnoreCase(s.getPayment().getStatus())) {
                    exitUnsuccess(
                            BigDecimal.ZERO,
                            getString(R.string.payment_cancelled),
                            PTPay.Error.GENERIC_ERROR
                    );
                } else {
                    Log.v(TAG, "getCheckoutIdDetails: not COMPLETED: status: " + s.getPayment().getStatus());
                }
            } else {
                Log.v(TAG, "getCheckoutIdDetails: not COMPLETED");
            }
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getCheckoutIdDetails: not valid: reason: timeout");
            exitUnsuccess(
                    BigDecimal.ZERO,
                    getString(R.string.error_timeout_mov),
                    PTPay.Error.NETWORK_TIMEOUT
            );
        } catch (SessionTokenException e) {
            Log.w(TAG, "getCheckoutIdDetails: not valid: reason: pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                    .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1);
            finishIt();
        } catch (PayException e) {
            Log.w(TAG, "getCheckoutIdDetails: not valid: reason: default");
            exitUnsuccess(
                    BigDecimal.ZERO,
                    e.getErrorObj()
            );
        } catch (IOException e) {
            Log.e(TAG, "IOException ", e);
            // A plain IOException reaches the user only when there is no network; otherwise it is
            // just logged.
            if (!NetworkUtilities.checkNetworkConnection(this)) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(this, "Error: tag ", e);
        } finally {
            PayApplication.beep(this);
        }
    }


    @RunOnUiThread
    private void completeTransaction(String status, BigDecimal amount, String name, String nif) {
        Log.d(TAG, "completeTransaction");
        if ("COMPLETED".equalsIgnoreCase(status)) {
            Log.v(TAG, "completeTransaction: COMPLETED transaction");
            Log.v(TAG, "completeTransaction: amout: " + amount);
            if (findViewById(R.id.ll_qr).getVisibility() == View.VISIBLE) {
                zoomAnimation(status, amount, name, nif);
            } else {
                exitSuccess(status, amount, name, nif, findViewById(R.id.ll_devices).getVisibility() == View.VISIBLE);
            }
        } else {
            Log.e(TAG, "completeTransaction: Should not be receiving status: " + status);
            exitUnsuccess(amount, null, TAG + " status = " + status, PTPay.Error.GENERIC_ERROR, null);
        }
    }

    @Background
    private void onTag(String rawText) {
        Log.d(TAG, "onTag");
        try {
            MyPtPay.tpaConfirmPayment(this, checkoutReceived.getId(), rawText, true);
            Log.v(TAG, "onTag: is valid");
        } catch (InterruptedIOException e) {
            Log.w(TAG, "onTag: not valid: reason: timeout");
            exitUnsuccess(
                    BigDecimal.ZERO,
                    getString(R.string.error_timeout_mov),
                    PTPay.Error.NETWORK_TIMEOUT
            );
        } catch (SessionTokenException e) {
            Log.w(TAG, "onTag: not valid: reason: pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                    .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1
            );
            finishIt();
        } catch (PayException e) {
            Log.w(TAG, "onTag: not valid: reason: default");
            exitUnsuccess(
                    BigDecimal.ZERO,
                    e.getErrorObj()
            );
        } catch (IOException e) {
            Log.e(TAG, "IOException ", e);
            if (!NetworkUtilities.checkNetworkConnection(this)) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(this, "Error: tag " + rawText, e);
        } finally {
            PayApplication.beep(this);
        }
    }

    @Background
    private void cancelTransaction() {
        Log.d(TAG, "cancelTransaction");
        try {
            shutdownBroker();
            // tries to cancel; a failure is only logged
            PTPay.deleteTransaction(getApplicationContext(), checkoutReceived.getId(), SharedPreferencesManager.getTpaSessionToken(getApplicationContext()));
        } catch (Exception e) {
            Log.e(TAG, "cancelTransaction", e);
        }
    }


    /**
     * Stores PAYWORKS as the method, marks the external device in use, shows its panel and stops
     * NFC reception so tags are not read meanwhile.
     */
    public void onExternalDeviceClick(View view) {
        SaveVariablesUtils.storePaymentUsedInTPA(getApplicationContext(), PaymentTechnology.PAYWORKS);
        usingExternalDevice = true;
        invalidateOptionsMenu();
        showView(R.id.ll_devices);
        NfcUtils.getInstance(this).disableGettingMessage();
        invalidateOptionsMenu();
    }

    /**
     * Stores SMS as the choice. If the external device was active, the transaction is cancelled
     * and its loading animation stopped, and the panel does not switch.
     */
    public void onSmsClick(View view) {
        Log.d(TAG, "onSmsClick");
        SaveVariablesUtils.storePaymentUsedInTPA(getApplicationContext(), PaymentTechnology.SMS);
        if (usingExternalDevice) {
            switchedFromMiura();
        } else {
            setMethodTypeView(PaymentTechnology.SMS);
        }
    }

    /**
     * Same flow as onSmsClick, for QR_CODE.
     */
    public void onQrCodeClick(View view) {
        Log.d(TAG, "onQrCodeClick");
        SaveVariablesUtils.storePaymentUsedInTPA(getApplicationContext(), PaymentTechnology.QR_CODE);
        if (usingExternalDevice) {
            switchedFromMiura();
        } else {
            setMethodTypeView(PaymentTechnology.QR_CODE);

        }
    }

    /**
     * Same flow as onSmsClick, for NFC.
     */
    private void onNFCClick() {
        Log.d(TAG, "onNFCClick");
        SaveVariablesUtils.storePaymentUsedInTPA(getApplicationContext(), PaymentTechnology.NFC);
        if (usingExternalDevice) {
            switchedFromMiura();
        } else {
            setMethodTypeView(PaymentTechnology.NFC);

        }
    }

    /**
     * Asks for confirmation only while the external device is in use; otherwise it cancels at
     * once.
     */
    public void onCancelClick(View view) {
        Log.d(TAG, "onCancelClick");
        if (usingExternalDevice) {
            new MarshmallowAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.cancel_transaction_message_dialog)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            proceedWithCancel();
                            dialogInterface.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_no, null)
                    .setCancelable(false)
                    .create()
                    .show();
        } else {
            proceedWithCancel();
        }
    }

    /**
     * The server-side cancel is sent before the screen closes.
     */
    private void proceedWithCancel() {
        cancelTransaction();
        finishIt();
    }

    /**
     * Lets the user query the status by hand once the wait button shows.
     */
    public void onWaitClick(View view) {
        Log.d(TAG, "onWaitClick");
        getCheckoutIdDetails();
    }

    @RunOnUiThread
    private void switchedFromMiura() {
        usingExternalDevice = false;
        cancelTransaction();
        stopLoadingAnim();
    }

    @RunOnUiThread
    private void showView(int id) {
        for (int i = 0; i < paymentMethodsViewIds.length; i++) {
            if (paymentMethodsViewIds[i] == id) {
                findViewById(id).setVisibility(View.VISIBLE);
            } else {
                findViewById(paymentMethodsViewIds[i]).setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        if (requestCode == 16) {
            Log.v(TAG, "onActivityResult: NFC_SETTINGS");
            invalidateOptionsMenu();
            onNFCClick();
            if (nfc != null && nfc.isEnabled()) {
                Log.v(TAG, "onActivityResult: NFC_SETTINGS: is enabled");
                nfc = NfcUtils.getInstance(this);
                Log.v(TAG, "onActivityResult: disableSendingMessage");
                nfc.disableSendingMessage();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed");
        if (!usingExternalDevice) {
            cancelTransaction();
            finishIt();
        }
    }

    @RunOnUiThread
    private void nfcInactiveDialog() {
        Log.d(TAG, "nfcInactiveDialog ");
        new MarshmallowAlertDialogBuilder(PaymentMethods.this)
                .setTitle(R.string.nfc_title)
                .setMessage(R.string.nfc_msg)
                .setPositiveButton(
                        R.string.dialog_settings,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), 16);
                            }
                        })
                .setNegativeButton(
                        R.string.dialog_cancel,
                        null
                )
                .setCancelable(false)
                .create()
                .show();
    }

    @RunOnUiThread
    final void errorDialog(String message) {
        errorDialog(message, false);
    }

    @RunOnUiThread
    private void errorNoConnection() {
        errorDialog(getString(R.string.no_connection_2), true);
    }

    @RunOnUiThread
    private void errorDialog(final String message, final boolean finishActivity) {
        new MarshmallowAlertDialogBuilder(PaymentMethods.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(message)
                .setPositiveButton(
                        R.string.dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (finishActivity) {
                                    finishIt();
                                }
                            }
                        })
                .create()
                .show();
    }

    @RunOnUiThread
    private void showConfirmTransactionOnHome() {
        Log.d(TAG, "showConfirmTransactionOnHome");
        shutdownBroker();
        exitUnsuccess(BigDecimal.ZERO, getString(R.string.error_timeout_mov), PTPay.Error.NETWORK_TIMEOUT);
    }

    @RunOnUiThread
    private void setSMSHandlerHack() {
        Log.d(TAG, "setSMSHandlerHack");
        smsHandlerHack.postDelayed(smsRunnableHack, SMS_TIMEOUT_HACK);
    }

    @RunOnUiThread
    private void cancelSMSHandlerHack() {
        Log.d(TAG, "cancelSMSHandlerHack");
        smsHandlerHack.removeCallbacks(smsRunnableHack);
    }


    @RunOnUiThread
    private void showWaitBtn() {
        Animation zoom_in = AnimationUtils.loadAnimation(this, R.anim.zoom_in_w);

        View waitBtn = findViewById(R.id.btn_wait);
        waitBtn.setVisibility(View.VISIBLE);
        waitBtn.startAnimation(zoom_in);

        View miurawaitBtn = findViewById(R.id.btn_wait_miura);
        miurawaitBtn.setVisibility(View.VISIBLE);
        miurawaitBtn.startAnimation(zoom_in);

    }

    /**
     * Failure with a message and SDK error code but no error object.
     */
    private void exitUnsuccess(BigDecimal amount, String message, PTPay.Error error) {
        exitUnsuccess(amount, message, null, error, null);
    }

    /**
     * Failure described only by a server error object.
     */
    private void exitUnsuccess(BigDecimal amount, ErrorObject errorObject) {
        exitUnsuccess(amount, null, null, null, errorObject);
    }

    /**
     * Builds the failure intent for PaymentResult. The error object's message is set as
     * "description" first, and a non-empty message then overwrites it; the error object also goes
     * along as JSON. The confirm and cancel URLs are copied only when both are present in the
     * launching intent.
     */
    private void exitUnsuccess(BigDecimal amount, String message, String dialog_message, PTPay.Error error, ErrorObject ErrorObject){
        PayApplication.beepFailure(this);
        Intent intent = new Intent(this, PaymentResult.class).putExtra("amount", amount.toString());

        if (ErrorObject != null) {
            intent.putExtra("description", ErrorObject.getErrorMessage(this));
            intent.putExtra("ERROR_OBJECT", ErrorObject.convertErrorObjectToJson(ErrorObject));
        }

        if (!TextUtils.isEmpty(message)) {
            intent.putExtra("description", message);
        }

        if (!TextUtils.isEmpty(dialog_message)) {
            intent.putExtra("MESSAGE", dialog_message);
        }

        if (error != null) intent.putExtra("SDK_ERROR_CODE", error.getErrorCode());

        if(getIntent() != null && getIntent().hasExtra("URL_CONFIRM") && getIntent().hasExtra("URL_CANCEL")) {
            intent.putExtra("URL_CONFIRM", getIntent().getStringExtra("URL_CONFIRM"));
            intent.putExtra("URL_CANCEL", getIntent().getStringExtra("URL_CANCEL"));
        }
        startActivity(intent);
        finishIt();
    }

    /**
     * Success outside the external-device flow.
     */
    private void exitSuccess(String status, BigDecimal amount, String name, String nif) {
        exitSuccess(status, amount, name, nif, false);
    }

    /**
     * The usingExternalDevice parameter shadows the field; only this argument decides the
     * EXTERNAL_DEVICE_PAYMENT extra. The confirm and cancel URLs are copied only when both exist.
     */
    private void exitSuccess(String status, BigDecimal amount, String name, String nif, boolean usingExternalDevice) {
        PayApplication.beepSuccess(this);
        Intent i = new Intent(this, PaymentResult.class);
        i.putExtra("status", status);
        i.putExtra("amount", amount.toString());
        i.putExtra("NAME", name);
        i.putExtra("NIF", nif);
        if (usingExternalDevice) i.putExtra("EXTERNAL_DEVICE_PAYMENT", true);
        i.putExtra("id", checkoutReceived.getId());

        if(getIntent() != null && getIntent().hasExtra("URL_CONFIRM") && getIntent().hasExtra("URL_CANCEL")) {
            i.putExtra("URL_CONFIRM", getIntent().getStringExtra("URL_CONFIRM"));
            i.putExtra("URL_CANCEL", getIntent().getStringExtra("URL_CANCEL"));
        }

        startActivity(i);
        finishIt();
    }

    /**
     * Cleanup errors are logged, and finish() sits in finally so the screen closes even when
     * cleanup throws.
     */
    final void finishIt() {
        try {
            cancelSMSHandlerHack();
            if (wl != null && wl.isHeld()) wl.release();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            finish();
        }
    }


    @RunOnUiThread
    private void setMethodTypeView(final PaymentTechnology paymentTechnology) {
        Log.v(TAG, "setMethodTypeView");

        switch (paymentTechnology) {
            case NFC: //NFC
                showView(R.id.ll_nfc);
                NfcUtils.getInstance(this).enableGettingMessage();
                findViewById(R.id.iv_nfc_off).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.tv_nfc_text)).setText(R.string.nfc_msg_3);
                findViewById(R.id.iv_left).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_left).startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_left_to_right));
                findViewById(R.id.iv_right).setVisibility(View.VISIBLE);
                findViewById(R.id.iv_right).startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_right_to_left));
                break;
            case QR_CODE: //QR Code
                showView(R.id.ll_qr);
                break;
            case SMS: //SMS
                showView(R.id.ll_sms);
                break;
            case PAYWORKS:
                onExternalDeviceClick(null);
                break;
            default:
                onQrCodeClick(null);
                break;
        }
        invalidateOptionsMenu();
    }


    /**
     * Stops the device loading animation and swaps it for the static image; INVISIBLE keeps its
     * layout space.
     */
    private void stopLoadingAnim() {
        AnimationDrawable animationDrawable = (AnimationDrawable) deviceImageLoading.getDrawable();
        if (animationDrawable != null) animationDrawable.stop();
        deviceImageLoading.setVisibility(View.INVISIBLE);
        deviceImage.setVisibility(View.VISIBLE);
    }


}
