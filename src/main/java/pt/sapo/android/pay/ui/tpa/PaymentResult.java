/*
 * Shows the outcome of a payment and then hands control back to whoever started it. onCreate reads
 * the status, error code and error details from the launching intent and picks the icon, colour
 * and text: a success layout for "COMPLETED", otherwise one failure case chosen by error code. A
 * 30-second delayed runnable, the back key, the OK and return buttons and the error dialog all end
 * in finishIt. finishIt cancels that timer, may open a confirm or cancel callback URI, and then
 * closes the screen. The receipt button instead opens the receipt screen and closes this one
 * without any callback.
 */
package pt.sapo.android.pay.ui.tpa;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.mobile.android.sapokit.annotation.InjectExtra;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;

public class PaymentResult extends ActionBarActivity {

    private static final String TAG = PaymentResult.class.getSimpleName();
    /**
     * Only the exact value "COMPLETED" counts as success; any other value, including null, takes
     * the failure path in onCreate and the cancel URI in finishIt.
     */
    @InjectExtra("status")
    private String status;
    /**
     * Compared with the PTPay.Error codes to choose the failure layout, and passed as
     * "sdkErrorCode" with any cancel callback.
     */
    @InjectExtra("SDK_ERROR_CODE")
    private int errorCode;
    @InjectExtra("description")
    private String errorDescription;
    @InjectExtra("MESSAGE")
    private String dialogMessage;
    @InjectView(R.id.main_container)
    private RelativeLayout main_container;

    @InjectView(R.id.iv_status)
    private ImageView iv_status;
    @InjectView(R.id.tv_payment_status)
    private TextView tv_payment_status;
    @InjectView(R.id.tv_message_or_name)
    private TextView tv_message_or_name;
    @InjectView(R.id.tv_nif)
    private TextView tv_nif;
    @InjectView(R.id.ll_details_message)
    private LinearLayout ll_details_message;

    /**
     * Read once in onCreate; only decides whether a completed payment shows the receipt button.
     */
    private boolean externalDevicePayment;
    /**
     * Created at the end of onCreate, so it is null until then; finishIt checks for null before
     * cancelling the timer.
     */
    private Handler closeHandler;
    /**
     * Stays null when the "ERROR_OBJECT" extra is missing or cannot be parsed.
     */
    private ErrorObject errorObject;

