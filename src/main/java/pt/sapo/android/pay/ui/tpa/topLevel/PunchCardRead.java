/*
 * Scans a punch-card QR code and, depending on its kind, either redeems a reward or adds a stamp
 * after asking the user for the purchase amount. The decoded text is parsed by QrCodePunchCard:
 * bonus codes go straight to getFreeMeal, while stamp codes open the price dialog in getPrice,
 * whose OK button hands the typed amount to checkPrice, which either re-prompts or calls getStamp.
 * The token, rewardCode and cardId fields carry values from the decode step to the later remote
 * calls. Remote calls run in @Background methods and dialogs in @RunOnUiThread methods. Their
 * failures end in an error dialog whose OK either reopens the price dialog or cycles onPause and
 * onResume, while success shows a dialog whose OK finishes the activity.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import com.google.zxing.Result;
import com.google.zxing.client.android.CaptureActivity;

import java.io.InterruptedIOException;
import java.math.BigDecimal;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.QrCodePunchCard;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InsufficientTransactionValueException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Suppresses the lint API-level check, which here covers the getActionBar call in onCreate.
 */
@SuppressLint("NewApi")
public class PunchCardRead extends CaptureActivity {

    private static final String TAG = PunchCardRead.class.getSimpleName();

    /**
     * Taken from every decoded code and sent with both the reward and the stamp request.
     */
    private String token;
    /**
     * Set only for bonus codes and read by getFreeMeal.
     */
    private String rewardCode;
    /**
     * Set only for stamp codes and kept through the price dialog round-trip until getStamp reads
     * it.
     */
    private String cardId;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so no menu items are added.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean b;

        switch (item.getItemId()) {

            // Handles the Up button that onCreate enables on the action bar, treating it like
            // Back.
            case android.R.id.home:
                onBackPressed();
                b = true;
                break;

            default:
                b = super.onOptionsItemSelected(item);
        }

        return b;
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Decode hook supplied by CaptureActivity; the result's text is the only input parsed here.
     */
    @Override
    protected void handleDecodeExternallyByPay(Result rawResult) {
        Log.v(TAG, "handleDecodeExternallyByPay: rawResult: " + rawResult.toString());
        QrCodePunchCard qrCodePunchCard = new QrCodePunchCard(rawResult.toString());
        if (qrCodePunchCard != null) {
            token = qrCodePunchCard.getToken();
            // Bonus is tested before stamp, and a code that is neither shows an error whose OK
            // cycles onPause and onResume.
            if (qrCodePunchCard.isBonus()) {
                rewardCode = qrCodePunchCard.getRewardCode();
                getFreeMeal();
            } else if (qrCodePunchCard.isStamp()) {
                cardId = qrCodePunchCard.getCardId();
                getPrice();
            } else {
                error(R.string.pc_qr_code_invalid);
            }
        }
    }

