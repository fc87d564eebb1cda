/*
 * Activity that lists the payment methods passed in the launching intent and returns the one the
 * user taps. onCreate reads the allowed methods; loadLayoutViews then takes any cards from the
 * intent, builds the list rows and wires the click handler. When cards are missing, getCards
 * fetches them on a background thread. It shows a loading row first, then either the card rows, a
 * refresh row on error, or the PIN screen if the session token is rejected. Every rebuild replaces
 * the shared list field and sets a fresh adapter, so click positions index into the rows of the
 * latest rebuild.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PayUtilsDialog;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.PaymentMethodInfo;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.Step3Adapter;
import pt.sapo.android.paysdk.utils.Step3Utils;

/**
 * Windows that shows the user's available CC's and others payments methods
 * available
 */
@EActivity
public class Step3 extends Activity {

    private final static String TAG = Step3.class.getSimpleName();

    /**
     * Methods allowed for this payment, read from the PAYMENT_METHODS_AVAILABLE extra; every list
     * builder checks it, so it must be non-null before loadLayoutViews runs.
     */
    private ArrayList<PaymentMethod> paymentMethodAvailable;

    private ListView lv;

    private ProgressBar progressBar;

    private LayoutInflater layoutInflater;

    private View parentView;

    /**
     * Rows shown by the ListView; each rebuild replaces it wholesale, and onItemClick indexes into
     * it by position.
     */
    private List<Step3Utils> list;

