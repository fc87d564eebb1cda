/*
 * A point-of-sale keypad screen. The activity hosts a fragment where the operator types an amount
 * in cents, optionally sums several amounts with plus and equal, and then creates a transaction
 * through MyPtPay. On success the result is serialized to JSON and handed, with the confirm and
 * cancel URLs, to PaymentMethods. The fragment and activity share the action-bar stamp item, whose
 * title string records its state (gone, disabled, stamp, no stamp); showPrice updates it as the
 * amount crosses the punch-card minimum. When launched with amount, INVOICE_ID, URL_CONFIRM and
 * URL_CANCEL extras, a transaction is started at once without keypad input.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.tpa.Employee;
import pt.sapo.android.pay.ui.tpa.PaymentMethods;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.dialog.EmployeeDialog;
import pt.sapo.android.pay.utils.ui.Base32;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.MinValueTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Activity shell around HomeTpaFragment: layout click handlers (buttonPress, onOkClick), menu
 * actions and the employee dialog result are all forwarded to the fragment, while the activity
 * owns the stamp menu item the fragment reads and changes.
 */
public class HomeTpa extends TopLevelActivity implements EmployeeDialog.NoticeDialogListener {

    private static final String TAG = HomeTpa.class.getSimpleName();

    /**
     * Assigned in onCreate, either reused after recreation or newly added; onStart, onRestart and
     * every click handler dereference it.
     */
    private HomeTpaFragment myFragment;
    /**
     * Null until onCreateOptionsMenu runs; its title is compared against ab_stamp, ab_stamp_no,
     * ab_stamp_disable and ab_stamp_gone to tell which state it is in, so every helper checks for
     * null first.
     */
    MenuItem stampMenuItem;
    /**
     * Set once the user toggles the stamp by hand, so showPrice stops switching it back to the
     * stamp state on its own; reset() clears it.
     */
    private boolean userChangeStampOnActionBar = false;