    /**
     * Runs off the UI thread, so the request does not block the UI; every outcome ends in a
     * UI-thread dialog.
     */
    @Background
    private void getFreeMeal() {
        Log.d(TAG, "getFreeMeal");
        try {
            // Normal return means success; any thrown exception skips the success dialog and lands
            // in one of the catches below.
            MyPtPay.getFreeMeal(this, rewardCode, token);

            Log.v(TAG, "getFreeMeal: valid");
            exitActivityWithOkResult(R.string.pc_qr_code_tpa_redeem);

        } catch (InterruptedIOException iioe) {
            Log.w(TAG, "getFreeMeal: not valid: reason: timeout");
            error(getString(R.string.error_timeout));

        } catch (ResourceNotFoundException resourceNotFoundException) {
            // The server's ErrorObject is passed along so the dialog can use it alongside the
            // message.
            Log.w(TAG, "getFreeMeal: is not valid: reason: isResourceNotFound");
            error(resourceNotFoundException.getMessage(), resourceNotFoundException.getErrorObj());

        } catch (PayException payException) {
            Log.w(TAG, "getFreeMeal: not valid: reason: default");
            error(payException.getMessage(), payException.getErrorObj());

        } catch (Exception e) {
            Log.e(TAG, "Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    @Background
    private void getStamp(String price) {
        Log.d(TAG, "getStamp");
        try {
            // The amount arrives as the raw text from the price dialog and is converted to
            // BigDecimal only here.
            MyPtPay.getStamp(this, cardId, BigDecimalUtils.convertStringToBigDecimal(price), token);

            Log.v(TAG, "getStamp: valid");
            exitActivityWithOkResult(R.string.pc_qr_code_tpa_stamp);

        } catch (InterruptedIOException iioe) {
            Log.w(TAG, "getFreeMeal: not valid: reason: timeout");
            error(getString(R.string.error_timeout));

        } catch (ResourceNotFoundException resourceNotFoundException) {
            Log.w(TAG, "getStamp: is not valid: reason: isResourceNotFound");
            error(resourceNotFoundException.getMessage(), resourceNotFoundException.getErrorObj());

        } catch (InsufficientTransactionValueException transactionValueException) {
            Log.w(TAG, "getStamp: is not valid: reason: InsufficientTransactionValueException");
            error(getString(R.string.error_90102, BigDecimalUtils.balanceFormatWithDefaultCurrency(this, "" + SaveVariablesUtils.getPfMinValue(this))), transactionValueException.getErrorObj(), true);

        } catch (PayException payException) {
            Log.w(TAG, "getFreeMeal: not valid: reason: default");
            error(payException.getMessage(), payException.getErrorObj());

        } catch (Exception e) {
            Log.e(TAG, "Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    /**
     * Success dialog; the activity finishes only when the user presses OK.
     */
    @RunOnUiThread
    private void exitActivityWithOkResult(int messageResId) {

        Log.d(TAG, "exitActivityWithOkResult ");
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(messageResId)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        finish();
                    }
                })
                .create().show();

    }

    /**
     * Resolves the string resource and continues through error(String) to error(String, boolean)
     * with false.
     */
    @RunOnUiThread
    private void error(int messageResId) {
        error(getString(messageResId));
    }

    @RunOnUiThread
    private void error(String message) {
        error(message, false);
    }

    @RunOnUiThread
    private void error(String message, ErrorObject errorObject) {
        error(message, errorObject, false);
    }

    /**
     * Builds the dialog with PayUtilsDialog.generalDialog so the ErrorObject can shape it; true
     * reopens the price dialog, false cycles onPause and onResume instead.
     */
    @RunOnUiThread
    private void error(String message, ErrorObject errorObject, final boolean showPriceDialogAgain) {
        AlertDialog.Builder b = PayUtilsDialog.generalDialog(this, message, errorObject);
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (showPriceDialogAgain) {
                    getPrice();
                } else {
                    onPause();
                    onResume();
                }
            }
        });
        b.create().show();
    }

    /**
     * Variant without an ErrorObject, used for local messages such as the minimum-value and
     * empty-amount errors.
     */
    @RunOnUiThread
    private void error(String message, final boolean showPriceDialogAgain) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        if (showPriceDialogAgain) {
                            getPrice();
                        } else {
                            onPause();
                            onResume();
                        }
                    }
                })
                .create().show();
    }

    @RunOnUiThread
    final void getPrice() {
        // priceDialog returns an array holding the builder at index 0 and the amount EditText at
        // index 1; the casts below depend on that order.
        Object[] ret = PayUtilsDialog.priceDialog(this, R.string.pc_qr_code_stamp_title, R.string.pc_qr_code_stamp_subtitle, false);
        AlertDialog.Builder b = (AlertDialog.Builder) ret[0];
        final EditText et_ammount = (EditText) ret[1];
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPrice(et_ammount.getText().toString());
            }
        });

        // Cancelling the price dialog cycles onPause and onResume instead of leaving the activity.
        b.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                PunchCardRead.this.onPause();
                PunchCardRead.this.onResume();
            }
        });

        AlertDialog dialog = b.create();
        // Opens the soft keyboard together with the dialog so the amount can be typed at once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    final void checkPrice(String amount) {
        Log.d(TAG, "checkPrice");

        // An empty amount shows an error whose OK cycles onPause and onResume rather than
        // reopening the price dialog.
        if (TextUtils.isEmpty(amount)) {
            error(R.string.error_10002);
        } else {
            // Holds the result of BigDecimalUtils.less(amount, pfMin); if either parse throws, it
            // stays false and the flow goes on to getStamp.
            boolean valid = false;
            BigDecimal pfMin = BigDecimal.ZERO;
            try {
                // Only NumberFormatException and NullPointerException from these two lines are
                // caught, and both are just logged.
                pfMin = new BigDecimal(SaveVariablesUtils.getPfMinValue(this));
                valid = BigDecimalUtils.less(BigDecimalUtils.convertStringToBigDecimal(amount), pfMin);
            } catch (NumberFormatException e) {
                Log.e(TAG, "checkPrice: ", e);
            } catch (NullPointerException npe) {
                Log.e(TAG, "checkPrice: ", npe);
            }

            if (valid) {
                // Passes true, so OK on the minimum-value dialog reopens the price dialog for a
                // new amount.
                error(getString(R.string.home_tpa_min_value, BigDecimalUtils.balanceFormatWithDefaultCurrency(this, pfMin)), true);
            } else {
                // Hands the original text, not the parsed value, to getStamp, which parses it
                // again before the request.
                getStamp(amount);
            }
        }
    }
}
