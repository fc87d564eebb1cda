/*
 * Collects a bank account's NIB, location and bank name, checks them, and submits them through
 * MyPtPay on a background thread. onAddClick validates the fields in the order NIB, local, bank
 * and stores them in fields that addAccount reads later. addAccount disables the button and, on
 * success, records the account flag and finishes. A session token failure opens the Pin screen
 * with request code 1, and onActivityResult reruns addAccount with the stored values once it
 * returns RESULT_OK. Other failures either show a dialog that may close the activity or re-enable
 * the button.
 */
package pt.sapo.android.pay.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InterruptedIOException;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class AccountAdd extends PayActivity {
    private static String TAG = AccountAdd.class.getSimpleName();

    private EditText et_nib;
    private EditText et_local;
    private EditText et_bank;

    /**
     * Set only in onAddClick, and kept so a retry after PIN entry submits the same values without
     * reading the fields again.
     */
    private String nib;
    private String local;
    private String bank;

    private Button button;

    /**
     * The toolbar's up arrow acts like the back key; every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                success = true;
                break;
            default:
                success = super.onOptionsItemSelected(item);
                break;
        }

        return success;
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.account_add);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        et_local = (EditText)findViewById(R.id.local);
        et_bank = (EditText)findViewById(R.id.bank);
        et_nib = (EditText)findViewById(R.id.nib);
        button = (Button) findViewById(android.R.id.button1);

        // formats the NIB while the user types, without reacting to its own changes
        et_nib.addTextChangedListener(new TextWatcher() {
            // The last text seen, so the listener can ignore the setText it makes itself, whose
            // text equals this value.
            private String current = "";

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.toString().equals(current)) {
                    // Only a longer text is reformatted; a shorter one, as after a deletion, is
                    // just recorded as typed.
                    if(current.length() < s.length()) {
                        // Detached around setText so the change it makes does not call back into
                        // this listener.
                        et_nib.removeTextChangedListener(this);
                        String formated = PayUtils.getNibFormatWhileTyping(s.toString());
                        current = formated;
                        et_nib.setText(formated);
                        // Puts the cursor at the end of the replaced text, even if the edit was
                        // made mid-text.
                        et_nib.setSelection(formated.length());
                        et_nib.addTextChangedListener(this);
                    } else {
                        current = s.toString();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A confirmed PIN retries the add with the field values already held; any other return
        // lets the user try again.
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        // Request code 1 matches the Pin screen launched from addAccount.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            addAccount();
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Treats the first 19 characters as weighted digits and everything after them as the check
     * number; the NIB is valid when that number equals 98 minus the weighted sum mod 97, so it is
     * always between 1 and 98.
     */
    private static boolean isValidNIB(String nib) {
        boolean valid = false;
        try {
            // A string shorter than 19 characters throws here and is caught below, so the result
            // stays false.
            char[] clean = nib.substring(0, 19).toCharArray();
            // A check part that is empty or not numeric throws NumberFormatException, which also
            // leaves the result false.
            Integer control = Integer.valueOf(nib.substring(19));

            Integer[] wi = {73, 17, 89, 38, 62, 45, 53, 15, 50, 5, 49, 34, 81, 76, 27, 90, 9, 30, 3};
            Integer length = clean.length;

            Integer sum = 0;
            for (int i = 0; i < length; i++) {
                sum += Character.digit(clean[i], 10) * wi[i];
            }

            // For example, a weighted sum of 194 gives 194 % 97 = 0, so the check number must be
            // 98; a sum of 200 gives 6, so it must be 92.
            valid = control.equals(98 - (sum % 97));

        } catch (NumberFormatException e) {
        } catch (Exception e) {
        }

        return valid;
    }

    /**
     * Spaces are stripped before checking. The first failing field shows a dialog and stops, so
     * addAccount runs only when all three fields are filled and the NIB passes its check.
     */
    public void onAddClick(View v) {
        nib = et_nib.getEditableText().toString().replace(" ", "");
        if (TextUtils.isEmpty(nib)) {
            error(R.string.nib);
        } else if (!isValidNIB(nib)) {
            error(getString(R.string.account_problem_not_valid), false);
        } else {
            local = et_local.getEditableText().toString();
            if (TextUtils.isEmpty(local)) {
                error(R.string.local);
            } else {
                bank = et_bank.getEditableText().toString();
                if (TextUtils.isEmpty(bank)) {
                    error(R.string.bank);
                } else {
                    addAccount();
                }
            }
        }
    }

    /**
     * Builds the message from the name of the missing field's string resource; OK just dismisses
     * the dialog.
     */
    @RunOnUiThread
    private void error(int parameter) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(getString(R.string.problem_no_parameter_my, getString(parameter)))
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show();
    }

    /**
     * toFinish decides whether pressing OK also closes the activity.
     */
    @RunOnUiThread
    private void error(String msg, final boolean toFinish) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (toFinish) {
                            finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * PayUtilsDialog builds the dialog from the message and error object; only the OK action is
     * set here.
     */
    @RunOnUiThread
    private void error(String msg, ErrorObject e, final boolean toFinish) {
        AlertDialog.Builder builder = PayUtilsDialog.generalDialog(AccountAdd.this, msg, e);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (toFinish)
                    finish();
            }
        });
        builder.create().show();
    }

    /**
     * Runs off the UI thread; the error dialogs it opens are marked to run on the UI thread.
     */
    @Background
    public void addAccount() {
        Log.d(TAG, "addAccount: is going to add a account");

        // Disabled so repeat taps cannot submit again while the request is running.
        button.setEnabled(false);

        try {
            MyPtPay.addBankAccount(this, nib, local, bank);

            Log.v(TAG, "addAccount: is valid");

            // The flag is stored only after the request returns without throwing.
            SaveVariablesUtils.storeHasSepa(this, true);

            // activity is finished with success
            finish();
        } catch (InterruptedIOException e) {
            // the Connection has timed out
            Log.w(TAG, "getStuff: not valid: reason: timeout");
            // After a timeout, the activity closes once the user acknowledges the dialog.
            error(getString(R.string.error_timeout), true);
        } catch (SessionTokenException e) {
            Log.w(TAG, "getStuff: not valid: reason: pin");
            // The PIN screen's return lands in onActivityResult, which calls addAccount again once
            // the PIN is confirmed. The button stays disabled meanwhile.
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (PayException e) {
            Log.w(TAG, "getStuff: not valid: reason: default");
            // The error reported by the payment service is shown with its error object, and the
            // activity closes on OK.
            error(e.getMessage(), e.getErrorObj(), true);
        } catch (IOException e) {
            // Here and in the two cases below no dialog appears; the button is re-enabled so the
            // user can submit again.
            button.setEnabled(true);
            Log.e(TAG, "IOException ", e);
        } catch (NullPointerException e) {
            button.setEnabled(true);
            Log.e(TAG, "NullPointerException ", e);
        } catch (Exception e) {
            button.setEnabled(true);
            Log.e(TAG, "Exception ", e);
        }
    }
}
