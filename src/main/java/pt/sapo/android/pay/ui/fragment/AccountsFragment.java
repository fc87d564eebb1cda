/*
 * Shows the user's bank accounts in a list and deletes the ones checked in the adapter.
 * getAccounts fetches through MyPtPay, fills the adapter with show, and toggles the empty view
 * with updateHistory. deleteAllAccounts takes the checked positions into toBeDeleted, and
 * deleteAccount deletes each one before fetching the list again. Positions still pending when
 * onStart runs, for example after the PIN screen, are deleted before any new fetch. Timeouts raise
 * an alert, PayException opens a GeneralDialog, and SessionTokenException opens the Pin activity.
 */
package pt.sapo.android.pay.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.AccountDetail;
import pt.sapo.android.pay.ui.adapter.AccountsAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.BankAccountObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class AccountsFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String TAG = AccountsFragment.class.getSimpleName();

    /**
     * Holds the last fetched accounts, in the same order show adds them to the adapter, so adapter
     * positions index straight into this array.
     */
    private BankAccountObject.BankAccountElementObject[] accounts;
    /**
     * Positions that still wait for deletion; they stay here across the PIN screen so onStart can
     * resume deleting them.
     */
    ArrayList<Integer> toBeDeleted;

    private ListView list;

    private AccountsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.history, container, false);

        list = (ListView) v.findViewById(android.R.id.list);

        v.findViewById(R.id.top_text_list).setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onCreate");

        ((TextView) getView().findViewById(android.R.id.text2)).setText(R.string.accounts_empty);

        // The adapter starts empty and is filled only when getAccounts succeeds.
        adapter = new AccountsAdapter(getActivity(), new ArrayList<pt.sapo.android.paysdk.jsonobjects.BankAccountObject.BankAccountElementObject>(), list);

        list.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Deletion goes first when positions are pending, because deleteAccount ends by calling
        // getAccounts and so also refreshes the list.
        if (toBeDeleted != null && toBeDeleted.size() != 0) {
            deleteAccount();
        } else {
            getAccounts();
        }
    }

    @Background
    public void getAccounts() {

        Log.d(TAG, "getAccounts");
        try {
            BankAccountObject bankAccountObject = MyPtPay.getBankAccounts(getActivity());
            Log.v(TAG, "getAccounts: accounts list is valid");

            accounts = bankAccountObject.getElements();

            // When the response has no elements, the adapter is emptied.
            if (accounts == null) {
                accounts = new BankAccountObject.BankAccountElementObject[0];
            }
            List l = Arrays.asList(accounts);

            show(l);

            Log.v(TAG, "getAccounts: cursorAdapter = " + adapter.getCount());

        }catch (InterruptedIOException ioe) {
            Log.w(TAG, "getAccounts: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException tex) {
            Log.w(TAG, "getAccounts: not valid: reason: pin");
            // The return skips updateHistory; the fetch runs again from onStart once the Pin
            // activity closes.
            startActivityForResult(new Intent(getActivity(), Pin.class)
                    .putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
            return;
        } catch (PayException e) {
            Log.w(TAG, "getAccounts: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
        } catch (Exception ex) {
            Log.e(TAG, "getAccounts: Exception: trying to get accounts list", ex);
        }

        // Runs after success and after a timeout, a PayException or any other exception, so the
        // empty view always matches the adapter count.
        updateHistory();

    }

    @Background
    public void deleteAccount() {

        Log.d(TAG, "deleteAccount");

        // Iterate over a copy, since deleted positions are removed from toBeDeleted inside the loop
        ArrayList<Integer> myList = new ArrayList<>(toBeDeleted);
        String accountNumber;

        for (Integer pos : myList) {

            //Get account from the accounts retrived

            accountNumber = accounts[pos].getNumber();

            try {

                // On success, pos is removed from toBeDeleted by value, because an Integer selects
                // remove(Object) and not the index. Failed positions stay in toBeDeleted for the
                // next onStart.
                MyPtPay.deleteBankAccounts(getActivity(), accountNumber);
                Log.v(TAG, "deleteAccount: account was deleted: " + accountNumber);

                //Remove position so it is not deleted again
                toBeDeleted.remove(pos);

            } catch (InterruptedIOException ioe) {
                Log.w(TAG, "deleteAccount: not valid: reason: timeout");
                error(getString(R.string.error_timeout));
                // After a timeout the position stays pending and the loop moves on to the next
                // account.
                continue;
            } catch (SessionTokenException tex) {
                Log.w(TAG, "deleteAccount: not valid: reason: pin");
                startActivityForResult(new Intent(getActivity(), Pin.class)
                        .putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
                // Stops the loop and skips getAccounts; the positions left in toBeDeleted are
                // deleted by onStart after the PIN is entered.
                return;
            } catch (PayException e) {
                Log.w(TAG, "deleteAccount: not valid: reason: default");
                GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
            } catch (Exception ex) {
                Log.e(TAG, "Exception: trying to get accounts list", ex);
            }
        }

        // Fetches the list again so the deleted accounts drop out of the adapter.
        getAccounts();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Sends the whole accounts array as JSON plus the clicked position, which indexes that
        // array because the adapter keeps the same order.
        startActivity(new Intent(getActivity(), AccountDetail.class)
                .putExtra("JSON", BankAccountObject.convertBankAccountElementsToJson(accounts))
                .putExtra("id", position));
    }

    @RunOnUiThread
    void show(List l) {
        // Clearing before adding replaces the whole list, so an empty fetch leaves the adapter
        // empty.
        adapter.clear();
        adapter.addAll(l);
    }

    @RunOnUiThread
    void updateHistory() {

        // The empty view shows when there is no adapter or it has no rows, and hides when it has
        // at least one row.
        if (adapter == null) {
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        } else if (adapter.getCount() > 0) {
            getView().findViewById(android.R.id.empty).setVisibility(View.GONE);
        } else {
            Log.v(TAG, "updateHistory: cursor = 0");
            getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
        }

    }


    @RunOnUiThread
    private void error(final String msg) {

        // The alert has only an OK button with no listener, so it just closes.
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show();
    }

    public void deleteAllAccounts() {
        Log.d(TAG, "deleteAllAccounts");

        // Replaces any pending positions with those checked now; an empty or null result deletes
        // nothing.
        toBeDeleted = adapter.getCheckedPositions();

        if (toBeDeleted != null && toBeDeleted.size() > 0) {

            Log.d(TAG, "deleteAllAccounts: size: " + toBeDeleted.size());

            deleteAccount();
        } else {

            Log.d(TAG, "deleteAllAccounts: null ");

        }


    }

}
