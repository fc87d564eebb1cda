/*
 * Shows a paged list of payment movements, filtered by criteria the user picks, inside a fragment
 * hosted by this activity. The activity keeps the filter criteria, sends them to HistoryFilter
 * under request code 30, and on its result asks the fragment to reload. The fragment fetches pages
 * of LIST_SIZE movements with MyPtPay.getMovements in methods marked @Background and adds them to
 * the adapter through @RunOnUiThread methods. Scrolling to the end of the list fetches the next
 * page. A SessionTokenException opens Pin under code 1 for a first page or 25 for a later page,
 * and onActivityResult resumes the matching load.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.HistoryDetail;
import pt.sapo.android.pay.ui.HistoryFilter;
import pt.sapo.android.pay.ui.adapter.MovementsAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.OperatorsUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementElementObject;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.MovementObject;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class History extends TopLevelActivity {

    static final String TAG = History.class.getSimpleName();

    private HistoryFragment fragment;

    private MenuItem menuItemFilter;

    /**
     * Filter string last returned by HistoryFilter; null or empty means unfiltered and hides the
     * filter menu item. The three position fields below are sent back to HistoryFilter so it can
     * show the previous selection again.
     */
    private String filter = null;
    private int filterDate = 0;
    private int[] filterStatus = null;
    private int[] filterType = null;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history, menu);
        // The first item of menu_history is kept as the item that showFilterMenuItem and
        // showGoneFilterMenuItem toggle.
        menuItemFilter = menu.getItem(0);
        // The menu can be built after a filter was already applied, so the item's visibility is
        // restored here.
        if (!TextUtils.isEmpty(filter))
            showFilterMenuItem();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.action_undo:
                Log.v(TAG, "onOptionsItemSelected: undo");
                // Undo drops every filter criterion and reloads the first page with an empty
                // filter string.
                filterDate = 0;
                filterStatus = null;
                filterType = null;
                Toast.makeText(this, R.string.toast_filter, Toast.LENGTH_SHORT).show();
                filter = "";
                findViewById(R.id.action_undo).setEnabled(false);
                fragment.getMovements(filter);
                res = true;
                break;
            case R.id.action_filter:
                // This local Intent hides the filter field; request code 30 is the one
                // onActivityResult treats as a filter result.
                Intent filter = new Intent(this, HistoryFilter.class);
                filter.putExtra("FILTER_POSITION_DATE", filterDate);
                filter.putExtra("FILTER_POSITION_STATUS", filterStatus);
                filter.putExtra("FILTER_POSITION_TYPE", filterType);
                startActivityForResult(filter, 30);
                res = true;
                break;
        }
        // Items not handled above go to the superclass.
        return res ? res : super.onOptionsItemSelected(item);
    }

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new HistoryFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        // Only RESULT_OK is acted on, so a cancelled filter screen or PIN entry leaves the list as
        // it was.
        if (resultCode == RESULT_OK) {
            Log.v(TAG, "onActivityResult: OK");
            if (requestCode == 30) {
                Log.v(TAG, "onActivityResult: filter");
                if (data != null) {
                    // The date position defaults to 0; the status and type arrays stay null when
                    // the extras are absent.
                    filterDate = data.getIntExtra("FILTER_POSITION_DATE", 0);
                    filterStatus = data.getIntArrayExtra("FILTER_POSITION_STATUS");
                    filterType = data.getIntArrayExtra("FILTER_POSITION_TYPE");
                    filter = data.getStringExtra("FILTER");
                    // A null filter is turned into "" so later isEmpty checks and the request see
                    // one form of "no filter".
                    if (TextUtils.isEmpty(filter)) {
                        filter = "";
                        showGoneFilterMenuItem();
                    } else {
                        Log.v(TAG, "onActivityResult: filter: " + filter);
                        showFilterMenuItem();
                    }
                    fragment.getMovements(filter);
                }
            } else if (requestCode == 1) {
                Log.v(TAG, "onActivityResult: token");
                if (TextUtils.isEmpty(filter)) {
                    filter = "";
                    showGoneFilterMenuItem();
                } else
                    showFilterMenuItem();

                fragment.getMovements(filter);
            } else if (requestCode == 25) {
                Log.v(TAG, "onActivityResult: more token");
                if (TextUtils.isEmpty(filter)) {
                    filter = "";
                    showGoneFilterMenuItem();
                } else
                    showFilterMenuItem();

                fragment.getMoreData(filter);
            } else
                Log.w(TAG, "onActivityResult: this should not happen");
        }
    }

    @RunOnUiThread
    private void showFilterMenuItem() {
        // The options menu may not exist yet, so the field can still be null here.
        if (menuItemFilter != null)
            menuItemFilter.setVisible(true);
    }

    @RunOnUiThread
    private void showGoneFilterMenuItem() {
        if (menuItemFilter != null)
            menuItemFilter.setVisible(false);
    }

    public static class HistoryFragment extends Fragment {

        /**
         * Number of movements asked for in each request.
         */
        private static final int LIST_SIZE = 20;

        /**
         * Item count at which the last page was requested; onScroll fetches only when the list has
         * grown past it, so each size triggers at most one request. getMovements resets it to 0.
         */
        int lastTotalcount = 0;
        private ListView list;
        private TextView tv_topText;
        MovementsAdapter adapter;
        /**
         * Offset of the next page, advanced by the number of items each response holds.
         */
        private int start = 0;
        /**
         * Stays "" unless the app is in TPA merchant mode, when onActivityCreated sets the TPA
         * session token.
         */
        private String session = "";
        private String filter = "";

        @Background
        final void getMoreData() {
            Log.d(TAG, "getMoreData");
            // Locking the fragment makes getMoreData and getMovements run one at a time, so start
            // and the adapter are not changed by both at once.
            synchronized (this) {
            if (Log.isVerbose()) {
                Log.d(TAG, "getMoreData: adapter = " + adapter.getCount());
            }

            try {
                final MovementObject history = MyPtPay.getMovements(
                        getActivity(),
                        LIST_SIZE,
                        start,
                        filter,
                        session);
                Log.v(TAG, "getMoreData: history is valid");
                List<MovementElementObject> movements = Arrays.asList(history.getElements());
                // An empty page leaves start unchanged; the list count does not grow, so onScroll
                // makes no further requests.
                if (adapter != null && movements != null && movements.size() > 0) {
                    show(movements, false);
                    // Example: after a first page of 20, start is 20; a next page of 20 moves it
                    // to 40.
                    start += movements.size();
                    if (Log.isVerbose()) {
                        Log.v(TAG, "getMoreData: adapter = " + adapter.getCount());
                        Log.v(TAG, "getMoreData: articles downloaded = " + movements.size());
                    }
                }
            } catch (SessionTokenException e) {
                Log.w(TAG, "getMoreData: not valid: reason: pin");
                // After PIN entry, onActivityResult with code 25 calls getMoreData(filter) to
                // retry this page.
                getActivity().startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 25);
            } catch (IOException e) {
                Log.e(TAG, "getMoreData: IOException ", e);
                // An IOException shows the dialog only when no network connection is found;
                // otherwise it is just logged.
                if (!NetworkUtilities.checkNetworkConnection(getActivity()))
                    errorNoConnection();
            } catch (Exception e) {
                // Any other failure is only logged and the loaded items stay in place.
                Log.e(TAG, "getMoreData: Exception: trying to get the history", e);
            }
            // Runs after every attempt, success or failure, so the empty view matches the adapter.
            updateHistory();
            }
        }

        @Background
        private void getMovements() {
            Log.d(TAG, "getMovements");
            synchronized (this) {
            // A new load starts paging again from offset 0 and lets onScroll trigger from a count
            // of 0.
            lastTotalcount = 0;
            start = 0;

            // The header text and the filter menu item follow whether a filter is set.
            if (TextUtils.isEmpty(filter)) {
                ((History) getActivity()).showGoneFilterMenuItem();
                tv_topText.setText(R.string.history_all_home);
            } else {
                ((History) getActivity()).showFilterMenuItem();
                tv_topText.setText(R.string.history_filter);
                Log.v(TAG, "getMovements: filter: " + filter);
            }

            try {
                final MovementObject history = MyPtPay.getMovements(
                        getActivity(),
                        LIST_SIZE,
                        start,
                        filter,
                        session);

                Log.v(TAG, "getMovements: history is valid");
                // The click listener is set only once a request has succeeded.
                list.setOnItemClickListener(clicnOnItemAtList());

                List<MovementElementObject> movements = Arrays.asList(history.getElements());
                if (movements != null) {
                    // clear=true replaces whatever the adapter held with this first page.
                    show(movements, true);
                    start += movements.size();
                    if (Log.isVerbose()) {
                        Log.v(TAG, "getMovements: adapter = " + adapter.getCount());
                        Log.v(TAG, "getMovements: articles downloaded = " + movements.size());
                    }
                }
            } catch (SessionTokenException e) {
                Log.w(TAG, "getMovements: not valid: reason: pin");
                // onActivityResult with code 1 reloads the first page once a PIN has been entered.
                getActivity().startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            } catch (IOException e) {
                Log.e(TAG, "getMovements: IOException ", e);
                if (!NetworkUtilities.checkNetworkConnection(getActivity()))
                    errorNoConnection();
            } catch (PayException e) {
                Log.e(TAG, "getMovements: PayException", e);
                // The server's message and error object are shown in the app's general error
                // dialog.
                error(e.getMessage(), e.getErrorObj());
            } catch (Exception e) {
                Log.e(TAG, "getMovements: Exception: trying to get the history", e);
            }
            updateHistory();
            }
        }

        @RunOnUiThread
        private void errorNoConnection() {
            new MarshmallowAlertDialogBuilder(
                    getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.no_connection_2)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        @RunOnUiThread
        private void error(final String message, final ErrorObject errorObj) {
            AlertDialog.Builder b = PayUtilsDialog.generalDialog(getActivity(), message, errorObj);
            b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            b.create().show();
        }

        @RunOnUiThread
        void show(List<MovementElementObject> movements, boolean clear) {
            // getMovements clears first to replace the list; getMoreData appends to it.
            if (clear) adapter.clear();
            adapter.addAll(movements);
        }

        @RunOnUiThread
        void updateHistory() {
            // The empty view is shown when the adapter has no items and hidden otherwise.
            if (OperatorsUtils.isEmpty(adapter)) {
                getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            } else {
                getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.history, container, false);
            // The standard list id is looked up in the history layout.
            list = (ListView) v.findViewById(android.R.id.list);
            tv_topText = (TextView) v.findViewById(R.id.top_text_list);
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onActivityCreated");

            // The adapter starts with an empty list that later pages fill.
            adapter = new MovementsAdapter(getActivity(), R.layout.movement_item_checkable, new ArrayList<MovementElementObject>());

            list.setAdapter(adapter);
            list.setOnScrollListener(scrollListView());

            if (Log.isVerbose())
                Log.v(TAG, "onActivityCreated: adapter = " + adapter.getCount());

            // In TPA merchant mode the TPA session token is passed with each movements request.
            if (SaveVariablesUtils.getModeValue(getActivity()) == Modes.USER_MERCHANT_TPA_MODE)
                session = SharedPreferencesManager.getTpaSessionToken(getActivity());

            // The first load uses the fragment's default empty filter.
            getMovements();

        }

        private AbsListView.OnScrollListener scrollListView() {
            return new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True once the last visible row reaches the end. Example: first 10, visible
                    // 10, total 20 gives 20 >= 20.
                    final boolean lastItem = firstVisibleItem + visibleItemCount >= totalItemCount;
                    // With lastTotalcount 0 and 20 items a fetch starts and lastTotalcount becomes
                    // 20; further scrolling at 20 items fetches nothing until the list reaches a
                    // larger count.
                    if (lastItem && totalItemCount > lastTotalcount) {
                        // When every row fits on screen, for example 5 of 5 visible, no further
                        // page is requested.
                        if (visibleItemCount != totalItemCount) {
                            lastTotalcount = totalItemCount;
                            Log.v(TAG, "scrollListView: totalItemCount: " + totalItemCount);
                            try {
                                // A failure from getMoreData is logged so scrolling continues.
                                getMoreData();
                            } catch (Exception e) {
                                Log.e(TAG, "The method assigned to onEnd property has failed unexpectedly", e);
                            }
                        }
                    }
                }
            };
        }

        private AdapterView.OnItemClickListener clicnOnItemAtList() {
            return new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Every loaded movement is copied from the adapter and sent as JSON together
                    // with the tapped position.
                    final int size = adapter.getCount();
                    final MovementElementObject[] mov = new MovementElementObject[size];
                    for (int i = 0; i < size; i++) {
                        mov[i] = (MovementElementObject) adapter.getItem(i);
                    }
                    startActivity(new Intent(getActivity(), HistoryDetail.class)
                            .putExtra("JSON", MovementObject.convertMovementElementsToJson(mov))
                            .putExtra("id", position));
                }
            };
        }

        /**
         * Stores the filter before loading the next page; used after a PIN entry under code 25.
         */
        public void getMoreData(String filter) {
            this.filter = filter;
            getMoreData();
        }

        public void getMovements(String filter) {
            // The adapter is cleared at once, before the new first page arrives from the
            // background load.
            adapter.clear();
            this.filter = filter;
            getMovements();
        }
    }
}
