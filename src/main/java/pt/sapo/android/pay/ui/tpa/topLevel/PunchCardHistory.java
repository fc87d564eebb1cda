/*
 * Shows a paged list of punch card movements inside a top-level activity, loaded from MyPtPay ten
 * at a time. The activity only installs HistoryFragment; the fragment fetches the first page in
 * onStart when its adapter is empty, and fetches the next page when the list is scrolled to its
 * last row. Each fetch passes through the Background around advice, then two nested progress
 * wrappers that switch the activity's indicator on and off, and ends in fetchMovements or
 * fetchMoreData, which call the network synchronously. Results and error dialogs go back through
 * RunOnUiThread advice. Fetches share the adapter, the start offset and lastTotalcount.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.adapter.PunchCardMovementsAdapter;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.PunchCardMovementObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.sapokit.analytics.AnalyticsTimestamp;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Holds a single HistoryFragment in R.id.content_frame; all loading and display logic lives in the
 * nested fragment.
 */
@SuppressLint("NewApi")
public class PunchCardHistory extends TopLevelActivity {

    /**
     * Shared with HistoryFragment, whose log calls all use this tag.
     */
    static final String TAG = PunchCardHistory.class.getSimpleName();

    /**
     * Set in onCreate to the fragment just committed; nothing else in this class reads it.
     */
    private HistoryFragment fragment;

