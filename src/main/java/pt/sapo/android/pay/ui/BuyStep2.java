/*
 * Runs the second step of a payment: it works out which payment request to show, displays the
 * merchant, the amount, the wallet balance and the commission, lets the user pick the wallet or a
 * saved non-expired card, and submits the payment. The request is resolved in computeQRCode from
 * an external checkout id, a type-1 QR string, a QR string looked up on the server by getQrDetail,
 * or NFC JSON; compute3DS instead restores a request saved before a card-security redirect or a
 * top-up. fillView then builds the tile strip, and a tile click sets paymentMethodSelected and
 * runs paymentMethodChanged, which re-checks the amount range, the commission and the buttons.
 * confirm sends the payment and hands the response to completeTransaction, or to the PaymentResult
 * screen when the call came from an external app. Calls that fail on the session token start the
 * Pin screen with a per-step request code, and onActivityResult uses that code to re-run the step
 * that failed.
 */
package pt.sapo.android.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayConstants;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.topLevel.TopUp;
import pt.sapo.android.pay.ui.tpa.PaymentResult;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.dialog.InputPriceDialog;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.pay.utils.myenum.SchemeOperations;
import pt.sapo.android.pay.utils.myenum.TokenType;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.AnonCardObject;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.ClientObject;
import pt.sapo.android.paysdk.jsonobjects.ConfigGlobalObject;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.EmailNotValidException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.IncompleteRegistrationException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.QrNotSupportedException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.UnsuccessfulPaymentException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.jsonobjects.interfaces.IPaymentInfo;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.PunchCardProgramState;
import pt.sapo.android.paysdk.utils.QrCodeType1;
import pt.sapo.android.paysdk.utils.QrCodeUtils;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Implements InputPriceDialog.NoticeDialogListener so that the amount edited in the dialog from
 * showEditablePaymentDialog comes back through onDialogPositiveClick.
 */
public class BuyStep2 extends PayActivity implements InputPriceDialog.NoticeDialogListener {
    private static final String TAG = BuyStep2.class.getSimpleName();
    /**
     * The view fields each carry the id of the layout view they map to. tv_amount and
     * tv_amout_currency show the amount to pay, and tv_balance with its title and currency shows
     * the wallet balance. edit_payment_value is the pencil that is only shown for editable
     * requests.
     */
    @InjectView(R.id.edit_payment_value)
    ImageView edit_payment_value;
    @InjectView(R.id.merchant)
    TextView tv_merchant;
    @InjectView(R.id.balance_2)
    TextView tv_amount;
    @InjectView(R.id.tv_balance_1)
    TextView tv_balance;
    @InjectView(R.id.tv_balance_2)
    TextView tv_balance_title;
    @InjectView(R.id.balanceCurrency_2)
    TextView tv_amout_currency;
    @InjectView(R.id.tv_balance_currency_1)
    TextView tv_balance_currency;
    @InjectView(R.id.confirmBtn)
    View btn_confirm;
    @InjectView(R.id.hs)
    HorizontalScrollView hs;
    @InjectView(R.id.ll_hs)
    private LinearLayout ll_hs;
    @InjectView(R.id.ctv_nif)
    CheckBox ctv_nif;
    @InjectView(R.id.ll_comission)
    private View ll_comission;
    @InjectView(R.id.tv_comission)
    TextView tv_comission;

    /**
     * Starts at zero. fillView replaces it with the request amount and onDialogPositiveClick with
     * the edited value, and updateButtons and updateBalance compare it against balance.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    /**
     * Seeded in computeDefaults from the last balance cached in PayApp, and refreshed by
     * getBalance, which also stores the new value back in that cache.
     */
    private BigDecimal balance = BigDecimal.ZERO;

    /**
     * Holds the tiles in the order they are added to ll_hs: the wallet tile first when the request
     * offers the wallet, then one tile per card. selectPaymentMethod indexes into this list. The
     * add-card image is added to ll_hs but not to this list.
     */
    private List<View> paymentMethodsViewList = new ArrayList<>();

    @InjectView(R.id.tv_payment_method)
    private TextView tv_payment_method;
    /**
     * Stays null until a tile is clicked (or until compute3DS sets the wallet for a resumed
     * top-up). updateCommission and onConfirmClick check it for null before using it.
     */
    PaymentMethodInfo paymentMethodSelected;

    DisplayMetrics dm;

    /**
     * The request being paid. It is set from QrCodeType1, getQrDetail, NFC JSON or saved 3DS
     * state, and onStart only reloads defaults while it is still null.
     */
    private IPaymentInfo qrCode = null;
    /**
     * Holds the response of the last confirm. confirm clears it before each attempt, and
     * saveStuffFor3DS persists it so compute3DS can finish the payment later.
     */
    private SuccessfulTransactionObject successfulTransactionObject;

    //Should the T&C dialog text be shown smaller?
    private boolean decreaseDialogTextSize;

    /**
     * The QR string that getQrDetail sends to the server. It comes either from the intent or from
     * converting externalCheckoutId.
     */
    private String qrString;
    private AlertDialog editablePaymentDialog;

    CardObject.CardElementObject cardJustAdded;
    /**
     * Only non-expired cards, filtered in getCards. It stays null until the first fetch succeeds.
     */
    private CardObject.CardElementObject[] cards;

    /**
     * A non-empty value means an external app started the payment; isCalledFromExternalApp tests
     * exactly that, which sends results to PaymentResult instead of Home.
     */
    private String externalCheckoutId;
    /**
     * Both callback URLs are copied from the request in getQrDetail and compute3DS and are
     * forwarded unchanged by setPaymentResultOK and setPaymentResultNOK.
     */
    private String externalCallbackOK;
    private String externalCallbackCANCEL;

    AnonCardObject anonCardObject;

    /**
     * Passed to subscribeLpPc in subscribePf. No code here changes it from FALSE.
     */
    LoyaltyAnonymus anonymous = LoyaltyAnonymus.FALSE;
    /**
     * Set in confirm to the payment id, or to the transaction id when the response has no payment
     * details. It is sent to Home as "id" and to the punch card subscribe and unsubscribe calls.
     */
    private String operationId;

    /**
     * The punch card program id from the confirm response. When it is empty, completeTransaction
     * does not offer the terms dialog.
     */
    private String templateId;

    protected SapoAnalytics sapoAnalytics;
    protected Tracker tracker;

