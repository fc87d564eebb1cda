/*
 * Collects an amount, a recipient email and an optional message for a money request, checks them
 * and sends the request through MyPtPay. The amount field is reformatted as money while the user
 * types and recoloured when it exceeds the stored transfer maximum. Two text watchers keep the
 * confirm button enabled only while both email and amount are non-empty. onConfirmClick validates
 * the input and shows a summary dialog whose confirm button calls requestMoney. An expired session
 * opens the PIN screen, whose OK result retries requestMoney; a successful request clears the form
 * and tells the hosting Transfer activity to show its list.
 */
package pt.sapo.android.pay.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.IOException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.TransfQrCode;
import pt.sapo.android.pay.ui.adapter.ContactListAdapter;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.dialog.GeneralFeedbackDialog;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerificationNeededException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class RequestMoneyFormFragment extends Fragment {

    private static String TAG = RequestMoneyFormFragment.class.getSimpleName();

    private EditText et_ammount;

    private AutoCompleteTextView et_email;

    private EditText et_msg;

    private View confirmBtn;

    private View writeCodeBtn;

    private View ll_comission;

    private TextView tv_comission;

    /**
     * Both are set by onConfirmClick. The amount field is what showDialog displays and what
     * requestMoney sends, so requestMoney depends on a validation having run first, and a retry
     * after the PIN screen resends the last validated amount.
     */
    private String email = "";
    private BigDecimal amount = BigDecimal.ZERO;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

        // Only the PIN screen is started for a result here (request code 1), but requestCode is
        // not checked, so any OK result retries the request with the stored amount.
        if (resultCode == Activity.RESULT_OK) {
            Log.v(TAG, "onActivityResult: OK");
            requestMoney();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.request_money_form, container, false);

        et_ammount = (EditText) v.findViewById(R.id.ammount);

        et_email = (AutoCompleteTextView) v.findViewById(R.id.email);

        et_msg = (EditText) v.findViewById(R.id.msg);

        confirmBtn = v.findViewById(R.id.confirmBtn);

        writeCodeBtn = v.findViewById(R.id.writeCodeBtn);

        tv_comission = (TextView) v.findViewById(R.id.tv_comission);

        ll_comission = v.findViewById(R.id.ll_comission);

        // The button stays hidden, but updateButtons still toggles its enabled state.
        writeCodeBtn.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SaveVariablesUtils.getTokensAgain(getActivity());

        ContactListAdapter adapter = null;
        // Contact suggestions appear only when READ_CONTACTS is already granted. Otherwise the
        // adapter stays null and the email field gets no suggestions; no permission is requested
        // here.
        if (ContextCompat.checkSelfPermission(
                getActivity(), Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            ContentResolver content = getActivity().getContentResolver();
            Cursor cursor = content.query(ContactsContract.Contacts.CONTENT_URI, ContactListAdapter.CONTACT_PROJECTION, null, null, null);
            adapter = new ContactListAdapter(getActivity(), cursor);
            if (cursor != null) cursor.close();
        }

        et_email.setAdapter(adapter);
        et_email.addTextChangedListener(textWatcherEmail);
        // The stored commission text is shown here and later read back from tv_comission by
        // showDialog for the summary.
        String commission = SaveVariablesUtils.getTransfComissions(getActivity());
        tv_comission.setText(commission);
        ll_comission.setVisibility(View.VISIBLE);

        // The cursor stays hidden until the first edit, and onTextChanged makes it visible.
        et_ammount.setCursorVisible(false);
        et_ammount.addTextChangedListener(textWatcher);
        // Sets the initial button state: with both fields empty, both buttons start disabled.
        updateButtons();

    }

    /**
     * lastInput holds the last text this watcher wrote into the field, and is used to tell real
     * edits from the watcher's own rewrite.
     */
    private TextWatcher textWatcher = new TextWatcher() {

        private String lastInput = "";

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            et_ammount.setCursorVisible(true);
            // Only a change in length triggers reformatting. The watcher detaches itself before
            // setText so its own write does not re-enter it. The growth flag is true when
            // characters were added and false on deletion, and the cursor is then moved to the
            // end. An edit that keeps the length, such as replacing one digit, is stored as typed
            // without reformatting.
            if(lastInput.length() != s.length()) {
                et_ammount.removeTextChangedListener(this);
                lastInput = PayUtils.getMoneyFormatWhileTyping(getActivity(), s.toString(), s.toString().length() > lastInput.length() );
                et_ammount.setText(lastInput);
                et_ammount.setSelection(lastInput.length());
                et_ammount.addTextChangedListener(this);
                try {
                    // An amount above the stored transfer maximum is drawn in colour_30, otherwise
                    // in black. If either value fails to parse, the text also falls back to black.
                    if(BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(lastInput), BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMaxValue()))){
                        et_ammount.setTextColor(getResources().getColor(R.color.colour_30));
                    }else{
                        et_ammount.setTextColor(getResources().getColor(android.R.color.black));
                    }
                }catch (Exception e){
                    et_ammount.setTextColor(getResources().getColor(android.R.color.black));
                }
            } else {
                lastInput = s.toString();
            }

            // Runs for every change, including those that skip reformatting.
            updateButtons();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Email edits only refresh the button state; the address itself is not validated here.
     */
    private TextWatcher textWatcherEmail = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            updateButtons();
        }

        @Override
        public void afterTextChanged(Editable s) {        }
    };

    private void updateButtons() {
        // Only emptiness is checked here: write-code needs just an amount, and confirm needs both
        // an amount and an email. Range checks happen later in onConfirmClick.
        writeCodeBtn.setEnabled(!TextUtils.isEmpty(et_ammount.getText().toString()));
        confirmBtn.setEnabled(!TextUtils.isEmpty(et_email.getText().toString()) && !TextUtils.isEmpty(et_ammount.getText().toString()));
    }

    public void closeKeyboard(InputMethodManager imm) {
        // Each field is hidden in its own try, so an exception from one field does not stop the
        // others from being hidden.
        try {
            imm.hideSoftInputFromWindow(et_ammount.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
        try {
            imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
        try {
            imm.hideSoftInputFromWindow(et_msg.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    public void onWriteCodeClick(View v) {
        try {
            // Converts the amount to cents for the QR screen, e.g. "12.34" becomes 1234, and
            // intValue truncates "12.345" to 1234. This local int shadows the amount field, which
            // stays unchanged. Any exception is swallowed, so nothing opens.
            int amount = (BigDecimalUtils.convertStringToBigDecimal(et_ammount.getText().toString())).multiply(new BigDecimal("100")).intValue();
            startActivity(new Intent(getActivity(), TransfQrCode.class).putExtra("amount", amount));

        } catch (Exception e) {
        }
    }

    public void onConfirmClick(View v){
        // The global registration and email flags in PayConstants are checked before any field is
        // read, and they take precedence over input errors.
        if(PayConstants.incompleteRegistrationError) {
            error(getString(R.string.incomplete_registration_error));
        } else if (PayConstants.emailNotValidError) {
            error(getString(R.string.email_not_valid_error));
        } else {

            email = et_email.getEditableText().toString();
            if (TextUtils.isEmpty(email)) {
                // The int overload inserts the named field into the missing-parameter message.
                error(R.string.transfer_problem_no_email);
            } else {
                try {
                    if (TextUtils.isEmpty(et_ammount.getEditableText().toString())) {
                        error(getString(R.string.transfer_problem_no_value));
                    } else {
                        // The checks run in order: null, not above zero, above the maximum, below
                        // the minimum. The first failure shows its error. For example, with a
                        // maximum of 500 and a minimum of 1: 0 gives the negative-amount message,
                        // 600 the maximum message and 0.5 the minimum message. Only an amount
                        // passing all four reaches showDialog.
                        amount = BigDecimalUtils.convertStringToBigDecimal(et_ammount.getEditableText().toString());
                        if (amount == null) {
                            error(getString(R.string.transfer_problem_no_value));
                        } else if(BigDecimalUtils.lessOrEqual(amount, BigDecimal.ZERO)){
                            error(getString(R.string.transfer_problem_negative_amount));
                        } else if(BigDecimalUtils.greater(amount, BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMaxValue()))){
                            // The maximum message appends the formatted stored maximum and the
                            // currency label to the error_40012 text.
                            error(getString(R.string.error_40012) + getString(R.string.max_value, BigDecimalUtils.balanceFormat(getActivity(), SaveVariablesUtils.getTransfMaxValue()), getString(R.string.currency_eur)));
                        } else if(BigDecimalUtils.less(amount, BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMinValue()))){
                            error(getString(R.string.home_tpa_min_value, BigDecimalUtils.balanceFormatWithDefaultCurrency(getActivity(), SaveVariablesUtils.getTransfMinValue())));
                        }
                        else {
                            showDialog();
                        }
                    }

                } catch (Exception e) {
                    // Any exception while parsing or comparing, including an unparsable stored
                    // limit, ends in the generic error_19999 dialog.
                    error(getString(R.string.error_19999));
                }
            }
        }
    }

    @RunOnUiThread
    private void error(String msg)	{
        new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R.string.dialog_problem_title).setMessage(msg).setPositiveButton(getString(R.string.dialog_ok), null).create().show();
    }

    @RunOnUiThread
    private void error(int parameter)	{
        new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R.string.dialog_problem_title).setMessage(getString(R.string.problem_no_parameter_my, getString(parameter))).setPositiveButton(getString(R.string.dialog_ok), null).create().show();
    }

    @RunOnUiThread
    private void error(String msg, final boolean toFinish)	{
        new MarshmallowAlertDialogBuilder(getActivity()).setTitle(R.string.dialog_problem_title).setMessage(msg).setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (toFinish) getActivity().finish();
            }
        }).create().show();
    }

    @RunOnUiThread
	private void showDialog() {
        // Builds the breakdown view from the validated amount field and the commission text, then
        // retitles its first row for a request.
        View v = PayUtilsDialog.fillMathView(getActivity(), R.layout.dialog_top_up_math, amount, tv_comission.getText().toString());
        ((TextView) v.findViewById(R.id.tv_title_1)).setText(R.string.value_request);
        int paddingMedium = (int) getResources().getDimension(R.dimen.padding_size_medium);
        Log.v(TAG, "showDialog: " + paddingMedium);
        v.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
        AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(getActivity());

        // Setting Dialog Message
        builder.setView(v);
        // Setting Dialog Title
        builder.setTitle(R.string.request_money_dialog_title);

        // Setting Positive "Yes" Button
        builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Confirming sends the request. The negative button has no listener, so cancelling
                // just closes the dialog and leaves the form as it was.
                requestMoney();
            }
        });

        // Setting Negative "NO" Button
        builder.setNegativeButton(R.string.dialog_cancel, null);

        // Showing Alert Message
        builder.create().show();
    }

    // Runs off the UI thread; the setEnabled calls are dispatched to the UI thread by the RunOnUiThread aspect.
    @Background
    public void requestMoney() {
        Log.d(TAG, "requestMoney: is going to add a account");
        // Disabled so the request cannot be sent twice while the call runs. The finally block
        // re-enables it on every path, including after the branches that already enable it.
        confirmBtn.setEnabled(false);
        try {
            MyPtPay.requestMoney(getActivity(), et_email.getText().toString().trim(), amount, et_msg.getText().toString());

            Log.v(TAG, "requestMoney: is valid");
            requestMoneySuccess();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "requestMoney: not valid: reason: timeout");
            error(getString(R.string.error_timeout), true);
        } catch (SessionTokenException e) {
            Log.w(TAG, "requestMoney: not valid: reason: pin");
            // An expired session opens the PIN screen with DO_NOT_GO_TO_DASHBOARD set and request
            // code 1, and onActivityResult then retries this method.
            startActivityForResult(new Intent(getActivity(), Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (VerificationNeededException | VerifyDeviceException e) {
            // Both verification exceptions take the same path as success: the form is cleared and
            // the list shown.
            Log.v(TAG, "requestMoney: is valid");
            requestMoneySuccess();
        } catch (PayException e) {
            Log.w(TAG, "requestMoney: not valid: reason: default");

            // Server-side errors are shown in GeneralFeedbackDialog with the exception's message
            // and error object, on the activity's framework FragmentManager.
            GeneralFeedbackDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(), "GeneralDialog");
        } catch (IOException e) {
            confirmBtn.setEnabled(true);
            Log.e(TAG, "IOException ", e);
            error(getString(R.string.error_19999));
        } catch (NullPointerException e) {
            confirmBtn.setEnabled(true);
            Log.e(TAG, "NullPointerException ", e);
            error(getString(R.string.error_19999));
        } catch (Exception e) {
            confirmBtn.setEnabled(true);
            Log.e(TAG, "Exception ", e);
            error(getString(R.string.error_19999));
        } finally {
            confirmBtn.setEnabled(true);
        }
    }

    @RunOnUiThread
    private void requestMoneySuccess() {
        // The amount watcher is detached while the field is cleared, so the empty text is not
        // passed through the money formatter.
        et_ammount.removeTextChangedListener(textWatcher);
        et_ammount.setText("");
        et_ammount.addTextChangedListener(textWatcher);
        et_email.setText("");
        et_msg.setText("");

        ((Transfer) getActivity()).goToList();
    }
}