    /**
     * Kept in a field so the same instance can be both posted and removed from closeHandler.
     */
    private Runnable closeRunnable = new Runnable() {
        @Override
        public void run() {
            finishIt();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the bottom of the result is scrolled into
        // view after each return to the screen.
        scrollToBottom();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int i = item.getItemId();
        if (i == android.R.id.home) {
            // CLEAR_TOP makes an existing HomeTpa in the task come to the front, and the
            // activities above it are removed.
            startActivity(new Intent(this, HomeTpa.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_result_flat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayUseLogoEnabled(true);
        getSupportActionBar().setLogo(R.drawable.ab_home_login);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Stays false when there is no intent, so the bottom-buttons check below can still hide
        // the area.
        boolean isExternalPaymentRequest = false;
        if (getIntent() != null) {
            isExternalPaymentRequest = getIntent().getBooleanExtra("EXTERNAL_PAYMENT_REQUEST", false);
            // An external request swaps the receipt and pay buttons for a single return-to-app
            // button.
            if (isExternalPaymentRequest) {
                findViewById(R.id.receiptBtn).setVisibility(View.GONE);
                findViewById(R.id.button_pay).setVisibility(View.GONE);
                findViewById(R.id.button_return_to_app).setVisibility(View.VISIBLE);
            }

            try {
                // Any exception from the conversion, including one caused by a null extra, leaves
                // errorObject null instead of stopping the screen.
                errorObject = ErrorObject.convertJsonToErrorObject(getIntent().getStringExtra("ERROR_OBJECT"));
            } catch (Exception e) {
                errorObject = null;
            }

            externalDevicePayment = getIntent().getBooleanExtra("EXTERNAL_DEVICE_PAYMENT", false);
            Log.d(TAG, "externalDevicePayment: " + (externalDevicePayment ? "true" : "false"));
            // This runs after the external-request block, so a completed external-device payment
            // shows the receipt button again even if it was hidden above.
            if (externalDevicePayment) {
                if ("COMPLETED".equals(status)) {
                    ((Button) findViewById(R.id.receiptBtn)).setVisibility(View.VISIBLE);
                }
            }
        }

        // Outside merchant TPA mode the whole button area is hidden, unless the request came from
        // outside the app.
        if (SaveVariablesUtils.getModeValue(this) != Modes.USER_MERCHANT_TPA_MODE && !isExternalPaymentRequest) {
            findViewById(R.id.bottom_buttons_area).setVisibility(View.GONE);
        }

        Log.v(TAG, "onCreate: status: " + status);
        if ("COMPLETED".equals(status)) {
            iv_status.setImageResource(R.drawable.payment_success);
            tv_payment_status.setTextColor(getResources().getColor(R.color.colour_50));
            tv_payment_status.setText(R.string.payment_finished);
            String name = getIntent().getStringExtra("NAME");
            String nif = getIntent().getStringExtra("NIF");
            // The name and NIF panel appears only when both values are non-empty; one value on its
            // own is not shown.
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(nif)) {
                ll_details_message.setVisibility(View.VISIBLE);
                tv_message_or_name.setText(name);
                tv_nif.setText(getString(R.string.nif, PayUtils.getNifFormat(nif)));
            } else {
                ll_details_message.setVisibility(View.GONE);
            }
        } else {
            tv_payment_status.setTextColor(getResources().getColor(R.color.colour_51));
            // The checks run in order, and the first match wins. A network error and a timeout
            // give the same screen.
            if (errorCode == PTPay.Error.NETWORK_ERROR.getErrorCode()) {
                iv_status.setImageResource(R.drawable.payment_network_error);
                tv_payment_status.setText(R.string.no_network);
            } else if (errorCode == PTPay.Error.NETWORK_TIMEOUT.getErrorCode()) {
                iv_status.setImageResource(R.drawable.payment_network_error);
                tv_payment_status.setText(R.string.no_network);
            } else if (errorCode == PTPay.Error.PENDING_TRANSACTION.getErrorCode()) {
                iv_status.setImageResource(R.drawable.payment_pending);
                tv_payment_status.setText(R.string.payment_pending);
            } else if (errorCode == PTPay.Error.USER_CANCELED.getErrorCode()) {
                iv_status.setImageResource(R.drawable.payment_error);
                tv_payment_status.setTextColor(getResources().getColor(R.color.colour_32));
                tv_payment_status.setText(R.string.payment_cancelled);
            } else if (errorObject != null && errorObject.getCode() == PTPay.Error.QR_CODE_EXPIRED.getErrorCode()) {
                iv_status.setImageResource(R.drawable.payment_error);
                tv_payment_status.setTextColor(getResources().getColor(R.color.colour_32));
                tv_payment_status.setText(R.string.payment_qr_expired);
            } else {
                iv_status.setImageResource(R.drawable.payment_error);
                tv_payment_status.setTextColor(getResources().getColor(R.color.colour_32));
                // ERROR_HIDE_TITLE leaves the status line blank. Every other unmatched code falls
                // back to the cancelled text.
                tv_payment_status.setText(errorCode == PTPay.Error.ERROR_HIDE_TITLE.getErrorCode() ? "" : getString(R.string.payment_cancelled));
            }
            // On failure the details panel reuses the name line to show the error description.
            if (!TextUtils.isEmpty(errorDescription)) {
                ll_details_message.setVisibility(View.VISIBLE);
                tv_message_or_name.setText(errorDescription);
            } else {
                ll_details_message.setVisibility(View.GONE);
            }
            // Long press on the status icon shows the error details
            if (errorObject != null || !TextUtils.isEmpty(dialogMessage)) {
                Log.v(TAG, "onCreate: long press is available");
                // Copied into a final local so the anonymous listener can read it.
                final String m = dialogMessage;
                iv_status.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // A parsed error object is preferred; the plain message is used only when
                        // no error object exists.
                        if (errorObject != null) {
                            error(errorObject.getErrorMessage(PaymentResult.this), errorObject);
                        } else {
                            error(m, null);
                        }
                        return true;
                    }
                });
            }
        }

        closeHandler = new Handler();
        // Closes the screen automatically after 30000 ms (30 seconds) through finishIt, unless a
        // user action removes the callback first.
        closeHandler.postDelayed(closeRunnable, 30000);
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishIt, so it also triggers the callback URI instead of just closing
        // the screen.
        finishIt();
    }