    /**
     * Replaces the default back action with a confirmation dialog; only the positive button
     * finishes the activity, and cancel leaves the screen open.
     */
    @Override
    public void onBackPressed() { // overrrides the default
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_title_logout_tpa_app)
                .setMessage(R.string.dialog_message_logout_tpa_app)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .create()
                .show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home_tpa, menu);

        // An empty pfId means no punch-card program is stored, so the stamp item is hidden;
        // otherwise it starts disabled until the amount reaches the minimum.
        String pfId = SaveVariablesUtils.getPfId(this);
        Log.v(TAG, "onCreateOptionsMenu: pfId: " + pfId);
        // The stamp action is taken as the first item of menu_home_tpa.
        stampMenuItem = menu.getItem(0);

        if (TextUtils.isEmpty(pfId)) {
            showStampGone();
        } else {
            showStampDisable();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selected = true;
        switch (item.getItemId()) {
            case R.id.action_stamp:
                // A disabled item only shows a toast. Otherwise the fragment re-checks the
                // displayed amount against the punch-card minimum, and only when it qualifies is
                // the item flipped and the choice marked as the user's.
                if (stampMenuItemValid() && getString(R.string.ab_stamp_disable).equals(stampMenuItem.getTitle())) {
                    Toast.makeText(this, R.string.toast_pc_disable, Toast.LENGTH_SHORT).show();
                } else if (myFragment.showStamp()) {
                    Log.v(TAG, "onOptionsItemSelected: showStamp ");
                    userChangeStampOnActionBar = true;
                    toggleMenuItem();
                } else {
                    Log.v(TAG, "onOptionsItemSelected: don't showStamp ");
                }
                break;
            case R.id.action_employee:
                myFragment.actionBarEmployee();
                break;
            default:
                // Items not handled here are left to TopLevelActivity.
                selected = super.onOptionsItemSelected(item);
                break;
        }

        return selected;
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate");
        try {
            // A failure to start the analytics session is only logged so the screen still opens.
            SapoAnalytics.getInstance(this).setNewSession();
        } catch (Exception e) {
            Log.w(TAG, "onCreate: can't start an analytics session.");
        }
        PayAnalyticsFacade.sendPageRequest(tracker, "HomeTpa", "Screen");

        // Insert the fragment by replacing any existing fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the FragmentManager has already restored the fragment into
        // content_frame; reusing it avoids adding a second one on top. On first creation
        // savedInstanceState is null and a new fragment is committed.
        Fragment existing = savedInstanceState != null ? fragmentManager.findFragmentById(R.id.content_frame) : null;
        if (existing instanceof HomeTpaFragment) {
            myFragment = (HomeTpaFragment) existing;
        } else {
            myFragment = new HomeTpaFragment();
            fragmentManager.beginTransaction().replace(R.id.content_frame, myFragment).commit();
        }

        // Marks the first navigation drawer entry as the current screen.
        drawerList.setItemChecked(0, true);
    }

    /**
     * Refreshes the employee label each time the screen becomes visible, picking up a name chosen
     * elsewhere while it was stopped.
     */
    @Override
    protected void onStart() {
        super.onStart();
        myFragment.updateEmployee();
    }

    /**
     * Coming back after being stopped clears the amount, running total and external invoice data,
     * so the next sale does not reuse a previous invoice.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        myFragment.reset();
    }

    /**
     * Keypad buttons call this with themselves; their label text (a digit, the clear key or the
     * plus key) is what the fragment interprets.
     */
    public void buttonPress(View v) {
        final String value = "" + ((Button) v).getText();
        myFragment.buttonPress(value);
    }

    public void onOkClick(View v) {
        myFragment.onOkClick(v);
    }

    /**
     * Result of EmployeeDialog: the name is persisted first so later lookups by updateEmployee and
     * createTransaction see it, then shown.
     */
    @Override
    public void onDialogPositiveClick(String name) {
        SaveVariablesUtils.storeEmployeeName(this, name);
        myFragment.setEmployee(name);
    }

    /**
     * Flips between stamp and no-stamp; any title other than ab_stamp moves to the stamp state.
     * onOptionsItemSelected only calls it after ruling out the disabled state.
     */
    private void toggleMenuItem() {
        Log.v(TAG, "toggleMenuItem ");
        if (stampMenuItemValid()) {
            if (getString(R.string.ab_stamp).equals(stampMenuItem.getTitle())) {
                showNotStamp();
            } else {
                showStamp();
            }
        }
    }

    /**
     * Stamp state: isStampShown becomes true, so the next transaction is created with the stamp
     * flag set.
     */
    private void showStamp() {
        if (stampMenuItemValid()) {
            stampMenuItem.setVisible(true);
            stampMenuItem.setIcon(R.drawable.ab_carimbo);
            stampMenuItem.setTitle(R.string.ab_stamp);
        }
    }

    private void showNotStamp() {
        if (stampMenuItemValid()) {
            stampMenuItem.setVisible(true);
            stampMenuItem.setIcon(R.drawable.ab_no_carimbo);
            stampMenuItem.setTitle(R.string.ab_stamp_no);
        }
    }

    /**
     * Disabled state: the amount is below the punch-card minimum, and tapping the item only shows
     * a toast.
     */
    @RunOnUiThread
    private void showStampDisable() {
        if (stampMenuItemValid()) {
            stampMenuItem.setVisible(true);
            stampMenuItem.setIcon(R.drawable.ab_carimbo_disabled);
            stampMenuItem.setTitle(R.string.ab_stamp_disable);
        }
    }

    /**
     * Uses a plain null check rather than stampMenuItemValid; once the gone title is set,
     * stampMenuItemValid returns false and showStamp, showNotStamp and showStampDisable leave the
     * item hidden.
     */
    @RunOnUiThread
    private void showStampGone() {
        if (stampMenuItem != null) {
            stampMenuItem.setVisible(false);
            stampMenuItem.setTitle(R.string.ab_stamp_gone);
        }
    }

    /**
     * True when the item exists and is not in the gone state.
     */
    private boolean stampMenuItemValid() {
        return stampMenuItem != null && !getString(R.string.ab_stamp_gone).equals(stampMenuItem.getTitle());
    }

    /**
     * True only in the stamp state; this value is sent as the stamp flag in createTransaction.
     */
    private boolean isStampShown() {
        return stampMenuItem != null && getString(R.string.ab_stamp).equals(stampMenuItem.getTitle());
    }

    /**
     * Keypad calculator. price holds the operand being typed and priceCumulative the running
     * total, both in cents; every change goes through showPrice, which renders the amount, syncs
     * the stamp item and sets the OK button's role.
     */
    public static class HomeTpaFragment extends Fragment {

        private TextView tv_price;
        private Button button_OK;
        private TextView balance_title;
        private TextView tv_employee;

        /**
         * Sum in cents built by plus(); while above zero the OK button is shown as equal.
         */
        private int priceCumulative = 0;
        /**
         * Cents currently typed, e.g. keys 1,2,3,4 give 1234, shown as 12.34. plus() and equal()
         * set it to the total only for the duration of showPrice.
         */
        private int price = 0;
        volatile boolean inited = false;

        /**
         * Set only from the launching intent; reset() replaces it with an empty string.
         */
        private String invoiceId;
        /**
         * Limits the loyalty-config reload to one try per failing transaction: getConfigLoyalty
         * sets it before retrying, and each createTransaction failure clears it.
         */
        private boolean triedToGetConfig = false;
        /**
         * True while a transaction request is in progress; buttonPress ignores keys while it is
         * set.
         */
        private boolean waiting = false;
        /**
         * Decoded from the launching intent and forwarded to PaymentMethods; left empty when the
         * extra is absent or cannot be decoded.
         */
        private String url_confirm = "";
        private String url_cancel = "";

        /**
         * Inflates the shared home_tpa layout and shows only the employee and keypad sections,
         * hiding the PIN section.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View v = inflater.inflate(R.layout.home_tpa, container, false);
            tv_price = (TextView) v.findViewById(R.id.balance);

            button_OK = (Button) v.findViewById(R.id.btn_ok);

            balance_title = (TextView) v.findViewById(R.id.balance_title);
            tv_employee = (TextView) v.findViewById(R.id.employee);

            v.findViewById(R.id.ll_employee).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ll_home_tpa_1).setVisibility(View.VISIBLE);
            v.findViewById(R.id.ll_pin).setVisibility(View.GONE);

            return v;
        }

        /**
         * Decides between an externally requested payment and a blank keypad, then fills the title
         * and employee name in both cases.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.v(TAG, "onCreate");

            final Intent i = getActivity().getIntent();
            // Runs only on first creation and only when all four extras are present, so recreating
            // the fragment does not start the same transaction again.
            if (savedInstanceState == null && i != null && i.hasExtra("amount") && i.hasExtra("INVOICE_ID") && i.hasExtra("URL_CONFIRM") && i.hasExtra("URL_CANCEL")) {
                new Base32();

                invoiceId = i.getStringExtra("INVOICE_ID");
                try {
                    Log.v(TAG, "onCreate: external: confirm: " + i.getStringExtra("URL_CONFIRM"));
                    // The extra is decoded and the bytes read as UTF-8; on any failure the URL
                    // stays as it was.
                    url_confirm = new String(Base32.decode(i.getStringExtra("URL_CONFIRM")), "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "url confirm", e);
                }

                try {
                    Log.v(TAG, "onCreate: external: cancel: " + i.getStringExtra("URL_CANCEL"));
                    url_cancel = new String(Base32.decode(i.getStringExtra("URL_CANCEL")), "UTF-8");
                } catch (Exception e) {
                    Log.e(TAG, "url confirm", e);
                }

                try {
                    // The amount extra is read as an integer in cents, e.g. "1250" for 12.50; a
                    // non-numeric value becomes 0, which createTransaction then checks against the
                    // minimum.
                    price = Integer.parseInt((i.getStringExtra("amount")));
                } catch (NumberFormatException e) {
                    Log.e(TAG, "amount", e);
                    price = 0;
                }
                Log.v(TAG, "onCreate: external: "
                        + invoiceId
                        + "  price: " + price
                        + "  confirm: " + url_confirm
                        + "  cancel: " + url_cancel);
                priceCumulative = 0;
                showPrice();
                // The external flow goes straight to the transaction request without waiting for
                // the OK button.
                createTransaction(price);
            } else {
                price = 0;
                priceCumulative = 0;
                showPrice();
            }

            balance_title.setText(R.string.value_to_pay);
            tv_employee.setText(SaveVariablesUtils.getEmployeeName(getActivity()));
        }

        public HomeTpaFragment() {

        }

        /**
         * Renders price as currency, sizes the text by its length, updates the stamp item, and
         * switches the OK button between equal (grey) and continue (blue).
         */
        public void showPrice() {

            // Cents to currency units, e.g. 1234 / 100 = 12.34; division by 100 always terminates,
            // so BigDecimal.divide needs no rounding mode here.
            final String priceString = BigDecimalUtils.balanceFormat(getActivity(), new BigDecimal(price).divide(new BigDecimal("100")));

            tv_price.setTextSize(TypedValue.COMPLEX_UNIT_PX, PayUtils.getBalanceAmountTextSize(getActivity(), priceString.length()));

            tv_price.setText(priceString);

            // Moves to the stamp state automatically when the amount reaches the punch-card
            // minimum, unless it is already shown or the user has toggled it; an amount that drops
            // below the minimum while stamped returns it to disabled. With a 5.00 minimum, keys
            // 5,0,0 give 0.05 and 0.50 (unchanged) and then 5.00 (stamp).
            if (!((HomeTpa) getActivity()).isStampShown() && showStamp(price) && !((HomeTpa) getActivity()).userChangeStampOnActionBar) {
                ((HomeTpa) getActivity()).showStamp();
            } else if (((HomeTpa) getActivity()).isStampShown() && !showStamp(price)) {
                ((HomeTpa) getActivity()).showStampDisable();
            }

            // OK is usable only with a non-zero amount, whether typed or a total shown by plus or
            // equal.
            button_OK.setEnabled(price > 0);

            // A running total means plus was pressed, so OK acts as equal; otherwise it continues
            // to payment.
            if (priceCumulative > 0) {
                button_OK.setText(R.string.k_equal);
                button_OK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_xxlarge));
                button_OK.setBackgroundResource(R.drawable.btn_grey);
            } else {
                button_OK.setText(R.string.dialog_continuing);
                button_OK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
                button_OK.setBackgroundResource(R.drawable.btn_blue);
            }
        }

        /**
         * True when value in cents, divided by 100, is not below the stored punch-card minimum,
         * e.g. 500 against 5.00 is true and 499 is false; a NullPointerException during the
         * comparison gives false.
         */
        public boolean showStamp(int value) {
            boolean showStamp = true;
            try {
                showStamp = !(BigDecimalUtils.less(new BigDecimal(value).divide(new BigDecimal("100")), new BigDecimal("" + SaveVariablesUtils.getPfMinValue(getActivity()))));
                Log.v(TAG, "showStamp: " + showStamp + "  value: " + value);
            } catch (NullPointerException e) {
                Log.w(TAG, "showStamp: ", e);
                showStamp = false;
            }
            return showStamp;
        }

        /**
         * Same test as showStamp(int), but on the amount text currently displayed, parsed back to
         * a BigDecimal, so a total shown by plus counts too.
         */
        public boolean showStamp() {
            boolean showStamp = true;
            try {
                showStamp = !(BigDecimalUtils.less(BigDecimalUtils.convertStringToBigDecimal(tv_price.getText().toString()), new BigDecimal("" + SaveVariablesUtils.getPfMinValue(getActivity()))));
                Log.v(TAG, "showStamp: " + showStamp + "  value: " + tv_price.getText().toString());
            } catch (NullPointerException e) {
                Log.w(TAG, "showStamp: ", e);
                showStamp = false;
            }
            return showStamp;
        }

        public void setEmployee(String employee) {
            tv_employee.setText(employee);
        }

        /**
         * Converts the cents total to currency, checks it against the TPA minimum, and sends it
         * with the shop id, employee name (empty becomes null), stamp flag and invoice id. On
         * success the result is serialized and PaymentMethods is opened; each failure shows a
         * dialog.
         */
        @Background
        private void createTransaction(final int totalToPay) {

            final int shopId = SaveVariablesUtils.getShopId(getActivity());
            String employeeNameTmp = SaveVariablesUtils.getEmployeeName(getActivity());
            final String employeeName;
            if (TextUtils.isEmpty(employeeNameTmp)) {
                employeeName = null;
            } else {
                employeeName = employeeNameTmp;
            }

            // Stays null when the minimum cannot be read, which sends the request to the error
            // branch below.
            BigDecimal minVal = null;

            try {
                minVal = new BigDecimal(SaveVariablesUtils.getTpaMinValue());
            } catch (Exception e) {
                // left null when the minimum value can't be read
            }

            BigDecimal bd = null;

            try {
                bd = new BigDecimal(totalToPay).divide(new BigDecimal("100"));
            } catch (Exception e) {
                // left null when the amount can't be converted
            }

            SuccessfulTransactionObject stObj = null;
            // The request is sent only when the amount is at least the minimum, e.g. a 1.00
            // minimum rejects 50 cents with an error dialog and no network call.
            if (minVal != null && bd != null && !(BigDecimalUtils.less(bd, minVal))) {
                // Disables OK and blocks keypad input for the duration of the call; the finally
                // block lifts both whatever the outcome.
                waitingForApi(true);
                try {
                    stObj = MyPtPay.createTransaction(getActivity(), bd, getString(R.string.currency_eur_service), shopId, employeeName, ((HomeTpa) getActivity()).isStampShown(), invoiceId);
                    Log.v(this, "createTransaction: valid");
                    final String stString = SuccessfulTransactionObject.convertSuccessfulTransactionToJson(stObj);
                    goToPaymentsPick(stString);
                } catch (InterruptedIOException e) {
                    Log.w(TAG, "createTransaction: not valid: reason: timeout");
                    error(getString(R.string.error_timeout));
                    triedToGetConfig = false;
                } catch (MinValueTpaException e) {
                    Log.w(TAG, "createTransaction: is not valid: min value problem ");
                    GeneralDialog.newInstance(getString(R.string.home_tpa_min_value,
                            BigDecimalUtils.balanceFormatWithDefaultCurrency(getActivity(), SaveVariablesUtils.getTpaMinValue())), e.getErrorObj())
                            .show(getActivity().getFragmentManager(), "GeneralDialog");
                    triedToGetConfig = false;
                } catch (DeattachMobileTpaException e) {
                    Log.w(TAG, "createTransaction: is not valid: deattachMobile problem ");
                    deattachMobileDialog(getString(R.string.error_20013));
                    triedToGetConfig = false;
                } catch (BusErrorException e) {
                    Log.w(TAG, "createTransaction: is not valid: token");
                    busErrorDialog();
                    triedToGetConfig = false;
                } catch (InvalidParameterException e) {
                    Log.w(TAG, "createTransaction: is not valid: InvalidParameterException: " + e.getErrorObj().getParameter());
                    // For this parameter the loyalty config is reloaded and the same amount
                    // retried once; if it fails the same way again, triedToGetConfig is already
                    // set and the error dialog is shown instead.
                    if ("punch_card_program_id".equals(e.getErrorObj().getParameter())) {
                        if (!triedToGetConfig)
                            getConfigLoyalty(totalToPay);
                        else {
                            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                                    .show(getActivity().getFragmentManager(), "GeneralDialog");
                        }
                    } else {
                        GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                                .show(getActivity().getFragmentManager(), "GeneralDialog");
                    }
                    triedToGetConfig = false;
                } catch (PayException e) {
                    Log.w(TAG, "createTransaction: is not valid: default ");
                    // Error code -1 gets a fixed message instead of the exception's own text.
                    if (e.getErrorObj().getCode() == -1) {
                        GeneralDialog.newInstance("Modo Caixa indisponível.", e.getErrorObj())
                                .show(getActivity().getFragmentManager(), "GeneralDialog");
                    } else {
                        GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                                .show(getActivity().getFragmentManager(), "GeneralDialog");
                    }
                    triedToGetConfig = false;
                } catch (IOException e) {
                    Log.e(TAG, "IOException ", e);
                    // Tells a missing network connection apart from other I/O failures so each
                    // gets its own dialog.
                    if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                        errorNoConnection();
                    } else {
                        error(getString(R.string.no_connection_2));
                    }
                    triedToGetConfig = false;
                } catch (Exception e) {
                    Log.e(TAG, "Error creating transaction", e);
                    error(getString(R.string.no_connection_2));
                    triedToGetConfig = false;
                } finally {
                    waitingForApi(false);
                }
            } else {
                error(getString(R.string.home_tpa_min_value, BigDecimalUtils.balanceFormatWithDefaultCurrency(getActivity(), minVal)));
            }
        }

        /**
         * Fetches the loyalty config, stores it in PayApp, refreshes the drawer, sets the stamp
         * item to gone or disabled from the stored pfId, then retries createTransaction with the
         * same amount; failures only show a dialog.
         */
        @Background
        private void getConfigLoyalty(final int totalToPay) {

            Log.d(TAG, "getConfigLoyalty");
            // Set before the retry so a repeated punch_card_program_id failure in
            // createTransaction shows its error instead of looping back here.
            triedToGetConfig = true;
            try {

                ConfigObject.LoyaltyObject loyaltyObject = MyPtPay.getConfigLoyalty(getActivity());
                Log.v(TAG, "getConfigLoyalty: is valid");
                PayApp.INSTANCE.setLoyaltyObject(getActivity(), loyaltyObject);

                refreshNavigationDrawer();

                // The pfId is read again after storing the new config to decide between hiding and
                // disabling the stamp item.
                if (TextUtils.isEmpty(SaveVariablesUtils.getPfId(getActivity()))) {
                    ((HomeTpa) getActivity()).showStampGone();
                } else {
                    ((HomeTpa) getActivity()).showStampDisable();
                }

                createTransaction(totalToPay);
            } catch (InterruptedIOException e) {
                Log.w(TAG, "getConfigLoyalty: not valid: reason: timeout");
                error(getString(R.string.error_timeout));
            } catch (PayException e) {
                Log.w(TAG, "getConfigLoyalty: not valid: reason: default");
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj())
                        .show(getActivity().getFragmentManager(), "GeneralDialog");
            } catch (IOException e) {
                Log.e(TAG, "getConfigLoyalty: IOException ", e);

                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                } else {
                    error(getString(R.string.no_connection_2));
                }
            } catch (Exception e) {
                Log.e(TAG, "getConfigLoyalty: Exception: ", e);
                error(getString(R.string.no_connection_2));
            }
        }

        @RunOnUiThread
        private void errorNoConnection() {
            new MarshmallowAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.no_connection_2)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        }

        /**
         * Passes the serialized transaction and both URLs, empty for keypad sales, to
         * PaymentMethods.
         */
        @RunOnUiThread
        private void goToPaymentsPick(String json) {
            // go to the payments pick
            startActivity(new Intent(getActivity(), PaymentMethods.class).putExtra("JSON", json)
                    .putExtra("URL_CONFIRM", url_confirm)
                    .putExtra("URL_CANCEL", url_cancel));
        }

        @RunOnUiThread
        private void error(final String msg) {
            new MarshmallowAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create()
                    .show();
        }

        /**
         * Error dialog whose OK button logs the user out through PayUtils.logout.
         */
        @RunOnUiThread
        private void deattachMobileDialog(final String msg) {
            new MarshmallowAlertDialogBuilder(getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            PayUtils.logout(getActivity());
                        }
                    })
                    .create()
                    .show();
        }

        @RunOnUiThread
        private void busErrorDialog() {
            PayUtilsDialog.busErrorDialog(getActivity()).show();
        }

        /**
         * Gates keypad input through waiting and the OK button together; a later showPrice sets
         * the button again from price alone.
         */
        @RunOnUiThread
        private void waitingForApi(boolean bool) {
            waiting = bool;
            button_OK.setEnabled(!bool);
        }

        @RunOnUiThread
        private void refreshNavigationDrawer() {
            ((HomeTpa) getActivity()).refreshNavigationDrawer();
        }

        /**
         * Ignores every key while a request is running. Clear resets, plus adds to the total, and
         * any other label is parsed as a digit; labels that are not numbers are logged and
         * dropped.
         */
        public void buttonPress(final String value) {
            if (!waiting) {
                try {
                    if (getString(R.string.k_c).equals(value)) {
                        reset();
                    } else if (getString(R.string.k_plus).equals(value)) {
                        plus();
                    } else {
                        onNumber(Integer.parseInt(value));
                    }
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Not a number: " + value);
                }
            }
        }

        /**
         * Clears the amount, total, invoice data and the user's stamp choice, and sets the stamp
         * item to disabled; a hidden item stays hidden because showStampDisable checks
         * stampMenuItemValid.
         */
        public void reset() {
            ((HomeTpa) getActivity()).userChangeStampOnActionBar = false;
            ((HomeTpa) getActivity()).showStampDisable();
            price = 0;
            priceCumulative = 0;
            invoiceId = "";
            url_confirm = "";
            url_cancel = "";
            showPrice();
        }

        private void onNumber(int n) {
            // Overflow guard for price * 10 + n: with MAX_VALUE 2147483647 and n = 7, (2147483647
            // - 7) / 10 = 214748364, so 214748364 becomes 2147483647, while 214748365 is left
            // unchanged and the digit is ignored.
            if (price <= (Integer.MAX_VALUE - n) / 10) {
                price = price * 10 + n;
                showPrice();
            }
        }

        /**
         * Adds the typed operand to the total (skipped when it would overflow), shows the total by
         * setting price to it for showPrice, then clears price for the next operand. Typing 500
         * and plus shows 5.00 with price back to 0; typing 250 then shows 2.50 and OK reads equal.
         */
        private void plus() {
            if (price <= Integer.MAX_VALUE - priceCumulative) {
                priceCumulative = priceCumulative + price;
            }

            price = priceCumulative;
            showPrice();
            price = 0;
        }

        /**
         * Same sum as plus(); onOkClick calls it when the button reads equal and then relabels the
         * button as continue. After 5.00 + 2.50 equal, the total is 750 and price is 0.
         */
        private void equal() {
            if (price <= Integer.MAX_VALUE - priceCumulative) {
                priceCumulative = priceCumulative + price;
            }

            price = priceCumulative;
            showPrice();
            price = 0;
        }

        /**
         * The current button label decides the role: equal folds the operand into the total,
         * continue starts the transaction.
         */
        public void onOkClick(View v) {
            // "Equal" is shown in the button
            if (button_OK.getText().toString().equalsIgnoreCase(getString(R.string.k_equal))) {
                equal();
                button_OK.setBackgroundResource(R.drawable.btn_blue);
                button_OK.setText(R.string.dialog_continuing);
                button_OK.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
            } else {
                // With no running total the typed amount is sent; after equal price is 0 and the
                // total alone is sent, e.g. 750 cents for 7.50.
                if (price > 0) {
                    createTransaction(price + priceCumulative);
                } else if (priceCumulative > 0) {
                    createTransaction(priceCumulative);
                } else {
                    Log.v(TAG, "onOkClick: this should not happen: price is 0: button is enabled: " + v.isEnabled());
                }
            }
        }

        /**
         * Reads the stored employee name again; onStart relies on this to show a name changed
         * while the screen was stopped.
         */
        public void updateEmployee() {
            tv_employee.setText(SaveVariablesUtils.getEmployeeName(getActivity()));
        }

        /**
         * With stored employee names the Employee activity is opened; with none, EmployeeDialog
         * asks for a name, which returns through HomeTpa.onDialogPositiveClick.
         */
        public void actionBarEmployee() {
            String[] employees = SaveVariablesUtils.getEmployeeNameList(getActivity()).toArray(new String[]{});
            if (employees != null && employees.length > 0) {
                startActivity(new Intent(getActivity(), Employee.class));
            } else {
                new EmployeeDialog().show(getActivity().getFragmentManager(), "EmployeeDialog");
            }
        }
    }
}
