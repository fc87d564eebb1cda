/*
 * Shows a punch card so the user can subscribe to it or edit it, and lets them cancel an existing
 * subscription. onCreate reads the card from the "JSON" intent extra and picks a light or dark
 * toolbar theme from the "COLOUR" extra. It then hands button setup and detail loading to
 * subclasses through setButtons and getPunchCardDetail. fillView appends rows to ll_fields
 * according to the card's program type, turning server-described fields into input views. Removal
 * runs remove click, then a confirm dialog, then cancelSubscription; an expired session opens Pin
 * with request code 24, and a successful result from it retries the cancellation.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.LoyaltyFieldsAndViews;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;
import pt.sapo.android.paysdk.utils.LoyaltyFieldType;
import pt.sapo.android.paysdk.utils.MyLoyaltyTextView;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public abstract class PunchCardSubscribeAndEdit extends PayActivity {

    /**
     * Tag attached to every log line written by this class.
     */
    private static String TAG = PunchCardSubscribeAndEdit.class.getSimpleName();

    /**
     * Container for all generated rows; every fill path appends to it in display order.
     */
    private LinearLayout ll_fields;
    /**
     * Set only by setFields and setDefaults, so it stays null for PF_PUNCH, the pending-client
     * message and unknown program types.
     */
    protected EditText et_card_num;
    /**
     * Assigned only by addCheckbox, which runs in the PF_PUNCH and default-fields paths; the
     * setFields path never creates it, so it stays null there.
     */
    protected CheckBox checkBox;
    /**
     * Built only by setFields, with one entry per server field in the order pc.getFields() returns
     * them, each pairing the generated input view with its descriptor.
     */
    protected List<LoyaltyFieldsAndViews> listOfFields;
    private TextView tv_dialog;
    /**
     * Button containers looked up in onCreate; fillView's fallback branch hides ll_btn_2 and
     * ll_btn_3 for program types it does not recognise.
     */
    protected View ll_btn_2, ll_btn_3, ll_btn_2_edit;//PC
    /**
     * Parsed from the "JSON" extra in onCreate, which finishes the activity when parsing yields
     * null, so later methods use it without null checks.
     */
    protected PunchCardObject.PunchCardElementObject pc;
    protected LoyaltyAnonymus anonymous = LoyaltyAnonymus.UNDEFINED;
    protected JSONArray json = null;
    /**
     * Assigned only when showBarcodeNumber finds the card has a usable barcode number field; null
     * otherwise.
     */
    protected EditText et_barcode_number;

    /**
     * Taken from the toolbar's first child by position, so the toolbar layout must keep the
     * progress bar at index 0.
     */
    private ProgressBar toolbarSpinner;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // Cancelled or failed results from child activities are ignored.
        if (resultCode == RESULT_OK) {
            // Code 1 reloads the card detail. Code 24 is the request code cancelSubscription uses
            // for the Pin screen, so a successful PIN entry retries the cancellation.
            if (requestCode == 1) {
                getPunchCardDetail();
            } else if (requestCode == 24) {
                cancelSubscription();
            } else {
                Log.w(TAG, "onActivityResult: just not happen");
            }
        }
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Stays empty when there is no intent; the luminance and background steps below both work
        // from this value.
        String colour = "";
        if (getIntent() != null) {
            colour = getIntent().getStringExtra("COLOUR");
        }
        float luminance = PayUtils.luminanceOption1(colour);
        // A luminance under 0.5 selects the dark toolbar theme. setTheme has to run before
        // setContentView so the inflated layout picks the theme up.
        if (luminance < 0.5) {
            setTheme(R.style.PayActionBar_PC_Detail_Dark);
            Log.v(TAG, "onCreate: PayActionBar_PC_Detail_Dark ");
        } else {
            setTheme(R.style.PayActionBar_PC_Detail_Light);
            Log.v(TAG, "onCreate: PayActionBar_PC_Detail_Light ");
        }

        setContentView(R.layout.punch_card_subscribe);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must run after setSupportActionBar and the layout inflation above, because startProgress
        // and stopProgress rely on this reference.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (!TextUtils.isEmpty(colour)) {
            Log.v(TAG, "onCreate: colour AB: " + colour);
            // The colour is normalised by PayUtils.getColour before Color.parseColor, which throws
            // IllegalArgumentException on a string it cannot parse.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PayUtils.getColour(colour))));
        }

        tv_dialog = (TextView) findViewById(R.id.tv_dialog);
        ll_btn_2 = findViewById(R.id.ll_btn_2);
        ll_btn_3 = findViewById(R.id.ll_btn_3);
        ll_btn_2_edit = findViewById(R.id.ll_btn_2_edit);
        ll_fields = (LinearLayout) findViewById(R.id.ll_fields);

        pc = PunchCardObject.convertJsonToPunchCardElement(getIntent().getStringExtra("JSON"));
        if (pc == null) {
            // Returning here keeps setButtons and getPunchCardDetail from ever running with a null
            // card.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setTitle(pc.getTitle());
        Log.d(TAG, "onCreate: type: " + pc.getProgramType());
        Log.v(TAG, "onCreate: " + pc.printSimple());

        // Buttons are configured before the subclass loads the detail.
        setButtons();
        getPunchCardDetail();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isDone = false;
        switch (item.getItemId()) {
            // The Up arrow reports a cancelled result and then behaves like the back button.
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                onBackPressed();
                isDone = true;
                break;
            }
            default:
                isDone = super.onOptionsItemSelected(item);
                break;
        }
        return isDone;
    }

    /**
     * Implemented by subclasses to load the card detail; also re-invoked when the activity started
     * with request code 1 returns OK.
     */
    protected abstract void getPunchCardDetail();

    protected abstract void setButtons();


    /**
     * Chooses the layout by program type. PF_SIMPLE_ADD and SC render server fields when the card
     * has at least one, otherwise fixed default rows, and then possibly a barcode row. PF_PUNCH
     * shows terms and conditions, and SC_PROPOSAL_PENDING_CLIENT shows only a message naming the
     * merchant.
     */
    @RunOnUiThread
    protected void fillView() {
        switch (pc.getProgramType()){
            case PF_SIMPLE_ADD:
            case SC: {
                if (pc.getFields() != null && pc.getFields().length > 0) {
                    setFields();
                } else {
                    setDefaults();
                }
                showBarcodeNumber();
                break;
            }
            case PF_PUNCH:{
                setPunch();
                break;
            }
            case SC_PROPOSAL_PENDING_CLIENT: {
                tv_dialog.setVisibility(View.VISIBLE);
                ll_fields.setVisibility(View.GONE);
                tv_dialog.setText(getString(R.string.pc_card_dialog_msg_pending_client, pc.getMerchantName()));
                break;
            }
            // An unrecognised type leaves no rows and hides two of the button containers.
            default:{
                Log.w(TAG, "fillView: this should not happen: " + pc.getProgramType());
                ll_btn_2.setVisibility(View.GONE);
                ll_btn_3.setVisibility(View.GONE);
                break;
            }
        }
    }

    protected void showBarcodeNumber() {

        // All three conditions must hold: the card has a barcode, a non-empty barcode type, and
        // the barcode-number field flag.
        if (pc.isHasBarcode() && !TextUtils.isEmpty(pc.getBarcodeType()) && pc.isHasFieldBarcodeNumber()) {
            et_barcode_number = addLineBarcode();
        } else {
            Log.v(TAG, "showBarcodeNumber: not valid or does not have it: " + pc.printBarcode());
        }
    }


    private void setPunch() {
        Log.v(TAG, "setPunch");
        tv_dialog.setVisibility(View.GONE);
        ll_fields.setVisibility(View.VISIBLE);
        addLine(R.string.pc_card_tc_title, pc.getTitle());
        addLine(R.string.pc_card_tc_merchant, pc.getMerchantName());
        // String concatenation turns the numeric punch count into text for the row.
        addLine(R.string.pc_card_tc_num_stamp, "" + pc.getTotalNumberPunchesEvents());
        // The required amount is formatted as a balance with the euro currency string.
        addLine(R.string.pc_card_tc_min_value, BigDecimalUtils.balanceFormat(this, pc.getRequiredValueToPunch(), getString(R.string.currency_eur)));
        addLine(R.string.pc_card_tc_bonus, pc.getRewardDescription());
        addLine(R.string.pc_card_tc_stamp, pc.getTermsAndConditions());
        addLine(R.string.pc_card_tc_date, PayUtils.getDateFormatPcForTC(pc.getExpirationDate()));
        addCheckbox();
    }

    protected void setFields() {
        Log.v(TAG, "setFields");
        tv_dialog.setVisibility(View.GONE);
        ll_fields.setVisibility(View.VISIBLE);
        // The card number row always comes first, followed by one row per server field.
        et_card_num = addLineCardNumber();
        listOfFields = new ArrayList<>();
        PunchCardObject.FieldsObject[] fields = pc.getFields();
        for (PunchCardObject.FieldsObject f : fields) {
            // The field's type string decides which kind of input view is created; the name and
            // possible values are only used by list-type fields.
            View v = getTypeEnum(f.getType(), f.getName(), f.getPossibleValues());
            listOfFields.add(new LoyaltyFieldsAndViews(v, f));
            addLine(f.getName(), v);
        }
    }

    private void setDefaults() {
        Log.v(TAG, "setDefaults");
        tv_dialog.setVisibility(View.GONE);
        ll_fields.setVisibility(View.VISIBLE);
        et_card_num = addLineCardNumber();
        addLine(R.string.pc_card_tc_title, pc.getTitle());
        addLine(R.string.pc_card_tc_merchant, pc.getMerchantName());
        // Title and merchant are always shown; reward, terms and expiration rows are added only
        // when their text is non-empty.
        if (!TextUtils.isEmpty(pc.getRewardDescription()))
            addLine(R.string.pc_card_tc_bonus, pc.getRewardDescription());
        if (!TextUtils.isEmpty(pc.getTermsAndConditions()))
            addLine(R.string.pc_card_tc_stamp, pc.getTermsAndConditions());
        if (!TextUtils.isEmpty(pc.getExpirationDate()))
            addLine(R.string.pc_card_tc_date, PayUtils.getDateFormatPcForTC(pc.getExpirationDate()));

        addCheckbox();
    }

    private void addLine(int title, String text) {
        addLine(getString(title), text);
    }

    private void addLine(String title, String text) {
        // Every row inflates the same item layout, using text1 for the label and text2 for the
        // value. It is inflated without a parent and then added to ll_fields.
        View v = LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
        ((TextView) v.findViewById(android.R.id.text1)).setText(title);
        ((TextView) v.findViewById(android.R.id.text2)).setText(text);
        ll_fields.addView(v);
    }

    private void addCheckbox() {
        Log.v(TAG, "addCheckbox: " + getResources().getDimension(R.dimen.padding_size_small));
        checkBox = new CheckBox(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // getDimension returns pixels, which the int cast truncates before they become the top
        // margin.
        params.setMargins(0, (int) getResources().getDimension(R.dimen.padding_size_small), 0, 0);
        checkBox.setLayoutParams(params);
        checkBox.setTextColor(getResources().getColor(android.R.color.black));
        checkBox.setText(R.string.pc_tc_authorize);
        // Authorisation starts out checked.
        checkBox.setChecked(true);
        // COMPLEX_UNIT_PX is used because getDimension has already converted the dimension to
        // pixels, so the size is not scaled a second time.
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        ll_fields.addView(checkBox);
    }

    /**
     * Attaches an input view under a row. List views hide the label because they receive the field
     * name in their own constructor. Checkboxes hide the label and use the title as their own
     * text. Every other view shows the title above it, and the value text is always hidden.
     */
    private void addLine(String title, View editView) {

        ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
        if(editView instanceof MyLoyaltyTextView){
            v.findViewById(android.R.id.text1).setVisibility(View.GONE);
        } else if(editView instanceof CheckBox){
            v.findViewById(android.R.id.text1).setVisibility(View.GONE);
            ((CheckBox) editView).setText(title);
        } else {
            ((TextView) v.findViewById(android.R.id.text1)).setText(title);
        }
        v.findViewById(android.R.id.text2).setVisibility(View.GONE);
        v.addView(editView);

        ll_fields.addView(v);
    }

    /**
     * The card-number row is a plain text input labelled by the card-number string; the returned
     * EditText is kept in et_card_num.
     */
    private EditText addLineCardNumber() {
        EditText et = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        et.setTextColor(getResources().getColor(android.R.color.black));
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
        ((TextView) v.findViewById(android.R.id.text1)).setText(R.string.pc_card_number);
        v.findViewById(android.R.id.text2).setVisibility(View.GONE);
        v.addView(et);
        ll_fields.addView(v);
        return et;
    }

    /**
     * Built like the card-number row but with the barcode-number label, and no text colour is set
     * on the field.
     */
    private EditText addLineBarcode() {
        EditText et = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        et.setLayoutParams(params);
        et.setInputType(InputType.TYPE_CLASS_TEXT);
        ViewGroup v = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
        ((TextView) v.findViewById(android.R.id.text1)).setText(R.string.pc_card_barcode_number);
        v.findViewById(android.R.id.text2).setVisibility(View.GONE);
        v.addView(et);
        ll_fields.addView(v);
        return et;
    }

    /**
     * The server type string becomes a LoyaltyFieldType. If that lookup throws, the field falls
     * back to STRING and gets a plain text input. SHORT_DATE and DATE share the datetime input
     * class, and LONG, DOUBLE and INT share the number class.
     */
    private View getTypeEnum(String type, String name, String[] possibleValues) {

        LoyaltyFieldType typeEnum;
        try {
            typeEnum = LoyaltyFieldType.getSessionStatusType(type);
        } catch (Exception e) {
            typeEnum = LoyaltyFieldType.STRING;
        }
        View editText = null;
        switch (typeEnum) {
            case SHORT_DATE:
            case DATE:
                editText = getEditText(InputType.TYPE_CLASS_DATETIME);
                break;
            case ENUM_SINGLE:
                // Single and multiple selection both use MyLoyaltyTextView and differ only in the
                // isSingle flag.
                editText = getList(name, possibleValues, true);
                break;
            case ENUM_MULTIPLE:
                editText = getList(name, possibleValues, false);
                break;
            case BOOLEAN:
                // BOOLEAN fields become a checkbox whose label is set later by addLine.
                editText = getCheckBox();
                break;
            case LONG:
            case DOUBLE:
            case INT:
                editText = getEditText(InputType.TYPE_CLASS_NUMBER);
                break;
            case ENCRYPTED:
            case STRING:
                editText = getEditText(InputType.TYPE_CLASS_TEXT);
                break;
            default:
                editText = null;
                break;

        }
        return editText;
    }

    /**
     * Creates a full-width, black-text EditText with the given input type class.
     */
    private EditText getEditText(int typeClass) {
        EditText et = new EditText(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        et.setTextColor(getResources().getColor(android.R.color.black));
        et.setLayoutParams(params);
        et.setInputType(typeClass);
        return et;
    }

    private CheckBox getCheckBox() {
        CheckBox checkBox = new CheckBox(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        checkBox.setTextColor(getResources().getColor(android.R.color.black));
        checkBox.setLayoutParams(params);
        return checkBox;
    }

    /**
     * The list view receives the field name and its allowed values, and is laid out at full width.
     */
    private MyLoyaltyTextView getList(String name , String[] possibleValues, boolean isSingle) {
        MyLoyaltyTextView v = new MyLoyaltyTextView(this, name, possibleValues, isSingle);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * Unsubscribes the card by its card id. On success it returns RESULT_OK with the template id
     * added as the "id" extra on the launching intent, then finishes. Each failure leaves the
     * screen open: a timeout shows an error dialog, an expired session opens Pin, a PayException
     * shows its message and error object in a GeneralDialog, and anything else shows a generic
     * error.
     */
    @Background
    public void cancelSubscription() {
        Log.d(TAG, "cancelSubscription");
        try {
            PTPay.unSubscribePc(this, pc.getCardId());
            Log.v(TAG, "unSubscribePc: cards list is valid");
            setResult(RESULT_OK, getIntent().putExtra("id", pc.getTemplateId()));
            finish();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: pin");
            // The Pin screen is told not to go to the dashboard, and request code 24 makes
            // onActivityResult call this method again after a successful PIN entry.
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 24);
        } catch (PayException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            // Any other failure is logged and reported to the user; the screen stays open.
            Log.e(TAG, "Exception: trying to get cards list", e);
            error(getString(R.string.error_19999));
        }
    }

    /**
     * Asks for confirmation using the card title. Only the positive button triggers
     * cancelSubscription; the back button has no listener, so it just closes the dialog.
     */
    @RunOnUiThread
    private void cancelConfirmDialog() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.pc_card_cancel_confirm_title)
                .setMessage(getString(R.string.pc_card_cancel_confirm_subtitle, pc.getTitle()))
                .setPositiveButton(R.string.dialog_confirm,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                cancelSubscription();
                            }
                        })
                .setNegativeButton(R.string.dialog_back, null)
                .create().show();
    }

    /**
     * Shows a dialog with a single OK button. It is marked to run on the UI thread because
     * cancelSubscription calls it from its background failure paths.
     */
    @RunOnUiThread
    protected void error(final String msg) {
        new MarshmallowAlertDialogBuilder(PunchCardSubscribeAndEdit.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    /**
     * Ends the screen with a cancelled result, the same as onLaterClick.
     */
    public void onCancelClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Removal always goes through the confirmation dialog before anything is sent.
     */
    public void onRemoveClick(View v) {
        cancelConfirmDialog();
    }

    public void onLaterClick(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the toolbar spinner; toolbarSpinner is assigned in onCreate, so this depends on
     * onCreate having run.
     */
    public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        toolbarSpinner.setVisibility(View.GONE);
    }
}