    /**
     * The Timestamp before advice runs first, and the AnalyticsTimestamp after advice runs in
     * finally, so it fires even when super.onCreate or the transaction throws; both receive
     * ajc$tjp_0, which the static initializer has already set.
     */
    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf()
                    .ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, ajc$tjp_0);
            super.onCreate(savedInstanceState);
            getSupportActionBar().setDisplayShowTitleEnabled(true);

            // replace removes any fragment already sitting in R.id.content_frame, so a recreated
            // activity ends up with this new HistoryFragment, whose adapter starts empty and so
            // loads page one again.
            fragment = new HistoryFragment();
            // Add the fragment to the activity.
            getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        } finally {
            AnalyticsTimestamp.aspectOf()
                    .ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(this, ajc$tjp_0);
        }
    }

    /**
     * Lists the punch card movements, loading more of them when the list is
     * scrolled to its end.
     */
    public static class HistoryFragment extends Fragment {

        /**
         * Page size sent as the count argument of every getPunchCardMovements call, with start as
         * the offset.
         */
        private static final int LIST_SIZE = 10;

        /**
         * Created in onActivityCreated and null before that; getData, onStart, fetchMoreData and
         * refreshHistory test it for null.
         */
        private PunchCardMovementsAdapter adapter;

        /**
         * Assigned in onCreateView, so onActivityCreated can attach the adapter and scroll
         * listener to it.
         */
        private ListView list;
        /**
         * The list length that last triggered a load; onScroll only loads again once
         * totalItemCount exceeds it, so repeated scroll callbacks at the same end start a single
         * fetch. fetchMovements resets it to 0.
         */
        int lastTotalcount = 0;
        /**
         * Offset of the next page to request, advanced by the count of movements received.
         * Example: a first page of 10 gives start = 10, so the next call asks for 10 rows from
         * offset 10.
         */
        private int start = 0;

        // Wraps the download of more movements in the progress indicator.
        void fetchMoreDataWithProgressEntry() {
            moreDataProgressAdvice(IndeterminateProgress.aspectOf(), this);
        }

        /**
         * Called only by moreDataProgressAdvice, as the step that enters the inner wrapper.
         */
        private void fetchMoreDataWithProgress() {
            moreDataInnerProgressAdvice(IndeterminateProgress.aspectOf(), this);
        }

        /**
         * Called by getData and by the scroll listener. The closure keeps this in state[0] and
         * ignores its args, so the fetch always runs against this fragment.
         */
        @Background
        final void getMoreData() {
            pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
            // Runs the download off the UI thread
            background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new AroundClosure(new Object[] {this}) {
                @Override
                public Object run(Object[] args) {
                    ((HistoryFragment) state[0]).fetchMoreDataWithProgressEntry();
                    return null;
                }
            });
        }

        // Wraps the download of the first movements in the progress indicator.
        void fetchMovementsWithProgressEntry() {
            movementsProgressAdvice(IndeterminateProgress.aspectOf(), this);
        }

        /**
         * Called only by movementsProgressAdvice; leads through movementsInnerProgressAdvice to
         * fetchMovements.
         */
        private void fetchMovementsWithProgress() {
            movementsInnerProgressAdvice(IndeterminateProgress.aspectOf(), this);
        }

        // Shows the activity's progress indicator while the download runs;
        // nothing runs when the fragment is not in a TopLevelActivity.
        private static void moreDataProgressAdvice(IndeterminateProgress aspect, Fragment fragment) {
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                // A HomeTpa activity gets showProgress; any other TopLevelActivity gets
                // showProgressBarIndeterminate. In both branches the off call sits in finally, so
                // the indicator is cleared even when the fetch throws.
                if (activity instanceof HomeTpa) {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMoreDataWithProgress();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMoreDataWithProgress();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, false);
                    }
                }
            }
        }

        /**
         * Same shape as the outer wrapper but ends in fetchMoreData. When getActivity() is null
         * the instanceof test is false, so a detached fragment skips the fetch entirely and start
         * stays unchanged.
         */
        private static void moreDataInnerProgressAdvice(IndeterminateProgress aspect, Fragment fragment) {
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                if (activity instanceof HomeTpa) {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMoreData();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMoreData();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, false);
                    }
                }
            }
        }

        /**
         * Outer wrapper for the first page; on success it leads to movementsInnerProgressAdvice
         * through fetchMovementsWithProgress.
         */
        private static void movementsProgressAdvice(IndeterminateProgress aspect, Fragment fragment) {
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                if (activity instanceof HomeTpa) {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMovementsWithProgress();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMovementsWithProgress();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, false);
                    }
                }
            }
        }

        /**
         * Inner wrapper that finally runs fetchMovements; as with the others, a fragment with no
         * TopLevelActivity skips the fetch, so start and lastTotalcount are not reset.
         */
        private static void movementsInnerProgressAdvice(IndeterminateProgress aspect, Fragment fragment) {
            if (fragment.getActivity() instanceof TopLevelActivity) {
                TopLevelActivity activity = (TopLevelActivity) fragment.getActivity();
                if (activity instanceof HomeTpa) {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMovements();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
                                activity, false);
                    }
                } else {
                    try {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, true);
                        ((HistoryFragment) fragment).fetchMovements();
                    } finally {
                        IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
                                activity, false);
                    }
                }
            }
        }

        /**
         * An empty adapter loads the first page, which resets the offsets; any other case,
         * including a null adapter, asks for the next page from the current start.
         */
        public void getData() {
            if (adapter != null && adapter.getCount() == 0) {
                getMovements();
            } else {
                getMoreData();
            }
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Not attached to container here, because the fragment manager adds the returned view
            // itself.
            View v = inflater.inflate(R.layout.history, container, false);
            list = (ListView) v.findViewById(android.R.id.list);
            TextView txtView = (TextView) v.findViewById(android.R.id.text2);
            txtView.setText(R.string.mov_bonus_tpa_no_bonus);

            TextView temp = (TextView) v.findViewById(R.id.top_text_list);
            temp.setText(R.string.mov_bonus_tpa_all_bonus);

            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            Log.d(TAG, "onCreate");

            // The adapter starts with an empty ArrayList, so its count is 0 and onStart's check
            // triggers the first fetch. It must be created after onCreateView, because list is
            // assigned there.
            adapter = new PunchCardMovementsAdapter(getActivity(), R.layout.movement_item_checkable, new ArrayList<>());
            list.setAdapter(adapter);

            // Registered after setAdapter, so the scroll counts it receives describe this
            // adapter's rows.
            list.setOnScrollListener(scrollListView());

            if (Log.isVerbose()) {
                Log.v(TAG, "onActivityCreated: adapter = " + adapter.getCount());
            }
        }

        /**
         * Data is only loaded while the adapter is empty, so coming back to a started fragment
         * keeps its rows, start and lastTotalcount.
         */
        @Override
        public void onStart() {
            super.onStart();
            if (Log.isVerbose()) {
                Log.v(TAG, "onStart: adapter = " + adapter.getCount());
            }
            if (adapter != null) {
                if (adapter.getCount() == 0) {
                    // Data will only be fetched if there is no movements in the
                    // list
                    getMovements();
                }
            }

            if (Log.isVerbose()) {
                Log.v(TAG, "onStart: adapter = " + adapter.getCount());
            }
        }
        
        /**
         * Builds the listener that pages the list; it reacts only to onScroll and ignores scroll
         * state changes.
         */
        private AbsListView.OnScrollListener scrollListView() {
            return new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // True when the last row is on screen. Example: firstVisibleItem 4 plus
                    // visibleItemCount 6 is 10, which is at least totalItemCount 10.
                    boolean lastItem = (firstVisibleItem + visibleItemCount) >= totalItemCount;

                    // All three must hold: the last row is visible, the list has grown since the
                    // last trigger, and not every row fits on screen. Example: 10 rows with 6
                    // visible at the bottom and lastTotalcount 0 loads once; later callbacks at 10
                    // rows are ignored until the next page brings the total to 20. A page that
                    // adds no rows leaves the total at 10, so no further load starts.
                    if (lastItem && totalItemCount > lastTotalcount && visibleItemCount != totalItemCount) {

                        // Recorded before the fetch starts, so scroll events that arrive while it
                        // runs cannot start a second one.
                        lastTotalcount = totalItemCount;
                        Log.v(TAG, "scrollListView: totalItemCount: " + totalItemCount);
                        // getMoreData only hands the work to the Background advice; failures of
                        // the download itself are caught inside fetchMoreData, so this catch only
                        // sees errors from that hand-off.
                        try {
                            getMoreData();
                        } catch (Exception e) {
                            Log.e(TAG, "The method assigned to onEnd property has failed unexpectedly", e);
                        }
                    }
                }
            };
        }

        /**
         * First-page counterpart of getMoreData, called by onStart, getData and
         * getMovements(String); its closure likewise runs fetchMovementsWithProgressEntry on the
         * fragment in state[0].
         */
        @Background
        private void getMovements() {
            pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
            // Runs the download off the UI thread
            background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new AroundClosure(new Object[] {this}) {
                @Override
                public Object run(Object[] args) {
                    ((HistoryFragment) state[0]).fetchMovementsWithProgressEntry();
                    return null;
                }
            });
        }

        /**
         * Clears the rows on the calling thread, then reloads through the first-page chain;
         * fetchMovements resets start to 0, so the list is rebuilt from offset 0.
         */
        public void getMovements(String shop) {
            adapter.clear();

            getMovements();
        }

        /**
         * Runs on the Background path and blocks on the network. It resets lastTotalcount and
         * start first, so both paging and the scroll trigger start over; the request is therefore
         * LIST_SIZE rows from offset 0.
         */
        private void fetchMovements() {
            Log.d(TAG, "getMovements");
            lastTotalcount = 0;
            start = 0;
            try {
                // Timeouts, PayException and other IOExceptions thrown here are each handled by
                // their own catch below; anything else is only logged.
                PunchCardMovementObject history = MyPtPay.getPunchCardMovements(getActivity(), LIST_SIZE, start);

                final List movements;

                Log.v(TAG, "getMovements: history is valid");
                movements = new ArrayList<>();

                // The element array is copied into a new list, which is what gets handed to the
                // UI-thread closure.
                movements.addAll(Arrays.asList(history.getElements()));
                if (movements != null) {
                    // The adapter reference is captured into the closure's state, so the rows are
                    // added to the adapter that existed when the page arrived.
                    final PunchCardMovementsAdapter adapter = this.adapter;

                    // Adds the movements to the adapter on the UI thread
                    class RunOnUiThread3 extends AroundClosure {

                        RunOnUiThread3(Object[] state) {
                            super(state);
                        }

                        @Override
                        public Object run(Object[] args) {
                            // The fragment is read from args[0]; the adapter and the rows come
                            // from state[1] and state[2], in the order the state array is built
                            // below.
                            addAllMovements((HistoryFragment) args[0], (PunchCardMovementsAdapter) state[1],
                                    (Collection) state[2]);
                            return null;
                        }
                    }
                    RunOnUiThread thread = RunOnUiThread.aspectOf();
                    thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                            new RunOnUiThread3(new Object[] {this, adapter, movements}));

                    // start moves forward as soon as the add is handed over, without waiting for
                    // the UI thread to add the rows. Example: a page of 7 rows gives start = 7.
                    start = start + movements.size();

                    if (Log.isVerbose()) {
                        Log.v(TAG, "getMovements: adapter = " + adapter.getCount());
                        Log.v(TAG, "getMovements: articles downloaded = " + movements.size());
                    }

                }
            } catch (InterruptedIOException e) {
                // HTTP Timeout
                Log.w(TAG, "getMovements: not valid: reason: timeout");
                // InterruptedIOException is a subclass of IOException, so this catch has to stay
                // ahead of the IOException one or timeouts would never reach it.
                error(getString(R.string.error_timeout));
            } catch (PayException e) {
                Log.w(TAG, "getMovements: not valid: reason: default");

                // A detached fragment has no activity, so the dialog is skipped instead of shown.
                FragmentActivity activity = getActivity();

                if (activity != null) {
                    GeneralDialog dialog = GeneralDialog.newInstance(e.getMessage(), e.getErrorObj());

                    dialog.show(activity.getFragmentManager(), "GeneralDialog");
                }

            } catch (IOException e) {
                Log.e(TAG, "getMovements: IOException ", e);
                // A dialog appears only when the device reports no network connection; other I/O
                // failures are only logged.
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "getMovements: Exception: trying to get the history", e);
            }

            if (Log.isVerbose()) {
                Log.d(TAG, "getMovements: adapter = " + adapter.getCount());
            }
            // Runs after success and after every caught failure, so the empty view is refreshed
            // whatever the outcome.
            updateHistory();

            if (Log.isVerbose()) {
                Log.d(TAG, "getMovements: adapter = " + adapter.getCount());
            }
        }


        /**
         * Continues from the current start without resetting anything. An empty page, or a null
         * adapter, adds no rows and leaves start unchanged, so the same offset is asked for on the
         * next call.
         */
        private void fetchMoreData() {
            Log.d(TAG, "getMoreData");
            if (Log.isVerbose()) {
                Log.d(TAG, "getMoreData: adapter = " + adapter.getCount());
            }
            try {
                PunchCardMovementObject history = MyPtPay.getPunchCardMovements(getActivity(), LIST_SIZE, start);
                final List movements;

                Log.v(TAG, "getMoreData: history is valid");
                movements = new ArrayList<>();
                movements.addAll(Arrays.asList(history.getElements()));

                if (adapter != null) {
                    // An empty page is dropped here; because the list length does not grow, the
                    // scroll listener will not fire again at the same end.
                    if (movements != null && movements.size() > 0) {
                        final PunchCardMovementsAdapter adapter = this.adapter;

                        // Appends the movements to the adapter on the UI thread
                        class RunOnUiThread5 extends AroundClosure {

                            RunOnUiThread5(Object[] state) {
                                super(state);
                            }

                            @Override
                            public Object run(Object[] args) {
                                addAllMoreMovements((HistoryFragment) args[0], (PunchCardMovementsAdapter) state[1],
                                        (Collection) state[2]);
                                return null;
                            }
                        }
                        RunOnUiThread thread = RunOnUiThread.aspectOf();
                        thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                                new RunOnUiThread5(new Object[] {this, adapter, movements}));
                        // Example: with start 10 and a full page of 10 rows, the next call asks
                        // from offset 20.
                        start = start + movements.size();

                        if (Log.isVerbose()) {
                            Log.v(TAG, "getMoreData: adapter = " + adapter.getCount());
                            Log.v(TAG, "getMoreData: articles downloaded = " + movements.size());
                        }
                    }
                }

            } catch (InterruptedIOException e) {
                // HTTP Timeout
                Log.w(TAG, "getMoreData: not valid: reason: timeout");
                // Same error handling as fetchMovements: a timeout shows the timeout message
                // through error.
                error(getString(R.string.error_timeout));
            } catch (PayException e) {
                Log.w(TAG, "getMoreData: not valid: reason: default");

                FragmentActivity activity = getActivity();

                if (activity != null) {
                    // The dialog gets both the exception message and its error object.
                    GeneralDialog dialog = GeneralDialog.newInstance(e.getMessage(), e.getErrorObj());

                    dialog.show(activity.getFragmentManager(), "GeneralDialog");
                }

            } catch (IOException e) {
                Log.e(TAG, "getMoreData: IOException ", e);
                // As in fetchMovements, a dialog appears only when there is no network connection.
                if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                    errorNoConnection();
                }
            } catch (Exception e) {
                Log.e(TAG, "getMoreData: Exception: trying to get the history", e);
            }

            // Refreshes the empty view after every outcome, including an empty page or an error.
            updateHistory();
        }

        @pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread
        private void error(String message) {
            final String msg = message;
            class RunOnUiThread2 extends AroundClosure {

                RunOnUiThread2(Object[] state) {
                    super(state);
                }

                @Override
                public Object run(Object[] args) {
                    showError((HistoryFragment) args[0], (String) state[1]);
                    return null;
                }
            }
            RunOnUiThread thread = RunOnUiThread.aspectOf();
            thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new RunOnUiThread2(new Object[] {this, msg}));
        }

        @pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread
        private void errorNoConnection() {
            class RunOnUiThread4 extends AroundClosure {

                RunOnUiThread4(Object[] state) {
                    super(state);
                }

                @Override
                public Object run(Object[] args) {
                    showNoConnectionError((HistoryFragment) args[0]);
                    return null;
                }
            }
            RunOnUiThread thread = RunOnUiThread.aspectOf();
            thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new RunOnUiThread4(new Object[] {this}));
        }

        @pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread
        void updateHistory() {
            class RunOnUiThread6 extends AroundClosure {

                RunOnUiThread6(Object[] state) {
                    super(state);
                }

                @Override
                public Object run(Object[] args) {
                    refreshHistory((HistoryFragment) args[0]);
                    return null;
                }
            }
            RunOnUiThread thread = RunOnUiThread.aspectOf();
            thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$3$54b9b28c(this,
                    new RunOnUiThread6(new Object[] {this}));
        }

        /**
         * Does nothing once the fragment's view is gone. The empty view is visible for a null
         * adapter or zero rows and hidden otherwise.
         */
        static final void refreshHistory(HistoryFragment ajc$this) {
            if (ajc$this.getView() == null) {
                return;
            }
            if (ajc$this.adapter == null) {
                // show the empty view
                ajc$this.getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

            } else if (ajc$this.adapter.getCount() > 0) {
                // hide the empty view
                ajc$this.getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
            } else {
                Log.v(TAG, "updateHistory: cursor = 0");
                ajc$this.getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        }

        /**
         * The OK button has a null listener, so pressing it only dismisses the dialog.
         */
        static final void showError(HistoryFragment ajc$this, String msg) {
            new MarshmallowAlertDialogBuilder(ajc$this.getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(msg)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        /**
         * Same dialog as showError, but the message is the fixed no-connection string resource.
         */
        static final void showNoConnectionError(HistoryFragment ajc$this) {
            new MarshmallowAlertDialogBuilder(ajc$this.getActivity())
                    .setTitle(R.string.dialog_problem_title)
                    .setMessage(R.string.no_connection_2)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .create().show();
        }

        /**
         * Appends to the adapter without clearing it, so a first page lands after any rows already
         * shown; callers avoid duplicates because onStart only loads while the adapter is empty
         * and getMovements(String) clears it first.
         */
        static final void addAllMovements(HistoryFragment ajc$this, PunchCardMovementsAdapter adapter, Collection movements) {
            adapter.addAll(movements);
        }

        /**
         * Same body as addAllMovements; this one is used for the later pages added by
         * fetchMoreData.
         */
        static final void addAllMoreMovements(HistoryFragment ajc$this, PunchCardMovementsAdapter adapter, Collection movements) {
            adapter.addAll(movements);
        }
    }

    /**
     * Builds the static join point that describes onCreate's execution; it is handed to both the
     * Timestamp and the AnalyticsTimestamp advice.
     */
    private static void initJoinPoints() {
        Factory factory = new Factory("PunchCardHistory.java", PunchCardHistory.class);
        ajc$tjp_0 = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("1", "onCreate", "pt.sapo.android.pay.ui.tpa.topLevel.PunchCardHistory", "android.os.Bundle", "savedInstanceState", "", "void"), 46);
    }

    /**
     * Assigned once, by the static initializer, before any instance can exist, so onCreate never
     * sees it null.
     */
    private static JoinPoint.StaticPart ajc$tjp_0;

    static {
        // Runs once when the class is loaded, after the field above has been declared.
        initJoinPoints();
    }
}