    public void onOkClick(View v) {
        finishIt();
    }

    public void onReturnToAppClick(View v) {
        finishIt();
    }

    public void onReceiptClick(View v) {
        Intent intent = new Intent(this, Receipt.class);
        intent.putExtra("id", getIntent().getStringExtra("id"));
        // Removing the timer first stops finishIt from firing and launching a callback while the
        // receipt screen is open.
        closeHandler.removeCallbacks(closeRunnable);
        startActivity(intent);
        // Calls finish directly rather than finishIt, so no confirm or cancel callback is opened
        // on this path.
        finish();
    }

    private void scrollToBottom() {
        // Created on the calling thread, which is the main thread in onResume, so the posted
        // scroll runs on the UI thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The 100 ms delay comes before the scroll. If the sleep is interrupted, the
                    // scroll is still posted.
                    Thread.sleep(100);
                } catch (InterruptedException e) {

                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) findViewById(R.id.payment_result_scrollview)).fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }).start();
    }

    /**
     * Shared exit path for back, the buttons, the dialog and the timer.
     */
    private void finishIt() {
        if (closeHandler != null) {
            // Removing the pending runnable stops a second call when the timer later fires.
            closeHandler.removeCallbacks(closeRunnable);
        }
        // External requests use their own callback extras. The URL_CONFIRM and URL_CANCEL pair is
        // used only when this flag is absent and both of those extras exist.
        if (getIntent().getBooleanExtra("EXTERNAL_PAYMENT_REQUEST", false)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if ("COMPLETED".equals(status)) {
                    intent.setData(Uri.parse(getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM")));
                } else {
                    intent.setData(Uri.parse(getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL")));
                    // Only cancel callbacks carry the error code; confirm callbacks carry no
                    // extras.
                    intent.putExtra("sdkErrorCode", errorCode);
                }
                startActivity(intent);
            } catch (Exception e) {
                // If the URI extra is missing or no app can handle the view intent, the screen
                // simply closes.
                finish();
            }
        } else if (getIntent() != null && getIntent().hasExtra("URL_CONFIRM") && getIntent().hasExtra("URL_CANCEL")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if ("COMPLETED".equals(status)) {
                    intent.setData(Uri.parse(getIntent().getStringExtra("URL_CONFIRM")));
                } else {
                    intent.setData(Uri.parse(getIntent().getStringExtra("URL_CANCEL")));
                    intent.putExtra("sdkErrorCode", errorCode);
                }
                startActivity(intent);
            } catch (Exception e) {
                finish();
            }
        }
        // Reached on every path, so the activity always finishes, whether or not a callback was
        // launched.
        finish();
    }

    /**
     * Builds the dialog through PayUtilsDialog with the message and optional error object; the
     * error object may be null.
     */
    private void error(String msg, ErrorObject e) {
        AlertDialog.Builder b = PayUtilsDialog.generalDialog(this, msg, e);
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog with OK leaves the result screen as well, through the same
                // exit path.
                finishIt();
            }
        });
        b.create().show();
    }
}
