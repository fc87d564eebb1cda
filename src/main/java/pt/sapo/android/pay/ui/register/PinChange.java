/*
 * Runs a two-step PIN change screen: keypad presses fill a four-slot buffer drawn as dots, the
 * first full entry is kept as the new PIN, and a second full entry must match it. On a match, the
 * new PIN is sent with the user and password from the launching intent. A session is then opened
 * with the same digits, and the Home screen is started. A mismatch or failure shows a coloured
 * message and, after two seconds, returns to the first step with an empty buffer. The keypad
 * handlers, the delayed reset and the update path all share currentPinState, newPin and pin.
 */
package pt.sapo.android.pay.ui.register;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayApplication;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.ResultObject;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class PinChange extends Activity {

    private static final String TAG = PinChange.class.getSimpleName();

    private static final int STATE_PIN_NEW = 0;
    private static final int STATE_PIN_CONFIRM = 1;

    /**
     * Digits typed in the current step; buttonPress keeps it at most pinBoxes.length long, and
     * each step change clears it.
     */
    StringBuffer pin = new StringBuffer();

    /**
     * Sets what the next full entry does: STATE_PIN_NEW stores it in newPin, and STATE_PIN_CONFIRM
     * compares it against newPin.
     */
    int currentPinState = STATE_PIN_NEW;
    String newPin;

    /**
     * Read from the launching intent's "user" and "pwd" extras and passed to MyPtPay.setPin with
     * the new PIN.
     */
    private String user;
    private String pwd;

    /**
     * Dot views in entry order; its length of four sets the PIN length used by buttonPress and
     * showPIN.
     */
    ImageView[] pinBoxes;

    @InjectView(R.id.pin1)
    ImageView pin1;
    @InjectView(R.id.pin2)
    ImageView pin2;
    @InjectView(R.id.pin3)
    ImageView pin3;
    @InjectView(R.id.pin4)
    ImageView pin4;

    @InjectView(R.id.iv_message)
    ImageView iv_message;

    @InjectView(R.id.tv_message_1)
    TextView tv_message_1;
    @InjectView(R.id.tv_message_2)
    TextView tv_message_2;

    @InjectView(R.id.fl_message)
    View fl_message;

    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        if (!SaveVariablesUtils.isUserLoggedIn(this)) {
            startActivity(new Intent(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        setContentView(R.layout.pin);
        user = getIntent().getStringExtra("user");
        pwd = getIntent().getStringExtra("pwd");

        showMessage(R.string.pin_change);

        pinBoxes = new ImageView[]{pin1, pin2, pin3, pin4};
    }

    public void buttonPress(View v) {
        // Concatenating with an empty string turns the button's CharSequence label into a String,
        // so the key's label is the value appended to the PIN.
        String value = "" + ((Button) v).getText();
        buttonPress(value);
    }

    public void buttonPress(String value) {
        boolean appended = false;
        // The delete key's label removes the last digit if there is one; any other label counts as
        // one digit and is appended only while fewer than four are entered.
        if (getString(R.string.k_x).equals(value)) {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
        } else {
            if (pin.length() < pinBoxes.length) {
                PayApplication.vibe(this);
                pin.append(value);
                appended = true;
            }
        }

        showPIN();

        // checkPin runs only when a press appends the digit that fills the buffer, not for a digit
        // that was ignored because four digits were already entered.
        if (appended && pin.length() == pinBoxes.length) {
            checkPin();
        }
    }

    public void onPinDeleteClick(View v) {
        // Routes the delete key through the same path as a key press, so the dots are redrawn.
        buttonPress(getString(R.string.k_x));
    }

    public void onLogoutClick(View v) {
        PayUtils.logoutDialog(PinChange.this);
    }

    private void checkPin() {
        try {
            switch (currentPinState) {
                case STATE_PIN_NEW:
                    // First full entry: keep it, switch to confirmation and clear the buffer for
                    // the second entry.
                    newPin = pin.toString();
                    showMessage(R.string.pin_confirm);
                    currentPinState = STATE_PIN_CONFIRM;
                    pin.setLength(0);
                    showPIN();
                    break;
                case STATE_PIN_CONFIRM:
                    // On a match the buffer is not cleared, because getSessionToken later reads
                    // these same digits from pin.
                    if (newPin.equals(pin.toString())) {
                        updatePin();
                    } else {
                        // confirmation does not match the new PIN
                        error(getString(R.string.pin_confirm_error));
                        showMessage(R.string.pin_wrong, R.color.colour_40);
                        // Until the delayed reset runs, the state stays STATE_PIN_CONFIRM and the
                        // buffer stays full, so digit presses without a delete first are ignored.
                        showMessageWithDelay(R.string.pin_change, 2000, STATE_PIN_NEW);
                    }
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error changing PIN", e);
        }
    }

    @Background
    private void updatePin() {
        Log.d(TAG, "updatePin");
        try {
            // Sends the confirmed PIN with the intent credentials; a false result takes the else
            // branch, while timeouts and PayException arrive as the exceptions caught below.
            ResultObject result = MyPtPay.setPin(this, user, pwd, newPin);
            Log.v(TAG, "updatePin: is valid");
            if (result.isResult()) {
                Log.v(TAG, "updatePin: pin was set");
                showMessage(R.string.pin_change_success, R.color.colour_41, R.drawable.lock_icon_unlock);
                // getSessionToken may start Home and finish this activity before the change-PIN
                // flag below is stored.
                getSessionToken();
                SaveVariablesUtils.storeChangePinValue(this, false);
            } else {
                Log.v(TAG, "updatePin: pin was not set");
                // The step is reset at once here and again by the delayed reset.
                currentPinState = STATE_PIN_NEW;
                showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
                showMessageWithDelay(R.string.pin_change, 2000, STATE_PIN_NEW);
            }
        } catch (InterruptedIOException e) {
            Log.w(TAG, "updatePin: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
            showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
            showMessageWithDelay(R.string.pin_insert, 2000, STATE_PIN_NEW);
        } catch (PayException e) {
            Log.w(TAG, "updatePin: not valid: reason: default");
            error(e.getMessage(), e.getErrorObj());
            showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
            showMessageWithDelay(R.string.pin_insert, 2000, STATE_PIN_NEW);
        } catch (Exception e) {
            Log.e(TAG, "Error changing PIN", e);
            showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
            showMessageWithDelay(R.string.pin_insert, 2000, STATE_PIN_NEW);
        }
    }

    private void getSessionToken() {
        try {
            Log.v(TAG, "getSessionToken: get session token");
            // Opens a session with the confirmed digits still held in pin; after confirming 1234,
            // the buffer still reads 1234.
            SessionObject session = PTPay.getSession(this, pin.toString());

            String sessionToken = session.getKey();
            if (TextUtils.isEmpty(sessionToken)) {
                Log.w(TAG, "getSessionToken: no session token");
                showMessage(R.string.system_failure, R.color.colour_40);
            } else {
                try {
                    SapoAnalytics.getInstance(this).setNewSession();
                } catch (Exception e) {
                    Log.w(TAG, "getSessionToken: can't start an analytics session.");
                }
                // Old session variables are cleared and replaced by the new session's config
                // before Home is started.
                PayApp.INSTANCE.clearSessionTokenVariables();
                PayApp.INSTANCE.setConfigObject(this, false, session.getConfig());
                startActivity(new Intent(this, Home.class));
                finish();
            }
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getSessionToken: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (PayException e) {
            Log.w(TAG, "getSessionToken: not valid: reason: default");
            showMessage(R.string.system_failure, R.color.colour_40);
        } catch (IOException e) {
            showMessage(R.string.no_network, R.color.colour_40);
        } catch (Exception e) {
            showMessage(R.string.system_failure, R.color.colour_40);
        }
    }

    @RunOnUiThread
    private void showMessageWithDelay(final int text, final long delay, final int status) {
        // new Handler() binds to the calling thread's Looper; after delay ms the runnable sets the
        // step, the message, an empty buffer and the dots together.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                currentPinState = status;
                showMessage(text);
                pin.setLength(0);
                showPIN();
            }
        }, delay);
    }

    @RunOnUiThread
    final void showMessage(int text) {
        // Uses the default colour with lock 0; since 0 passes the lock >= 0 check, the icon view
        // is made visible with resource id 0.
        showMessage(text, R.color.colour_38, 0);
    }

    @RunOnUiThread
    private void showMessage(int text, int drawable) {
        // The second argument goes to the colour parameter, and lock is 0.
        showMessage(text, drawable, 0);
    }

    @RunOnUiThread
    private void showMessage(int text, int colour, int lock) {
        tv_message_1.setText(text);
        // A negative colour keeps the current background, and a negative lock hides the icon; the
        // second text line is hidden in every case.
        if (colour >= 0) {
            fl_message.setBackgroundColor(getResources().getColor(colour));
        }
        if (lock >= 0) {
            iv_message.setImageResource(lock);
            iv_message.setVisibility(View.VISIBLE);
        } else {
            iv_message.setVisibility(View.GONE);
        }
        tv_message_2.setVisibility(View.GONE);
    }

    @RunOnUiThread
    final void showPIN() {
        // Box i shows a dot when i < pin.length(); with pin "12", boxes 0 and 1 show dots and
        // boxes 2 and 3 are transparent.
        for (int i = 0; i < pinBoxes.length; i++) {
            pinBoxes[i].setImageResource(i < pin.length() ?
                    R.drawable.pin_ball :
                    android.R.color.transparent);
        }
    }

    @RunOnUiThread
    private void error(String msg) {
        // A dialog with the given text and an OK button whose null listener just dismisses it.
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(msg)
                .setPositiveButton(getString(R.string.dialog_ok), null)
                .create().show();
    }

    @RunOnUiThread
    private void error(String errorDescription, ErrorObject errorObj) {
        // PayUtilsDialog builds the dialog from the exception's message and its ErrorObject.
        PayUtilsDialog.generalDialog(this, errorDescription, errorObj)
                .create().show();
    }
}
