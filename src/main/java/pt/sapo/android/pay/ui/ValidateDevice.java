/*
 * A screen where the user types a six-digit numeric code to verify this device through
 * PTPay.verifyDevice, and can ask PTPay to send a new code. Failures of either request lead to
 * dialogs: a timeout offers a retry, and any other error shows a message. A SessionTokenException
 * opens the Pin screen with request code 1. When that screen returns, onActivityResult retries the
 * interrupted step: it resends if the code field is empty and submits if it is not. On success the
 * activity marks the app's device as verified. It then returns RESULT_OK with the entered code
 * under "TOKEN", plus the caller's PASSING_PARAMETER_KEY extra.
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
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeviceAlreadyVerifiedException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ExpiredTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidVerificationTokenException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.views.UnderlineTextView;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class ValidateDevice extends PayActivity {

    /**
     * Extra key for a Serializable value that finishIt(boolean, String) copies from the launching
     * intent into the success result, so the caller gets back whatever it passed in.
     */
    public static final String PASSING_PARAMETER_KEY = "passing_parameter_key";
    private static final String TAG = ValidateDevice.class.getSimpleName();
    private EditText et_code;
    private Button btn_cancel, btn_verify;
    /**
     * Holds the entered code once verifyDevice succeeds or reports the device as already verified;
     * it becomes the "TOKEN" extra of the result.
     */
    private String token;
    private UnderlineTextView tv_resend_code;
    /**
     * Toolbar progress indicator, toggled by startProgress and stopProgress.
     */
    private ProgressBar toolbarSpinner;

    protected SapoAnalytics sapoAnalytics;
    protected Tracker tracker;

    @Override
    @Timestamp
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.validate_device);

        //Toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Requires the layout's toolbar to have a ProgressBar as its first child, otherwise this
        // cast throws a ClassCastException.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        setTitle(R.string.validate_device_settings_title);

        sapoAnalytics = SapoAnalytics.getInstance(this);
        // Tracker used by submitCode to record a successful validation; queued events are flushed
        // in onStop.
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));



        tv_resend_code = (UnderlineTextView) findViewById(android.R.id.text2);
        et_code = (EditText) findViewById(android.R.id.edit);
        btn_cancel = (Button) findViewById(R.id.cancelBtn);
        btn_verify = (Button) findViewById(R.id.confirmBtn);

        et_code.setFocusable(true);
        et_code.requestFocus();
        // Numeric-only input; the exact six-digit length is enforced later in submitCode, not
        // here.
        et_code.setInputType(InputType.TYPE_CLASS_NUMBER);// ONLY NUMBERS

        // A code is requested straight away only when the launcher sets REQUEST_VERIFICATION_CODE
        // to true; with the default false, the user must tap the resend link.
        if(getIntent().getBooleanExtra("REQUEST_VERIFICATION_CODE", false))
            resendVerificationCode();

        setTitle(R.string.verification_login_title);
        ((TextView)findViewById(android.R.id.text1)).setText(R.string.verification_login_text);
        btn_verify.setText(R.string.verification_login_confirm);


    }

    @Background
    final void resendVerificationCode() {
        // Annotated @Background. The resend link is made unclickable for the duration of the
        // request and always made clickable again in the finally block, whatever the outcome.
        Log.d(TAG, "resendVerificationCode");
        try {
            tv_resend_code.setClickable(false);
            // Clearing an old code matters after a re-login: onActivityResult treats an empty
            // field as "resend" and a filled one as "submit".
            if(!TextUtils.isEmpty(et_code.getEditableText().toString()))
                et_code.setText("");
            PTPay.requestVerificationToken(getApplicationContext());
            // The success toast appears only if requestVerificationToken returned without
            // throwing.
            toast(getString(R.string.validate_device_resend_code_success));
        } catch (InterruptedIOException e) {
            Log.d(TAG, "resendVerificationCode -- InterruptedIOException");
            e.printStackTrace();
            // On timeout the user may retry, which runs this whole method again, including
            // clearing the field.
            showTimeoutAlertWithRetryOption(new Runnable() {
                @Override
                public void run() {
                    resendVerificationCode();
                }
            });
        } catch (SessionTokenException e) {
            Log.d(TAG, "resendVerificationCode -- SessionTokenException");
            e.printStackTrace();
            // An expired session sends the user to Pin with DO_NOT_GO_TO_DASHBOARD; request code 1
            // makes onActivityResult resume the resend afterwards.
            startActivityForResult(new Intent(ValidateDevice.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD",true), 1);
        } catch (Exception e) {
            Log.d(TAG, "resendVerificationCode -- Exception -- " + e.getMessage());
            e.printStackTrace();

            showGeneralError();
        } finally { tv_resend_code.setClickable(true);  }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Flushes pending analytics events whenever the activity stops.
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed(){
        // Back behaves exactly like Cancel: RESULT_CANCELED with the original intent.
        finishIt(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the Pin screen started on a SessionTokenException. The interrupted
        // step is retried for any resultCode Pin returns. An empty field leads to a resend; a
        // field holding "123456" leads to a submit.
        if (requestCode == 1) {
            if (TextUtils.isEmpty(et_code.getEditableText().toString()))
                resendVerificationCode();
            else
                submitCode();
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

    @Background
    final void submitCode() {
        // Validation happens before any request. An empty field shows the empty-code dialog. Any
        // length other than six shows the digits dialog, so "12345" (5) and "1234567" (7) are both
        // rejected.
        Log.d(TAG, "submitCode");

        if (TextUtils.isEmpty(et_code.getEditableText().toString())) showEmptyCodeMessage();
        else if (et_code.getEditableText().toString().length() != 6) showNotEnoughDigitsMessage();
        else {

            try {
                // Both buttons stay disabled while verifyDevice runs and are re-enabled in
                // finally, so a second submit or a cancel cannot start mid-request.
                btn_cancel.setEnabled(false);
                btn_verify.setEnabled(false);

                PTPay.verifyDevice(getApplicationContext(), et_code.getEditableText().toString());
                // Analytics are sent only after verifyDevice returns without throwing, so failed
                // attempts are not counted.
                PayAnalyticsFacade.sendSettingsValidation(tracker);
                token = et_code.getEditableText().toString();
                showSuccessMessage(token);

            } catch (InterruptedIOException e) {
                Log.d(TAG, "submitCode -- InterruptedIOException");
                e.printStackTrace();
                showTimeoutAlertWithRetryOption(new Runnable() {
                    @Override
                    public void run() {
                        submitCode();
                    }
                });
            } catch (DeviceAlreadyVerifiedException e) {
                Log.d(TAG, "submitCode -- DeviceAlreadyVerifiedException");
                e.printStackTrace();
                // An already verified device counts as success: the typed code is returned as the
                // token just as on a normal verification.
                token = et_code.getEditableText().toString();
                showSuccessMessage(token);
            } catch (ExpiredTokenException e) {
                Log.d(TAG, "submitCode -- ExpiredTokenException");
                e.printStackTrace();
                // Expired and invalid codes both show the same "unsuccessful" dialog and leave the
                // user on this screen, where they can resend.
                showUnSuccessMessage();
            } catch (InvalidVerificationTokenException e) {
                Log.d(TAG, "submitCode -- InvalidVerificationTokenException");
                e.printStackTrace();
                showUnSuccessMessage();
            } catch (SessionTokenException e) {
                Log.d(TAG, "submitCode -- SessionTokenException");
                e.printStackTrace();
                // Same re-login path as in resendVerificationCode; once Pin returns, the field is
                // non-empty, so onActivityResult calls submitCode again.
                startActivityForResult(new Intent(ValidateDevice.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD",true), 1);
            }  catch (Exception e) {
                Log.e(TAG, "submitCode -- Exception -- ", e);
                e.printStackTrace();

                showGeneralError();
            } finally {

                btn_cancel.setEnabled(true);
                btn_verify.setEnabled(true);
            }

        }
    }

    @RunOnUiThread
    private void showTimeoutAlertWithRetryOption(final Runnable runMe) {
        // Yes runs the supplied retry before dismissing; Cancel only dismisses, leaving the screen
        // as it was with no request pending.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.dialog_timeout_retry)
                .setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        runMe.run();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void showGeneralError() {
        // Fallback dialog for any exception not handled by a more specific catch.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.error_19999)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @RunOnUiThread
    private void showSuccessMessage() {
        // Non-cancelable success dialog whose OK finishes through finishIt(true), which returns
        // the original intent rather than a token.
        new MarshmallowAlertDialogBuilder(ValidateDevice.this)
                .setTitle(R.string.validate_device_popup_title)
                .setMessage(R.string.validate_device_popup_success)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishIt(true);
                    }
                }).setCancelable(false).create().show();
    }

    @RunOnUiThread
    private void showSuccessMessage(final String token) {
        // Cannot be dismissed by back or an outside tap; OK is the only way out and finishes the
        // activity with the token result.
        new MarshmallowAlertDialogBuilder(ValidateDevice.this)
                .setTitle(R.string.validate_device_popup_title)
                .setMessage(R.string.validate_device_popup_success)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishIt(true,token);
                    }
                }).setCancelable(false).create().show();
    }

    @RunOnUiThread
    private void showUnSuccessMessage() {
        // Dismisses only, keeping the entered code so the user can correct it or request a new
        // one.
        new MarshmallowAlertDialogBuilder(ValidateDevice.this)
                .setTitle(R.string.validate_device_popup_title)
                .setMessage(R.string.validate_device_popup_unsuccess)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void showEmptyCodeMessage() {
        new MarshmallowAlertDialogBuilder(ValidateDevice.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.validate_device_code_empty)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void showNotEnoughDigitsMessage() {
        // Shown for any length other than six, including codes that are too long.
        new MarshmallowAlertDialogBuilder(ValidateDevice.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.error_20018)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    @RunOnUiThread
    private void toast(final String message) {
        Toast.makeText(ValidateDevice.this, message, Toast.LENGTH_SHORT).show();
    }

    @RunOnUiThread
    final void finishIt(final boolean success) {
        // Success returns the launching intent unchanged as the result data and sets the app-wide
        // verified flag before finishing.
        if (success) {
            setResult(RESULT_OK, getIntent());
            PayApp.INSTANCE.setDeviceVerified(true);
            finish();
        } else {
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    @RunOnUiThread
    final void finishIt (final boolean success, String responseToken){
        if(success){
            // Builds a fresh result intent, so of the launcher's extras only PASSING_PARAMETER_KEY
            // is carried back. If the value is absent, the key is put with null.
            Intent i = new Intent();
            i.putExtra("TOKEN", responseToken);
            i.putExtra(PASSING_PARAMETER_KEY, getIntent().getSerializableExtra(PASSING_PARAMETER_KEY));
            setResult(RESULT_OK, i);
            PayApp.INSTANCE.setDeviceVerified(true);
            finish();
        }
        else{
            // Failure path matches the one-argument overload: RESULT_CANCELED with the original
            // intent.
            setResult(RESULT_CANCELED, getIntent());
            finish();
        }
    }

    public void startProgress() {
        // Shows the toolbar spinner found in onCreate.
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        // GONE rather than INVISIBLE, so the hidden spinner takes no space in the toolbar.
        toolbarSpinner.setVisibility(View.GONE);
    }

}
