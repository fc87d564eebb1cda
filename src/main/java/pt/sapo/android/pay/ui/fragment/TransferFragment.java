/*
 * Lets the user send money to an email address and drives the transfer through the extra screens
 * the wallet service may require. The watcher reformats the typed amount as money and colours it
 * when it exceeds the stored maximum. onConfirmClick validates the input, stores the parsed value
 * in amount and shows a summary dialog; confirming calls transfer. Depending on the exception
 * thrown, transfer starts the PIN, ValidateTransaction (72) or ValidateDevice (70) screen, and
 * onActivityResult retries when those screens return OK. A QR scan (38) fills the fields, keeps a
 * token and runs the same confirmation path.
 */
package pt.sapo.android.pay.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InterruptedIOException;
import java.math.BigDecimal;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.ValidateTransaction;
import pt.sapo.android.pay.ui.adapter.ContactListAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.PayUtilsQrCodes;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.TokenType;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.MinValueTpaException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class TransferFragment extends Fragment {
    private static String TAG = TransferFragment.class.getSimpleName();

    private EditText et_ammount;
    private AutoCompleteTextView et_email;
    private View button;
    private String email = "";
    /**
     * Holds the value last accepted by onConfirmClick; transfer sends this value, not the current
     * text of the amount field.
     */
    private BigDecimal amount = BigDecimal.ZERO;
    private View ll_comission;
    private TextView tv_comission;
    /**
     * Id of the last successful payment, passed to Home by transferSuccess.
     */
    private String operationId = "";
    /**
     * Third field of a scanned transfer code. A click on the confirm button clears it; the dialog
     * and the generic activity-result branch pass it to transfer.
     */
    private String token;

    private TextWatcher textWatcher = new TextWatcher() {
        // Text seen on the previous change, compared by length to tell whether characters were
        // added or removed.
        private String lastInput = "";

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The cursor is hidden when the watcher is attached and only appears after the first
            // edit.
            et_ammount.setCursorVisible(true);

            // Reformats only when the length changed, so a same-length replacement just records
            // the text. The third argument to getMoneyFormatWhileTyping is true when text grew and
            // false when it shrank.
            if (lastInput.length() != s.length()) {
                // Detached around setText so that writing the formatted string does not call
                // onTextChanged again and recurse.
                et_ammount.removeTextChangedListener(this);


                String string = PayUtils.getMoneyFormatWhileTyping(getActivity(), s.toString(), s.toString().length() > lastInput.length());
                lastInput = string;

                et_ammount.setText(string);
                // Moves the cursor to the end, since setText would otherwise leave it at the
                // start.
                et_ammount.setSelection(string.length());

                et_ammount.addTextChangedListener(this);

                // Marks the amount in colour_30 while it exceeds the stored transfer maximum; if
                // either value fails to parse, for example on an empty field, the text stays
                // black.
                try {
                    BigDecimal bigDecimal = BigDecimalUtils.convertStringToBigDecimal(string);
                    BigDecimal maxV = BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMaxValue());

                    if (BigDecimalUtils.greater(bigDecimal, maxV)) {
                        et_ammount.setTextColor(getResources().getColor(R.color.colour_30));
                    } else {
                        et_ammount.setTextColor(getResources().getColor(android.R.color.black));
                    }

                } catch (Exception e) {
                    et_ammount.setTextColor(getResources().getColor(android.R.color.black));
                }
            } else {
                lastInput = s.toString();
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void afterTextChanged(Editable s) {
        }
    };

//---------------------------------------------------------------------------------------------------------------
// INHERITED
//---------------------------------------------------------------------------------------------------------------


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        if (resultCode == Activity.RESULT_OK) {
            Log.v(TAG, "onActivityResult: OK");

            // Code 38 is the QR reader started by onReadCodeClick. getTransfQr yields amount,
            // email and token in positions 0, 1 and 2.
            if (requestCode == 38) {
                if (data != null) {
                    String[] ammount_email_token = PayUtilsQrCodes.getTransfQr(data.getStringExtra("QR_STRING"));
                    // Setting the amount text runs the watcher, which reformats it.
                    this.et_ammount.setText(ammount_email_token[0]);
                    Log.v(TAG, "onActivityResult: " + ammount_email_token[0]);
                    this.et_email.setText(ammount_email_token[1]);

                    token = ammount_email_token[2];

                    Log.v(TAG, "onActivityResult: token: " + token);
                    updateButton();
                    // Passing null keeps the scanned token, because onConfirmClick only clears it
                    // for a real button click.
                    onConfirmClick(null);
                } else {
                    Log.w(TAG, "onActivityResult: data is null");
                }
            } else if (requestCode == 70 ||
                    requestCode == 72) {
                // Codes 70 and 72 are the device and transaction validation screens started by
                // transfer. The local token returned in their TOKEN extra shadows the field and is
                // used only for this retry.
                if (data != null) {
                    String token = data.getExtras().getString("TOKEN");
                    transfer(token);
                }
            } else {
                // Any other successful result, such as the PIN screen started with code 1 after a
                // session error, retries the transfer with the token kept from a scan, if any.
                transfer(token);
            }

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.transfer, container, false);
        et_ammount = (EditText) v.findViewById(R.id.ammount);
        et_email = (AutoCompleteTextView) v.findViewById(R.id.email);
        button = v.findViewById(R.id.confirmBtn);
        tv_comission = (TextView) v.findViewById(R.id.tv_comission);
        ll_comission = v.findViewById(R.id.ll_comission);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Refreshes stored tokens before the balance check below reads the cached balance.
        SaveVariablesUtils.getTokensAgain(getActivity());
        updateButton();

        ContactListAdapter arrayAdapter = null;

        // Email suggestions from contacts exist only with READ_CONTACTS granted; otherwise the
        // adapter stays null and the field offers none.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver cr = getActivity().getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI,
                    ContactListAdapter.CONTACT_PROJECTION,
                    null,
                    null,
                    null);
            arrayAdapter = new ContactListAdapter(
                    getActivity(),
                    cursor);
            if (cursor != null)
                cursor.close();
        }

        et_email.setAdapter(arrayAdapter);
        // The commission text shown here is also read back by showDialog for the summary.
        String transfComissions = SaveVariablesUtils.getTransfComissions(getActivity());
        tv_comission.setText(transfComissions);
        ll_comission.setVisibility(View.VISIBLE);

        et_ammount.setCursorVisible(false);
        // Attached after setup so the initial empty field is not reformatted.
        et_ammount.addTextChangedListener(textWatcher);
    }

    private void updateButton() {
        // The button is enabled only when a cached balance exists and is above zero; a null
        // balance or 0.00 disables it.
        if (!(PayApp.INSTANCE.getBalanceValueLast() != null &&
                BigDecimalUtils.greater(PayApp.INSTANCE.getBalanceValueLast(), BigDecimal.ZERO))) {
            button.setEnabled(false);
        } else {
            button.setEnabled(true);
        }
    }

    /**
     * Closes keyboard
     */
    public void closeKeyboard(InputMethodManager imm) {
        // Each hide is attempted separately, so a failure for one field still lets the other
        // close; exceptions are ignored.
        try {
            imm.hideSoftInputFromWindow(et_ammount.getWindowToken(), 0);
        } catch (Exception e) {

        }
        try {
            imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * DoTransference
     */
    @Background
    final void transfer(final String validationToken) {

        // Sends the trimmed email and the amount validated earlier. The button is disabled during
        // the call and re-enabled in finally, whatever the outcome.
        Log.d(TAG, "transfer");
        button.setEnabled(false);
        try {
            SuccessfulTransactionObject.Payment payment_ = null;
            // A null or empty token selects the overload without a validation token.
            if (TextUtils.isEmpty(validationToken)) {
                payment_ = MyPtPay.transferWithWalletPt(getActivity(), et_email.getText().toString().trim(), amount);
            } else {
                payment_ = MyPtPay.transferWithWalletPt(getActivity(), et_email.getText().toString().trim(), amount, validationToken);
            }

            Log.v(TAG, "transfer: is valid");

            operationId = payment_.getId();
            Log.v(TAG, "transfer: is valid: id: " + operationId);

            transferSuccess();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "transfer: not valid: reason: timeout");
            error(getString(R.string.error_timeout_mov));

        } catch (SessionTokenException e) {
            // Request code 1 matches no named branch in onActivityResult, so an OK result retries
            // transfer with the stored token.
            Log.w(TAG, "transfer: not valid: reason: pin");
            startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (MinValueTpaException e) {
            Log.w(TAG, "transfer: not valid: reason: min value");
            GeneralDialog.newInstance(getString(R.string.home_tpa_min_value, BigDecimalUtils.balanceFormatWithDefaultCurrency(getActivity(), SaveVariablesUtils.getTransfMinValue())), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
        } catch (VerificationNeededException e) {
            startActivityForResult(new Intent(getActivity(), ValidateTransaction.class).putExtra("TOKEN_TYPE", TokenType.TRANSFER), 72);
        } catch (VerifyDeviceException e) {
            Log.v(TAG, "transfer: not valid: VerifyDeviceException");
            startActivityForResult(new Intent(getActivity(), ValidateDevice.class).putExtra("TOKEN_TYPE", TokenType.TRANSFER), 70);
        } catch (PayException e) {
            Log.w(TAG, "transfer: not valid: reason: default");

            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");

        } catch (Exception e) {
            // Other failures are only logged; the user sees no dialog.
            Log.e(TAG, "Exception: trying to top Up", e);
        } finally {
            button.setEnabled(true);
        }

    }


    @RunOnUiThread
    private void transferSuccess() {

        // Clears both fields after success. The watcher is detached while the amount is emptied,
        // so it does not reformat the empty text.
        et_email.setText("");
        et_ammount.removeTextChangedListener(textWatcher);
        et_ammount.setText("");
        et_ammount.addTextChangedListener(textWatcher);

        // CLEAR_TOP returns to an existing Home instance if one is in the stack, carrying the
        // success flag and the payment id.
        startActivity(new Intent(getActivity(), Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("PAYMENT_SUCCESS", true).putExtra("id", operationId));
    }

    @RunOnUiThread
    private void error(String s) {
        // The OK button has no listener, so it only closes the dialog.
        new MarshmallowAlertDialogBuilder(getActivity())
                .setTitle(R.string.dialog_problem_title)
                .setMessage(s)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create()
                .show();
    }

    @RunOnUiThread
    private void error(int resource) {
        // Resolves the string resource and shows it through the text overload.
        error(getString(resource));
    }

    @RunOnUiThread
    private void showDialog() {
        // The breakdown view is built from the validated amount and the commission text shown on
        // screen.
        View v = PayUtilsDialog.fillMathView(getActivity(), R.layout.dialog_top_up_math, amount, tv_comission.getText().toString());
        ((TextView) v.findViewById(R.id.tv_title_1)).setText(R.string.value_transf);
        // Converts the medium padding dimension to whole pixels for all four sides.
        int dimension = (int) getResources().getDimension(R.dimen.padding_size_medium);
        Log.v(TAG, "showDialog: " + dimension);
        v.setPadding(dimension, dimension, dimension, dimension);

        android.app.AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(getActivity());

        // Add the buttons
        builder.setView(v);
        builder.setTitle(R.string.transfer_dialog_title);
        builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Confirming uses the amount field set by onConfirmClick, not the current text of
                // the input, and the token kept from a scan.
                transfer(token);
            }
        });
        // Cancelling only closes the dialog; nothing is sent.
        builder.setNegativeButton(R.string.dialog_cancel, null);

        // Create the AlertDialog
        android.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    public void onReadCodeClick(View v) {
        // The TRANSF_QR_CODE extra marks the scan as a transfer code; request code 38 routes the
        // result to the scan branch of onActivityResult.
        startActivityForResult(PayUtils.goToQr(getActivity()).putExtra("TRANSF_QR_CODE", true), 38);
    }

    public void onConfirmClick(final View v) {
        // v is null only when called after a scan, so a manual click drops any token left from an
        // earlier scan.
        if (v != null) {
            token = null;
        }
        email = et_email.getEditableText().toString();
        // Checks run in this order and stop at the first failure: empty email, empty amount,
        // unparseable amount, zero or negative, above balance, above maximum, below minimum. For
        // example, with balance 10, maximum 50 and minimum 1, an amount of 20 fails the balance
        // check and 0.50 fails the minimum check.
        if (TextUtils.isEmpty(email)) {
            error(R.string.transfer_problem_no_email);
        } else {

            try {
                if (TextUtils.isEmpty(et_ammount.getEditableText().toString())) {
                    error(R.string.transfer_problem_no_value);
                } else {
                    // The parsed value is stored in the field before the checks, so it remains set
                    // even when a later check fails.
                    amount = BigDecimalUtils.convertStringToBigDecimal(et_ammount.getEditableText().toString());
                    if (amount == null) {
                        error(R.string.transfer_problem_no_value);
                    } else {

                        if (BigDecimalUtils.lessOrEqual(amount, BigDecimal.ZERO)) {
                            error(getString(R.string.transfer_problem_negative_amount));
                        } else if (BigDecimalUtils.greater(amount, PayApp.INSTANCE.getBalanceValueLast())) {
                            error(getString(R.string.transfer_problem_no_balance));
                        } else if (BigDecimalUtils.greater(amount, BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMaxValue()))) {
                            error(getString(R.string.error_40012) + getString(R.string.max_value, BigDecimalUtils.balanceFormat(getActivity(), SaveVariablesUtils.getTransfMaxValue()), getString(R.string.currency_eur)));
                        } else if (BigDecimalUtils.less(amount, BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMinValue()))) {
                            error(getString(R.string.home_tpa_min_value, BigDecimalUtils.balanceFormatWithDefaultCurrency(getActivity(), SaveVariablesUtils.getTransfMinValue())));

                        } else {
                            // Only an amount that passes every check reaches the confirmation
                            // dialog.
                            showDialog();
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception raised while parsing or comparing values shows the generic error
                // instead of the dialog.
                error(getString(R.string.error_19999));
            }
        }
    }
}
