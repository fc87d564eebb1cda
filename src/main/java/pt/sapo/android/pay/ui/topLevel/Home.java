/*
 * Shows the wallet home screen: an activity hosts a fragment that displays the balance and a paged
 * list of recent movements. The activity sends menu refreshes and the buy, top-up and transfer
 * buttons to the fragment, and buy and top-up are first checked against two registration flags.
 * The fragment reads the balance, then the first page of movements, and then updates the views
 * through its @RunOnUiThread methods. Scrolling to the bottom asks for further pages from an
 * offset kept in the fragment. When the session token is rejected, the PIN screen is started for a
 * result, and onActivityResult repeats the call that was interrupted.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.adapter.HomeMovementsAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.OperatorsUtils;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.nfc.NfcUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementObject;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Top-level screen; its work is in the nested fragment, and the public click methods below take
 * View arguments so layout click handlers can reach them.
 */
@SuppressLint("NewApi")
public class Home extends TopLevelActivity {

    static String TAG = Home.class.getSimpleName();

    /**
     * Created in onCreate before anything else uses it; every click and refresh handler forwards
     * to it.
     */
    private HomeFragment homeFragment;


    /**
     * Returns true so the menu is shown; this method adds no items.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return true;
    }

    /**
     * The refresh item reloads the balance, which also reloads the movements; any other item is
     * left to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = false;

        switch (item.getItemId()) {
            case R.id.action_refresh:
                homeFragment.getBalance();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }



    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        PayAnalyticsFacade.sendPageRequest(tracker,"Home","Screen");

        // The fragment is replaced rather than added, so a recreated activity holds only this new
        // instance in content_frame.
        homeFragment = new HomeFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, homeFragment).commit();

        // PAYMENT_SUCCESS is tested first, so if both extras are set the payment is treated as one
        // without a stamp.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("PAYMENT_SUCCESS", false)) {
                Log.d(TAG, "onCreate: PAY SUCCESS");
                // Only the flags and the id are stored here; whether the row really animates is
                // decided in getMovements, by matching this id against the newest movement.
                homeFragment.setAnimate(false, getIntent().getStringExtra("id"));
            } else if (getIntent().getBooleanExtra("PAYMENT_SUCCESS_WITH_STAMP", false)) {
                Log.d(TAG, "onCreate: PAY SUCCESS with stamp");
                homeFragment.setAnimate(true, getIntent().getStringExtra("id"));
            }
        }


        // The camera permission is requested on every creation while it is still not granted,
        // using request code 0.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission
                    .CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission
                            .CAMERA},
                    0);
        }

    }

    /**
     * The registration flag is checked before the email flag, so only one dialog shows when both
     * are set. The view tag is cast to String for analytics, so the clicked view's tag must be a
     * String or null.
     */
    public void onBuyClick(final View view) {
        if (PayConstants.incompleteRegistrationError) {
            error(R.string.incomplete_registration_error);
        } else if (PayConstants.emailNotValidError) {
            error(R.string.email_not_valid_error);
        } else {
            PayAnalyticsFacade.sendDrawerAndHomeNavigation(tracker, false, (String) view.getTag());
            homeFragment.onBuyClick();
        }
    }

    public void onTopUpClick(final View view) {
        if (PayConstants.incompleteRegistrationError) {
            error(R.string.incomplete_registration_error);
        } else if (PayConstants.emailNotValidError) {
            error(R.string.email_not_valid_error);
        } else {
            PayAnalyticsFacade.sendDrawerAndHomeNavigation(tracker, false, (String) view.getTag());
            homeFragment.onTopUpClick();
        }
    }

    /**
     * Unlike buy and top-up, transfer is not gated on the registration flags.
     */
    public void onTransferClick(final View view) {
        PayAnalyticsFacade.sendDrawerAndHomeNavigation(tracker, false, (String) view.getTag());
        homeFragment.onTransferClick();
    }