    /**
     * The user's non-expired cards, from the CARDS extra or from getCards; null or empty means the
     * add-card row is shown instead of cards.
     */
    private CardObject.CardElementObject[] cards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentView = layoutInflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "buy_step_3"), null);
        setContentView(parentView);
        paymentMethodAvailable = getIntent().getParcelableArrayListExtra("PAYMENT_METHODS_AVAILABLE");

        // load layout Views
        loadLayoutViews();
    }

    private void loadLayoutViews() {
        progressBar = (ProgressBar) parentView.findViewWithTag("progressBar");

        /**
         * The content of this list (a listview) will show the elements that
         * matches the payment methods available, that is every payment method
         * should be on a separate elements with a separator to create the
         * hierarchy.
         */
        lv = (ListView) findViewById(android.R.id.list);

        list = new ArrayList<Step3Utils>();

        /**
         * add credit cards
         */
        addCreditCards();

        /**
         * update the list
         */
        updateList();

        /**
         * add a click listener to each item
         */
        lv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                MyLog.v(TAG, "onItemClick: position: " + position);
                // An invalid position cancels the activity rather than indexing the list.
                if (position == ListView.INVALID_POSITION) {
                    MyLog.v(TAG, "onItemClick: position: INVALID_POSITION");
                    exitActivityWithNokResult();
                } else {
                    Step3Utils data = list.get(position);
                    if (data == null) {
                        MyLog.v(TAG, "onItemClick: position: data == null");
                    } else {
                        // Only DEFAULT rows finish with a result: the selected method is converted
                        // to JSON and returned, and any failure in that conversion returns
                        // RESULT_CANCELED instead; row types not matched below are ignored.
                        if (data.getItemType() == Step3Utils.DEFAULT) {// payment method item
                            try {

                                PaymentMethodInfo obj = list.get(position).getPaymentMethodInfo();
                                MyLog.v(TAG, "onItemClick: " + obj.toString());
                                exitActivityWithOkResult(PaymentMethodInfo.convertMethodTypeDataToJson(obj));
                            } catch (Exception e) {
                                exitActivityWithNokResult();
                            }

                        } else if (data.getItemType() == Step3Utils.ADD) {// add card item
                            // The add-card row opens the web dialog and leaves this activity open.
                            PayUtilsDialog.goToWebDialog(getApplicationContext()).show();
                        } else if (data.getItemType() == Step3Utils.REFRESH) {// refresh item
                            // The refresh row retries the background fetch.
                            getCards();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MyLog.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // Request code 1 is the PIN screen started by getCards when the session token is rejected;
        // only a successful PIN retries the fetch.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                // 1: new session token request
                MyLog.v(TAG, "onActivityResult: NEW_SESSION_TOKEN");
                getCards();
            } else {
                MyLog.v(TAG, "onActivityResult: NEW_SESSION_TOKEN: error");

            }
        } else if (requestCode == 33) {
            // Request code 33 reloads the cards whatever the result code.
            getCards();
        }
    }

    /**
     * Runs on the UI thread. Parses the CARDS extra only when the CC method is allowed; if that
     * yields no cards it starts a background fetch, which redraws the list when it finishes.
     */
    @UiThread
    void addCreditCards() {
        if (paymentMethodAvailable.contains(PaymentMethod.CC)) {
            String c = getIntent().getStringExtra("CARDS");
            if (!TextUtils.isEmpty(c)) {
                cards = CardObject.convertJsonToCardElements(c);
            }

            if (cards == null || cards.length == 0)
                getCards();
        }
    }

    /**
     * Rebuilds the rows in a fixed order: wallet group, card group, then other methods; this order
     * decides which position each click maps to.
     */
    @UiThread
    void updateList() {

        list = new ArrayList<Step3Utils>();

        addMeoAccountsToList();

        addCCToList();

        addOtherPaymentsToList();

        lv.setAdapter(new Step3Adapter(this, ResourcesUtils.getLayoutID(this, "list_item_card"), list));
    }

    /**
     * Placeholder layout used while getCards runs: the card header followed by a loading row in
     * place of the cards.
     */
    @UiThread
    void setLoadingList() {
        list = new ArrayList<Step3Utils>();

        addMeoAccountsToList();

        list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_cc")));
        // loading item
        list.add(new Step3Utils(Step3Utils.LOADING));

        addOtherPaymentsToList();

        lv.setAdapter(new Step3Adapter(this, ResourcesUtils.getLayoutID(this, "list_item_card"), list));
    }

    /**
     * Error layout: the card header plus a refresh row, added only when CC is allowed.
     */
    @UiThread
    void setRefreshList() {
        list = new ArrayList<Step3Utils>();

        addMeoAccountsToList();

        if (paymentMethodAvailable.contains(PaymentMethod.CC)) {
            list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_cc")));
            // refresh item
            list.add(new Step3Utils(Step3Utils.REFRESH));
        }

        addOtherPaymentsToList();

        lv.setAdapter(new Step3Adapter(this, ResourcesUtils.getLayoutID(this, "list_item_card"), list));
    }

    /**
     * Layout for a user with no saved cards: the card header plus an add-card row.
     */
    @UiThread
    void setAddList() {
        list = new ArrayList<Step3Utils>();

        addMeoAccountsToList();

        list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_cc")));
        // add card item
        list.add(new Step3Utils(Step3Utils.ADD));

        addOtherPaymentsToList();

        lv.setAdapter(new Step3Adapter(this, ResourcesUtils.getLayoutID(this, "list_item_card"), list));
    }

    /**
     * With CC allowed and no cards, hands off to setAddList, which rebuilds the whole list;
     * otherwise appends a header and one row per card carrying its name, type, token and last four
     * digits.
     */
    private void addCCToList() {
        if (paymentMethodAvailable.contains(PaymentMethod.CC)) {
            if (cards == null || cards.length <= 0) {
                setAddList();
            } else {
                list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_cc")));

                for (int i = 0; i < cards.length; i++)
                    list.add(new Step3Utils(this, cards[i].getName(), cards[i].getType(), cards[i].getToken(), cards[i].getLast4()));
            }
        }
    }

    /**
     * The wallet group is a header and a single main-account row.
     */
    private void addMeoAccountsToList() {
        if (paymentMethodAvailable.contains(PaymentMethod.WALLET)) {
            /*
             * MEO accounts
             */
            list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_wallet")));

            list.add(new Step3Utils(this, ResourcesUtils.getStringResourceByName(this, "payment_method_wallet_main"), PaymentMethod.WALLET));
        }
    }

    /**
     * The MB flag alone gates both the bank transfer and MB rows, which share one header.
     */
    private void addOtherPaymentsToList() {
        if (paymentMethodAvailable.contains(PaymentMethod.MB)) {
            /*
             * Other payment methods
             */
            list.add(new Step3Utils(ResourcesUtils.getStringResourceByName(this, "payment_method_other")));

            list.add(new Step3Utils(this, ResourcesUtils.getStringResourceByName(this, "transf_bank"), PaymentMethod.TRANSF_BANK));
            list.add(new Step3Utils(this, ResourcesUtils.getStringResourceByName(this, "mb"), PaymentMethod.MB));
        }
    }

    /**
     * This will exit the current activity informing the result code
     */
    private void exitActivityWithOkResult(String value) {
        MyLog.v(TAG, "exitActivityWithOkResult ");
        // Returns the launching intent itself, with the chosen method's JSON added under the JSON
        // extra.
        setResult(Activity.RESULT_OK, getIntent().putExtra("JSON", value));
        finish();
    }

    /**
     * This will exit the current activity informing the result code
     */
    private void exitActivityWithNokResult() {
        MyLog.v(TAG, "exitActivityWithNokResult ");
        // Cancellation carries no data intent.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @UiThread
    void publishProgress(boolean visibile) {
        // INVISIBLE keeps the bar's space in the layout, so the rows do not shift when it toggles.
        progressBar.setVisibility(visibile ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Runs on a background thread; the UI work it calls goes through the methods annotated to run
     * on the UI thread.
     */
    @Background
    void getCards() {
        publishProgress(true);

        /*
         * show loading...
         */
        setLoadingList();

        MyLog.d(TAG, "getCards");

        try {
            CardObject data = PTPay.getCards(this);
            MyLog.v(TAG, "getCards: data is valid");

            /*
             * make sure the card wasn't expire yet ..
             */
            List<CardObject.CardElementObject> aux = new ArrayList<CardObject.CardElementObject>();
            // Drops expired cards; for example, three cards returned with one expired leaves two
            // in cards.
            for (int i = 0; i < data.getElements().length; i++) {
                if (data.getElements()[i].isExpired() == false)
                    aux.add(data.getElements()[i]);
            }

            cards = aux.toArray(new CardObject.CardElementObject[aux.size()]);

            updateList();
            // need to request a new token
        } catch (SessionTokenException e1) {
            MyLog.w(TAG, "getCards: not valid: reason: pin");
            // Session token rejected: asks for the PIN under request code 1, and onActivityResult
            // retries when it succeeds. The finally block still hides the progress bar despite
            // this return.
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            return;
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get cards list: ", e);
            // Any other failure shows the refresh row so the user can retry.
            setRefreshList();
        } finally {
            publishProgress(false);
        }
    }

    public void onCancelClick(View v) {
        exitActivityWithNokResult();
    }
}
