/*
 * Shows one pending payment (merchant, amount, wallet balance, commission and payment method) and
 * carries it to a confirmed, cancelled or failed end. computeQRCode builds the payment from an
 * external checkout id, a type-1 QR string, a raw QR string or an NFC JSON payload, then fillView
 * renders it. Methods marked @Background call PTPay off the main thread and hand screen updates to
 * @UiThread methods; they share qrCode, amount, balance, paymentMethodSelected and cardtoken. A
 * SessionTokenException opens Pin_ with a request code, and onActivityResult re-runs the call that
 * failed. A non-empty externalCheckoutId sends outcomes to PaymentResult_; otherwise errors show a
 * dialog or the BuyError_ screen.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import pt.sapo.android.paysdk.PaySDKHelper;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.ConfigGlobalObject;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.UnsuccessfulPaymentException;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.InputPriceDialog;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PayUtilsDialog;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.PaymentMethodInfo;
import pt.sapo.android.paysdk.utils.PunchCardProgramState;
import pt.sapo.android.paysdk.utils.QrCodeType1;
import pt.sapo.android.paysdk.utils.QrCodeUtils;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

@EActivity
public class BuyStep2 extends Activity {

    private static final String TAG = BuyStep2.class.getSimpleName();

    /**
     * Payment amount copied from qrCode in fillView; it starts at zero, so balance checks made
     * before the code loads treat the payment as free.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Empty means confirm pays from the wallet; any non-empty token makes confirm use the card
     * route. Replaced each time a method is picked on the request-17 screen.
     */
    private String cardtoken = "";
    /**
     * Card suffix shown in the card label and the card confirmation dialog.
     */
    private String last4 = "";
    /**
     * Card display name from the picked method, passed to showCcDialog.
     */
    private String ccName = "";
    /**
     * Card brand drawable id; stays -1 until a card with an image is picked.
     */
    private int resId = -1;
    /**
     * Loyalty program id taken from the transaction in confirm; getTc, subscribePf and
     * unsubscribePf all need it, so they only run after a payment.
     */
    private String templateId;
    /**
     * Payment id from confirm, sent with loyalty subscribe and unsubscribe calls.
     */
    private String operationId;
    /**
     * Raw code sent to getQrDetail, taken from the QR_STRING extra or converted from the external
     * checkout id.
     */
    private String qrString;
    /**
     * Latest wallet balance from getBalance; compared with amount to swap the confirm and top-up
     * buttons.
     */
    private BigDecimal balance = BigDecimal.ZERO;
    /**
     * The payment being shown; null until computeQRCode or getQrDetail fills it, and read by
     * nearly every action.
     */
    private IPaymentInfo qrCode = null;
    /**
     * Non-empty means another app started this payment (see isCalledFromExternalApp), which routes
     * results to PaymentResult_.
     */
    private String externalCheckoutId;
    /**
     * Confirm and cancel callback URIs; filled from the QR detail, and replaced by the SDK
     * helper's values when either is empty.
     */
    private String externalCallbackCONFIRM;
    private String externalCallbackCANCEL;
    /**
     * Loyalty subscription mode, set from the checkbox in the terms dialog before subscribePf
     * runs.
     */
    private LoyaltyAnonymus anonymous = LoyaltyAnonymus.FALSE;
    /**
     * Two commission labels: index 0 for wallet, index 1 for card, as read by updateCommission.
     */
    private String[] comissionsAll;
    private View ll_comission;
    /**
     * Method that drives the commission index, the minimum amount and the confirm/top-up swap;
     * computeDefaults sets it to WALLET.
     */
    private PaymentMethod paymentMethodSelected;
    private AlertDialog editablePaymentDialog;
    private ProgressBar progressBar;
    TextView tv_balance;
    TextView tv_balance_currency;
    TextView tv_amount;
    TextView tv_amout_currency;
    TextView tv_merchant;
    CheckBox ctv_nif;
    View ll_payment_method;
    TextView tv_payment_method;
    View iv_payment_method;
    ImageView iv_payment_method_type;
    ImageView edit_payment_value;
    TextView tv_comission;
    View btn_confirm;
    /**
     * Root of the inflated layout; every view is looked up on it by tag.
     */
    private View parentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Transition animations are looked up by resource name, as are the layout and the other
        // resources.
        overridePendingTransition(ResourcesUtils.getAnimID(getApplicationContext(), "slide_in_up"), ResourcesUtils.getAnimID(getApplicationContext(), "slide_out_up"));
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is found by name and inflated without a parent, then set as the whole content
        // view.
        parentView = inflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "buy_step_2"), null);
        setContentView(parentView);
        // Views must be bound before computeDefaults, which checks ctv_nif and may call fillView.
        loadLayoutViews();
        // Read before computeDefaults because computeQRCode branches on it.
        externalCheckoutId = getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID");
        MyLog.d(TAG, "externalCallbackCONFIRM: " + externalCallbackCONFIRM);
        MyLog.d(TAG, "externalCallbackCANCEL: " + externalCallbackCANCEL);
        computeDefaults();
    }

    @Override
    public void onBackPressed() {
        // Asks before leaving; OK runs cancel, which deletes the transaction on the server, and
        // the negative button only closes the dialog so the payment stays open.
        new MarshmallowAlertDialogBuilder(this).setTitle(ResourcesUtils.getStringResourceID(this, "dialog_problem_title"))
                .setMessage(ResourcesUtils.getStringResourceByName(this, "dialog_cancel_payment"))
                .setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        cancel();
                    }
                })
                .setNegativeButton(ResourcesUtils.getStringResourceID(this, "dialog_cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    /**
     * Binds fields by view tag rather than id; findViewWithTag returns null when no view has the
     * tag, which would fail on first use.
     */
    private void loadLayoutViews() {
        progressBar = (ProgressBar) parentView.findViewWithTag("progressBar");
        tv_balance = (TextView) parentView.findViewWithTag("tv_balance_1");
        tv_balance_currency = (TextView) parentView.findViewWithTag("tv_balance_currency_1");
        tv_amount = (TextView) parentView.findViewWithTag("balance_2");
        tv_amout_currency = (TextView) parentView.findViewWithTag("balanceCurrency_2");
        tv_merchant = (TextView) parentView.findViewWithTag("merchant");
        ctv_nif = (CheckBox) parentView.findViewWithTag("ctv_nif");
        ll_payment_method = parentView.findViewWithTag("ll_payment_method");
        // A method reference sends taps on the method row to onPaymentMethodClick.
        ll_payment_method.setOnClickListener(this::onPaymentMethodClick);
        tv_payment_method = (TextView) parentView.findViewWithTag("tv_payment_method");
        iv_payment_method = parentView.findViewWithTag("iv_payment_method");
        iv_payment_method_type = (ImageView) parentView.findViewWithTag("iv_payment_method_type");
        edit_payment_value = (ImageView) parentView.findViewWithTag("edit_payment_value");
        btn_confirm = parentView.findViewWithTag("confirmBtn");
        tv_comission = (TextView) parentView.findViewWithTag("tv_comission");
        ll_comission = parentView.findViewWithTag("ll_comission");
    }

    /**
     * Order matters: commissions first so updateCommission has its array, then the WALLET default
     * and invoice checkbox, and only then computeQRCode, whose fillView reads both.
     */
    private void computeDefaults() {
            computeDefaultComissions();
        // setting default
        paymentMethodSelected = PaymentMethod.WALLET;
        ctv_nif.setChecked(true);
        computeQRCode();
    }


    /**
     * Fetches new labels when the array is null, is not two long, or either entry equals the
     * zero-commission string. A thrown error or a result of another length falls back to two zero
     * labels; for example, a three-entry result becomes {zero, zero}. The field starts null, so
     * the first call always fetches.
     */
    private void computeDefaultComissions() {
        if (comissionsAll == null || comissionsAll.length != 2 || comissionsAll[0].equalsIgnoreCase(ResourcesUtils.getStringResourceByName(this, "commission_zero"))
                || comissionsAll[1].equalsIgnoreCase(ResourcesUtils.getStringResourceByName(this, "commission_zero"))) {
            try {
                comissionsAll = PaySDKHelper.INSTANCE.getPaymentComissions(this);
            } catch (Exception e) {
                comissionsAll = null;
            }
            if (comissionsAll == null || comissionsAll.length != 2) {
                comissionsAll = new String[2];
                comissionsAll[0] = ResourcesUtils.getStringResourceByName(this, "commission_zero");
                comissionsAll[1] = ResourcesUtils.getStringResourceByName(this, "commission_zero");
            }
        }
    }

    private void computeQRCode() {
        // External checkout path: the user must be logged in, and the id is turned into a type-7
        // code and looked up on the server.
        if (!TextUtils.isEmpty(externalCheckoutId)) {
            if (SharedPreferencesManager.isUserLoggedIn(this)) {
                try {
                    // getBalance runs in the background and handles its own errors, so this catch
                    // in effect reacts to the QR conversion failing.
                    getBalance();
                    qrString = QrCodeUtils.convertQrToType7(externalCheckoutId);
                } catch (Exception e) {
                    MyLog.v(TAG, "computeQRCode: problem getting qr code type 7");
                    // Start activity 4 error type
                    startActivity(new Intent(BuyStep2.this, BuyError_.class));
                    finish();
                    return;
                }

                MyLog.v(TAG, "computeQRCode: external: " + qrString);
                getQrDetail();

            } else {
                MyLog.v(TAG, "computeQRCode no login");
                // Without a login, Launcher_ is opened above a cleared task and given the checkout
                // id, and this screen closes.
                startActivity(new Intent(BuyStep2.this, Launcher_.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("INTENT.EXTERNAL_CHECKOUT_ID", externalCheckoutId));
                finish();
            }

        } else {
            // Local sources, tried in order: QR_TYPE1, then QR_STRING, then NFC. If none of the
            // three extras is set, no branch runs and qrCode stays null.
            String nfc = getIntent().getStringExtra("NFC");
            String qrType1 = getIntent().getStringExtra("QR_TYPE1");
            qrString = getIntent().getStringExtra("QR_STRING");
            if (!TextUtils.isEmpty(qrType1)) {
                // A type-1 code is parsed locally with no network call, and its validity decides
                // between rendering and the error screen.
                qrCode = new QrCodeType1(qrType1);
                MyLog.v(TAG, "computeQRCode: qr code type 1: " + qrType1);
                if (qrCode.isValid()) {
                    fillView();
                } else {
                    MyLog.w(TAG, "computeQRCode: qr code: transaction id, or mercahnt name, or merchant id does not exist");
                    // Start activity 4 error type
                    startActivity(new Intent(BuyStep2.this, BuyError_.class));
                    finish();
                }
            } else if (!TextUtils.isEmpty(qrString)) {
                MyLog.v(TAG, "computeQRCode: qr code: " + qrString);
                getQrDetail();
            } else if (!TextUtils.isEmpty(nfc)) {
                MyLog.v(TAG, "computeQRCode: json: " + nfc);
                try {
                    // The NFC payload is JSON turned into a transaction object, which then serves
                    // as the payment info; parse errors go to the error screen.
                    qrCode = SuccessfulTransactionObject.convertJsonToSuccessfulTransaction(nfc);
                    fillView();
                } catch (Exception e) {
                    MyLog.w(TAG, "computeQRCode: nfc: JSONException", e);
                    // Start activity 4 error type
                    startActivity(new Intent(BuyStep2.this, BuyError_.class));
                    finish();
                }

            }
        }
    }

    @UiThread
    void publishProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift while
        // requests run.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    // ################################## //
    // ################################## //
    // ############## Logic ############## //
    // ################################## //
    // ################################## //

    @Background
    void getBalance() {
        // Refreshes the balance without going on to pay.
        getBalance(false);
    }

    /**
     * withConfirm is true only after a top-up (request 15), so payment goes on once the new
     * balance is known. A session error opens Pin_ with request 14, which later calls getBalance
     * without confirm. Other errors are only logged and the old balance stays. The finally block
     * hides progress even after the early return.
     */
    @Background
    void getBalance(boolean withConfirm) {
        MyLog.d(TAG, "getBalance");
        try {
            publishProgress(true);
            BalanceObject.BalanceElementObject balanceObject = PTPay.getBalance(BuyStep2.this);
            MyLog.v(TAG, "getBalance: balance is valid");
            // Stored before updateBalance so the colour and button swap compare the new balance
            // with amount.
            balance = balanceObject.getBalance();
            updateBalance(BigDecimalUtils.getCurrency(this, balanceObject.getCurrency()));
            if (withConfirm) {
                MyLog.d(TAG, "getBalance: withConfirm");
                confirm();
            }
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getBalance: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 14);
            return;
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get the balance", e);
        } finally {
            publishProgress(false);
        }
    }

    /**
     * Looks up the payment on the server. A valid result stores its callbacks and renders; an
     * invalid one opens the error screen with a message. A session error goes to Pin_ with request
     * 47 for a retry. A PayException ends an external flow with GENERIC_ERROR or shows a dialog
     * in-app. Other exceptions are only logged.
     */
    @Background
    void getQrDetail() {
        MyLog.d(TAG, "getQrDetail");
        try {
            qrCode = PTPay.getQrDetail(BuyStep2.this, qrString);
            if (qrCode.isValid()) {
                MyLog.v(TAG, "getQrDetail: data is valid");
                MyLog.v(TAG, "getQrDetail: id: " + qrCode.getId());
                // Callbacks are taken here so that later results go to the URIs of this payment.
                externalCallbackCONFIRM = qrCode.getUrlCallbackConfirm();
                externalCallbackCANCEL = qrCode.getUrlCallbackCancel();
                fillView();
            } else {
                MyLog.w(TAG, "getQrDetail: qr code: transaction id, or mercahnt name, or merchant id does not exist");
                startActivity(new Intent(BuyStep2.this, BuyError.class).putExtra("MESSAGE",
                        TAG + "" + " onCreate: qr code: transaction id, or mercahnt name, or merchant id does not exist"));
                finish();
            }
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getQrDetail: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 47);
        } catch (PayException e) {
            MyLog.w(TAG, "getQrDetail: not valid: reason: default");
            if (isCalledFromExternalApp()) {
                setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, e.getMessage());
            } else {
                error(e.getMessage(), e.getErrorObj());
            }
        } catch (Exception e) {
            MyLog.e(TAG, "getQrDetail: Exception: ", e);
        }
    }

    /**
     * Runs off the main thread. The buy button is disabled first, and the finally block re-enables
     * it and hides progress on every path, including the early returns. Name and NIF go to the
     * server only when the invoice checkbox is ticked; otherwise both are empty.
     */
    @Background
    void confirm() {
        MyLog.d(TAG, "confirm");
        updateBuyButton(false);

        String name = "";
        String nif = "";
        if (ctv_nif.isChecked()) {
            name = PaySDKHelper.INSTANCE.getUserName(BuyStep2.this);
            nif = PaySDKHelper.INSTANCE.getUserNif();
        }

        try {
            publishProgress(true);
            SuccessfulTransactionObject successfulTransactionObject;

            // If the QR detail gave no full callback pair, the SDK helper's pair is used; both
            // fields are replaced together so they always come from one source.
            if (TextUtils.isEmpty(externalCallbackCONFIRM) || TextUtils.isEmpty(externalCallbackCANCEL)) {
                externalCallbackCONFIRM = PaySDKHelper.INSTANCE.getExternalCallbackCONFIRM();
                externalCallbackCANCEL = PaySDKHelper.INSTANCE.getExternalCallbackCANCEL();
            }
            MyLog.d(TAG, "confirm -- externalCallbackCONFIRM -- " + externalCallbackCONFIRM);
            MyLog.d(TAG, "confirm -- externalCallbackCANCEL -- " + externalCallbackCANCEL);

            // The route follows cardtoken: empty pays from the wallet, anything else charges the
            // card and passes the callbacks.
            if (TextUtils.isEmpty(cardtoken)) {
                successfulTransactionObject = PTPay.payWithWallet(BuyStep2.this, qrCode, name, nif, "");
            } else {
                successfulTransactionObject = PTPay.payWithCC(BuyStep2.this, qrCode, cardtoken, name, nif, externalCallbackCONFIRM, externalCallbackCANCEL, "");
            }
            // Kept for getTc, subscribePf and unsubscribePf, which run after completeTransaction
            // decides on the loyalty step.
            templateId = successfulTransactionObject.getPunch_card_program_id();
            operationId = successfulTransactionObject.getPayment().getId();
            MyLog.v(TAG, "confirm: valid: no stamp");
            if (isCalledFromExternalApp()) {
                // External flow: PENDING with a card-secure URL opens that URL in a viewer and
                // closes; PENDING without one returns PENDING_TRANSACTION; any other status goes
                // to PaymentResult_ as it stands, with amount and client data.
                if ("PENDING".equals(successfulTransactionObject.getPayment().getStatus())) {
                    if (!TextUtils.isEmpty(successfulTransactionObject.getPayment().getCardsecureUrlRedirect())) {

                        Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(successfulTransactionObject.getPayment().getCardsecureUrlRedirect()));
                        startActivity(i);
                        finish();
                    } else {
                        setPaymentResultNOK(PTPay.Error.PENDING_TRANSACTION,
                                ResourcesUtils.getStringResourceByName(BuyStep2.this, "payment_pending"));
                    }
                } else {
                    setPaymentResultOK(successfulTransactionObject.getPayment().getStatus(),
                            successfulTransactionObject.getPayment().getAmount(), successfulTransactionObject.getPayment().getClient().getName(),
                            successfulTransactionObject.getPayment().getClient().getNif());
                }
            } else {
                // In-app flow: completeTransaction picks the loyalty step and the exit.
                completeTransaction(successfulTransactionObject);
            }
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "confirm: not valid: reason: timeout");
            if (isCalledFromExternalApp()) {
                setPaymentResultNOK(PTPay.Error.NETWORK_TIMEOUT,
                        ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout_mov"));
            } else {
                error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout_mov"));
            }
            return;
        } catch (SessionTokenException e) {
            MyLog.v(TAG, "confirm: not valid: reason: pin");
            // Request 1: after a correct PIN, onActivityResult calls confirm again.
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 1);
            return;
        } catch (UnsuccessfulPaymentException e) {
            MyLog.w(TAG, "confirm: not valid: reason: 404 & 10004");
            if (isCalledFromExternalApp()) {
                setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, e.getMessage());
            } else {
                startActivity(new Intent(BuyStep2.this, BuyError_.class));
                finish();
            }
            return;
        } catch (PayException e) {
            MyLog.w(TAG, "confirm: not valid: reason: default");
            if (isCalledFromExternalApp()) {
                setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, e.getMessage());
            } else {
                error(e.getMessage(), e.getErrorObj());
            }
            return;
        } catch (Exception e) {
            MyLog.e(TAG, "Error accepting transaction", e);
            if (isCalledFromExternalApp()) {
                setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, e.getMessage());
            } else {
                startActivity(new Intent(BuyStep2.this, BuyError_.class));
                finish();
            }
            return;
        } finally {
            updateBuyButton(true);
            publishProgress(false);
        }
    }


    /**
     * Fetches the loyalty program for templateId and shows its terms. A session error goes to Pin_
     * with request 18. All other failures show a dialog whose OK closes the screen.
     */
    @Background
    void getTc() {
        MyLog.d(TAG, "getTc");
        try {
            publishProgress(true);
            PunchCardObject.PunchCardElementObject pf = PTPay.getLpDetail(BuyStep2.this, templateId);
            MyLog.v(TAG, "getTc: is valid");
            showTc(pf);
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "getTc: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getTc: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 18);
        } catch (ResourceNotFoundException e) {
            MyLog.w(TAG, "getTc: not valid: reason: resource not found");
            error(e.getMessage(), e.getErrorObj());
        } catch (PayException e) {
            MyLog.w(TAG, "getTc: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get cards list", e);
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_19999"));
        } finally {
            publishProgress(false);
        }
    }

    /**
     * Subscribes the client to the program for this payment, using the anonymous choice from the
     * terms dialog. It exits on success, goes to Pin_ with request 19 on a session error, and
     * shows an error dialog otherwise.
     */
    @Background
    void subscribePf() {
        MyLog.d(TAG, "subscribePf");
        try {
            publishProgress(true);
            PTPay.subscribeLpPc(BuyStep2.this, templateId, anonymous, operationId);
            MyLog.v(TAG, "subscribePf: is valid");
            exitActivityWithOkResult(true);
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "subscribePf: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "subscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 19);
        } catch (PayException e) {
            MyLog.w(TAG, "subscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            MyLog.e(TAG, "subscribePf: Exception: ", e);
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_19999"));
        } finally {
            publishProgress(false);
        }
    }

    /**
     * Declines the program for this payment; it exits on success and goes to Pin_ with request 20
     * on a session error.
     */
    @Background
    void unsubscribePf() {
        MyLog.d(TAG, "unsubscribePf");
        try {
            publishProgress(true);
            PTPay.unsubscribePf(BuyStep2.this, templateId, operationId);
            MyLog.v(TAG, "unsubscribePf: is valid");
            exitActivityWithOkResult(false);
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD",
                    true), 20);
        } catch (PayException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            MyLog.e(TAG, "subscribePf: Exception: ", e);
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_19999"));
        } finally {
            publishProgress(false);
        }
    }

    // #################################### //
    // #################################### //
    // ############## Actions ############## //
    // #################################### //
    // #################################### //

    // click listeners
    public void onPaymentMethodClick(View v) {
        // The chevron's visibility gates the picker, so the row does nothing when it is hidden.
        if (iv_payment_method.getVisibility() == View.VISIBLE) {
            List<PaymentMethod> list = qrCode.getPaymentMethods();
            for (PaymentMethod paymentMethod : list) {
                MyLog.d(TAG, paymentMethod.getText());
            }
            // deal sending all the payment methods available
            startActivityForResult(new Intent(BuyStep2.this, Step3_.class).putParcelableArrayListExtra(
                    "PAYMENT_METHODS_AVAILABLE", (ArrayList<? extends Parcelable>) list), 17);
        }
    }

    /**
     * The card icon is visible only after a card with an image was picked, so that case shows the
     * card summary first; its confirm button then calls confirm.
     */
    public void onConfirmClick(View v) {
        if (iv_payment_method_type.getVisibility() == View.VISIBLE) {
            showCcDialog(amount, ccName, last4, resId);
        } else {
            confirm();
        }
    }

    public void onCancelClick(View v) {
        cancel();
    }

    @Background
    void cancel() {
        try {
            publishProgress(true);
            PTPay.deleteTransaction(BuyStep2.this, qrCode);
            MyLog.v(TAG, "cancellTransaction: valid");
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "cancellTransaction: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(BuyStep2.this, "error_timeout"));
        } catch (Exception e) {
            MyLog.e(TAG, "Error accepting transaction", e);
        } finally {
            publishProgress(false);
        }
        if (isCalledFromExternalApp()) {// setting the result to canceled :(
            setPaymentResultNOK(PTPay.Error.USER_CANCELED, ResourcesUtils.getStringResourceByName(getApplicationContext(), "user_canceled_payment"));
        } else {
            finish();
        }

    }

    @Background
    void cancelForgetAndFinish() {
        try {
            PTPay.deleteTransaction(getApplicationContext(), qrCode);
        } catch (Exception e) {
            MyLog.e(TAG, "Error cancelForgetAndFinish", e);
        } finally {
            finish();
            // dont pass the result callback
        }
    }

    @UiThread
    void updateBuyButton(boolean enabled) {
        // @UiThread so confirm can toggle the button from its worker thread.
        btn_confirm.setEnabled(enabled);
    }

    // top up stuff
    public void onTopUpClick(View v) {
        // Shows the top-up dialog; a finished top-up is handled as request 15, which refreshes the
        // balance and then pays.
        PayUtilsDialog.goToWebDialog(this).show();
    }

    /**
     * The minimum comes from the global config for the selected method, and any other method gives
     * zero. Float.toString keeps the short decimal: 0.1f becomes BigDecimal 0.1, whereas
     * converting the float directly gives 0.100000001490116119384765625.
     */
    private BigDecimal getMinPaymentValuedAllowed() {
        ConfigGlobalObject g = PaySDKHelper.INSTANCE.getConfigObject().getGlobal();
        BigDecimal min = BigDecimal.ZERO;
        if (paymentMethodSelected == PaymentMethod.WALLET) {
            min = new BigDecimal(Float.toString(g.getPayAmount().getMethods().getWALLET().getMin()));
        } else if (paymentMethodSelected == PaymentMethod.CC) {
            min = new BigDecimal(Float.toString(g.getPayAmount().getMethods().getCC().getMin()));
        } else if (paymentMethodSelected == PaymentMethod.MB) {
            min = new BigDecimal(Float.toString(g.getPayAmount().getMethods().getMB().getMin()));
        }
        return min;
    }

    // ############################################ //
    // ############################################ //
    // ############## DIALOGS / INTENTS ############## //
    // ############################################ //
    // ############################################ //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Checks run in order: a cancelled method picker (17) is ignored; any other non-OK result,
        // such as leaving the PIN screen, opens the error screen and closes. OK results re-run the
        // call that asked for the PIN: 1 confirm, 14 balance, 18 terms, 19 subscribe, 20
        // unsubscribe, 47 QR detail. Request 15 reloads the balance and pays, and 17 applies the
        // picked method.
        MyLog.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        if (resultCode == RESULT_CANCELED && requestCode == 17) {
            MyLog.v(TAG, "onActivityResult: PAYMENT_METHOD: was canceled by the user: do nothing");
            // deal with the payment method selection canceled by the user;
        } else if (resultCode != RESULT_OK) {
            MyLog.v(TAG, "onActivityResult: error");
            startActivity(new Intent(BuyStep2.this, BuyError_.class));
            finish();
        } else if (requestCode == 1) {
            MyLog.v(TAG, "onActivityResult: going to confirm");
            confirm();
        } else if (requestCode == 14) {
            MyLog.v(TAG, "onActivityResult: going get balance");
            getBalance();
        } else if (requestCode == 18) {
            MyLog.v(TAG, "onActivityResult: going to get T&C");
            getTc();
        } else if (requestCode == 19) {
            MyLog.v(TAG, "onActivityResult: going to subscribe PF");
            subscribePf();
        } else if (requestCode == 20) {
            MyLog.v(TAG, "onActivityResult: going to unsubscribe PF");
            unsubscribePf();
        } else if (requestCode == 47) {
            MyLog.v(TAG, "onActivityResult: going to get Qr Detail");
            getQrDetail();
        } else if (requestCode == 15) {
            MyLog.v(TAG, "onActivityResult: going get balance, because it was a top up");
            getBalance(true);
        } else if (requestCode == 17) {
            MyLog.v(TAG, "onActivityResult: PAYMENT_METHOD");
            // Any exception in this block is swallowed, so a bad picker result leaves the screen
            // as it was at the failing step.
            try {
                // the payment method JSON holds the card token, so it is not logged
                MyLog.v(TAG, "onActivityResult: payment method info received");
                PaymentMethodInfo obj = PaymentMethodInfo.convertJsonToMethodTypeData(intent.getStringExtra("JSON"));
                // Set before updateButtons, verifyAmount and updateCommission, which all read it.
                paymentMethodSelected = obj.getPaymentMethod();
                MyLog.d(TAG, "paymentMethodSelected: " + paymentMethodSelected.toString());
                // Replacing the token also switches the route confirm will take.
                cardtoken = obj.getCardToken();
                last4 = obj.getLast4();
                // call update view
                updateButtons();
                if (obj.getPaymentMethod() == PaymentMethod.WALLET) {
                    // show generic wallet
                    MyLog.d(TAG, "PaymentMethod.WALLET");
                    tv_payment_method.setText(obj.getName());
                    iv_payment_method_type.setVisibility(View.GONE);

                } else if (obj.getPaymentMethod() == PaymentMethod.CC) {
                    // if cc then -> show a custom alert with all the info (pagar [xx.xx€] c/ Visa ...xxxx) -> the confirm
                    MyLog.d(TAG, "PaymentMethod.CC");
                    ccName = obj.getName();
                    // The card label is built from a format resource with the card name and last
                    // four digits.
                    tv_payment_method.setText(ResourcesUtils.getStringResourceByName(this, "src_text_2", ccName, last4));
                    try {
                        iv_payment_method_type.setVisibility(View.VISIBLE);
                        // If the drawable cannot be set, the icon is hidden, and onConfirmClick
                        // then pays directly without the card dialog.
                        resId = obj.getResId();
                        iv_payment_method_type.setImageResource(resId);
                    } catch (Exception e) {
                        iv_payment_method_type.setVisibility(View.GONE);
                    }
                } else {
                    MyLog.w(TAG, "This should not happen...!");
                }
                // verify if are matching the min / max values
                verifyAmount();
                updateCommission();
            } catch (Exception e) {
            }
        }
    }

    /**
     * A short balance hides confirm only when WALLET is selected. For example, balance 5.00
     * against amount 7.50 shows top-up with WALLET but keeps confirm with CC. With enough balance,
     * confirm is always shown.
     */
    private void updateButtons() {
        if (balance != null && amount != null && BigDecimalUtils.less(balance, amount)) {
            if (paymentMethodSelected == PaymentMethod.WALLET) {
                MyLog.v(TAG, "updateButtons: balance is not enough: wallet Is Selected ");
                parentView.findViewWithTag("topUpBuyBtn").setVisibility(View.VISIBLE);
                parentView.findViewWithTag("confirmBtn").setVisibility(View.GONE);
            } else {
                MyLog.v(TAG, "updateButtons: balance is not enough: wallet Is not Selected ");
                parentView.findViewWithTag("topUpBuyBtn").setVisibility(View.GONE);
                parentView.findViewWithTag("confirmBtn").setVisibility(View.VISIBLE);
            }
        } else {
            parentView.findViewWithTag("topUpBuyBtn").setVisibility(View.GONE);
            parentView.findViewWithTag("confirmBtn").setVisibility(View.VISIBLE);
        }
    }

    @UiThread
    void showTc(final PunchCardObject.PunchCardElementObject pf) {
        // The helper returns a two-item array: index 0 is the dialog builder and index 1 is the
        // checkbox inside it.
        final Object[] obj = PayUtilsDialog.getTCDialog(this, pf);
        AlertDialog.Builder b = (AlertDialog.Builder) obj[0];
        b.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_confirm"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A ticked box maps to FALSE and an unticked one to TRUE, then subscribePf sends
                // that choice.
                anonymous = ((CheckBox) obj[1]).isChecked() ? LoyaltyAnonymus.FALSE : LoyaltyAnonymus.TRUE;
                subscribePf();
            }
        });
        b.setNeutralButton(ResourcesUtils.getStringResourceByName(this, "dialog_decide_later"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Decide-later closes the screen without a loyalty call.
                exitActivityWithOkResult(false);

            }
        });
        b.setNegativeButton(ResourcesUtils.getStringResourceByName(this, "dialog_do_not_show_again"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do-not-show-again declines the program on the server before exiting.
                unsubscribePf();
            }
        });
        b.create().show();
    }

    // ############################################ //
    // ############################################ //
    // ############## Auxiliary Methods ############## //
    // ############################################ //
    // ############################################ //

    @UiThread
    void fillView() {
        // Copies merchant and amount from qrCode; setting the amount field here is what the later
        // balance checks compare against.
        tv_merchant.setText(qrCode.getMerchantName());
        amount = qrCode.getAmount();
        tv_amount.setText(BigDecimalUtils.balanceFormat(this, amount));
        tv_amout_currency.setText(BigDecimalUtils.getCurrency(this, qrCode.getCurrency()));
        // The label is reset to the wallet text to match the WALLET default.
        tv_payment_method.setText(ResourcesUtils.getStringResourceByName(this, "payment_method_wallet_main"));
        updateCommission();
        // Balance currency is the fixed euro resource, while the payment currency comes from the
        // code.
        updateBalance(ResourcesUtils.getStringResourceByName(this, "currency_eur"));
        // Only editable codes get the pencil that opens the amount dialog.
        if (qrCode.isEditable()) {
            setStuffForQRType2();
        }
    }

    private void setStuffForQRType2() {
        // Shows the pencil and opens showEditablePaymentDialog on each tap.
        edit_payment_value.setVisibility(View.VISIBLE);
        edit_payment_value.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditablePaymentDialog();
            }
        });

    }

    @UiThread
    void verifyAmount() {
        // Runs only for editable codes. It checks qrCode's current amount, not the amount field,
        // against an inclusive range. With min 1 and max 100, an amount of 1 or 100 passes and
        // 100.01 fails; a failure turns the amount red and disables confirm.
        if (qrCode.isEditable()) {
            ConfigGlobalObject g = PaySDKHelper.INSTANCE.getConfigObject().getGlobal();
            BigDecimal max = new BigDecimal(g.getPayAmount().getMax());
            BigDecimal min = getMinPaymentValuedAllowed();
            BigDecimal currentValue = qrCode.getAmount();
            MyLog.d(TAG, "currentValue: " + currentValue);
            MyLog.d(TAG, "PaymentMethod is: " + (paymentMethodSelected.toString()) + " with min value: " + min.toString()
                    + " and max value: " + max.toString());
            // Button visibility is set before the enabled flag, so an out-of-range amount leaves a
            // visible but disabled confirm button.
            updateButtons();
            if (BigDecimalUtils.greaterOrEqual(currentValue, min) && BigDecimalUtils.lessOrEqual(currentValue, max)) {
                tv_amount.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_2")));
                tv_amout_currency.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_2")));
                btn_confirm.setEnabled(true);
            } else {
                tv_amount.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_30")));
                tv_amout_currency.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_30")));
                btn_confirm.setEnabled(false);
            }
            // With WALLET, the balance colour and buttons are rechecked against the amount.
            if (paymentMethodSelected == PaymentMethod.WALLET) {
                updateBalance(ResourcesUtils.getStringResourceByName(this, "currency_eur"));
            }
        }
    }

    @UiThread
    void updateBalance(String currency) {
        // Unlike updateButtons, this ignores the selected method: any balance below amount turns
        // the balance red and shows top-up instead of confirm.
        tv_balance.setText(BigDecimalUtils.balanceFormat(this, balance));
        tv_balance_currency.setText(currency);
        if (balance != null && amount != null && BigDecimalUtils.less(balance, amount)) {
            tv_balance.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_30")));
            tv_balance_currency.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_30")));
            parentView.findViewWithTag("topUpBuyBtn").setVisibility(View.VISIBLE);
            parentView.findViewWithTag("confirmBtn").setVisibility(View.GONE);
        } else {
            parentView.findViewWithTag("topUpBuyBtn").setVisibility(View.GONE);
            parentView.findViewWithTag("confirmBtn").setVisibility(View.VISIBLE);
            tv_balance.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_2")));
            tv_balance_currency.setTextColor(getResources().getColor(ResourcesUtils.getColorID(this, "colour_2")));
        }
    }

    @UiThread
    void updateCommission() {
        // Index 0 is shown for WALLET and index 1 for CC; other methods keep whatever commission
        // text is already shown.
        if (paymentMethodSelected == PaymentMethod.WALLET) {
            updateCommissionView(comissionsAll[0]);
        } else if (paymentMethodSelected == PaymentMethod.CC) {
            updateCommissionView(comissionsAll[1]);
        }
    }

    @UiThread
    void updateCommissionView(String commission) {
        MyLog.d(TAG, "commission = " + commission);
        tv_comission.setText(commission);
        ll_comission.setVisibility(View.VISIBLE);
    }

    @UiThread
    void updateAmountFromTypeSix(String amount) {
        MyLog.d(TAG, "amount = " + amount);
        tv_amount.setText(BigDecimalUtils.balanceFormat(this, amount));
    }

    // ################################## //
    // ################################## //
    // ############## DIALOGS ############## //
    // ################################## //
    // ################################## //

    @UiThread
    void showTimeoutAlertWithRetryOption(final Runnable runMe) {

        new MarshmallowAlertDialogBuilder(this).setTitle(ResourcesUtils.getStringResourceID(this, "dialog_problem_title"))
                .setMessage(ResourcesUtils.getStringResourceID(this, "dialog_timeout_retry"))
                .setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_yes"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                runMe.run();
                            }
                        })
                .setNegativeButton(ResourcesUtils.getStringResourceID(this, "dialog_cancel"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                cancelForgetAndFinish();
                            }
                        }).create().show();

    }

    @UiThread
    void error(final String msg) {
        // The only button finishes the activity, so each plain error dialog ends the payment
        // screen.
        new MarshmallowAlertDialogBuilder(this).setTitle(ResourcesUtils.getStringResourceID(this, "dialog_problem_title")).setMessage(msg)
                .setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_ok"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).create().show();
    }

    @UiThread
    void error(final String msg, ErrorObject e) {
        // The builder comes from a helper that uses the server error object; OK also finishes.
        AlertDialog.Builder b = PayUtilsDialog.generalDialog(BuyStep2.this, msg, e);
        b.setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        b.create().show();
    }

    @UiThread
    void showCcDialog(BigDecimal valueBd, String name, String last4, int resId) {

        // The summary view is filled with the amount and the commission text now on screen, so
        // updateCommission must have run first.
        View v = PayUtilsDialog
                .fillMathView(BuyStep2.this, ResourcesUtils.getLayoutID(this, "dialog_top_up_cc"), valueBd, tv_comission.getText().toString());
        ((TextView) v.findViewWithTag("tv_title_1")).setText(ResourcesUtils.getStringResourceByName(this, "value_to_pay"));
        ((ImageView) v.findViewWithTag("iv_cc")).setImageResource(resId);
        ((TextView) v.findViewWithTag("tv_name")).setText(name);
        ((TextView) v.findViewWithTag("tv_numb")).setText(ResourcesUtils.getStringResourceByName(this, "visa_prefix") + last4);

        // Without both a card name and last4 the dialog is not built, so the confirm tap does
        // nothing.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(last4)) {
            // The dialog is themed with Holo Light on Ice Cream Sandwich and later, and plain
            // Light below that.
            AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(new ContextThemeWrapper(this,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.style.Theme_Holo_Light_DarkActionBar
                            : android.R.style.Theme_Light)));
            builder.setView(v);
            builder.setTitle(ResourcesUtils.getStringResourceByName(this, "payment_dialog_title_cc"));
            builder.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_confirm"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    confirm();
                }
            });
            // A null listener means cancel only dismisses the dialog.
            builder.setNegativeButton(ResourcesUtils.getStringResourceByName(this, "dialog_cancel"), null);
            builder.create().show();
        }
    }

    @UiThread
    void showEditablePaymentDialog() {

        // The dialog gets the current amount, the SDK's maximum and the minimum for the selected
        // method as strings.
        InputPriceDialog.newInstance(ResourcesUtils.getStringResourceID(BuyStep2.this, "editable_payment_dialog_title"), -1,
                qrCode.getAmount().toString(), PaySDKHelper.INSTANCE.getMaxValue(), getMinPaymentValuedAllowed().toString(),
                ResourcesUtils.getStringResourceID(BuyStep2.this, "dialog_confirm")).show(getFragmentManager(), "EditablePaymentDialog");
    }

    // ################################## //
    // ################################## //
    // ############## HELPER ############## //
    // ################################## //
    // ################################## //

    public void completeTransaction(SuccessfulTransactionObject successfulTransactionObject) {
        // Any exception, including missing payment data, leads to the error screen.
        try {
            MyLog.v(TAG, "complete: transaction = " + successfulTransactionObject.getId() + "   status: " + successfulTransactionObject.getPayment().getStatus());
            // Loyalty status starts at NO_STAMP and changes only when the transaction allows a
            // punch-card stamp.
            int pfStatus = PayConstants.PF_STATUS.NO_STAMP;
            if (successfulTransactionObject.isAllows_punch_card_stamp()) {
                MyLog.v(TAG, "completeTransaction -- isAllows_punch_card_stamp");
                PunchCardProgramState pcState = PunchCardProgramState.NULL;
                try {
                    // valueOf throws on an unknown or null name; the catch keeps NULL, which falls
                    // through to the templateId check.
                    pcState = PunchCardProgramState.valueOf(successfulTransactionObject.getClient_punch_card_program_state());
                } catch (Exception e) {
                  /*
                   * ignore
                   */
                }

                // SUBSCRIBED gives STAMP and REJECTED gives NO_STAMP. An empty templateId also
                // gives NO_STAMP, since getTc needs it, and any other state gives ASK.
                if (pcState == PunchCardProgramState.SUBSCRIBED) {
                    MyLog.v(TAG, "completeTransaction -- PF_STATUS.STAMP");
                    pfStatus = PayConstants.PF_STATUS.STAMP;
                } else if (pcState == PunchCardProgramState.REJECTED) {
                    MyLog.v(TAG, "completeTransaction -- PF_STATUS.NO_STAMP");
                    pfStatus = PayConstants.PF_STATUS.NO_STAMP;
                } else if (TextUtils.isEmpty(templateId)) {
                    MyLog.v(TAG, "completeTransaction -- templateId empty -- PF_STATUS.NO_STAMP");
                    pfStatus = PayConstants.PF_STATUS.NO_STAMP;
                } else {
                    MyLog.v(TAG, "completeTransaction -- PF_STATUS.ASK");
                    pfStatus = PayConstants.PF_STATUS.ASK;
                }
            }

            // COMPLETED exits for NO_STAMP and STAMP, or loads the terms for ASK. For example,
            // stamp allowed, state SUBSCRIBED and status COMPLETED ends in
            // exitActivityWithOkResult(true).
            if ("COMPLETED".equals(successfulTransactionObject.getPayment().getStatus())) {
                MyLog.v(TAG, "complete: COMPLETED");
                switch (pfStatus) {
                    case PayConstants.PF_STATUS.NO_STAMP:
                        exitActivityWithOkResult(false);
                        break;
                    case PayConstants.PF_STATUS.ASK:
                        getTc();
                        break;
                    case PayConstants.PF_STATUS.STAMP:
                        exitActivityWithOkResult(true);
                        break;
                }
            } else if ("PENDING".equals(successfulTransactionObject.getPayment().getStatus())) {
                // PENDING with a card-secure URL opens it for the user and closes this screen;
                // PENDING without one just closes.
                if (!TextUtils.isEmpty(successfulTransactionObject.getPayment().getCardsecureUrlRedirect())) {
                    MyLog.d(TAG, "completeTransaction -- status Pending redirecting to cardsecure url");
                    Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(successfulTransactionObject.getPayment().getCardsecureUrlRedirect()));
                    startActivity(i);
                    finish();
                } else {
                    MyLog.d(TAG, "completeTransaction -- status Pending but no cardsecure url redirect!");
                    exitActivityWithOkResult(false);
                }
            } else {
                // Any status other than COMPLETED or PENDING counts as a failed payment.
                MyLog.w(TAG, "complete: ERROR");
                // Start activity 4 error type
                startActivity(new Intent(BuyStep2.this, BuyError_.class));
                finish();
            }
        } catch (Exception e) {
            MyLog.e(TAG, "Error getting transaction", e);
            // Start activity 4 error type
            startActivity(new Intent(BuyStep2.this, BuyError_.class));
            finish();
        }
    }

    // ////// EXTERNAL APPS ////////////
    private boolean isCalledFromExternalApp() {
        // The single test for external mode; the checkout id is read once in onCreate.
        return !TextUtils.isEmpty(externalCheckoutId);
    }

    // return back to caller after successful payment.
    @UiThread
    void exitActivityWithOkResult(boolean withStamp) {
        // Runs finish on the main thread, so background callers such as subscribePf can close the
        // screen.
        finish();
    }

    private void setPaymentResultOK(String status, BigDecimal amout, String name, String nif) {
        // Gives PaymentResult_ the external flag, both callbacks, the status, the amount as text
        // and the client's name and NIF, then closes.
        Intent i = new Intent(BuyStep2.this, PaymentResult_.class);
        i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM", externalCallbackCONFIRM);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL", externalCallbackCANCEL);
        i.putExtra("status", status);
        i.putExtra("amount", amout.toString());
        i.putExtra("NAME", name);
        i.putExtra("NIF", nif);
        startActivity(i);
        finish();

    }

    private void setPaymentResultNOK(PTPay.Error error, String errorMsg) {
        // Before a QR detail with callbacks (a failed lookup, a cancel), the caller's own URIs apply.
        if (TextUtils.isEmpty(externalCallbackCONFIRM) || TextUtils.isEmpty(externalCallbackCANCEL)) {
            externalCallbackCONFIRM = PaySDKHelper.INSTANCE.getExternalCallbackCONFIRM();
            externalCallbackCANCEL = PaySDKHelper.INSTANCE.getExternalCallbackCANCEL();
        }
        // The error code comes from the PTPay.Error value and the message goes in as the
        // description.
        Intent i = new Intent(BuyStep2.this, PaymentResult_.class);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM", externalCallbackCONFIRM);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL", externalCallbackCANCEL);
        i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);
        i.putExtra("description", errorMsg);
        i.putExtra("sdkErrorCode", error.getErrorCode());
        startActivity(i);
        finish();
    }

}