    /**
     * Builds an alert with a single OK button and no listener, so tapping OK only dismisses it.
     */
    @RunOnUiThread
    private void error(final int msg) {
        new MarshmallowAlertDialogBuilder(Home.this).setTitle(R
                .string.dialog_problem_title).setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    public static class HomeFragment extends Fragment implements
            SwipeRefreshLayout.OnRefreshListener {

        private SwipeRefreshLayout swipeRefreshLayout;

        private Button btn;

        ListView list;

        HomeMovementsAdapter adapter;

        /**
         * Used both as the page size asked of the server and as the row count the list must reach
         * before paging starts.
         */
        private final static int LIST_SIZE = 12;

        // request codes
        private static final int REQUEST_CODE_HISTORY_PIN = 1;
        /**
         * These codes tell onActivityResult which call to repeat after the PIN screen returns;
         * REQUEST_CODE_BUY results are only logged.
         */
        private static final int REQUEST_CODE_BUY = 2;
        private static final int REQUEST_CODE_BUY_PIN = 14;
        private static final int REQUEST_CODE_HISTORY_MORE_PIN = 25;

        // balance
        private String balanceCurrency;
        /**
         * Starts at zero but is set to null whenever a balance read fails or returns nothing, so
         * null means "unknown" to onBuyClick, updateBalance and updateHistory.
         */
        private BigDecimal balanceValue = BigDecimal.ZERO;

        //get Operation
        int lastTotalcount = 0;
        /**
         * Offset of the next page to request; getMovements resets it and counts the first page,
         * and getMoreData advances it by each page it appends.
         */
        private int start = 0;

        /**
         * Set by setAnimate and consumed once by updateHistory, which then resets both flags and
         * lastId.
         */
        private boolean animate = false;
        private boolean withStamp = false;

        /**
         * Guards getBalance against starting twice; it stays true from the start of getBalance
         * until getMovements or resetVariables clears it.
         */
        private boolean refreshing = false;
        /**
         * Id of the movement just paid; empty means there is nothing to animate.
         */
        private String lastId = "";

        /**
         * Only RESULT_OK retries anything; a cancelled PIN screen leaves the screen as it was. For
         * the balance retry the guard is cleared first, so getBalance does not return early on a
         * flag left set.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
            if (resultCode == android.app.Activity.RESULT_OK) {
                Log.v(TAG, "onActivityResult: RESULT_OK");
                if (REQUEST_CODE_BUY_PIN == requestCode) {
                    refreshing = false;
                    getBalance();
                } else if (REQUEST_CODE_HISTORY_PIN == requestCode) {
                    getMovements();
                } else if (REQUEST_CODE_HISTORY_MORE_PIN == requestCode) {
                    getMoreData();
                }
            } else {
                Log.v(TAG, "onActivityResult: NOK");
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView");
            final View v = inflater.inflate(R.layout.home, container, false);

            // Views are looked up here but wired in onActivityCreated, once the host activity
            // exists.
            swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            list = (ListView) v.findViewById(android.R.id.list);
            btn = (Button) v.findViewById(android.R.id.button1);
            return v;
        }

        @Override
        public void onActivityCreated(final Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated");

            //rebuild static tokens
            SaveVariablesUtils.getTokensAgain(getActivity());

            swipeRefreshLayout.setOnRefreshListener(this);
            swipeRefreshLayout.setColorSchemeResources(
                    android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light);


            // A single blank element fills the adapter until the first page of movements replaces
            // it.
            ArrayList<MovementElementObject> myInitialList = new ArrayList<>();
            myInitialList.add(new MovementElementObject());
            adapter = new HomeMovementsAdapter(getActivity(), R.layout
                    .movement_item_checkable, myInitialList);

            list.setAdapter(adapter);
            list.setOnScrollListener(scrollListView());

            // Selecting row 1 scrolls the first row out of view; onStop and updateHistory use the
            // same position.
            list.setSelection(1);
        }

        @Override
        public void onStart() {
            super.onStart();
            // Nothing is fetched without a session token; the list keeps its placeholder.
            if (!PayApp.INSTANCE.isEmptySessionToken()) {
                getBalance();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // If the user left with the top row showing, it is hidden again for the next return.
            if (list.getFirstVisiblePosition() == 0) {
                list.setSelection(1);
            }
        }

        /**
         * Always arms the animation, whichever kind is chosen.
         */
        public void setAnimate(boolean withStamp, String id) {
            animate = true;
            this.withStamp = withStamp;
            lastId = id;
        }
        @Override
        public void onRefresh() {
            Log.d(TAG, "SwipeToRefreshBase");
            getBalance();
        }

        /**
         * Plain refresh that does not open the buy screen afterwards.
         */
        @Background
        private void getBalance() {
            getBalance(false);
        }

        /**
         * Reads the balance, stores it for the activity, then reloads the movements, and
         * updateBalance runs in the finally block on every path. On success the guard flag is left
         * set for getMovements to clear; each failure path clears it through resetVariables and
         * stops the swipe spinner itself, since getMovements is then skipped.
         */
        @Background
        private void getBalance(boolean goToBuy) {
            Log.d(TAG, "getBalance");
            //This boolean avoid to run more than one at the same time
            if (refreshing) {
                Log.d(TAG, "getBalance: already refreshing");
                return;
            } else {
                refreshing = true;
            }

            try {
                BalanceObject.BalanceElementObject balanceObject = PTPay.getBalance(getActivity());

                Log.v(TAG, "getBalance: balance is valid");
                if (balanceObject != null) {
                    balanceValue = balanceObject.getBalance();
                    balanceCurrency = balanceObject.getCurrency();
                    // With goToBuy set, the buy screen opens only once a balance has actually
                    // arrived; a null balance or any failure means it does not open.
                    if(goToBuy) {
                        Log.d(TAG, "getBalance: go to buy");
                        startActivityForResult(PayUtils.getBuyIntent(getActivity(), NfcUtils
                                .hasNfc(getActivity())), REQUEST_CODE_BUY);
                    }
                } else {
                    Log.v(TAG, "getBalance: not valid: json");
                    balanceCurrency = null;
                    // A missing balance is stored as null both here and in PayApp, and the
                    // movements are still loaded.
                    balanceValue = null;
                }

                PayApp.INSTANCE.setBalanceValueLast(balanceValue);

                getMovements();

            } catch (InterruptedIOException e) {
                Log.w(TAG, "getBalance: not valid: reason: timeout");
                resetVariables();
                error(getString(R.string.error_timeout));
                swipeRefreshLayout.setRefreshing(false);
            } catch (SessionTokenException e) {
                Log.v(TAG, "getBalance: not valid: reason: pin");
                resetVariables();
                Intent messagePinIntent = new Intent(getActivity(), Pin.class);
                messagePinIntent.putExtra("DO_NOT_GO_TO_DASHBOARD", true);
                // After the PIN is entered, onActivityResult calls getBalance again under
                // REQUEST_CODE_BUY_PIN; a pending goToBuy is not carried over.
                startActivityForResult(messagePinIntent, REQUEST_CODE_BUY_PIN);
                swipeRefreshLayout.setRefreshing(false);
            } catch (BusErrorException e) {
                Log.w(TAG, "getBalance: not valid: reason: token");
                resetVariables();
                busErrorDialog();
                swipeRefreshLayout.setRefreshing(false);
            } catch (PayException e) {
                Log.w(TAG, "getBalance: is not valid: reason: default");
                resetVariables();
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
                swipeRefreshLayout.setRefreshing(false);
            } catch (IOException e) {
                Log.e(TAG, "getBalance: IOException ", e);
                resetVariables();
                // A dialog appears only when there is no network connection; other I/O failures
                // are only logged.
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
                swipeRefreshLayout.setRefreshing(false);
            } catch (Exception e) {
                Log.e(TAG, "getBalance: Exception: trying to get the balance", e);
                resetVariables();
                swipeRefreshLayout.setRefreshing(false);
            } finally {
                updateBalance();
            }
        }

        /**
         * Marks the balance unknown and releases the guard; with both values null, updateBalance
         * disables the button and onBuyClick fetches again before buying.
         */
        private void resetVariables() {
            balanceCurrency = null;
            balanceValue = null;
            refreshing = false;
        }

        @Background
        private void getMovements() {
            Log.d(TAG, "getMovements");
            // Locking on the fragment keeps this method and getMoreData from changing start and
            // the adapter contents at the same time.
            synchronized (this) {
            //This boolean avoid to run more than one at the same time
            refreshing = true;
            lastTotalcount = 0;
            start = 0;
            // Two blank elements head every first page; updateHistory counts them when it decides
            // whether any real movement exists.
            List<MovementElementObject> movements = new ArrayList<>();
            movements.add(new MovementElementObject());
            movements.add(new MovementElementObject());
            try {
                MovementObject movementObject = MyPtPay.getMovements(getActivity(), LIST_SIZE, start);
                Log.v(TAG, "getMovements: history is valid");
                Log.v(TAG, "getMovements: last id: " + lastId);
                String movementID = null;
                // With no movements the id stays null, so the check below gives false.
                if (movementObject.getElements().length > 0) {
                    movementID = movementObject.getElements()[0].getId();
                }
                Log.v(TAG, "getMovements: id from movements: " + movementID);
                // This overrides the flag set by setAnimate: it stays true only when lastId is
                // non-empty and equals, ignoring case, the newest movement's id.
                animate = !android.text.TextUtils.isEmpty(lastId) && lastId.equalsIgnoreCase(movementID);
                Log.v(TAG, "getMovements: animate " + animate);
                list.setOnItemClickListener(clicnOnItemAtList());
                movements.addAll(Arrays.asList(movementObject.getElements()));
                // The two blank entries are not counted, so start becomes the number of real
                // movements; for example 12 received gives a list of 14 and start 12.
                start += movements.size() - 2;
                if (Log.isVerbose()) {
                    Log.v(TAG, "getMovements: adapter = " + adapter.getCount());
                    Log.v(TAG, "getMovements: articles downloaded = " + movements.size());
                }
            } catch (InterruptedIOException e) {
                Log.w(TAG, "getMovements: not valid: reason: timeout");
                error(getString(R.string.error_timeout));
            } catch (SessionTokenException e) {
                Log.w(TAG, "getMovements: not valid: reason: pin");
                Intent messagePinIntent = new Intent(getActivity(), Pin.class);
                messagePinIntent.putExtra("DO_NOT_GO_TO_DASHBOARD", true);
                startActivityForResult(messagePinIntent, REQUEST_CODE_HISTORY_PIN);
            } catch (IOException e) {
                Log.e(TAG, "getMovements: IOException ", e);
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "getMovements: Exception: trying to get the history", e);
                //not necessary show a error
            } finally {
                swipeRefreshLayout.setRefreshing(false);
                refreshing = false;
            }
            updateHistory(movements, true);
            }
        }

        /**
         * Appends the page at offset start without clearing the list; start moves forward only
         * when a non-empty page arrives, so a failed or empty page is requested again at the same
         * offset next time. Unlike getMovements it neither touches the guard flag nor stops the
         * spinner, and an IOException here is only logged by the general handler.
         */
        @Background
        final void getMoreData() {
            Log.d(TAG, "getMoreData");
            synchronized (this) {
            try {
                MovementObject movementObject = MyPtPay.getMovements(getActivity(), LIST_SIZE, start);
                Log.v(TAG, "getMoreData: history is valid");
                List<MovementElementObject> moreMovements = Arrays.asList(movementObject.getElements());
                if (Log.isVerbose()) {
                    Log.v(TAG, "getMoreData: moreArticles = " + moreMovements.size());
                }
                if (moreMovements != null && moreMovements.size() > 0) {
                    updateHistory(moreMovements, false);
                    start += moreMovements.size();
                    if (Log.isVerbose()) {
                        Log.v(TAG, "getMoreData: adapter = " + adapter.getCount());
                        Log.v(TAG, "getMoreData: articles downloaded = " + moreMovements.size());
                    }
                }
            } catch (InterruptedIOException e) {
                Log.w(TAG, "getMoreData: not valid: reason: timeout");
                error(getString(R.string.error_timeout));
                e.printStackTrace();
            } catch (SessionTokenException e) {
                Log.w(TAG, "getMoreData: not valid: reason: pin");
                Intent messagePinIntent = new Intent(getActivity(), Pin.class);
                messagePinIntent.putExtra("DO_NOT_GO_TO_DASHBOARD", true);
                // After the PIN is entered, onActivityResult calls getMoreData again, which
                // requests the same offset.
                startActivityForResult(messagePinIntent, REQUEST_CODE_HISTORY_MORE_PIN);
            } catch (Exception e) {
                Log.e(TAG, "getMoreData: Exception: trying to get the history", e);
                //not necessary show a error
            }
            }
        }

        /**
         * Refreshes the activity's balance display and then enables the button only when both
         * currency and value are known.
         */
        @RunOnUiThread
        private void updateBalance() {
            try {
                Activity activity = getActivity();
                // The host activity is cast to TopLevelActivity; any failure there is printed and
                // the button state is still updated.
                if (activity != null) {
                    ((TopLevelActivity) activity).setBalance();
                }
            } catch (final Exception ex) {
                ex.printStackTrace();
            }
            if (!android.text.TextUtils.isEmpty(balanceCurrency) && balanceValue != null) {
                this.btn.setEnabled(true);
            } else {
                this.btn.setEnabled(false);
            }
        }

        /**
         * With clean set, the adapter contents are replaced and the list scrolls to row 0 if the
         * balance changed, otherwise to row 1; without it the new page is appended. An empty list
         * leaves the adapter as it is.
         */
        @RunOnUiThread
        private void updateHistory(final List<MovementElementObject> movements, boolean clean) {
            if (adapter != null && !OperatorsUtils.isEmpty(movements)) {
                // The animation is given to the adapter once and then disarmed, so a later page
                // does not repeat it.
                if (animate) {
                    Log.d(TAG, "updateHistory: animate");
                    adapter.setAnimate(withStamp);
                    animate = false;
                    withStamp = false;
                    lastId = "";
                }
                if (Log.isVerbose()) {
                    Log.v(TAG, "updateHistory: adapter count: " + adapter.getCount());
                }
                if (clean) {
                    adapter.clear();
                    adapter.addAll(movements);
                    if (PayApp.INSTANCE.balanceHasChange()) {
                        list.setSelection(0);
                    } else {
                        list.setSelection(1);
                    }
                } else {
                    adapter.addAll(movements);
                }
            }
            //Necessary to handle displays
            final View rootView = getView();
            // A null adapter shows an error text with the last stored balance.
            if (adapter == null && rootView != null) {
                TextView msg = (TextView) rootView.findViewById(android.R.id.text2);
                if (msg != null) {
                    msg.setText(getString(R.string.error_19999));
                    msg.setBackgroundColor(getResources().getColor(R.color.colour_3));
                }
                ((TextView) rootView.findViewById(R.id.tv_balance_1)).setText(getString(R
                        .string.currency_eur));
                ((TextView) rootView.findViewById(R.id.tv_balance_currency_1)).setText(BigDecimalUtils.balanceFormat(getActivity(),PayApp.INSTANCE.getBalanceValueLast()));
                rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            } else if (adapter.getCount() > 2 && rootView != null) {
                if (Log.isVerbose()){
                    Log.v(TAG, "updateHistory: adapter is bigger then 2");
                }
                rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
            } else if (rootView != null) {
                ((TextView) rootView.findViewById(R.id.tv_balance_1)).setText(getString(R
                        .string.currency_eur));
                ((TextView) rootView.findViewById(R.id.tv_balance_currency_1)).setText(BigDecimalUtils.balanceFormat(getActivity(), PayApp.INSTANCE.getBalanceValueLast()));
                TextView msg = (TextView) rootView.findViewById(android.R.id.text2);
                if (msg != null) {
                    msg.setText(R.string.no_movements);
                    msg.setBackgroundColor(getResources().getColor(R.color.colour_3));
                }
                // With a known balance of exactly zero, the message becomes a prompt to top up
                // instead.
                if (!android.text.TextUtils.isEmpty(balanceCurrency) && balanceValue != null && BigDecimalUtils.equal(balanceValue, BigDecimal.ZERO)) {
                    if (msg != null) {
                        msg.setText(R.string.movements_top_up);
                    }
                }
                rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }

        @RunOnUiThread
        private void errorNoConnection() {
            new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R
                    .string.dialog_problem_title).setMessage(R.string
                    .no_connection_2).setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        @RunOnUiThread
        private void error(final int msg) {
            new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R
                    .string.dialog_problem_title).setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        @RunOnUiThread
        private void error(final String msg) {
            new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R
                    .string.dialog_problem_title).setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        @RunOnUiThread
        private void busErrorDialog() {
            PayUtilsDialog.busErrorDialog(getActivity()).show();
        }

        /**
         * Starts the next page when the bottom of the list becomes visible.
         */
        private AbsListView.OnScrollListener scrollListView() {
            return new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                    // One past the last visible row; for example firstVisibleItem 5 with 8 visible
                    // rows gives 13, which equals a total of 13 when the last row is on screen.
                    final int lastItem = firstVisibleItem
                            + visibleItemCount;

                    if (lastItem == totalItemCount) {
                        // Only ask for more once the last row is visible, the row count has
                        // changed since the last request, and the list holds at least LIST_SIZE
                        // (12) rows. The count check stops repeated requests for the same page
                        // while the user keeps scrolling at the bottom.
                        if (totalItemCount != lastTotalcount && totalItemCount >= LIST_SIZE) {
                            // getMovements sets this back to 0, so after a refresh the same row
                            // count can start paging again.
                            lastTotalcount = totalItemCount;
                            getMoreData();
                        }
                    }
                }

                public void onScrollStateChanged(AbsListView view,
                                                 int scrollState) {
                }
            };
        }

        private AdapterView.OnItemClickListener clicnOnItemAtList() {
            return new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                }
            };
        }

        /**
         * Without the balance the buy screen opens only after getBalance succeeds.
         */
        private void onBuyClick() {
            // When the balance is unknown and no fetch is running, it is fetched first, with goToBuy
            // set.
            if ((TextUtils.isEmpty(balanceCurrency) || balanceValue == null) && !refreshing) {
                getBalance(true);
            } else {
                // This branch is also taken while a fetch is running, so the buy screen then opens
                // without waiting for the balance.
                startActivityForResult(PayUtils.getBuyIntent(getActivity(), NfcUtils
                        .hasNfc(getActivity())), REQUEST_CODE_BUY);
            }
        }

        /**
         * Opened without a result, so returning from top-up reloads only through onStart.
         */
        private void onTopUpClick() {
            startActivity(new Intent(getActivity(), TopUp.class));
        }

        /**
         * Like top-up, returning from transfer reloads only through onStart.
         */
        private void onTransferClick() {
            startActivity(new Intent(getActivity(), Transfer.class));
        }
    }

}
