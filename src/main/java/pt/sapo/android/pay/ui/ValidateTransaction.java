/*
 * Drives a screen where the user types a numeric verification code to confirm a payment and hands
 * that code back to the calling activity. Incoming extras choose the token type and whether a code
 * is requested as soon as the screen opens. Resending asks PTPay for a new code; a timeout offers
 * a retry, and a session-token failure opens the Pin screen with request code 1, which
 * onActivityResult handles by resending or submitting again. A six-character code ends the
 * activity with RESULT_OK, the code under "TOKEN" and the device marked verified in PayApp;
 * cancelling or going back ends it with RESULT_CANCELED.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InterruptedIOException;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.myenum.TokenType;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.views.UnderlineTextView;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class ValidateTransaction extends PayActivity {

    /**
     * Extra key whose value is read from the starting intent and copied unchanged into the success
     * result, so the caller gets back what it passed in.
     */
    public final static String PASSING_PARAMETER_KEY = "passing_parameter_key";

    /**
     * Log tag taken from ValidateDevice's simple name, not this class's.
     */
    private final static String TAG = ValidateDevice.class.getSimpleName();

    private UnderlineTextView tv_resend_code;

    private EditText et_code;

    private Button btn_cancel;

    private Button btn_verify;

    protected SapoAnalytics sapoAnalytics;
    protected Tracker tracker;
    private ProgressBar toolbarSpinner;
    /**
     * Read from the "TOKEN_TYPE" extra and may be null; resending then fails with the general
     * error, and the title of the success and failure dialogs depends on it.
     */
    private TokenType token_type;

    /**
     * Holds the last code accepted by submitCode; it is also passed to finishIt directly.
     */
    private String token;

    @Override
    @Timestamp
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validate_device);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Relies on the spinner being the toolbar's first child in the validate_device layout.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.validate_device_settings_title);

        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        tv_resend_code = (UnderlineTextView) findViewById(android.R.id.text2);
        et_code = (EditText) findViewById(android.R.id.edit);
        btn_cancel = (Button) findViewById(R.id.cancelBtn);
        btn_verify = (Button) findViewById(R.id.confirmBtn);
        // getSerializableExtra returns null when the extra is absent, which the null checks on
        // token_type handle.
        token_type = (TokenType) getIntent().getSerializableExtra("TOKEN_TYPE");

        et_code.setFocusable(true);
        et_code.requestFocus();
        // Numeric input keeps the field to digits, so submitCode only has to check the length.
        et_code.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Lets the caller have a code sent at once instead of waiting for the resend link.
        if (getIntent().getBooleanExtra("REQUEST_VERIFICATION_CODE", false)) {
            resendVerificationCode();
        }
        // Replaces the title set a few lines above, so the payment verification title is the one
        // shown.
        setTitle(R.string.verification_payment_title);
        TextView android_textview = (TextView) findViewById(android.R.id.text1);
        android_textview.setText(R.string.verification_payment_text);
        btn_verify.setText(R.string.verification_payment_confirm);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sends the analytics events queued while the screen was visible, including the one from a
        // successful submit.
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel: RESULT_CANCELED with the original intent, and the device is not
        // marked verified.
        finishIt(false);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is only used for the Pin screen launched on a session-token failure, and
        // resultCode is not checked. resendVerificationCode clears the field before calling PTPay,
        // so a failure there comes back here with an empty field and the resend is retried.
        if (requestCode == 1) {
            if (TextUtils.isEmpty(et_code.getEditableText().toString())) {
                resendVerificationCode();
            } else {
                submitCode();
            }
        }
    }

    public void onCancelClick(View v) {
        finishIt(false);
    }

    public void onConfirmClick(View v) {
        submitCode();
    }

    public void onResendCodeClick(View v) {
        resendVerificationCode();
    }

    /**
     * Asks PTPay to send a new verification code for the current token type.
     * View updates made here are posted to the UI thread by the aspects.
     */
    @Background
    final void resendVerificationCode() {
        // Catch order matters: InterruptedIOException and SessionTokenException must come before
        // Exception, or the general error dialog would take them.
        Log.d(TAG, "resendVerificationCode");
        try {
            // Keeps the resend link from starting a second request while this one is running;
            // finally turns it back on after success or any failure.
            tv_resend_code.setClickable(false);
            if (!TextUtils.isEmpty(et_code.getEditableText().toString())) {
                et_code.setText("");
            }
            if (token_type != null) {
                PTPay.requestVerificationToken(getApplicationContext(), token_type.toString());
            } else {
                // A missing token type is sent through the catch-all branch, so the user sees the
                // general error dialog rather than a crash.
                throw new Exception("");
            }
            toast(getString(R.string.validate_device_resend_code_success));
        } catch (InterruptedIOException e) {
            Log.d(TAG, "resendVerificationCode -- InterruptedIOException");
            e.printStackTrace();
            // Retrying calls this method again, so each retry clears the field and locks the
            // resend link the same way.
            showTimeoutAlertWithRetryOption(new Runnable() {
                @Override public void run() {
                    resendVerificationCode();
                }
            });
        } catch (SessionTokenException e) {
            Log.d(TAG, "resendVerificationCode -- SessionTokenException");
            e.printStackTrace();
            // Re-authentication opens Pin with request code 1 and "DO_NOT_GO_TO_DASHBOARD"; when
            // Pin finishes, onActivityResult continues the flow.
            startActivityForResult(new Intent(ValidateTransaction.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (Exception e) {
            Log.d(TAG, "resendVerificationCode -- Exception -- " + e.getMessage());
            e.printStackTrace();
            showGeneralError();
        } finally {
            tv_resend_code.setClickable(true);
        }
    }

    @Background
    private void submitCode() {
        Log.d(TAG, "submitCode");
        // Checks run in order: empty field first, then any length other than 6. For example
        // "12345" and "1234567" both show the not-enough-digits dialog, and "123456" is accepted.
        if (TextUtils.isEmpty(et_code.getEditableText().toString())) {
            showEmptyCodeMessage();
        } else if (et_code.getEditableText().toString().length() != 6) {
            showNotEnoughDigitsMessage();
        } else {
            // Disabling both buttons stops a second submit or a cancel while the activity is
            // finishing.
            btn_cancel.setEnabled(false);
            btn_verify.setEnabled(false);
            PayAnalyticsFacade.sendSettingsValidation(tracker);
            token = et_code.getEditableText().toString();
            finishIt(token);
        }
    }

    @RunOnUiThread
    private void finishIt(String token){
        // Always finishes as valid, so a code of the right length is returned without a server
        // check here.
        finishIt(true, token);
    }

    @RunOnUiThread
    private void showTimeoutAlertWithRetryOption(final Runnable runme) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.dialog_timeout_retry)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The retry runs before the dialog is dismissed.
                        runme.run();
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    @RunOnUiThread
    private void showGeneralError() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.error_19999)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void showSuccessMessage() {
        // Cannot be cancelled, so the OK button, which returns RESULT_OK and marks the device
        // verified, is the only way out.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.validate_device_popup_title)
                .setMessage(R.string.validate_device_popup_success)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        finishIt(true);
                    }
                })
                .setCancelable(false)
                .create().show();
    }

    @RunOnUiThread
    private void showSuccessMessage(final String token) {
        // A known token type chooses the transaction wording; otherwise the device validation
        // wording is used. Either way OK returns the captured code.
        if(token_type != null) {
            new MarshmallowAlertDialogBuilder(this)
                    .setTitle(R.string.validate_transactions_title)
                    .setMessage(R.string.validate_transactions_text)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finishIt(true, token);
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
        else {
            new MarshmallowAlertDialogBuilder(this)
                    .setTitle(R.string.validate_device_popup_title)
                    .setMessage(R.string.validate_device_popup_success)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            finishIt(true, token);
                        }
                    })
                    .setCancelable(false)
                    .create().show();
        }
    }

    @RunOnUiThread
    private void showUnSuccessMessage() {
        // Only the title depends on the token type; the message is the same, and OK just closes
        // the dialog so the user can try again.
        if(token_type != null) {
            new MarshmallowAlertDialogBuilder(this)
                    .setTitle(R.string.validate_transactions_title)
                    .setMessage(R.string.validate_device_popup_unsuccess)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
        else {
            new MarshmallowAlertDialogBuilder(this)
                    .setTitle(R.string.validate_device_popup_title)
                    .setMessage(R.string.validate_device_popup_unsuccess)
                    .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
        }
    }

    @RunOnUiThread
    private void showEmptyCodeMessage() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.validate_device_code_empty)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void showNotEnoughDigitsMessage() {
        // Shown for any length other than six, including codes that are too long.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.error_20018)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    @RunOnUiThread
    private void finishIt(boolean valid) {
        // Returns the original intent as the result data, so the caller receives its own extras
        // back and no "TOKEN" extra.
        if (valid) {
            setResult(RESULT_OK, getIntent());
            PayApp.INSTANCE.setDeviceVerified(true);
            finish();
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @RunOnUiThread
    final void finishIt(boolean valid, String data) {
        if (valid) {
            // A new intent is built so the result holds only "TOKEN" and the forwarded
            // PASSING_PARAMETER_KEY value, which is null if the caller sent none.
            final Intent intent = new Intent();
            intent.putExtra("TOKEN", data);
            intent.putExtra(PASSING_PARAMETER_KEY, getIntent().getSerializableExtra(PASSING_PARAMETER_KEY));
            setResult(RESULT_OK, intent);
            PayApp.INSTANCE.setDeviceVerified(true);
            finish();
        } else {
            // The failure branch ignores data and returns the original intent, as finishIt(false)
            // does.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    public void startProgress() {
        // The spinner belongs to the toolbar, so progress shows without covering the form.
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        // GONE, not INVISIBLE, so the spinner takes no space in the toolbar while hidden.
        toolbarSpinner.setVisibility(View.GONE);
    }
}