    /**
     * Sets up the toolbar and analytics, logs the intent extras, stores or restores the external
     * checkout id, and decides the terms dialog text size. Loading the request itself waits for
     * onStart.
     */
    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.buy_step_2);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.ab_title_buy_2);

        // The analytics instance is dispatched in onStop, and exitActivityWithOkResult gets its
        // own tracker from the same instance.
        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        // Fills the field dm with the default display's metrics. The density check at the end of
        // this method reads a separate local instance.
        dm = new DisplayMetrics();
        final Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        // A missing extras bundle, or an extra whose value is null, throws here; the catch
        // swallows it so logging never blocks the screen.
        try {
            Bundle bundle = getIntent().getExtras();
            for(String key : bundle.keySet()) {
                Object value = bundle.get(key);
                Log.d(TAG, String.format("%s %s (%s)", key, value.toString(), value.getClass().getName()));
            }
        } catch (Exception e) {
            //Only logs the extras, failures are ignored
        }

        // An id in the intent is persisted so it survives a trip through login. Without one, the
        // persisted id is used, which getQrDetail clears in its finally block once it has been
        // consumed.
        externalCheckoutId = getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID");
        if (TextUtils.isEmpty(externalCheckoutId)) {
            Log.d(TAG,"------- externalCheckoutId from intent is null");
            externalCheckoutId = SaveVariablesUtils.getExternalCheckoutId(getApplicationContext());
        } else {
            Log.d(TAG,"------- saving externalCheckoutId");
            SaveVariablesUtils.storeExternalCheckoutId(getApplicationContext(), externalCheckoutId);

            // The user is not logged in, so Launcher is started with the same checkout id and this
            // activity finishes. finish() does not return from onCreate, so the remaining lines
            // still run.
            if (!SaveVariablesUtils.isUserLoggedIn(this)) {
                Log.v(TAG,"------- NOT LOG IN");
                Log.v(TAG, PayUtils.printIntent(getIntent()));
                Log.v(TAG,"------- NOT LOG IN");
                startActivity(new Intent(this, Launcher.class).putExtra("INTENT.EXTERNAL_CHECKOUT_ID", externalCheckoutId));
                finish();
            }
        }
        Log.d(TAG,"------- externalCheckoutId: " + externalCheckoutId);

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // True at medium density (160 dpi) or lower, or on API 21 and above whatever the density.
        // For example, a 240 dpi device gives false on API 19 and true on API 23.
        decreaseDialogTextSize = dm.densityDpi <= DisplayMetrics.DENSITY_MEDIUM || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * Picks how the request is loaded each time the activity becomes visible. With an empty
     * session token nothing is loaded.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        if(PayApp.INSTANCE.isEmptySessionToken()) {
            //Do not go forward
        } else {
            final Intent intent = getIntent();
            // FROM_3DS marks a return from the card-security page or from a top-up, so the saved
            // state is restored instead of reading the intent again.
            if(intent.getBooleanExtra("FROM_3DS", false) ) {
                compute3DS();
            } else {
                // onStart also runs when returning from Pin, TopUp or CardAdd. The null check
                // stops computeDefaults from reloading a request that is already shown.
                if (qrCode == null) {
                    computeDefaults();
                }
            }
        }
    }

    /**
     * Sends any queued analytics events each time the screen stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
        sapoAnalytics.dispatch();
    }

    /**
     * The email argument is ignored.
     */
    @Override
    public void onDialogPositiveClick(BigDecimal value, String email) {
        amount = value;
        tv_amount.setText(BigDecimalUtils.balanceFormat(BuyStep2.this,amount));
        // Writing the edited value into the request is what makes confirm submit the new amount
        // rather than the scanned one.
        qrCode.setAmount(amount);
        verifyAmount();
    }

    /**
     * Copies the request into the views. The amount comes from the request; the tile strip is
     * rebuilt, which selects the first tile and may start the card fetch; the balance and
     * commission are then refreshed, and the edit pencil is only enabled for editable requests.
     */
    @RunOnUiThread
    private void fillView() {
        amount = qrCode.getAmount();

        setHorizontalScroll();

        tv_merchant.setText(qrCode.getMerchantName());
        tv_amount.setText(BigDecimalUtils.balanceFormat(BuyStep2.this,amount));
        tv_amout_currency.setText(PayUtils.getCurrency(BuyStep2.this,qrCode.getCurrency()));

        tv_payment_method.setText(getString(R.string.payment_method_wallet_main));

        // The balance currency label is always the euro string here, whatever currency the request
        // carries. getBalance later uses the currency returned by the server.
        updateBalance(getString(R.string.currency_eur));
        updateCommission();
        if (isQrCodeEditable()) {
            setStuffForQRType2();
        }
    }

    /**
     * Shows the pencil and makes it open the amount dialog. The result returns through
     * onDialogPositiveClick.
     */
    private void setStuffForQRType2() {
        edit_payment_value.setVisibility(View.VISIBLE);
        edit_payment_value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditablePaymentDialog();
            }
        });
    }

    /**
     * Only applies to editable requests. The confirm button is enabled when the request amount
     * lies within the selected method's minimum and the global maximum, both ends included. For
     * example, with a minimum of 0.50 and a maximum of 100, an amount of 0.50 enables it and
     * 100.01 disables it.
     */
    private void verifyAmount() {
        if (isQrCodeEditable()) {
            ConfigGlobalObject config = PayApp.INSTANCE.getConfigObject().getGlobal();
            // The maximum is global, unlike the minimum, which depends on the payment method.
            BigDecimal maxAmountAllowed = new BigDecimal(config.getPayAmount().getMax());
            BigDecimal minAmountAllowed = getMinPaymentValuedAllowed();
            BigDecimal currentValue = qrCode.getAmount();
            Log.d(TAG, "verifyAmount: currentValue: " + currentValue);
            Log.d(TAG, "verifyAmount: PaymentMethod is: " + paymentMethodSelected.toString() + " with min value: " + minAmountAllowed.toString() + " and max value: " + maxAmountAllowed.toString());

            updateButtons();
            // colour_2 marks an amount that can be paid and colour_30 one outside the range.
            if (BigDecimalUtils.greaterOrEqual(currentValue, minAmountAllowed) && BigDecimalUtils.lessOrEqual(currentValue, maxAmountAllowed)) {
                //It's allowed to make payment.
                tv_amount.setTextColor(getResources().getColor(R.color.colour_2));
                tv_amout_currency.setTextColor(getResources().getColor(R.color.colour_2));
                btn_confirm.setEnabled(true);
            } else {
                //Not allowed to make payment.
                tv_amount.setTextColor(getResources().getColor(R.color.colour_30));
                tv_amout_currency.setTextColor(getResources().getColor(R.color.colour_30));
                btn_confirm.setEnabled(false);
            }

            // Only the wallet compares the amount with the balance, so the balance view and
            // buttons are refreshed only for that method.
            if(paymentMethodSelected.getPaymentMethod() == PaymentMethod.WALLET){
                //this will update balance
                updateBalance(getString(R.string.currency_eur));
            }
        }
    }



    private boolean isQrCodeEditable() {
        return qrCode.isEditable();
    }

    /**
     * Returns the minimum for WALLET, CC or MB from the global config, and zero for any other
     * method. paymentMethodSelected must already be set, because it is read without a null check.
     */
    private BigDecimal getMinPaymentValuedAllowed() {
        ConfigGlobalObject config = PayApp.INSTANCE.getConfigObject().getGlobal();
        BigDecimal minAmountAllowed = BigDecimal.ZERO;
        if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.WALLET) {
            // The float goes through Float.toString so that the BigDecimal gets the short decimal
            // form. For example, 0.1f becomes 0.1 instead of the float's exact binary value
            // 0.100000001490116….
            minAmountAllowed = new BigDecimal(Float.toString(config.getPayAmount().getMethods().getWALLET().getMin()));
        } else if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.CC) {
            minAmountAllowed = new BigDecimal(Float.toString(config.getPayAmount().getMethods().getCC().getMin()));
        } else if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.MB) {
            minAmountAllowed = new BigDecimal(Float.toString(config.getPayAmount().getMethods().getMB().getMin()));
        }
        return minAmountAllowed;
    }

    /**
     * Rebuilds the method strip from scratch. It adds the wallet tile when the request offers the
     * wallet, then either starts the card fetch, which appends the card tiles, or just selects the
     * first tile. When neither the wallet nor any card is available the list stays empty and no
     * method gets selected.
     */
    @RunOnUiThread
    final void setHorizontalScroll() {
        Log.v(TAG, "setHorizontalScroll");

        LayoutInflater inflater = getLayoutInflater();

        // Clearing first keeps repeated calls, such as the one after CardAdd returns, from
        // stacking duplicate tiles.
        deleteHsView();
        paymentMethodsViewList = new ArrayList<>();

        if (qrCode.getPaymentMethods().contains(PaymentMethod.WALLET)) {
            Log.v(TAG, "setHorizontalScroll: add wallet");

            View v = inflater.inflate(R.layout.top_up_item_card, null);
            paymentMethodsViewList.add(v);

            // The wallet tile only gets start padding; the first card tile gets padding on both
            // sides in setHorizontalScrollAddCc.
            v.setPadding((int) getResources().getDimension(R.dimen.padding_size_medium), //start
                    0, //top
                    0, //right
                    0);//bottom
            ((ImageView) v.findViewById(R.id.iv_card)).setImageResource(R.drawable.topup_saldo_wallet);
            final String last4Digits = SaveVariablesUtils.getWalletId(BuyStep2.this);
            final String cardName = SaveVariablesUtils.getWalletName(BuyStep2.this);
            // Only ids longer than four characters are shortened. For example, "12345678" shows
            // "...5678", while an id of four characters or fewer leaves the layout's default text.
            if(!TextUtils.isEmpty(last4Digits) &&
                    last4Digits.length() > 4) {
                ((TextView) v.findViewById(R.id.tv_card_top)).setText("..." + last4Digits.substring(last4Digits.length()-4, last4Digits.length()));
            }
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The wallet selection carries the saved wallet name in its label and the
                    // WALLET method, which getMinPaymentValuedAllowed, updateButtons and confirm
                    // all branch on.
                    paymentMethodSelected = new PaymentMethodInfo(getString(R.string.payment_wallet_selected, cardName), PaymentMethod.WALLET);
                    setTopUpText(v.findViewById(R.id.iv_card_top), paymentMethodSelected.getName());
                    paymentMethodChanged();
                }
            });

            ll_hs.addView(v);
        } else {
            Log.v(TAG, "setHorizontalScroll: don't add wallet");
        }

        // Cards are fetched only when the request accepts cards and the user has saved one. The
        // wallet tile is selected first so the screen has a method while getCards runs.
        if (qrCode.getPaymentMethods().contains(PaymentMethod.CC) &&
                SaveVariablesUtils.hasCc(BuyStep2.this)) {
            Log.v(TAG, "setHorizontalScroll: add CC");
            selectPaymentMethod(0);
            getCards();
        } else {
            Log.v(TAG, "setHorizontalScroll: don't add CC. Reason: qrcode has CC: " + qrCode.getPaymentMethods().contains(PaymentMethod.CC) + "   user has CC: " + SaveVariablesUtils.hasCc(BuyStep2.this));
            // Without card support only the wallet tile can exist, so index 0 is the wallet or
            // nothing.
            selectPaymentMethod(0);
        }


    }

    /**
     * Appends the card tiles and the add-card image after the wallet tile and selects index 0
     * again. That is the wallet tile when it exists, otherwise the first card.
     */
    @RunOnUiThread
    private void setHorizontalScrollAddCc() {
        Log.d(TAG,"setHorizontalScrollAddCc");

        LayoutInflater inflater = getLayoutInflater();

        // With cards still null, for example after a failed fetch, only the add-card image is
        // added.
        if(cards != null) {
            for (int i = 0; i < cards.length; i++) {
                final CardObject.CardElementObject card = cards[i];
                View v = inflater.inflate(R.layout.top_up_item_card, null);

                // Only the first card tile gets padding on both sides; the others keep the
                // layout's padding.
                if (i == 0) { //first position
                    v.setPadding((int) getResources().getDimension(R.dimen.padding_size_medium), //start
                            0, //top
                            (int) getResources().getDimension(R.dimen.padding_size_medium), //right
                            0);//bottom
                }

                ImageView iv = (ImageView) v.findViewById(R.id.iv_card);
                paymentMethodsViewList.add(v);
                ((TextView) v.findViewById(R.id.tv_card_top)).setText("..." + card.getLast4());
                // The card type is upper-cased with Locale.ROOT so that the enum lookup does not
                // depend on the device language; under a Turkish locale, for instance, "visa"
                // would upper-case to "VİSA" and match no constant.
                iv.setImageResource(CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResIdTopUp());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View vI) {
                        Log.v(TAG, "setHorizontalScroll: " + card.toString() + " SELECTED");
                        // The selection keeps the card token, which confirm sends to payWithCC,
                        // plus the name, image and last four digits that showCcDialog displays.
                        paymentMethodSelected = new PaymentMethodInfo(card.getName(), card.getToken(), CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResId(), card.getLast4());
                        setTopUpText(vI.findViewById(R.id.iv_card_top), paymentMethodSelected.getName());
                        paymentMethodChanged();
                    }
                });

                ll_hs.addView(v);
            }
        }

        Log.d(TAG,"setHorizontalScrollAddCc - add image to add card");
        // add card
        ImageView ivAddCard = new ImageView(BuyStep2.this);
        ivAddCard.setImageDrawable(getResources().getDrawable(R.drawable.add_bank_card));
        ll_hs.addView(ivAddCard);
        ivAddCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableTopUpItems();
                setTopUpText(v, getString(R.string.add_cc));
                // Request code 33 is handled first in onActivityResult. Whatever the result, the
                // strip is rebuilt there so a newly added card appears.
                startActivityForResult(new Intent(BuyStep2.this, CardAdd.class).putExtra("from_buy_step2", true), 33);
            }
        });

        // Reselects after the card tiles have been appended, so the marker and the label match the
        // first tile.
        selectPaymentMethod(0);
    }

    /**
     * Runs after every tile click, in this order: it re-enables the markers that the add-card
     * click disabled, checks the amount range, updates the commission, and sets which of the pay
     * and top-up buttons shows.
     */
    @RunOnUiThread
    final void paymentMethodChanged() {
        enableTopUpItems();
        verifyAmount();
        updateCommission();
        updateButtons();
    }

    /**
     * Selects by simulating a click, so the selection goes through the same listener as a user
     * tap. An index beyond the list does nothing.
     */
    private void selectPaymentMethod(int position) {
        if (paymentMethodsViewList != null && position < paymentMethodsViewList.size()) {
            paymentMethodsViewList.get(position).performClick();
        }
    }

    /**
     * Hides every tile marker and then shows the given one, so at most one marker is visible at a
     * time.
     */
    final void setTopUpText(View v, String text) {
        unselectAllCards();
        v.setVisibility(View.VISIBLE);
        tv_payment_method.setText(text);
    }

    /**
     * Called before opening CardAdd. paymentMethodChanged undoes it on the next tile click.
     */
    final void disableTopUpItems() {
        for (View v : paymentMethodsViewList) {
            v.findViewById(R.id.iv_card_top).setEnabled(false);
        }
    }

    private void enableTopUpItems() {
        for (View v : paymentMethodsViewList) {
            v.findViewById(R.id.iv_card_top).setEnabled(true);
        }
    }

    /**
     * Empties both the visible strip and the list that mirrors it, so that the indexes used by
     * selectPaymentMethod stay in step with the views.
     */
    @RunOnUiThread
    private void deleteHsView() {
        ll_hs.removeAllViews();
        paymentMethodsViewList.clear();
        paymentMethodsViewList = new ArrayList<>();
    }

    /**
     * An empty list, as on first start before any tile exists, returns straight away.
     */
    private void unselectAllCards() {
        if (paymentMethodsViewList == null || paymentMethodsViewList.isEmpty()) {
            return;
        }
        for (View v : paymentMethodsViewList) {
            v.findViewById(R.id.iv_card_top).setVisibility(View.GONE);
        }
    }

    /**
     * The top-up button replaces confirm only when the balance is below the amount and the wallet
     * is selected. For example, with a balance of 5.00 and an amount of 12.30, the wallet shows
     * top-up and a card shows confirm. paymentMethodSelected is read only in that low-balance
     * case.
     */
    private void updateButtons() {
        //Update TopUp / pay Button
        if (balance != null && amount != null && BigDecimalUtils.less(balance, amount)) {
            //balance is not enough....
            if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.WALLET) {
                //wallet method is selected, so the balance can't pay it
                Log.v(TAG, "updateButtons: balance is not enough: wallet Is Selected ");
                findViewById(R.id.topUpBuyBtn).setVisibility(View.VISIBLE);
                findViewById(R.id.confirmBtn).setVisibility(View.GONE);
            } else {
                //if other method is selected like credit card... show confirm button
                Log.v(TAG, "updateButtons: balance is not enough: wallet Is not Selected ");
                findViewById(R.id.topUpBuyBtn).setVisibility(View.GONE);
                findViewById(R.id.confirmBtn).setVisibility(View.VISIBLE);
            }
        } else {
            //balance is enough!
            findViewById(R.id.topUpBuyBtn).setVisibility(View.GONE);
            findViewById(R.id.confirmBtn).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Decides where a successful confirm leads. The punch card state is worked out first. Then a
     * null payment or COMPLETED status goes to Home or to the terms dialog, PENDING with a
     * redirect URL opens the card-security page, and any other status or thrown exception goes to
     * the error screen.
     */
    public void completeTransaction(SuccessfulTransactionObject sto) {
        try {
            Log.v(TAG, "complete: transaction = " + sto.getId() + "   status: " + (sto.getPayment() == null ? null : sto.getPayment().getStatus()));

            // The result stays NO_STAMP unless the response allows a punch card stamp.
            int pfStatus = PayConstants.PF_STATUS.NO_STAMP;
            if (sto.isAllows_punch_card_stamp()) {
                Log.v(TAG, "completeTransaction -- isAllows_punch_card_stamp");
                PunchCardProgramState state = PunchCardProgramState.NULL;
                try {
                    // valueOf throws on a null or unknown name, which leaves the state at NULL.
                    // The decision then falls through to the templateId check, so an unknown state
                    // with a program id still asks the user.
                    state = PunchCardProgramState.valueOf(sto.getClient_punch_card_program_state());
                }catch(Exception e){}

                // SUBSCRIBED stamps directly and REJECTED never stamps. Any other state asks, but
                // only when there is a program id to fetch terms for.
                if (state == PunchCardProgramState.SUBSCRIBED) {
                    Log.v(TAG, "completeTransaction -- PF_STATUS.STAMP");
                    pfStatus = PayConstants.PF_STATUS.STAMP;
                } else if (state == PunchCardProgramState.REJECTED){
                    Log.v(TAG, "completeTransaction -- PF_STATUS.NO_STAMP");
                    pfStatus = PayConstants.PF_STATUS.NO_STAMP;
                } else if (TextUtils.isEmpty(templateId)) {
                    Log.v(TAG, "completeTransaction -- templateId empty -- PF_STATUS.NO_STAMP");
                    pfStatus = PayConstants.PF_STATUS.NO_STAMP;
                } else {
                    Log.v(TAG, "completeTransaction -- PF_STATUS.ASK");
                    pfStatus = PayConstants.PF_STATUS.ASK;
                }
            }

            // without payment details the transaction, which has an id, completed
            if (sto.getPayment() == null || "COMPLETED".equals(sto.getPayment().getStatus())) {

                Log.v(TAG, "complete: COMPLETED");
                // ASK leads to getTc, which loads the program terms and shows showTc. The stamp
                // decision then comes from the user's choice there instead of from this switch.
                switch(pfStatus){
                    case PayConstants.PF_STATUS.NO_STAMP:
                        exitActivityWithOkResult(false);
                        break;
                    case PayConstants.PF_STATUS.ASK:
                        getTc();
                        break;
                    case PayConstants.PF_STATUS.STAMP:
                        exitActivityWithOkResult(true);
                        break;
                    default:
                        break;
                }

            } else if ("PENDING".equals(sto.getPayment().getStatus())) {
                // Before leaving for the card-security page, the request and response are saved,
                // which lets compute3DS restore them when the activity comes back with FROM_3DS.
                if (!TextUtils.isEmpty(sto.getPayment().getCardsecureUrlRedirect())) {
                    Log.d(TAG, "completeTransaction -- status Pending redirecting to cardsecure url");
                    saveStuffFor3DS();
                    // A plain ACTION_VIEW intent lets the system choose the app that opens the
                    // URL.
                    Intent i = new Intent("android.intent.action.VIEW").setData(Uri.parse(sto.getPayment().getCardsecureUrlRedirect()));
                    startActivity(i);
                    finish();
                } else {
                    Log.d(TAG, "completeTransaction -- status Pending but no cardsecure url redirect!");
                    exitActivityWithOkResult(false);
                }
            } else {
                // Neither COMPLETED nor PENDING, so the raw status is passed to the error screen
                // as its message.
                Log.w(TAG, "complete: ERROR");
                setErrorScreen(PTPay.Error.GENERIC_ERROR,"status: " + sto.getPayment().getStatus(),null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting transaction", e);
            setErrorScreen(PTPay.Error.GENERIC_ERROR,"completeTransaction: " + e.getMessage(),null);
        }
    }

    /**
     * Restores the request and response saved before leaving the app. The branch then depends on
     * whether it was a top-up or a card-security return. When either saved object is missing it
     * goes back to Home.
     */
    private void compute3DS() {
        Log.d(TAG, "compute3DS");

        // Both reads depend on saveStuffFor3DS having run before leaving, from completeTransaction
        // or onTopUpClick.
        qrCode = SaveVariablesUtils.getLastQrCode3DS(getApplicationContext());
        successfulTransactionObject = SaveVariablesUtils.getLastCheckoutDetails3DS(getApplicationContext());

        if (qrCode != null) {
            externalCallbackOK = qrCode.getUrlCallbackConfirm();
            externalCallbackCANCEL = qrCode.getUrlCallbackCancel();
        }

        if (getIntent().getBooleanExtra("FROM_3DS_TOPUP", false)) {
            if (qrCode != null) {
                // get wallet name
                paymentMethodSelected = new PaymentMethodInfo(getString(R.string.payment_wallet_selected, SaveVariablesUtils.getWalletName(BuyStep2.this)), PaymentMethod.WALLET);
                // A finished top-up resumes the payment with the wallet selected and no
                // verification token.
                confirm(null);
            } else {
                error(getString(R.string.error_19999));
            }
        } else {//payment

            if (qrCode != null && successfulTransactionObject != null) {
                // The view and tiles are rebuilt so that, if the payment fails, the screen still
                // shows the request.
                fillView();

                // Index 1 selects the first card tile when the wallet tile comes before it in the
                // strip.
                if(cards != null && cards.length > 0){
                    selectPaymentMethod(1);
                } else {
                    selectPaymentMethod(0);
                }

                updateCommission();

                // The card-security return reports its outcome in the "status" extra. When the
                // extra is missing, the default does not equal RESULT_OK (-1), so it is treated as
                // a failure.
                if(getIntent().getIntExtra("status", 919) == Activity.RESULT_OK){
                    successfulTransactionObject.getPayment().setStatus("COMPLETED");
                    completeTransaction(successfulTransactionObject);
                } else {
                    error(getString(R.string.error_19999));
                }
            } else {
                Log.d(TAG,"qrCode or successfulTransactionObject == null");
                // CLEAR_TOP with Home brings back an existing Home and closes the activities above
                // it.
                startActivity(new Intent(BuyStep2.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }
    }


    /**
     * Runs on a normal start. The early selectPaymentMethod call does nothing while the list is
     * still empty.
     */
    private void computeDefaults() {
        Log.d(TAG,"computeDefaults");
        selectPaymentMethod(0);

        // Uses the cached balance so the screen can compare amounts before getBalance returns.
        balance = PayApp.INSTANCE.getBalanceValueLast();
        // The checkbox defaults to the saved preference. confirm only sends the user's name and
        // tax number when it is checked.
        ctv_nif.setChecked(SaveVariablesUtils.getShareNifAndName(BuyStep2.this));
        computeQRCode();
    }

    /**
     * Picks the request source in a fixed order: external checkout id first, then QR_TYPE1,
     * QR_STRING and NFC. When none is present nothing is loaded.
     */
    private void computeQRCode() {

        if (!TextUtils.isEmpty(externalCheckoutId)) {//external checkout id
            if (SaveVariablesUtils.isUserLoggedIn(BuyStep2.this)) {
                try {
                    //update wallet
                    getBalance();
                    // The checkout id is turned into a QR string so that the server lookup in
                    // getQrDetail works the same way as for a scanned code. A failed conversion
                    // ends on the error screen.
                    qrString = QrCodeUtils.convertQrToType7(externalCheckoutId);
                } catch (Exception e) {
                    Log.v(TAG,"computeQRCode: problem getting qr code type 7");
                    setErrorScreen(PTPay.Error.GENERIC_ERROR,"computeQRCode: " + e.getMessage(),null);
                    return;
                }
                Log.v(TAG,"computeQRCode: external: " + qrString);
                getQrDetail();
            } else {
                Log.v(TAG,"computeQRCode: no login");
                startActivity(new Intent(BuyStep2.this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("INTENT.EXTERNAL_CHECKOUT_ID",externalCheckoutId));
                finish();
            }
        } else {
            // The three extras are read together, and the first non-empty one in the order of the
            // checks below wins.
            String json = getIntent().getStringExtra("NFC");
            String qrType1 = getIntent().getStringExtra("QR_TYPE1");
            qrString = getIntent().getStringExtra("QR_STRING");
            if(!TextUtils.isEmpty(qrType1)){
                // Type-1 codes are parsed on the device with no server call, and their validity
                // check decides between fillView and the error screen.
                qrCode = new QrCodeType1(qrType1);
                Log.v(TAG,"computeQRCode: qr code type 1: " + qrType1);
                if(qrCode.isValid()){
                    fillView();
                } else {
                    Log.w(TAG,"computeQRCode: qr code type 1: transaction id, or mercahnt name, or merchant id does not exist");
                    setErrorScreen(PTPay.Error.GENERIC_ERROR,TAG + " computeQRCode: qr code type 1: transaction id, or mercahnt name, or merchant id does not exist" ,null);
                }
            } else if(!TextUtils.isEmpty(qrString)){
                // Any other QR string has to be looked up on the server before anything can be
                // shown.
                Log.v(TAG,"computeQRCode: qr code: " + qrString);
                getQrDetail();
            } else if(!TextUtils.isEmpty(json)) {
                Log.v(TAG,"computeQRCode: json: " + json);
                try {
                    // The NFC payload is parsed as a transaction object and used directly as the
                    // payment request. Malformed JSON goes to the error screen.
                    qrCode = SuccessfulTransactionObject.convertJsonToSuccessfulTransaction(json);
                    fillView();
                } catch (Exception e) {
                    Log.w(TAG,"computeQRCode: nfc: JSONException",e);
                    setErrorScreen(PTPay.Error.GENERIC_ERROR,"computeQRCode: " + e.getMessage(),null);
                }
            }
        }
    }

    /**
     * Persists the response and the request for compute3DS. It runs before the card-security
     * redirect and before a top-up.
     */
    @Background
    private void saveStuffFor3DS() {
        SaveVariablesUtils.storeLastCheckoutDetails3DS(getApplicationContext(),successfulTransactionObject);
        SaveVariablesUtils.storeLastQrCode3DS(getApplicationContext(),qrCode);
    }

    @Background
    private void getBalance() {
        getBalance(false);
    }
    /**
     * With withConfirm true, which onActivityResult passes after a top-up (request 15), the
     * payment is submitted as soon as the new balance is in. On a session-token failure the Pin
     * screen returns with 14 and only the balance is reloaded. Other failures are only logged and
     * keep the previous balance.
     */
    @Background
    private void getBalance(boolean withConfirm) {
        Log.d(TAG, "getBalance");
        try {
            final BalanceObject.BalanceElementObject balanceObject = PTPay.getBalance(BuyStep2.this);
            Log.v(TAG, "getBalance: balance is valid");

            balance = balanceObject.getBalance();
            PayApp.INSTANCE.setBalanceValueLast(balance);
            updateBalance(PayUtils.getCurrency(BuyStep2.this,balanceObject.getCurrency()));

            if(withConfirm) {
                Log.d(TAG,"getBalance: withConfirm");
                confirm(null);
            }
        } catch (SessionTokenException e) {
            Log.w(TAG, "getBalance: not valid: reason: pin");
            // DO_NOT_GO_TO_DASHBOARD is passed on every Pin start in this class, so a successful
            // PIN entry returns here for the retry.
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 14);
        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get the balance", e);
        }
    }

    /**
     * Loads the saved cards, keeps those not expired and appends their tiles. For example, three
     * cards with one expired give two tiles. A session-token failure goes to Pin with 49, and
     * onActivityResult retries from there.
     */
    @Background
    final void getCards() {
        Log.d(TAG, "getCards");
        try {
            final CardObject cardObject = PTPay.getCards(BuyStep2.this);
            Log.v(TAG, "getCards: data is valid");


            List<CardObject.CardElementObject> aux = new ArrayList<>();
            //only cards that are not expired
            for(int i=0; i<cardObject.getElements().length; i++){
                // Expired cards are dropped before any tile is built, so they can never be
                // selected.
                if(!cardObject.getElements()[i].isExpired()) {
                    aux.add(cardObject.getElements()[i]);
                }
            }
            // The array is sized exactly to the kept cards, so a user whose cards have all expired
            // gets an empty array, not null.
            cards = aux.toArray(new CardObject.CardElementObject[aux.size()]);

            setHorizontalScrollAddCc();
        } catch (SessionTokenException e) {
            Log.w(TAG, "getCards: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 49);
        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list: ", e);
        }
    }

    /**
     * Looks the QR string up on the server and shows the result. Each failure leads somewhere
     * different: the Pin screen (47, then retried), a dialog that finishes the activity for
     * unsupported codes, or the error screen.
     */
    @Background
    private void getQrDetail() {
        Log.d(TAG, "getQrDetail: " + qrString);

        try {
            // The server response replaces any earlier request, and its validity check decides
            // between the view and the error screen.
            qrCode = PTPay.getQrDetail(BuyStep2.this, qrString);
            if (qrCode.isValid()) {
                Log.v(TAG, "getQrDetail: data is valid");
                Log.v(TAG, "getQrDetail: id: "  + qrCode.getId());

                // The callback URLs are kept here because setPaymentResultOK and
                // setPaymentResultNOK forward them to the calling app.
                externalCallbackOK = qrCode.getUrlCallbackConfirm();
                externalCallbackCANCEL = qrCode.getUrlCallbackCancel();

                fillView();
            } else {
                Log.w(TAG, "getQrDetail: not valid");
                setErrorScreen(PTPay.Error.GENERIC_ERROR,TAG + " getQrDetail: not valid",null);
            }
        } catch (SessionTokenException e) {
            Log.w(TAG, "getQrDetail: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD",true), 47);
        } catch (QrNotSupportedException e) {
            Log.w(TAG, "getQrDetail: QrNotSupportedException");
            // Unsupported codes get a dialog that finishes the activity on OK, not the error
            // screen.
            error(e.getMessage(),e.getErrorObj());
        } catch (PayException e) {
            Log.w(TAG, "getQrDetail: PayException: ");
            setErrorScreen(PTPay.Error.GENERIC_ERROR,"getQrDetail: " + e.getMessage(),e.getErrorObj());
        } catch (Exception e) {
            Log.e(TAG, "getQrDetail: Exception: ", e);
            setErrorScreen(PTPay.Error.GENERIC_ERROR,"getQrDetail: " + e.getMessage(),null);
        } finally {
            // Runs on success and failure alike, so the persisted checkout id is used at most
            // once. The in-memory externalCheckoutId keeps its value.
            SaveVariablesUtils.storeExternalCheckoutId(getApplicationContext(), "");
        }
    }

    /**
     * Submits the payment with the selected method and routes the response. responseToken is null
     * on a first attempt and holds the token from ValidateTransaction or ValidateDevice on a
     * retry. The confirm button stays disabled while the call runs.
     */
    @Background
    final void confirm(String responseToken) {
        Log.d(TAG, "confirm");
        btn_confirm.setEnabled(false);

        ClientObject clientObject;
        String name = "";
        String nif = "";
        // When the box is unchecked, empty strings are sent for the name and tax number.
        if (ctv_nif.isChecked()) {
            name = SaveVariablesUtils.getUserName(BuyStep2.this);
            nif = SaveVariablesUtils.getUserNif();
        }

        try {
            try {
                Log.d(TAG, "confirm -- payment method selected: "
                        + paymentMethodSelected.toString());

                // Cleared before the call so that a response from an earlier attempt is never read
                // after a failure.
                successfulTransactionObject = null;
                if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.WALLET) {
                    // The wallet pays straight from the balance. A card additionally needs a
                    // non-empty token, which only a card tile selection provides.
                    successfulTransactionObject = PTPay.payWithWallet(BuyStep2.this,
                            qrCode,
                            name,
                            nif,
                            responseToken);
                } else if (paymentMethodSelected.getPaymentMethod() == PaymentMethod.CC && !TextUtils.isEmpty(paymentMethodSelected.getCardToken())) {
                    // The card call gets two app deep links, built by buildCardsecureCheckoutUri,
                    // for the card-security page to return to: status true with the request id,
                    // and status false with the external checkout id.
                    successfulTransactionObject = PTPay.payWithCC(BuyStep2.this,
                        qrCode,
                        paymentMethodSelected.getCardToken(),
                        name,
                        nif,
                        buildCardsecureCheckoutUri(String.valueOf(Boolean.TRUE),qrCode.getId()).toString(),
                        buildCardsecureCheckoutUri(String.valueOf(Boolean.FALSE),externalCheckoutId).toString(),
                        responseToken);
                }

                // templateId and operationId are captured before any routing, because
                // completeTransaction, getTc, subscribePf, unsubscribePf and
                // exitActivityWithOkResult all read them afterwards.
                templateId = successfulTransactionObject.getPunch_card_program_id();
                if(successfulTransactionObject.getPayment() == null){
                    //without payment details the transaction id is used as operation id
                    operationId = successfulTransactionObject.getId();
                } else {
                    operationId = successfulTransactionObject.getPayment().getId();
                }
                Log.v(TAG,"confirm: id: " + successfulTransactionObject.getId());
                Log.v(TAG,"confirm: operation id: " + operationId);

                // External callers get the result through PaymentResult. A response with no
                // payment details is reported as COMPLETED with the local amount and the name and
                // tax number chosen here. PENDING opens the redirect URL, or reports
                // PENDING_TRANSACTION when there is none. Any other status reports the server's
                // status, amount and client details.
                if(isCalledFromExternalApp()) {
                    if(successfulTransactionObject.getPayment() == null) {
                        //without payment details the confirmed transaction is reported with the amount it was confirmed for
                        setPaymentResultOK("COMPLETED", amount, name, nif);
                    } else if("PENDING".equals(successfulTransactionObject.getPayment().getStatus())) {
                        //redirect to 3ds page
                        if (!TextUtils.isEmpty(successfulTransactionObject.getPayment().getCardsecureUrlRedirect())) {
                            Intent i = new Intent("android.intent.action.VIEW").setData(Uri.parse(successfulTransactionObject.getPayment().getCardsecureUrlRedirect()));
                            startActivity(i);
                            finish();
                        } else {
                            setPaymentResultNOK(PTPay.Error.PENDING_TRANSACTION, getString(R.string.payment_pending), null);
                        }
                    } else {//completed,...
                        clientObject = successfulTransactionObject.getPayment().getClient();
                        setPaymentResultOK(successfulTransactionObject.getPayment().getStatus(),
                                successfulTransactionObject.getPayment().getAmount(),
                                (clientObject == null)?null:clientObject.getName(),
                                (clientObject == null)?null:clientObject.getNif());
                    }
                } else {
                    completeTransaction(successfulTransactionObject);
                }
            } catch (InterruptedIOException e) {
                // A timeout becomes a NETWORK_TIMEOUT result for external callers and a dialog
                // that finishes the activity otherwise.
                Log.w(TAG, "confirm: not valid: reason: timeout");
                if(isCalledFromExternalApp()) {
                    setPaymentResultNOK(PTPay.Error.NETWORK_TIMEOUT, getString(R.string.error_timeout_mov),null);
                } else {
                    error(getString(R.string.error_timeout_mov));
                }
            } catch (SessionTokenException e) {
                Log.v(TAG, "confirm: not valid: reason: pin");
                // Request 1 makes onActivityResult call confirm(null) again once the PIN is
                // entered.
                startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            } catch (UnsuccessfulPaymentException e) {
                Log.w(TAG, "confirm: not valid: reason: 404 & 10004");
                if(isCalledFromExternalApp()) {
                    setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, getString(R.string.request_deny), e.getErrorObj());
                } else {
                    setErrorScreen(PTPay.Error.GENERIC_ERROR,"UnsuccessfulPaymentException - confirm: not valid: reason: 404 & 10004",e.getErrorObj());
                }
            } catch (VerificationNeededException ve) {
                // Both verification screens return a TOKEN extra under requests 72 and 70, which
                // onActivityResult passes back into confirm.
                startActivityForResult(new Intent(BuyStep2.this, ValidateTransaction.class).putExtra("TOKEN_TYPE", TokenType.PAYMENT), 72);
            } catch (VerifyDeviceException vd) {
                Log.v(TAG,"confirm: not valid: VerifyDeviceException");
                startActivityForResult(new Intent(BuyStep2.this, ValidateDevice.class), 70);
            } catch (EmailNotValidException em) {
                Log.v(TAG,"confirm: not valid: EmailNotValidException");
                error(em.getMessage());
            } catch (IncompleteRegistrationException em) {
                Log.v(TAG, "confirm: not valid: IncompleteRegistrationException");
                error(em.getMessage());
            } catch (PayException payException) {
                //Wallet & CC
                Log.w(TAG, "confirm: not valid: reason: default");
                if(isCalledFromExternalApp()) {
                    setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, getString(R.string.request_deny), payException.getErrorObj());
                } else {
                    error(payException.getMessage(), payException.getErrorObj());
                }
            } catch (Exception e) {
                Log.e(TAG, "confirm: Error accepting transaction: " + e.getMessage(), e);
                if(isCalledFromExternalApp()) {
                    setPaymentResultNOK(PTPay.Error.GENERIC_ERROR, getString(R.string.request_deny), null);
                } else {
                    setErrorScreen(PTPay.Error.GENERIC_ERROR,"confirm: " + e.getMessage(),null);

                }
            }
        } finally {
            // Re-enables the button after every path, including the redirect and Pin paths, since
            // finally runs after whichever catch handled the error.
            btn_confirm.setEnabled(true);
        }
    }

    /**
     * Builds the deep link as scheme, host and path from string resources, plus the operation,
     * status and checkout-id query parameters. A null or empty id becomes an empty value, so the
     * checkout-id key is always present.
     */
    private Uri buildCardsecureCheckoutUri(String status, String externalCheckoutId){
        //deeplink scheme
        Uri.Builder uri  = new Uri.Builder();
        // Uri.Builder encodes the query values, so ids containing reserved characters still come
        // back intact.
        uri.scheme(getString(R.string.schema))
                .authority(getString(R.string.schema_cardsecure_host))
                .appendPath(getString(R.string.schema_cardsecure_path))
                .appendQueryParameter(getString(R.string.schema_cardsecure_operation), SchemeOperations.CHECKOUT.operationName())
                .appendQueryParameter(getString(R.string.schema_cardsecure_status), status)
                .appendQueryParameter(getString(R.string.schema_cardsecure_external_checkoutid), TextUtils.isEmpty(externalCheckoutId)?"":externalCheckoutId);


        Log.d(TAG, "buildCardsecureCheckoutUri -- uri = " + uri.build().toString());

        return uri.build();
    }

    /**
     * Loads the punch card program for templateId and shows its terms dialog. On a session-token
     * failure it goes to Pin with 18 and retries; any other failure shows a dialog that finishes
     * the activity.
     */
    @Background
    public void getTc() {
        Log.d(TAG, "getTc");
        try {
            PunchCardObject.PunchCardElementObject pf = PTPay.getLpDetail(BuyStep2.this, templateId);
            Log.v(TAG, "getTc: is valid");

            showTc(pf);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getTc: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getTc: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 18);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getTc: not valid: reason: resource not found");
            error(e.getMessage(), e.getErrorObj());
        } catch (PayException e) {
            Log.w(TAG, "getTc: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list", e);
            error(getString(R.string.error_19999));
        }
    }

    /**
     * Subscribes to the program for this operation and leaves for Home with the stamp flag. A
     * session-token failure goes to Pin with 19 and retries.
     */
    @Background
    public void subscribePf() {
        Log.d(TAG, "subscribePf");
        try {
            PTPay.subscribeLpPc(BuyStep2.this, templateId, anonymous, operationId);
            Log.v(TAG, "subscribePf: is valid");
            exitActivityWithOkResult(true);
            PayApp.INSTANCE.setPaymentWithSessionToken();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "subscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "subscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 19);
        } catch (PayException e) {
            Log.w(TAG, "subscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            Log.e(TAG, "subscribePf: Exception: ", e);
            error(getString(R.string.error_19999));
        }
    }

    /**
     * Backs the "do not show again" button. It records the refusal for this operation and leaves
     * for Home without a stamp; a session-token failure goes to Pin with 20.
     */
    @Background
    public void unsubscribePf() {
        Log.d(TAG, "unsubscribePf");
        try {
            PTPay.unsubscribePf(BuyStep2.this, templateId, operationId);
            Log.v(TAG, "unsubscribePf: is valid");
            exitActivityWithOkResult(false);
            PayApp.INSTANCE.setPaymentWithSessionToken();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(BuyStep2.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 20);
        } catch (PayException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
        } catch (Exception e) {
            Log.e(TAG, "subscribePf: Exception: ", e);
            error(getString(R.string.error_19999));
        }
    }

    /**
     * Shows the balance and switches the title, colours and buttons by balance against amount
     * alone, without looking at the payment method; updateButtons is the method-aware variant. For
     * example, with a balance of 20.00 and an amount of 7.50 the title says available and confirm
     * shows.
     */
    @RunOnUiThread
    private void updateBalance(String currency) {
        tv_balance.setText(BigDecimalUtils.balanceFormat(BuyStep2.this, balance));
        tv_balance_currency.setText(currency);

        // A balance below the amount shows the not-available title and the top-up button in place
        // of confirm.
        if (balance != null && amount != null && BigDecimalUtils.less(balance, amount)) {
            tv_balance.setTextColor(getResources().getColor(R.color.colour_30));
            tv_balance_title.setText(R.string.balance_not_available);
            tv_balance_title.setTextColor(getResources().getColor(R.color.colour_2));
            tv_balance_currency.setTextColor(getResources().getColor(R.color.colour_30));
            findViewById(R.id.topUpBuyBtn).setVisibility(View.VISIBLE);
            findViewById(R.id.confirmBtn).setVisibility(View.GONE);
        } else {
            findViewById(R.id.topUpBuyBtn).setVisibility(View.GONE);
            findViewById(R.id.confirmBtn).setVisibility(View.VISIBLE);

            tv_balance.setTextColor(getResources().getColor(R.color.colour_2));
            tv_balance_title.setText(R.string.balance_available);
            tv_balance_title.setTextColor(getResources().getColor(R.color.colour_2));
            tv_balance_currency.setTextColor(getResources().getColor(R.color.colour_2));
        }
    }

    /**
     * Shows the fee that the request charges for the selected method. The row stays hidden until a
     * method is known and is never hidden again here.
     */
    @RunOnUiThread
    private void updateCommission() {
        if (paymentMethodSelected != null && paymentMethodSelected.getPaymentMethod() != null) {
            // The fee text is kept in tv_comission, which showCcDialog reads back when it builds
            // the card confirmation.
            String commission = qrCode.getFees().getCommision(BuyStep2.this, paymentMethodSelected.getPaymentMethod());
            Log.d(TAG, "updateCommission: commission = " + commission);

            tv_comission.setText(commission);

            ll_comission.setVisibility(View.VISIBLE);
        }
    }

    @RunOnUiThread
    private void updateAmountFromTypeSix(String amount) {
        Log.d(TAG, "amount = " + amount);
        tv_amount.setText(BigDecimalUtils.balanceFormat(BuyStep2.this, amount));
    }

    /**
     * Records the payment under QR_CODE when the intent carries QR_CODE_MODE and under NFC
     * otherwise, then opens Home with the success flag and the operation id. If the call that
     * takes a tracker throws, the same payment is recorded without analytics.
     */
    @RunOnUiThread
    final void exitActivityWithOkResult(boolean stamp) {
        PayApp.INSTANCE.setPaymentWithSessionToken();
        if (getIntent().getBooleanExtra("QR_CODE_MODE", false)) {
            try {
                SaveVariablesUtils.storePayment(BuyStep2.this, SapoAnalytics.getInstance(BuyStep2.this).getTracker(getString(R.string.sapokit_analytics_domain)), PaymentTechnology.QR_CODE);
            } catch (Exception e) {
                SaveVariablesUtils.storePayment(BuyStep2.this, PaymentTechnology.QR_CODE);
            }
        } else {
            try {
                SaveVariablesUtils.storePayment(BuyStep2.this, SapoAnalytics.getInstance(BuyStep2.this).getTracker(getString(R.string.sapokit_analytics_domain)), PaymentTechnology.NFC);
            } catch (Exception e) {
                SaveVariablesUtils.storePayment(BuyStep2.this, PaymentTechnology.NFC);
            }
        }

        // The stamp variant puts PAYMENT_SUCCESS_WITH_STAMP on the intent so Home can show the
        // stamped result instead of the plain one.
        if (stamp) {
            Log.v(TAG, "exitActivityWithOkResult: with stamp");
            startActivity(new Intent(BuyStep2.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("PAYMENT_SUCCESS_WITH_STAMP", true).putExtra("id",operationId));
        } else {
            startActivity(new Intent(BuyStep2.this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("PAYMENT_SUCCESS", true).putExtra("id",operationId));
        }
    }

    @RunOnUiThread
    private void showTimeoutAlertWithRetryOption(final Runnable runMe) {
        new MarshmallowAlertDialogBuilder(BuyStep2.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.dialog_timeout_retry)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Thread(runMe).start();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        BuyStep2.this.finish();
                    }
                })
                .create().show();
    }

    /**
     * The dialog cannot be dismissed by back or by tapping outside, so the only way out is OK,
     * which finishes the activity.
     */
    @RunOnUiThread
    private void error(final String msg) {
        new MarshmallowAlertDialogBuilder(BuyStep2.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                })
                .setCancelable(false)
                .create().show();
    }


    /**
     * Same as the single-argument error, but the dialog comes from PayUtilsDialog so that the
     * details in errorObject can be included.
     */
    @RunOnUiThread
    private void error(final String msg, ErrorObject errorObject) {
        AlertDialog.Builder builder = PayUtilsDialog.generalDialog(BuyStep2.this, msg, errorObject);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * Builds the card confirmation from the amount, the commission text, the card image, the
     * holder name and the last four digits. The dialog only appears when both the name and the
     * digits are non-empty; otherwise the tap does nothing.
     */
    @RunOnUiThread
    private void showCcDialog(BigDecimal value, String name, String last4, int resId) {
        View v = PayUtilsDialog.fillMathView(BuyStep2.this, R.layout.dialog_top_up_cc, value, tv_comission.getText().toString());

        ((TextView) v.findViewById(R.id.tv_title_1)).setText(R.string.value_to_pay);
        ((ImageView) v.findViewById(R.id.iv_cc)).setImageResource(resId);
        ((TextView) v.findViewById(R.id.tv_name)).setText(name);
        ((TextView) v.findViewById(R.id.tv_numb)).setText(getString(R.string.visa_prefix) + last4);

        // Only the positive button submits the payment; cancel just closes the dialog and keeps
        // the current selection.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(last4)) {
            AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(BuyStep2.this);
            builder.setView(v);

            builder.setTitle(R.string.payment_dialog_title_cc);
            builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    confirm(null);
                }
            });
            builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }

    }

    /**
     * Pre-fills the current request amount, passes the saved maximum and the minimum for the
     * selected method, and confirms through onDialogPositiveClick.
     */
    @RunOnUiThread
    private void showEditablePaymentDialog() {
        InputPriceDialog.newInstance(
                R.string.editable_payment_dialog_title,
                -1,
                qrCode.getAmount().toString(),
                SaveVariablesUtils.getMaxValue(BuyStep2.this),
                getMinPaymentValuedAllowed().toString(),
                R.string.dialog_confirm)
                .show(getFragmentManager(), "EditablePaymentDialog");
    }

    private void changeEditablePaymentDialogState(boolean enable) {
        try {
            editablePaymentDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
        } catch (Exception e) {
            Log.d(TAG, "changeEditablePaymentDialogState Ups....", e);
        }
    }

    /**
     * Shows the program terms with three choices: subscribe, decide later (which only finishes the
     * activity), and do not show again (which unsubscribes).
     */
    @RunOnUiThread
    private void showTc(PunchCardObject.PunchCardElementObject pf) {
        AlertDialog.Builder builder;
        // Only the first element of the returned array is used, as the dialog builder.
        final Object[] objects = PayUtilsDialog.getTCDialog(BuyStep2.this, pf);

        builder = (AlertDialog.Builder) objects[0];
        builder.setPositiveButton(R.string.dialog_subscribe_lower, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                subscribePf();
            }
        });
        builder.setNeutralButton(R.string.dialog_decide_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_do_not_show_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unsubscribePf();
            }
        });
        // The dialog is created before showing so that the show listener can reach its views.
        final AlertDialog alert = builder.create();

        //dialog text
        if (decreaseDialogTextSize) {
            Log.v(TAG, "showTc: decrease text size");
            // The smaller text sizes are applied when the dialog is shown, because its content
            // views are only found once the dialog is on screen.
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                public void onShow(DialogInterface arg0) {
                    ((TextView) alert.findViewById(R.id.tv_msg)).setTextSize(18);
                    ((TextView) alert.findViewById(R.id.ctv_terms)).setTextSize(16);
                }
            });
        }
        alert.show();
    }

    /**
     * A card payment first shows the confirmation dialog with the fee. The wallet, or no selection
     * at all, calls confirm directly.
     */
    public void onConfirmClick(View v) {
        if (paymentMethodSelected != null &&
                (paymentMethodSelected.getPaymentMethod() == PaymentMethod.CC)) {
            showCcDialog(amount, paymentMethodSelected.getName(), paymentMethodSelected.getLast4(), paymentMethodSelected.getResId());
        } else {
            confirm(null);
        }
    }

    /**
     * Deletes the pending transaction on the server and then leaves. Delete errors do not stop the
     * exit: external callers get USER_CANCELED, and a return from the card-security page goes to
     * Home before finishing.
     */
    @Background
    public void onCancelClick(View v) {
        try {
            PTPay.deleteTransaction(BuyStep2.this, qrCode);
            Log.v(TAG, "onCancelClick: valid");
        } catch (InterruptedIOException e) {
            Log.w(TAG, "onCancelClick: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (Exception e) {
            Log.e(TAG, "onCancelClick: Error accepting transaction", e);
        }

        if(isCalledFromExternalApp()) {
            setPaymentResultNOK(PTPay.Error.USER_CANCELED, getString(R.string.user_canceled_payment),null);
        } else {
            if(getIntent().getBooleanExtra("FROM_3DS", false)) {
                startActivity(new Intent(BuyStep2.this,Home.class));
            }
            finish();
        }
    }

    /**
     * Deletes the transaction and finishes. The finally block runs finish() even on the early
     * return after a failed delete.
     */
    @Background
    final void cancelForgetAndFinish() {
        try {
            PTPay.deleteTransaction(BuyStep2.this, qrCode);
        } catch (Exception e) {
            Log.e(TAG, "cancelForgetAndFinish: Error cancelForgetAndFinish", e);
            return;
        } finally {
            finish();
        }
    }

    /**
     * Sends the user to TopUp with the shortfall as the suggested amount. For example, an amount
     * of 12.30 with a balance of 5.00 suggests 7.30. If the subtraction throws, the full amount is
     * suggested.
     */
    public void onTopUpClick(View v) {
        BigDecimal missingVaLue = amount;

        try {
            missingVaLue = amount.subtract(balance).abs();
        }catch (Exception e){

        }

        // Saving first lets a top-up that comes back with FROM_3DS_TOPUP restore the request in
        // compute3DS.
        saveStuffFor3DS();
        Intent i  = new Intent(BuyStep2.this,TopUp.class);
        i.putExtra("DO_NOT_GO_TO_DASHBOARD",true);
        i.putExtra("amount", missingVaLue.toString());
        if(!TextUtils.isEmpty(externalCheckoutId)) {
            i.putExtra("INTENT.EXTERNAL_CHECKOUT_ID",externalCheckoutId);
        }
        // Request 15 makes onActivityResult reload the balance and confirm on success, and do
        // nothing when the user cancels.
        startActivityForResult(i, 15);
    }

    private boolean isCalledFromExternalApp() {
        return !TextUtils.isEmpty(externalCheckoutId);
    }

    /**
     * The checks run in a fixed order. Code 33 always rebuilds the strip; a cancel on 17 or 15 is
     * ignored; any other result that is not RESULT_OK (except for 31) goes to the error screen;
     * then each code re-runs the step that started it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        // Returns before the result-code checks so that backing out of CardAdd still refreshes the
        // strip instead of showing an error.
        if (requestCode==33) {
            Log.v(TAG, "onActivityResult: coming from add card");
            setHorizontalScroll();
            return;
        }

        // A user backing out of a top-up just returns to the payment screen.
        if (resultCode == RESULT_CANCELED &&
                (requestCode == 17 ||
                        requestCode == 15)) {
            Log.v(TAG, "onActivityResult: PAYMENT_METHOD or TOP_UP: was canceled by the user: do nothing");
            return;
        }

        // Any other non-OK result ends the flow on the error screen, except for request 31.
        if ((resultCode != RESULT_OK) &&
                requestCode != 33 &&
                requestCode != 31
                ) {
            Log.v(TAG, "onActivityResult: error");
            setErrorScreen(PTPay.Error.GENERIC_ERROR, "onActivityResult: result nok", null);
            return;
        }


        // Both verification screens retry the payment with the returned token; without result data
        // nothing is retried.
        if (requestCode == 72 || requestCode == 70) {
            Log.v(TAG, "onActivityResult: VALIDATE_DEVICE");
            if (data!=null) {
                String token = data.getExtras().getString("TOKEN");
                confirm(token);
            }
        } else if (requestCode == 1) {
            Log.v(TAG, "onActivityResult: going to confirm");
            confirm(null);
        } else if (requestCode == 14) {
            Log.v(TAG, "onActivityResult: going get balance");
            getBalance();
        } else if (requestCode == 18) {
            Log.v(TAG, "onActivityResult: going to get T&C");
            getTc();
        } else if (requestCode == 19) {
            Log.v(TAG, "onActivityResult: going to subscribe PF");
            subscribePf();
        } else if (requestCode == 20) {
            Log.v(TAG, "onActivityResult: going to unsubscribe PF");
            unsubscribePf();
        } else if (requestCode == 47) {
            Log.v(TAG, "onActivityResult: going to get Qr Detail");
            getQrDetail();
        } else if (requestCode == 49) {
            Log.v(TAG, "onActivityResult: going to get cards");
            getCards();
        } else if (requestCode == 15) {
            Log.v(TAG, "onActivityResult: going get balance, because it was a top up");
            // After a top-up the new balance is loaded with withConfirm true, so the payment
            // continues without another tap.
            getBalance(true);
        }
    }

    /**
     * Hands the outcome to PaymentResult as an external-request result with both callback URLs,
     * then finishes. amout must not be null, since its text is added to the intent.
     */
    private void setPaymentResultOK(String status, BigDecimal amout, String name, String nif){
        Intent i = new Intent(BuyStep2.this,PaymentResult.class);
        i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM",externalCallbackOK);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL",externalCallbackCANCEL);

        i.putExtra("status",status);
        i.putExtra("amount",amout.toString());
        i.putExtra("NAME",name);
        i.putExtra("NIF",nif);
        startActivity(i);
        finish();
    }

    /**
     * Like setPaymentResultOK but with a description and the SDK error code, plus the error object
     * as JSON when there is one.
     */
    private void setPaymentResultNOK(PTPay.Error error, String description, ErrorObject errorObject){
        Intent i = new Intent(BuyStep2.this,PaymentResult.class);
        i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM",externalCallbackOK);
        i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL",externalCallbackCANCEL);

        i.putExtra("description",description);
        i.putExtra("SDK_ERROR_CODE",error.getErrorCode());
        if(errorObject != null) {
            i.putExtra("ERROR_OBJECT", ErrorObject.convertErrorObjectToJson(errorObject));
        }
        startActivity(i);
        finish();
    }

    /**
     * Used for payments started inside the app. It sends no external flag or callbacks, and the
     * message is only added when it is non-empty.
     */
    private void setErrorScreen(PTPay.Error error, @Nullable String message,ErrorObject errorObject){
        Intent i = new Intent(BuyStep2.this,PaymentResult.class);
        i.putExtra("SDK_ERROR_CODE",error.getErrorCode());
        if(!TextUtils.isEmpty(message)) {
            i.putExtra("MESSAGE",message);
        }
        if(errorObject != null) {
            i.putExtra("ERROR_OBJECT", ErrorObject.convertErrorObjectToJson(errorObject));
        }
        startActivity(i);
        finish();
    }
}
