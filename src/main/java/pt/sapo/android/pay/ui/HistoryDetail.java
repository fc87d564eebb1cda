/*
 * Shows the details of a list of payment movements, one per swipeable page, and lets the user
 * share the visible movement by email or refund it. onCreate parses the movement array from the
 * launching intent and hands it to HistoryDetailPagerAdapter, which re-serializes each movement
 * into the arguments of a HistoryDetailFragment; the fragment turns it into label/value rows for
 * HistoryDetailAdapter. The share and refund actions always act on
 * movements[viewPager.getCurrentItem()], and keep their inputs in the email and valueToRefund
 * fields. When the server rejects the session token, the Pin screen is started with request code 1
 * (share) or 14 (refund), and onActivityResult replays the same action with those stored fields.
 */
package pt.sapo.android.pay.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.adapter.ContactListAdapter;
import pt.sapo.android.pay.ui.adapter.HistoryDetailAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.dialog.InputPriceDialog;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.myenum.PaymentMethod;
import pt.sapo.android.pay.utils.myenum.PaymentStatus;
import pt.sapo.android.pay.utils.myenum.PaymentTypes;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ClientObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.UserIdObject;
import pt.sapo.android.paysdk.jsonobjects.MbObject;
import pt.sapo.android.paysdk.jsonobjects.MerchantObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class HistoryDetail extends PayActivity implements InputPriceDialog.NoticeDialogListener {

    /**
     * Shared by the activity and the static nested fragment as the tag for every log call.
     */
    private static String TAG = HistoryDetail.class.getSimpleName();

    private ViewPager viewPager;
    private HistoryDetailPagerAdapter historyDetailPagerAdapter;
    /**
     * Parsed from the intent's "JSON" extra in onCreate. The share, refund-click, dialog-confirm
     * and refund paths all index it with the pager's current position, so they assume it is
     * non-null and holds that position.
     */
    private MovementElementObject[] movements;

    /**
     * Set in onDialogPositiveClick and reset to null when the amount is rejected or the check
     * throws. refund() reads it, including the replay after PIN re-entry for request code 14, so a
     * replay reuses the last accepted amount.
     */
    private BigDecimal valueToRefund;
    /**
     * Set by shareDialog1 (the stored user email) or by sharedialog2 (the typed address). The
     * no-argument shareMovementsByEmail reads it, including the replay after PIN re-entry for
     * request code 1.
     */
    private String email;
    /**
     * Taken from the toolbar's first child in onCreate. startProgress and stopProgress toggle its
     * visibility.
     */
    private ProgressBar toolbarSpinner;

    /**
     * One pager page. Its ARG_OBJECT argument holds a single movement as JSON, written by
     * HistoryDetailPagerAdapter.getItem. The page rebuilds that movement and fills its list with
     * one HashMap per row, keyed by HistoryDetailAdapter.columnTags.
     */
    public static class HistoryDetailFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

        /**
         * Assigned in onCreateView, which runs before onActivityCreated, the method that sets its
         * adapter.
         */
        ListView list;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.history_detail_list, container, false);
            list = (ListView) rootView.findViewById(android.R.id.list);
            return rootView;
        }

        /**
         * Stays null when the argument is empty or parsing throws. getPrice reads it.
         */
        MovementElementObject json;

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle args = getArguments();
            // Any exception in the parsing and row building below lands in the outer catch. It is
            // only logged, and the list is left with no adapter.
            String jsonString = args.getString(ARG_OBJECT);
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    json = MovementObject.convertJsonToMovementElement(jsonString);
                    // True only for an amount strictly above zero. A null amount or a failed
                    // comparison leaves it false, so zero, negative and unreadable amounts are all
                    // treated as outgoing. For example, 5.00 gives true and -5.00 gives false.
                    boolean isIncomeMovement = false;
                    try {
                        isIncomeMovement = BigDecimalUtils.greater(json.getAmount(), BigDecimal.ZERO);
                    } catch (Exception e) {
                    }
                    // Stays null when the type string is null or is not a PaymentTypes constant
                    // name. Every later test written as "type == null || type != X" lets a null
                    // type through, while tests that need a specific type fail for it.
                    PaymentTypes type = null;
                    try {
                        type = PaymentTypes.valueOf(json.getType());
                    } catch (Exception e) {
                    }

                    // Most rows put a label in columnTags[0] and a value in [1]. Some also put a
                    // marker string in [2] ("invoice", "trans: src", "trans: dst") for the
                    // adapter.
                    List<HashMap<String, String>> myListData = new ArrayList<>();
                    HashMap<String, String> map;

                    // net amount
                    map = new HashMap<>();
                    // The first row is laid out differently from the rest: net amount in column 0,
                    // fee in 1, gross amount in 2, and MB entity and reference in 3 and 4 when
                    // present.
                    map.put(HistoryDetailAdapter.columnTags[0], BigDecimalUtils.balanceFormat(getActivity(),
                            json.getAmount_net(),
                            PayUtils.getCurrency(getActivity(), json.getCurrency())));

                    // fee
                    try {
                        // The fee is shown as an absolute value, so -0.35 displays as 0.35. A zero
                        // fee shows commission_zero. A null fee makes abs() throw, and the catch
                        // falls back to balance_default.
                        BigDecimal bd = json.getFee().abs();
                        if (BigDecimalUtils.equal(bd, BigDecimal.ZERO)) {
                            map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.commission_zero));
                        } else {
                            map.put(HistoryDetailAdapter.columnTags[1], BigDecimalUtils.balanceFormat(getActivity(),
                                    bd, PayUtils.getCurrency(getActivity(), json.getCurrency())));
                        }
                    } catch (Exception e) {
                        map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.balance_default));
                    }

                    // amount
                    map.put(HistoryDetailAdapter.columnTags[2], BigDecimalUtils.balanceFormat(getActivity(),
                            json.getAmount(),
                            PayUtils.getCurrency(getActivity(), json.getCurrency())));

                    MbObject mb = json.getMb();
                    // The MB entity and reference are added only for a pending movement, by
                    // comparing resource ids. Because of the short-circuit, the status is parsed
                    // here only when mb is non-null. An unknown or null status then throws into
                    // the outer catch.
                    if (mb != null && PaymentStatus.PENDING.getResId() == PaymentStatus.valueOf(json.getStatus()).getResId()) {
                        map.put(HistoryDetailAdapter.columnTags[3], mb.getEntity());
                        map.put(HistoryDetailAdapter.columnTags[4], PayUtils.refMbCodeFormat(mb.getRef()));
                    }
                    myListData.add(map);

                    map = new HashMap<>();
                    map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.state));
                    try {
                        // An unknown or null status falls back to the raw status string instead of
                        // a localized one.
                        map.put(HistoryDetailAdapter.columnTags[1], getString(PaymentStatus.valueOf(json.getStatus()).getResId()));
                    } catch (Exception e) {
                        map.put(HistoryDetailAdapter.columnTags[1], json.getStatus());
                    }
                    myListData.add(map);

                    ClientObject client = json.getClient();
                    // The client (invoice) row needs a named client, and the type must not be
                    // REFUND or USERTRANSF, nor an outgoing PAYMENT. A PAYMENT of 10 shows the
                    // client, while a PAYMENT of -10 does not and falls to the merchant row below.
                    if (client != null && (type == null || type != PaymentTypes.REFUND) &&
                            (type == null || type != PaymentTypes.PAYMENT || isIncomeMovement) &&
                            (type == null || type != PaymentTypes.USERTRANSF) && client.getName() != null) {
                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], client.getName());
                        map.put(HistoryDetailAdapter.columnTags[1], PayUtils.getNifFormat(client.getNif()));
                        map.put(HistoryDetailAdapter.columnTags[2], "invoice");
                        myListData.add(map);
                    }

                    String date = json.getDate();
                    // A negative time still adds the date and time rows, but as labels with no
                    // value.
                    long miliseconds = PayUtils.getTime(date);
                    if (miliseconds < 0) {
                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.date));
                        myListData.add(map);

                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.time));
                        myListData.add(map);
                    } else {
                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.date));
                        map.put(HistoryDetailAdapter.columnTags[1], PayUtils.getDateStringDetailDateShort(miliseconds));
                        myListData.add(map);

                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.time));
                        map.put(HistoryDetailAdapter.columnTags[1], PayUtils.getDateStringDetailTime(miliseconds));
                        myListData.add(map);
                    }

                    MerchantObject merchant = json.getMerchant();
                    if (merchant != null) {
                        String merchantName = merchant.getName();
                        // This is the complement of the client row for PAYMENT: an outgoing
                        // payment shows the merchant and an incoming one shows the client. REFUND
                        // never shows a merchant here; an incoming refund gets its merchant row
                        // further down.
                        if (!TextUtils.isEmpty(merchantName) && (type == null || type != PaymentTypes.REFUND) &&
                                (type == null || type != PaymentTypes.PAYMENT || !isIncomeMovement)) {
                            map = new HashMap<>();
                            map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.merchant));
                            map.put(HistoryDetailAdapter.columnTags[1], merchantName);
                            myListData.add(map);
                        }
                    }

                    // For incoming transfers and gifts, the row shows who sent the money. The
                    // label becomes "src/dst" when the destination email equals the origin email.
                    // GIFT shows only the sender's name; USERTRANSF formats name and email through
                    // src_text.
                    if (isIncomeMovement && type != null && (type == PaymentTypes.USERTRANSF || type == PaymentTypes.GIFT)) {
                        // get origin info
                        UserIdObject origin = json.getOrigin();
                        if (origin != null) {
                            map = new HashMap<>();
                            if (json.getDestination() != null && json.getDestination().getEmail() != null &&
                                    json.getDestination().getEmail().equals(origin.getEmail())) {
                                // the same person
                                map.put(HistoryDetailAdapter.columnTags[0], getString(R.string
                                        .src) + "/" + getString(R.string.dst));
                            } else { // src person
                                map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.src));
                            }
                            if (type == PaymentTypes.GIFT) {
                                map.put(HistoryDetailAdapter.columnTags[1], origin.getName());
                            } else {
                                map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.src_text,
                                        origin.getName(), origin.getEmail()));
                            }
                            map.put(HistoryDetailAdapter.columnTags[2], "trans: src");
                            myListData.add(map);
                        }
                    }


                    // The only place a REFUND shows its merchant. The generic merchant row above
                    // excludes REFUND, so an incoming refund names the merchant as its source
                    // here.
                    if (isIncomeMovement && type != null && type == PaymentTypes.REFUND) {
                        // get origin info
                        MerchantObject merchantOrigin = json.getMerchant();
                        if (merchantOrigin != null) {
                            map = new HashMap<>();
                            map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.merchant));
                            map.put(HistoryDetailAdapter.columnTags[1], merchantOrigin.getName());
                            map.put(HistoryDetailAdapter.columnTags[2], "trans: src");
                            myListData.add(map);
                        }
                    }

                    // An outgoing transfer shows its recipient, but only when the destination has
                    // an email. The label becomes "src/dst" when that email matches the origin's.
                    if (!isIncomeMovement && type != null && type == PaymentTypes.USERTRANSF) {
                        // get destination info
                        UserIdObject dst = json.getDestination();
                        if (dst != null && dst.getEmail() != null) {
                            map = new HashMap<>();
                            if (json.getOrigin() != null && json.getOrigin().getEmail() != null &&
                                    json.getOrigin().getEmail().equals(dst.getEmail())) {
                                // the same person
                                map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.src) + "/" + getString(R.string.dst));
                            } else { // dst person
                                map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.dst));
                            }
                            map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.src_text,
                                    dst.getName(), dst.getEmail()));
                            map.put(HistoryDetailAdapter.columnTags[2], "trans: dst");
                            myListData.add(map);
                        }
                    }

                    // An outgoing refund names the client when one with a name exists. Otherwise
                    // it shows a "no client" row, unless the method is CARD_PRESENT. A null method
                    // counts as not card-present, and an unknown method string throws into the
                    // outer catch.
                    if (!isIncomeMovement && type != null && type == PaymentTypes.REFUND) {
                        // get destination info
                        ClientObject dst = json.getClient();
                        if (dst != null && dst.getName() != null) {
                            map = new HashMap<>();
                            map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.client));
                            map.put(HistoryDetailAdapter.columnTags[1], dst.getName());
                            myListData.add(map);
                        } else if (json.getMethod() == null ||
                                PaymentMethod.valueOf(json.getMethod()) != PaymentMethod.CARD_PRESENT) {
                            // no client and not a card-present payment
                            map = new HashMap<>();
                            map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.client));
                            map.put(HistoryDetailAdapter.columnTags[1],
                                    getString(R.string.refund_mov_list_no_client));
                            myListData.add(map);
                        }
                    }

                    map = new HashMap<>();
                    map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.type));
                    // Outgoing WALLETFUNDS and incoming FEE get their own wording. Every other
                    // case uses the type's resource string, or the raw type string when it is not
                    // a constant name.
                    if (!isIncomeMovement && type != null && type == PaymentTypes.WALLETFUNDS) {
                        map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.pt_walletfunds_negative));
                    } else if (isIncomeMovement && type != null && type == PaymentTypes.FEE) {
                        map.put(HistoryDetailAdapter.columnTags[1], getString(R.string.pt_fee_positive));
                    } else {
                        try {
                            map.put(HistoryDetailAdapter.columnTags[1],
                                    getString(PaymentTypes.valueOf(json.getType()).getResId()));
                        } catch (Exception e) {
                            map.put(HistoryDetailAdapter.columnTags[1], json.getType());
                        }
                    }
                    myListData.add(map);

                    map = new HashMap<>();
                    map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.method));
                    // Same fallback as the state row: an unknown or null method shows the raw
                    // method string.
                    try {
                        map.put(HistoryDetailAdapter.columnTags[1],
                                getString(PaymentMethod.valueOf(json.getMethod()).getResId()));
                    } catch (Exception e) {
                        map.put(HistoryDetailAdapter.columnTags[1], json.getMethod());
                    }
                    myListData.add(map);

                    map = new HashMap<>();
                    map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.id));
                    // break the id onto a new line after its third group
                    if (TextUtils.isEmpty(json.getId())) {
                        map.put(HistoryDetailAdapter.columnTags[1], "");
                    } else {
                        // An id made only of dashes splits into an empty array, so the else branch
                        // keeps the raw id.
                        String[] id = json.getId().split("-");
                        if (id != null && id.length > 0) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < id.length; i++) {
                                sb.append(id[i]);
                                // The newline is added before the dash, so
                                // "aaaa-bbbb-cccc-dddd-eeee" becomes "aaaa-bbbb-cccc\n-dddd-eeee".
                                // An id with exactly three groups, such as "a-b-c", ends with a
                                // trailing newline.
                                if (i == 2) {
                                    sb.append("\n");
                                }
                                if (i + 1 != id.length) {
                                    sb.append("-");
                                }
                            }
                            map.put(HistoryDetailAdapter.columnTags[1], sb.toString());
                        } else {
                            map.put(HistoryDetailAdapter.columnTags[1], json.getId());
                        }
                    }
                    myListData.add(map);

                    // A label-only row that marks the movement as refundable.
                    if (json.isRefundable()) {
                        map = new HashMap<>();
                        map.put(HistoryDetailAdapter.columnTags[0], getString(R.string.refundable));
                        myListData.add(map);
                    }

                    // Reached only when every row was built without throwing.
                    HistoryDetailAdapter adapter = new HistoryDetailAdapter(getActivity(), myListData);
                    list.setAdapter(adapter);
                } catch (Exception e) {
                    Log.e(TAG, "onActivityCreated: ", e);
                }
            } else {
                // An empty argument comes from getItem when re-serializing the movement throws.
                Log.w(TAG, "onActivityCreated: it is not json: should not happen");
            }
        }

        /**
         * Returns this page's net amount. Its json field is null when parsing failed.
         */
        public BigDecimal getPrice() {
            return json.getAmount_net();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_share, menu);
        // Returning true is what makes the share menu appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_share:
                shareDialog1();
                break;
            // The toolbar's up arrow, enabled in onCreate, behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // The request codes match the Pin screens started by shareMovementsByEmail (1) and refund
        // (14). Any result other than RESULT_OK drops the action. The refund replay goes through
        // refund(null), so no receipt email is sent after a PIN retry.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                // pin entered again after sharing failed
                shareMovementsByEmail();
            } else if (requestCode == 14) {
                // pin entered again after refunding failed
                refund();
            }
        }
    }

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor exists only from API 21 (Lollipop), so it is guarded by the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = HistoryDetail.this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(getResources().getColor(R.color.statusbarColor));

        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_pager);

        // Sets the Toolbar to act as the ActionBar for this Activity window.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Requires the layout's toolbar to have a ProgressBar as its first child; any other view
        // type makes this cast throw.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);

        // Show menu icon
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String data = getIntent().getStringExtra("JSON");
        movements = MovementObject.convertJsonToMovementElements(data);
        // The page to open first, defaulting to the first movement when the extra is absent.
        int id = getIntent().getIntExtra("id", 0);

        historyDetailPagerAdapter = new HistoryDetailPagerAdapter(
                getSupportFragmentManager(), movements);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(historyDetailPagerAdapter);
        viewPager.setCurrentItem(id, true);
        viewPager.setPageMargin(getResources().getDimensionPixelSize(R.dimen.padding_size_small));
    }

    /**
     * Item 0 shares right away to the stored user email. Item 1 opens sharedialog2 to type an
     * address. Any other index of share_list does nothing.
     */
    private void shareDialog1() {
        AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(this);
        builder.setTitle(R.string.share_by_email);
        final String[] users = getResources().getStringArray(R.array.share_list);
        builder.setItems(users, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // the user email
                    email = SaveVariablesUtils.getUserEmail(HistoryDetail.this);
                    shareMovementsByEmail();
                } else if (which == 1) {
                    sharedialog2();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.dialog_cancel), null);
        builder.create().show();
    }

    private void sharedialog2() {
        View inputViewEdit = getLayoutInflater().inflate(R.layout.edit_email_mobile, null);
        TextView title = (TextView) inputViewEdit.findViewById(android.R.id.text1);
        title.setText(R.string.history_subtitle_share);
        final AutoCompleteTextView emailField = (AutoCompleteTextView) inputViewEdit.findViewById(R.id.email);

        ContentResolver cr = getContentResolver();
        // The contacts cursor feeds the autocomplete suggestions. It stays open while the dialog
        // is up and is closed by the dismiss listener below.
        final Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, ContactListAdapter.CONTACT_PROJECTION, null, null, null);
        ContactListAdapter m_adapter = new ContactListAdapter(this, cursor);
        emailField.setAdapter(m_adapter);

        AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(this);
        builder.setTitle(R.string.share);
        builder.setView(inputViewEdit);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The address is trimmed before it is stored in the email field and shared.
                email = emailField.getText().toString().trim();
                shareMovementsByEmail();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        final android.app.AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (cursor != null) {
                    cursor.close();
                }
            }
        });
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
        // getButton is only usable once the dialog has been shown, so OK is disabled after show().
        // It stays disabled until the field has text.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        emailField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null && s.toString().length() > 0) {
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onDialogPositiveClick(BigDecimal valueToRefund, String email) {
        // User touched the dialog's positive button
        this.valueToRefund = valueToRefund;
        try {
            // check if this is a valid amount
            if (BigDecimalUtils.lessOrEqual(this.valueToRefund,
                    movements[viewPager.getCurrentItem()].getAmount().
                            abs())) {
                refund(email);
            } else {
                Log.v(TAG, "onDialogPositiveClick: valueToRefund > refundMax");
                this.valueToRefund = null;
                error(getString(R.string.error_40012));
            }
        } catch (Exception e) {
            this.valueToRefund = null;
        }
    }

    /**
     * Both progress helpers assume onCreate has already set toolbarSpinner.
     */
    public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        toolbarSpinner.setVisibility(View.GONE);
    }

    /**
     * Builds each page on demand. FragmentStatePagerAdapter calls getItem for a position, and
     * getCount bounds the positions. It keeps its own reference to the array passed in from
     * onCreate.
     */
    public class HistoryDetailPagerAdapter extends FragmentStatePagerAdapter {

        private MovementElementObject[] movements;

        public HistoryDetailPagerAdapter(FragmentManager fm,
                                         MovementElementObject[] movements) {
            super(fm);
            this.movements = movements;
        }

        @Override
        public HistoryDetailFragment getItem(int i) {

            HistoryDetailFragment fragment = new HistoryDetailFragment();
            Bundle args = new Bundle();
            try {
                args.putString(HistoryDetailFragment.ARG_OBJECT,
                        MovementObject.convertMovementElementToJson(this.movements[i]));
            } catch (Exception e) {
                // A movement that fails to serialize gets an empty argument, so its page logs a
                // warning and shows an empty list.
                args.putString(HistoryDetailFragment.ARG_OBJECT, "");
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public int getCount() {
            // A null array, for example when the "JSON" extra could not be parsed into movements,
            // yields zero pages.
            return movements == null ? 0 : movements.length;
        }
    }

    @Background
    private void shareMovementsByEmail(String email, String id) {
        Log.d(TAG, "shareMovementsByEmail");

        String sessionToken = null;
        // The token depends on the stored mode: TPA mode uses the saved TPA session token, and
        // every other mode uses the app's session token.
        if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
            sessionToken = SharedPreferencesManager.getTpaSessionToken(this);
        } else {
            sessionToken = PayApp.INSTANCE.getSessionToken();
        }
        try {
            MyPtPay.shareOperationByEmail(this, id, email,
                    sessionToken);
            Log.v(TAG, "shareMovementsByEmail: is valid");
            // show success
            success();
        } catch (InterruptedIOException ie) {
            Log.w(TAG, "shareMovementsByEmail: not valid: reason: timeout");
            // show error
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException se) {
            Log.w(TAG, "shareMovementsByEmail: not valid: reason: pin");
            // A token problem opens the Pin screen with request code 1. onActivityResult then
            // calls shareMovementsByEmail() again with the stored email.
            startActivityForResult(new Intent(this,
                    Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1);
        } catch (PayException ae) {
            Log.w(TAG, "shareMovementsByEmail: not valid: reason: default");
            // show error
            GeneralDialog.newInstance(ae.getMessage(), ae.getErrorObj())
                    .show(getFragmentManager(), "GeneralDialog");
        } catch (IOException e) {
            Log.e(TAG, "shareMovementsByEmail: IOException ", e);
            // Other I/O failures show the no-connection dialog only when there is no network;
            // otherwise they are only logged.
            if (!NetworkUtilities.checkNetworkConnection(this)) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "shareMovementsByEmail: Exception: trying to get the history", e);
        }
    }

    private void shareMovementsByEmail() {
        // Shares the movement on the page that is visible at call time, which is also the page
        // used when the share is replayed after PIN entry.
        shareMovementsByEmail(email, movements[viewPager.getCurrentItem()].getId());
    }

    /**
     * The dialog is prefilled with the absolute amount of the current movement and capped by the
     * transfer maximum. The last flag tells it whether the method is CARD_PRESENT. A null or
     * unknown method is treated as not CARD_PRESENT.
     */
    public void onRefundClick(View v) {
        PaymentMethod pm = null;
        try {
            pm = PaymentMethod.valueOf(movements[viewPager.getCurrentItem()].getMethod());
        } catch (Exception e) {
        }
        InputPriceDialog.newInstance(R.string.refund_title,
                R.string.refund_subtitle,
                movements[viewPager.getCurrentItem()].getAmount().abs().toString(),
                SaveVariablesUtils.getTransfMaxValue(),
                R.string.dialog_refund,
                pm == PaymentMethod.CARD_PRESENT).
                show(getFragmentManager(), "RefundDialog");
    }

    /**
     * Used by the PIN replay for request code 14. It reuses the stored valueToRefund and sends no
     * receipt email.
     */
    private void refund() {
        refund(null);
    }

    @Background
    private void refund(@Nullable String email) {
        Log.d(TAG, "refund");

        SuccessfulTransactionObject.Payment payment = null;
        try {
            // In TPA mode the saved TPA token is passed explicitly; other modes call the overload
            // without a token.
            if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
                payment = MyPtPay.refund(this, movements[viewPager.getCurrentItem()].getId(),
                        valueToRefund,
                        SharedPreferencesManager.getTpaSessionToken(this));
            } else {
                payment = MyPtPay.refund(this, movements[viewPager.getCurrentItem()].getId(),
                        valueToRefund);
            }
            Log.v(TAG, "refund: is valid");
            // show success
            refundSuccess(SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE);

            // if there is an email, lets share the operation with it!
            if (!TextUtils.isEmpty(email) && payment != null) {
                Log.d(TAG, "sending receipt by email to: " + email);
                // The receipt uses the id of the new refund payment returned by the server, not
                // the id of the movement being refunded.
                shareMovementsByEmail(email, payment.getId());
            }

        } catch (InterruptedIOException ie) {
            Log.w(TAG, "refund: not valid: reason: timeout");
            // show error
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException se) {
            Log.w(TAG, "refund: not valid: reason: pin");
            // A token problem opens the Pin screen with request code 14, and onActivityResult
            // replays the refund with the stored valueToRefund.
            startActivityForResult(new Intent(this,
                            Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    14);
        } catch (PayException ae) {
            Log.w(TAG, "refund: not valid: reason: default");
            // show error
            GeneralDialog.newInstance(ae.getMessage(), ae.getErrorObj())
                    .show(getFragmentManager(), "GeneralDialog");
        } catch (IOException e) {
            Log.e(TAG, "refund: IOException ", e);
            // As in sharing, an I/O failure shows the no-connection dialog only when the network
            // check fails.
            if (!NetworkUtilities.checkNetworkConnection(this)) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "refund: Exception: trying to get the history", e);
        }
    }

    @RunOnUiThread
    private void errorNoConnection() {
        // Used by both background actions when an I/O failure coincides with no network
        // connection.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.no_connection_2)
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }

    @RunOnUiThread
    private void error(String errorMsg) {
        // Shows a given message with the shared problem title. Used for timeouts and for an
        // over-limit refund amount.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(errorMsg)
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }

    @RunOnUiThread
    private void success() {
        // Confirms a successful email share with a long toast.
        Toast.makeText(this, R.string.history_subtitle_share_success,
                Toast.LENGTH_LONG).show();
    }

    @RunOnUiThread
    private void refundSuccess(final boolean tpaMode) {
        // The dialog cannot be cancelled, so the user must press OK, which leaves for the home
        // screen. TPA mode opens HomeTpa with setFlags, replacing any flags. Other modes open Home
        // with CLEAR_TOP added and the PAYMENT_SUCCESS extra set.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.refund_title)
                .setMessage(R.string.refund_subtitle_success)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // user has pressed ok, go back home
                        if (tpaMode) {
                            startActivity(new Intent(HistoryDetail.this,
                                    HomeTpa.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        } else {
                            startActivity(new Intent(HistoryDetail.this,
                                    Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
                                    putExtra("PAYMENT_SUCCESS", true));
                        }
                    }
                })
                .setCancelable(false)
                .create()
                .show();
    }

}
