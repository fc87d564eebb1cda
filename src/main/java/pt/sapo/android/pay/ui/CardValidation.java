/*
 * Lets the user enter a verification code for a payment card and submit it, reporting the outcome
 * in dialogs. onCreate reads the card from the "JSON" intent extra and enables the validate button
 * only while the code field has text. validate() sends the card token and typed code, then maps
 * the returned verification status to finishing the screen, a retry message or a final error. A
 * session-token failure opens the Pin screen, and an OK result from it runs validate() again with
 * the same card and code. The error(...) overloads build the alert dialogs that validate() uses
 * for every non-success outcome.
 */
package pt.sapo.android.pay.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.io.InterruptedIOException;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.myenum.CardVerificationStatus;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.CardValidationObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

import java.util.Locale;

public class CardValidation extends PayActivity {

    private static String TAG = CardValidation.class.getSimpleName();

    private SapoAnalytics sapoAnalytics;
    private Tracker tracker;

    private EditText tv_code;
    private View btn_validate;
    /**
     * Parsed once in onCreate; validate() reads its token on every attempt.
     */
    private CardObject.CardElementObject card;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        if (resultCode == Activity.RESULT_OK) {
            Log.v(TAG, "onActivityResult: OK");
            validate();
        }
    }

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_validation);
        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Instanciar json
        card = CardObject.convertJsonToCardElement(getIntent().getStringExtra("JSON"));

        //EditText
        tv_code = (EditText) findViewById(R.id.tv_code);
        btn_validate = findViewById(R.id.validateBtn);
        btn_validate.setEnabled(false);

        //Events
        tv_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                tv_code.removeTextChangedListener(this);
                // For example, deleting the last character leaves s empty, which disables the
                // button until a character is typed again.
                btn_validate.setEnabled(!TextUtils.isEmpty(s.toString()));
                tv_code.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    // Runs in the background; the IndeterminateProgress aspect shows progress while it runs.
    @Background
    private void validate() {
        Log.d(TAG, "validate");
        try {
            CardValidationObject d = MyPtPay.getCardValidation(CardValidation.this, card.getToken(), tv_code.getText().toString());
            // Reached only after the call returns without throwing; the remote status decides what
            // happens next.
            Log.v(TAG, "validate: card was deleted: ");
            CardVerificationStatus status = null;
            try {
                // Upper-casing with Locale.ROOT maps a value such as "verified" to VERIFIED
                // whatever the device language is; an unknown name or a null string makes this
                // throw, the exception is ignored and status stays null.
                status = CardVerificationStatus.valueOf(d.getVerification_status().toUpperCase(Locale.ROOT));
            } catch (Exception ignore) {
            }
            if (status == null) {
                Log.e(TAG, "validate: status is null");
                // This exception, like the one for an unknown status below, is caught by the final
                // catch, which shows the generic error_19999 dialog.
                throw new NullPointerException("status is null");
            } else if (status == CardVerificationStatus.VERIFIED) {
                PayAnalyticsFacade.sendAddBankCardMoto(tracker);
                finish();
            } else if (status == CardVerificationStatus.UNVERIFIED || status == CardVerificationStatus.VERIFYING) {
                // Uses the String overload because the message is formatted with the number of
                // retries the server still allows; the dialog only closes, so the user can type
                // another code.
                error(getString(R.string.card_validation_error_code_wrong, d.getVerification_available_retries()));
            } else if (status == CardVerificationStatus.VERIFICATION_EXHAUSTED) {
                // Passing true makes the dialog's OK button close the screen, since no retries
                // remain.
                error(R.string.card_validation_error_code_wrong_end, true);
            } else {
                Log.e(TAG, "validate: status is unknown: " + d.getVerification_status());
                throw new NullPointerException("status is unknown" + d.getVerification_status());
            }
        } catch (InterruptedIOException toEx) {
            Log.w(TAG, "validate: not valid: reason: timeout");
            error(R.string.error_timeout);

        } catch (SessionTokenException tokenEx) {
            Log.w(TAG, "validate: not valid: reason: pin");
            // The flag is passed to the Pin screen, and request code 1 brings its result back to
            // onActivityResult.
            startActivityForResult(new Intent(CardValidation.this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (ResourceNotFoundException p) {
            Log.w(TAG, "validate: not valid: reason: resource not found");
            GeneralDialog.newInstance(p.getMessage(), p.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException p) {
            Log.w(TAG, "validate: not valid: reason: default");
            GeneralDialog.newInstance(p.getMessage(), p.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception ex) {
            Log.e(TAG, "validate: Exception: trying to get cards list", ex);
            error(R.string.error_19999);
        }
    }


    @RunOnUiThread
    private void error(int messageId, final boolean end) {
        new MarshmallowAlertDialogBuilder(CardValidation.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(messageId)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        if (end) {
                            CardValidation.this.finish();
                        }
                    }
                }).create().show();
    }

    @RunOnUiThread
    private void error(int message) {
        this.error(message, false);
    }

    @RunOnUiThread
    private void error(String message) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_ok), null).create().show();
    }

    public void onLaterClick(View view) {
        finish();
    }

    public void onValidateClick(View view) {
        validate();
    }
}
