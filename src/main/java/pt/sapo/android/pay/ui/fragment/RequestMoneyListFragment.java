/*
 * Shows a paged list of money requests fetched through MyPtPay and lets the user accept or reject
 * each one. A full load runs once per view, started by the first visibility hint or by
 * onActivityCreated and guarded by canRequestMoney. After that, scrolling to the bottom fetches
 * the next LIST_SIZE items from the offset kept in start. Accepting or rejecting may throw session
 * or verification exceptions; these open the PIN, ValidateTransaction or ValidateDevice screens,
 * and onActivityResult uses the request code to repeat the interrupted step. Network work is
 * annotated @Background and dialog or adapter changes @RunOnUiThread, and both list loads lock on
 * the fragment while they update the shared paging fields.
 */
package pt.sapo.android.pay.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.ValidateTransaction;
import pt.sapo.android.pay.ui.adapter.RequestMoneyAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.utils.myenum.TokenType;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.RequestMoneyObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class RequestMoneyListFragment extends Fragment {

    /**
     * Number of items asked for per fetch; it is used both as the first-page size and as the size
     * of each later page.
     */
    private static final int LIST_SIZE = 10;
    private static String TAG = RequestMoneyListFragment.class.getSimpleName();
    private ListView list;
    private RequestMoneyAdapter adapter;

    /**
     * List length at which the last page fetch was triggered. It returns to 0 on a full reload or
     * a failed page fetch, so the same length can trigger a fetch again.
     */
    private int lastTotalcount = 0;
    /**
     * Offset of the next page, equal to the number of items received since the last full reload.
     * For example, it is 20 after two full pages.
     */
    private int start = 0;
    /**
     * True while no visibility-triggered or creation-triggered full load is pending. It is cleared
     * before such a load starts and set again in that load's finally block.
     */
    private AtomicBoolean canRequestMoney = new AtomicBoolean(true);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_money_list, container, false);
        list = (ListView) v.findViewById(android.R.id.list);
        // A new view rearms the flag so that the next hint or onActivityCreated loads the list
        // again.
        canRequestMoney.set(true);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");
        // The adapter starts empty, and rows arrive only through show().
        adapter = new RequestMoneyAdapter(this.getActivity(), R.layout.list_item_request_money, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnScrollListener(scrollListView());
        // A tab made visible before it was attached (its hint came first) loads now.
        if (getUserVisibleHint() && canRequestMoney.getAndSet(false)) getRequestMoneyList();

        if (Log.isVerbose()) {
            Log.v(TAG, "onActivityCreated: adapter = " + adapter.getCount());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Routes results from the PIN and verification screens back into the step that was
        // interrupted.
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        // 1 and 25 come back from the PIN prompt opened by the list load and the next page load.
        if (resultCode == Activity.RESULT_OK && (requestCode == 1 || requestCode == 25)) {
            if (requestCode == 1) getRequestMoneyList();
            else getMoreData();
            return;
        }

        // All remaining codes need a successful result with intent data that carries the request
        // id.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }

        // Code 35 repeats an accept, and codes 34 and 24 repeat a reject. These retries pass a
        // null token.
        if (requestCode == 35) {
            rejectOrAccept(true, data.getStringExtra("INTENT_EXTRA_TRANSF_ID"), null);
        } else if (requestCode == 34) {
            rejectOrAccept(false, data.getStringExtra("INTENT_EXTRA_TRANSF_ID"), null);
        } else if (requestCode == 24) {
            rejectOrAccept(false, data.getStringExtra("INTENT_EXTRA_TRANSF_ID"), null);
        } else if (requestCode == 70 || requestCode == 72) {
            // Codes 70 and 72 come back from ValidateDevice and ValidateTransaction. The returned
            // parameters restore the original accept flag and id, and the TOKEN extra is passed
            // on. If the extra is missing or of another type, the instanceof check skips the
            // retry.
            Serializable tmp = data.getSerializableExtra("passing_parameter_key");
            if (tmp instanceof ValidateDeviceParameters) {
                ValidateDeviceParameters parameters = (ValidateDeviceParameters) tmp;
                String token = data.getStringExtra("TOKEN");
                rejectOrAccept(parameters.accept, parameters.id, token);
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Any hint, true or false, starts a full load while the flag is set. The flag is dropped
        // first, so another hint that arrives before the load's finally block does not start a
        // second load.
        super.setUserVisibleHint(isVisibleToUser);
        Log.d(TAG, "setUserVisibleHint");
        if (canRequestMoney.get()) {
            canRequestMoney.set(false);
            Log.d(TAG, "setUserVisibleHint -- getRequestMoneyList");
            getRequestMoneyList();
        }
    }

    private AbsListView.OnScrollListener scrollListView() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                boolean lastVisible = firstVisibleItem + visibleItemCount >= totalItemCount;

                // Fires only when the last row is on screen and the list has grown since the last
                // trigger, so each list length starts at most one page fetch unless that fetch
                // fails. It is skipped when
                // every row fits on screen. Example: with 10 rows, first=3 and visible=7 give
                // 3+7>=10, so lastTotalcount becomes 10, and later scroll events at 10 rows fetch
                // nothing until the list reaches 20.
                if (lastVisible && totalItemCount > lastTotalcount && visibleItemCount != totalItemCount) {
                    // The length is recorded before fetching, so that the burst of scroll events
                    // at this length cannot start duplicate fetches.
                    lastTotalcount = totalItemCount;
                    Log.v(TAG, "scrollListView: totalItemCount: " + totalItemCount);

                    try {
                        // Failures are logged here instead of escaping into the list's scroll
                        // dispatch.
                        getMoreData();
                    } catch (Exception e) {
                        Log.e(TAG, "The method assigned to onEnd property has failed unexpectedly", e);
                    }
                }
            }
        };
    }

    /**
     * Each click handler reads the request id from the view tag. Cancel and reject both send a
     * reject.
     */
    public void onCancelClick(View v) {
        rejectOrAccept(false, (String) v.getTag(), null);
    }

    public void onRejectedClick(View v) {
        rejectOrAccept(false, (String) v.getTag(), null);
    }

    public void onAcceptClick(View v) {
        rejectOrAccept(true, (String) v.getTag(), null);
    }

    /**
     * download list and update gui view
     */
    @Background
    public void getRequestMoneyList() {
        Log.d(TAG, "getRequestMoneyList");
        // Locking on the fragment keeps a full reload and a page fetch from interleaving their
        // updates to start, lastTotalcount and the adapter.
        synchronized (this) {
        // Resetting both fields makes the reload start at offset 0 and rearms the scroll trigger
        // for every list length.
        lastTotalcount = 0;
        start = 0;

        try {
            RequestMoneyObject requestMoneyObject = MyPtPay.getRequestMoneyList(getActivity(), LIST_SIZE, start);

            Log.v(TAG, "getRequestMoneyList: history is valid");

            List movements = Arrays.asList(requestMoneyObject.getElements());

            if (movements != null) {
                // Passing true as the clear flag replaces the existing rows instead of appending
                // to them.
                show(movements, true);
                // For example, a first page of 10 items leaves start at 10, so the next page is
                // requested from item 10.
                start += movements.size();

                if (Log.isVerbose()) {
                    if (adapter != null) {
                        Log.v(TAG, "getRequestMoneyList: adapter = " + adapter.getCount());
                    } else {
                        Log.v(TAG, "getRequestMoneyList: adapter = null");
                    }

                    Log.v(TAG, "getRequestMoneyList: articles downloaded = " + movements.size());
                }
            }
        } catch (SessionTokenException e) {
            Log.w(TAG, "getRequestMoneyList: not valid: reason: pin");
            // Request code 1 makes onActivityResult run this full load again after a successful
            // PIN entry.
            startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (IOException e) {
            Log.e(TAG, "getRequestMoneyList: IOException ", e);
            // The no-connection dialog appears only when the device is offline. Other I/O failures
            // are only logged.
            if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "getRequestMoneyList: Exception: trying to get the history", e);
        } finally {
            // The flag is restored whether or not the load succeeded, so a later hint can reload
            // the list.
            canRequestMoney.set(true);
        }

        if (Log.isVerbose() && adapter != null) {
            Log.d(TAG, "getRequestMoneyList: adapter = " + adapter.getCount());
        }

        // The empty view is updated only while the fragment is added and visible.
        if (isVisible() && isAdded()) {
            updateHistory();
        }

        if (Log.isVerbose() && adapter != null) {
            Log.d(TAG, "getRequestMoneyList: adapter = " + adapter.getCount());
        }
        }
    }

    @Background
    public void getMoreData() {
        Log.d(TAG, "getMoreData");
        synchronized (this) {

        if (Log.isVerbose()) {
            Log.d(TAG, "getMoreData: adapter = " + adapter.getCount());
        }

        try {
            RequestMoneyObject requestMoneyObject = MyPtPay.getRequestMoneyList(getActivity(), LIST_SIZE, start);

            Log.v(TAG, "getMoreData: history is valid");
            List moreMovements = Arrays.asList(requestMoneyObject.getElements());

            // An empty page leaves both start and lastTotalcount unchanged, so scrolling at this
            // length triggers no further fetches.
            if (adapter != null && moreMovements != null && moreMovements.size() > 0) {
                show(moreMovements, false);
                start += moreMovements.size();

                if (Log.isVerbose()) {
                    Log.v(TAG, "getMoreData: adapter = " + adapter.getCount());
                    Log.v(TAG, "getMoreData: articles downloaded = " + moreMovements.size());
                }
            }
        } catch (SessionTokenException e) {
            Log.w(TAG, "getMoreData: not valid: reason: pin");
            // Resetting lastTotalcount lets the next scroll retry the fetch. Request code 25
            // resumes the page load after a successful PIN entry.
            lastTotalcount = 0;
            startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 25);
        } catch (IOException e) {
            Log.e(TAG, "getMoreData: IOException ", e);
            lastTotalcount = 0;
            if (!NetworkUtilities.checkNetworkConnection(getActivity())) {
                errorNoConnection();
            }
        } catch (Exception e) {
            Log.e(TAG, "getMoreData: Exception: trying to get the history", e);
            lastTotalcount = 0;
        }

        if (isVisible() && isAdded()) {
            updateHistory();
        }
        }
    }

    @Background
    public void rejectOrAccept(boolean accept, String id, @Nullable String token) {
        Log.d(TAG, "rejectOrAccept: is going to add a account");

        try {
            if (accept)
                MyPtPay.requestMoneyAccept(getActivity(), id, token);
            else
                MyPtPay.requestMoneyReject(getActivity(), id);
            Log.v(TAG, "rejectOrAccept: is valid");

            // After success the list is reloaded from offset 0. The host activity is cast to
            // Transfer so that its balance can be refreshed.
            if (accept) {
                showAlert(R.string.request_money_msg_accepted);
            } else {
                showAlert(R.string.request_money_msg_rejected);
            }

            getRequestMoneyList();
            ((Transfer) getActivity()).getBalance();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "rejectOrAccept: not valid: reason: timeout");
            // InterruptedIOException is a subclass of IOException and is caught first, so timeouts
            // get their own message. The list is still reloaded.
            showAlert(getString(R.string.error_timeout));
            getRequestMoneyList();
        } catch (SessionTokenException e) {
            Log.w(TAG, "rejectOrAccept: not valid: reason: pin");
            // The PIN screen carries the request id, and codes 35 and 34 tell onActivityResult
            // whether to repeat an accept or a reject.
            if (accept) {
                startActivityForResult(new Intent(getActivity(), Pin.class)
                        .putExtra("DO_NOT_GO_TO_DASHBOARD", true)
                        .putExtra("INTENT_EXTRA_TRANSF_ID", id), 35);
            } else {
                startActivityForResult(new Intent(getActivity(), Pin.class)
                        .putExtra("DO_NOT_GO_TO_DASHBOARD", true)
                        .putExtra("INTENT_EXTRA_TRANSF_ID", id), 34);
            }
        } catch (VerificationNeededException e) {
            // The accept flag and id travel through the verification screen and come back under
            // the same key, with code 72 here and code 70 for device validation.
            ValidateDeviceParameters parameters = new ValidateDeviceParameters(accept, id);
            startActivityForResult(new Intent(getActivity(), ValidateTransaction.class).putExtra("passing_parameter_key", parameters).putExtra("TOKEN_TYPE", TokenType.TRANSFER), 72);
        } catch (VerifyDeviceException e) {
            Log.v(TAG, "rejectOrAccept: not valid: VerifyDeviceException");
            ValidateDeviceParameters parameters = new ValidateDeviceParameters(accept, id);
            startActivityForResult(new Intent(getActivity(), ValidateDevice.class).putExtra("passing_parameter_key", parameters), 70);
        } catch (PayException e) {
            Log.w(TAG, "rejectOrAccept: not valid: reason: default");
            // Shows the server's message and error object in a dialog through the activity's
            // fragment manager.
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
        } catch (IOException e) {
            Log.e(TAG, "rejectOrAccept: IOException ", e);
        } catch (NullPointerException e) {
            Log.e(TAG, "rejectOrAccept: NullPointerException ", e);
        } catch (Exception e) {
            Log.e(TAG, "rejectOrAccept: Exception ", e);
        }
    }

    @RunOnUiThread
    private void showAlert(int resId) {
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(resId)
                .setPositiveButton(R.string.dialog_ok, null)
                .create()
                .show();
    }

    @RunOnUiThread
    private void showAlert(String msg) {
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    @RunOnUiThread
    private void errorNoConnection() {
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.no_connection_2)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    @RunOnUiThread
    void show(List movements, boolean clear) {
        if (clear) adapter.clear();
        adapter.addAll(movements);
    }

    @RunOnUiThread
    void updateHistory() {
        try {
            if (adapter == null) {
                getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            } else if (adapter.getCount() > 0) {
                getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
            } else {
                Log.v(TAG, "updateHistory: cursor = 0");
                getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Log.e(TAG, "updateHistory", e);
        }
    }

    /**
     * Serializable so it can be put into an intent extra and returned unchanged by the
     * verification screens.
     */
    private static class ValidateDeviceParameters implements Serializable {
        final boolean accept;
        final String id;

        ValidateDeviceParameters(boolean accept, String id) {
            this.accept = accept;
            this.id = id;
        }
    }

}
