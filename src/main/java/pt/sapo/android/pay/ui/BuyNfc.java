/*
 * Runs the NFC step of a purchase: onCreate pushes the saved invoice name and NIF over NFC, or
 * offers the NFC settings screen if NFC or NDEF push is off. While the activity is resumed it
 * listens for local "BROKER" broadcasts and passes their JSON to onReceiveFromBroker. A CONFIRM
 * event hands the transaction to BuyStep2, and a COMPLETED event either opens Home as a success or
 * goes into the punch-card flow (terms, subscribe or unsubscribe). Any call that fails for lack of
 * a session token opens Pin with its own request code, and onActivityResult repeats that call once
 * Pin returns OK.
 */
package pt.sapo.android.pay.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.InterruptedIOException;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayApplication;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.tpa.PaymentResult;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.pay.utils.nfc.NfcUtils;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.PushMessage;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.PunchCardProgramState;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class BuyNfc extends ActionBarActivity {
    /**
     * Log tag; also used by every Log call in the anonymous listeners and the receiver.
     */
    private static final String TAG = BuyNfc.class.getSimpleName();
    protected Tracker tracker;
    protected SapoAnalytics sapoAnalytics;
    private BroadcastReceiver receiver;
    /**
     * Set in onCreate and used without a null check in onResume, which the lifecycle always runs
     * after onCreate.
     */
    private NfcUtils nfc;
    /**
     * Taken from the toolbar's first child in onCreate and shown or hidden by startProgress and
     * stopProgress.
     */
    private ProgressBar toolbarSpinner;

    /**
     * Stay empty unless the user chose to share NIF and name, so the NFC message is then sent with
     * empty strings.
     */
    private String invoiceName = "";
    private String invoiceNif = "";

    /**
     * Taken from each broker message that carries data; it is only logged.
     */
    private String transactionId;

    /**
     * Payment data from the last COMPLETED broker message; it supplies templateId and operationId.
     */
    private SuccessfulTransactionObject obj;
    /**
     * Punch-card program and payment ids kept from the COMPLETED message, so that getTc,
     * subscribePf and unsubscribePf can run again after the Pin screen returns.
     */
    private String templateId;
    private String operationId;

    /**
     * Sent by subscribePf; it stays TRUE unless the terms dialog's checkbox was ticked when the
     * user confirmed.
     */
    LoyaltyAnonymus anonymous = LoyaltyAnonymus.TRUE;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qr, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The QR item opens the QR screen and closes this one. Up opens Home with CLEAR_TOP
        // without finishing here. Any other item goes to the superclass result.
        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            case R.id.action_qr:
                startActivity(PayUtils.goToQr(this));
                finish();
                break;
            case android.R.id.home:
                Intent i = new Intent(this, Home.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.buy_nfc);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The layout must put the ProgressBar as the toolbar's first child, or this cast fails at
        // startup.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);

        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Analytics
        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        findViewById(R.id.iv_left).startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_left_to_right));
        findViewById(R.id.iv_right).startAnimation(AnimationUtils.loadAnimation(this, R.anim.enter_right_to_left));

        // if true: nif e nome guardado
        if (SaveVariablesUtils.getShareNifAndName(this)) {
            invoiceName = SaveVariablesUtils.getUserName(this);
            invoiceNif = SaveVariablesUtils.getUserNif();
        }

        nfc = NfcUtils.getInstance(this);
        // Both NFC and NDEF push must be on before the purchase message can be pushed; otherwise
        // the user is offered the system NFC settings.
        if (nfc.isEnabled() && nfc.isNdefPushEnabled()) {
            Log.v(TAG, "onCreate: enableSendingMessage");
            nfc.enableSendingBuyNfcMessage(invoiceName, invoiceNif);
        }
        else {
            Log.v(TAG, "onCreate: settings: NFC or Android bean not available");
            nfcDialog();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // Request code 16 is the NFC settings screen opened from nfcDialog. Its result code is not
        // checked: the NFC state is read again and the message is enabled only if both switches
        // are now on.
        if (requestCode == 16) {
            Log.v(TAG, "onActivityResult: NFC_SETTINGS");
            if (nfc.isEnabled() && nfc.isNdefPushEnabled()) {
                Log.v(TAG, "onActivityResult: NFC_SETTINGS: is enabled");
                nfc = NfcUtils.getInstance(this);
                Log.v(TAG, "onActivityResult: enableSendingMessage");
                nfc.enableSendingBuyNfcMessage(invoiceName, invoiceNif);
            }
        }
        else {
            // For every other request code, anything other than RESULT_OK (for example the user
            // backing out of Pin) ends the flow on the PaymentResult error screen.
            if (resultCode != RESULT_OK) {
                error(PTPay.Error.GENERIC_ERROR, "onActivityResult: resultCode: " + resultCode);
            }
            else {
                // Each request code is the one passed to the Pin screen by the call that hit a
                // session-token error: 1 from onStart, 18 from getTc, 19 from subscribePf and 20
                // from unsubscribePf. The matching call is repeated here with the templateId and
                // operationId already stored.
                if (requestCode == 1) {
                    // Novo token -> tenta nfc outra vez
                    Log.v(TAG, "onActivityResult: New session token: reset nfc");
                    Log.v(TAG, "onActivityResult: enableSendingMessage");
                    nfc = NfcUtils.getInstance(this);
                    nfc.enableSendingBuyNfcMessage(invoiceName, invoiceNif);
                }
                else {
                    if (requestCode == 18) {
                        getTc();
                    }
                    else {
                        if (requestCode == 19) {
                            subscribePf();
                        }
                        else {
                            if (requestCode == 20) {
                                unsubscribePf();
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart ");

        // Caso nao exista session token
        if (PayApp.INSTANCE.isEmptySessionTokenOrUsedForPayment()) {
            Log.w(TAG, "onStart: no session token: going to pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                            .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        Log.v(TAG, "onResume: disableGettingMessage");


        // Stops NFC reading while this screen is in front; the message enabled in onCreate keeps
        // being pushed.
        nfc.disableGettingMessage();

        // Paired with shutdownBroker in onPause, so broker messages are only handled while the
        // activity is resumed.
        initBroker();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        shutdownBroker();
    }

    @Override
    protected void onStop() {
        super.onStop();
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "onDestroy");

        // desliga pagamento com session token
        PayApp.INSTANCE.setPaymentWithSessionToken();
    }


    ////// INIT BROKER
    private void initBroker() {
        Log.d(TAG, "initBroker");

        // The receiver is created once and registered again on each resume, after onPause has
        // unregistered it.
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "onReceive");
                    // Broadcasts flagged ERROR_OBJECT are dropped without any action, so the
                    // screen keeps waiting.
                    final boolean isErrorObject = intent.getBooleanExtra("ERROR_OBJECT", false);
                    if (!isErrorObject) onReceiveFromBroker(intent.getStringExtra("JSON"));
                }
            };
        }
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("BROKER"));
        // Starts the service that sends the "BROKER" broadcasts handled by the receiver above.
        startService(new Intent(this, BrokerService.class).putExtra("id", ""));
    }

    private void shutdownBroker(){
        Log.d(TAG, "shutdownBroker");

        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        // Besides unregistering, this sends CANCEL to the service so it stops producing messages
        // while paused.
        startService(new Intent(this, BrokerService.class).putExtra("CANCEL", true));
    }
    ///// END INIT BROKER


    ////// ON RECEIVE FROM BROKER
    public void onReceiveFromBroker(String json) {
        // Any exception in parsing or handling, such as malformed JSON or a COMPLETED message
        // without payment data, is only logged, and the screen keeps waiting for the next message.
        try {
            Log.d(TAG, "onReceiveFromBroker = " + json);

            final PushMessage pushMessage = PushMessage.convertJsonToPushMessage(json);

            String status = pushMessage.getEvent();
            if (pushMessage.getData() != null) {
                transactionId = pushMessage.getData().getId();
            }

            Log.v(TAG, "onReceiveFromBroker: transaction = " + transactionId + "   status: " + status);

            // The event is compared without case, so "confirm" and "CONFIRM" both count; any event
            // other than CONFIRM or COMPLETED is treated as an error.
            if ("CONFIRM".equalsIgnoreCase(status)) {

                Log.v(TAG, "onReceiveFromBroker: CONFIRM");

                PayApplication.beep(this);

                hasToConfirm(SuccessfulTransactionObject.convertSuccessfulTransactionToJson(pushMessage.getData()));
            } else {
                if ("COMPLETED".equalsIgnoreCase(status)) {
                    Log.v(TAG, "onReceiveFromBroker: COMPLETED");

                    obj = pushMessage.getData();

                    templateId = obj.getPunch_card_program_id();
                    operationId = obj.getPayment().getId();

                    if (obj.isAllows_punch_card_stamp()) {
                        Log.v(TAG, "onReceiveFromBroker: valid: has stamp");
                        // Stays NULL when the state text is null or is not a constant name,
                        // because valueOf then throws and the exception is ignored.
                        PunchCardProgramState pcState = PunchCardProgramState.NULL;

                        try {
                            pcState = PunchCardProgramState.valueOf(obj.getClient_punch_card_program_state());
                        } catch (Exception e) {
                        }
                        // Example: state "SUBSCRIBED" opens Home with the stamp extra, and
                        // "REJECTED" opens Home as a plain success. Any other state, including an
                        // unreadable one, shows the terms only if a program id is present; with an
                        // empty id the payment simply ends as a success.
                        if (pcState == PunchCardProgramState.SUBSCRIBED) {
                            Log.v(TAG, "onReceiveFromBroker: valid: has stamp and subscribe");
                            exitActivityWithOkResult(true);
                        } else {
                            if (pcState == PunchCardProgramState.REJECTED) {
                                Log.v(TAG, "onReceiveFromBroker: valid: rejected");
                                exitActivityWithOkResult(false);
                            } else {
                                Log.v(TAG, "onReceiveFromBroker: valid: ask user. show T&C");
                                if (TextUtils.isEmpty(obj.getPunch_card_program_id())) {
                                    exitActivityWithOkResult(false);
                                } else {
                                    getTc();
                                }
                            }
                        }
                    } else {
                        Log.v(TAG, "onReceiveFromBroker: valid: no stamp");
                        exitActivityWithOkResult(false);
                    }
                } else {
                    Log.w(TAG, "onReceiveFromBroker: ERROR");
                    error(PTPay.Error.GENERIC_ERROR, "onReceiveFromBroker: status: " + status);
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Error getting transaction", e);
        }
    }

    @Background
    private void hasToConfirm(final String json) {
        // FORWARD_RESULT passes any result expected from this activity on to BuyStep2, so this
        // activity can finish right away.
        startActivity(
                new Intent(BuyNfc.this, BuyStep2.class)
                        .setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                        .putExtra("NFC", json)
                        .putExtra("QR_CODE_MODE", false)
        );
        finish();
    }

    @Background
    public void getTc() {
        Log.d(TAG, "getTc");

        try {
            // Fetches the details of the program stored in templateId. A session-token failure
            // opens Pin with request 18, and onActivityResult then calls this method again.
            final PunchCardObject.PunchCardElementObject pf = PTPay.getLpDetail(this, templateId);

            Log.v(TAG, "getTc: is valid");

            showTc(pf);

        } catch (InterruptedIOException e) {
            Log.w(TAG, "getTc: not valid: reason: timeout");
            error(getString(R.string.error_timeout));

        } catch (SessionTokenException e) {
            Log.w(TAG, "getTc: not valid: reason: pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                            .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    18
            );

        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getTc: not valid: reason: resource not found");
            // Known failures show a dialog that finishes the screen. An unexpected exception still
            // counts the payment as done and goes to Home without a stamp.
            error(e.getMessage(), e.getErrorObj());

        } catch (PayException e) {
            Log.w(TAG, "getTc: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());

        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list", e);
            exitActivityWithOkResult(false);

        }

    }

    @Background
    public void subscribePf() {

        Log.d(TAG, "subscribePf");

        try {
            // The stamp is only reported (Home with the stamp extra) after this call returns
            // without an exception. A token failure opens Pin with request 19, and a generic
            // exception ends as a payment without stamp.
            PTPay.subscribeLpPc(this, templateId, anonymous, operationId);
            Log.v(TAG, "subscribePf: is valid");
            exitActivityWithOkResult(true);

            PayApp.INSTANCE.setPaymentWithSessionToken();

        } catch (InterruptedIOException e) {
            Log.w(TAG, "subscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));

        } catch (SessionTokenException e) {
            Log.w(TAG, "subscribePf: not valid: reason: pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                            .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    19
            );

        } catch (PayException e) {
            Log.w(TAG, "subscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());

        } catch (Exception e) {
            Log.e(TAG, "subscribePf: Exception: ", e);
            exitActivityWithOkResult(false);
        }

    }

    @Background
    public void unsubscribePf() {

        Log.d(TAG, "unsubscribePf");

        try {
            // Records the user's "do not show again" choice. Success ends as a payment without
            // stamp, and a token failure opens Pin with request 20.
            PTPay.unsubscribePf(this, templateId, operationId);
            Log.v(TAG, "unsubscribePf: is valid");
            exitActivityWithOkResult(false);

            PayApp.INSTANCE.setPaymentWithSessionToken();

        } catch (InterruptedIOException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));

        } catch (SessionTokenException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: pin");
            startActivityForResult(
                    new Intent(this, Pin.class)
                            .putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    20
            );

        } catch (PayException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());

        } catch (Exception e) {
            Log.e(TAG, "unsubscribePf: Exception: ", e);
            exitActivityWithOkResult(false);
        }
    }

    // -------- entrar no Pay
    // subscribed = se o pagamento tem carimbo no cartao de pontos

    @RunOnUiThread
    final void exitActivityWithOkResult(boolean subscribed) {
        // Called whenever a completed payment ends, from the broker handler, the terms dialog and
        // the three punch-card calls.
        Log.d(TAG, "exitActivityWithOkResult ");

        PayApp.INSTANCE.setPaymentWithSessionToken();

        try {
            // Records the NFC payment through the analytics tracker; if that throws, it is stored
            // again without the tracker so the payment is still saved.
            SaveVariablesUtils.storePayment(this, tracker, PaymentTechnology.NFC);
        } catch (Exception e) {
            SaveVariablesUtils.storePayment(this, PaymentTechnology.NFC);
        }

        // Both branches open Home with CLEAR_TOP and the payment id; only the extra name differs,
        // which tells Home whether a punch-card stamp was added.
        if (subscribed) {
            Log.v(TAG, "exitActivityWithOkResult: with stamp");
            startActivity(
                    new Intent(this, Home.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("PAYMENT_SUCCESS_WITH_STAMP", true)
                            .putExtra("id", operationId)
            );
        } else {
            startActivity(
                    new Intent(this, Home.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("PAYMENT_SUCCESS", true)
                            .putExtra("id", operationId)
            );
        }
    }

    @RunOnUiThread
    private void error(PTPay.Error error, String message){
        // Errors from the broker flow end on PaymentResult: the SDK error code is always sent, and
        // MESSAGE only when the text is not empty. FORWARD_RESULT passes any result expected from
        // this activity on, and this screen then closes.
        Intent i = new Intent(this, PaymentResult.class);
        i.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        i.putExtra("SDK_ERROR_CODE", error.getErrorCode());
        if (!TextUtils.isEmpty(message)) {
            i.putExtra("MESSAGE", message);
        }
        startActivity(i);
        finish();
    }

    // ------------ DIALOGS
    @RunOnUiThread
    private void nfcDialog() {
        Log.d(TAG, "nfcDialog ");
        // The negative button has no listener, so cancelling just closes the dialog and leaves the
        // activity open with NFC sending off.
        new MarshmallowAlertDialogBuilder(this)
            .setTitle(R.string.nfc_title)
            .setMessage(R.string.nfc_msg)
            .setPositiveButton(R.string.dialog_settings,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivityForResult(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS), 16);
                    }
                })
            .setNegativeButton(R.string.dialog_cancel, null)
            .create()
            .show();
    }

    @RunOnUiThread
    private void showTc(PunchCardObject.PunchCardElementObject pf) {
        // getTCDialog returns the dialog builder at index 0 and the consent CheckBox at index 1.
        // The casts below rely on that order.
        final Object[] obj = PayUtilsDialog.getTCDialog(this, pf);
        final AlertDialog.Builder b = (AlertDialog.Builder) obj[0];
        b.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A ticked box sends the subscription as not anonymous (FALSE); an unticked box
                // keeps it anonymous.
                anonymous = ((CheckBox) obj[1]).isChecked() ? LoyaltyAnonymus.FALSE : LoyaltyAnonymus.TRUE;
                subscribePf();
            }
        });
        b.setNeutralButton(R.string.dialog_decide_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                exitActivityWithOkResult(false);
            }
        });
        b.setNegativeButton(R.string.dialog_do_not_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                unsubscribePf();
            }
        });
        b.create().show();
    }

    @RunOnUiThread
    private void error(String msg){
        // Dialog for timeout errors; pressing OK closes the activity and drops the purchase
        // screen.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create()
                .show();
    }

    @RunOnUiThread
    private void error(String msg, ErrorObject e) {
        // Like the single-text error dialog, but built from the SDK ErrorObject; OK also finishes
        // the activity.
        AlertDialog.Builder b = PayUtilsDialog.generalDialog(this, msg, e);
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        b.create().show();
    }


    /**
     * Both methods need onCreate to have run first, since toolbarSpinner is assigned there.
     */
    public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        toolbarSpinner.setVisibility(View.GONE);
    }

}
