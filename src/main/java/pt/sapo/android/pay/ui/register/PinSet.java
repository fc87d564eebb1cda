/*
 * Lets a signed-in user choose a four-digit PIN by typing it twice on an on-screen keypad.
 * buttonPress collects key presses into the pin buffer and showPIN fills the boxes. checkPin then
 * moves from the new-PIN state to the confirm state, keeping the first entry in newPin. When the
 * two entries match, updatePin (marked @Background) sends the PIN with the user and password
 * extras, and getSessionToken opens a session. That session may detour through ValidateDevice
 * (request 70) before reaching Home. View changes go through @RunOnUiThread helpers, and failures
 * either reset to the new-PIN state or call exit, which returns to Launcher.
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
import pt.sapo.android.pay.ui.ValidateDevice;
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

public class PinSet extends Activity {

    static final String TAG = PinSet.class.getSimpleName();

    /**
     * Entry states used by checkPin: the first entry is taken in STATE_PIN_NEW and compared
     * against in STATE_PIN_CONFIRM.
     */
    private static final int STATE_PIN_NEW = 0;
    private static final int STATE_PIN_CONFIRM = 1;

    @InjectView(R.id.fl_message) View fl_message;
    @InjectView(R.id.iv_message) ImageView iv_message;
    @InjectView(R.id.tv_message_1) TextView tv_message_1;
    @InjectView(R.id.tv_message_2) TextView tv_message_2;
    @InjectView(R.id.pin1) ImageView pin1;
    @InjectView(R.id.pin2) ImageView pin2;
    @InjectView(R.id.pin3) ImageView pin3;
    @InjectView(R.id.pin4) ImageView pin4;

    /**
     * Digits typed so far, at most pinBoxes.length long. After a matched confirmation it keeps the
     * confirmed digits, which getSessionToken reads.
     */
    StringBuffer pin = new StringBuffer();
    int currentPinState = STATE_PIN_NEW;
    ImageView[] pinBoxes;

    /**
     * First entry, held while the user retypes it for confirmation.
     */
    String newPin;

    private String user;
    private String pwd;

    private SessionObject mSessionObj;

    @Timestamp
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate:");
        // finish() does not end this method, so the layout and extras below are still set up even
        // when Launcher is started.
        if (!SaveVariablesUtils.isUserLoggedIn(this)) {
            startActivity(new Intent(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }
        setContentView(R.layout.pin);
        // Credentials from the starting intent, passed unchanged to MyPtPay.setPin; if either is
        // empty the activity finishes.
        user = this.getIntent().getStringExtra("user");
        pwd = this.getIntent().getStringExtra("pwd");

        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pwd)) {
            Log.v(TAG, "onCreate: no user/pwd");
            finish();
        }
        showMessage(R.string.pin_set_new);
        // The four boxes fix the PIN length: buttonPress and showPIN both use pinBoxes.length as
        // the limit.
        pinBoxes = new ImageView[] { pin1, pin2, pin3, pin4 };
    }

    public void buttonPress(final View v) {
        // The key's label is the value entered, so the delete key must carry the k_x text.
        final String num = "" + ((Button) v).getText();
        buttonPress(num);
    }

    public void buttonPress(final String num) {
        boolean accepted = false;
        // Delete removes the last digit and does nothing on an empty buffer.
        if (this.getString(R.string.k_x).equals(num)) {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
        } else {
            // A fifth digit is ignored, with no vibration and accepted left false.
            if (pin.length() < pinBoxes.length) {
                PayApplication.vibe(this);
                pin.append(num);
                accepted = true;
            }
        }
        showPIN();

        // Requiring accepted stops checkPin from running again when a key is pressed while four
        // digits are already held, for example during the 2000 ms mismatch delay.
        if (accepted && pin.length() == pinBoxes.length) {
            checkPin();
        }
    }

    /**
     * The delete button goes through the same path as the keypad's k_x key.
     */
    public void onPinDeleteClick(View v) {
        buttonPress(this.getString(R.string.k_x));
    }

    public void onLogoutClick(final View v) {
        PayUtils.logoutDialog(this);
    }

    private void checkPin() {
        try {
            // True only in STATE_PIN_NEW (0), since the state is only ever set to 0 or 1.
            if (STATE_PIN_NEW >= currentPinState) {
                newPin = pin.toString();
                showMessage(R.string.pin_confirm);
                currentPinState = STATE_PIN_CONFIRM;
                pin.setLength(0);
                showPIN();
            } else if (currentPinState == STATE_PIN_CONFIRM) {
                // The buffer is not cleared on a match, because getSessionToken later reads it as
                // the PIN.
                if (newPin.equals(pin.toString())) {
                    updatePin();
                } else {
                    error(this.getString(R.string.pin_confirm_error));
                    showMessage(R.string.pin_wrong, R.color.colour_40);
                    // On a mismatch the four digits stay shown, which blocks further input, for
                    // 2000 ms. After that the state returns to new-PIN entry and the boxes are
                    // emptied.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "checkPin: post delayed");
                            currentPinState = STATE_PIN_NEW;
                            showMessage(R.string.pin_set_new);
                            pin.setLength(0);
                            showPIN();
                        }
                    }, 2000);
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Error changing PIN", e);
        }
    }

    @Background
    private void updatePin(){
        Log.d(TAG, "updatePin");
        try {
            // Sends the confirmed PIN together with the intent's user and password; res.isResult()
            // reports whether the server set it.
            final ResultObject res = MyPtPay.setPin(this, user, pwd, newPin);
            Log.v(TAG, "updatePin: is valid");
            if (res.isResult()) {
                Log.v(TAG, "updatePin: pin was set");
                // After the success message a session is opened with the new PIN, then the stored
                // change-PIN flag is cleared.
                showMessage(R.string.pin_set_new_success, R.color.colour_41, R.drawable.lock_icon_unlock);
                getSessionToken();
                SaveVariablesUtils.storeChangePinValue(PinSet.this, false);
            } else {
                Log.v(TAG, "updatePin: is not valid: pin was not set");
                currentPinState = STATE_PIN_NEW;
                showMessage(R.string.pin_set_new_unsuccess, R.color.colour_40);
                pin.setLength(0);
                showPIN();
            }
        } catch (InterruptedIOException e1) {
            // timeout
            Log.w(TAG, "updatePin: not valid: reason: timeout");
            error(PinSet.this.getString(R.string.error_timeout));
            currentPinState = STATE_PIN_NEW;
            showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
            pin.setLength(0);
            showPIN();
        } catch (final PayException e2) {
            Log.w(TAG, "updatePin: not valid: reason: default");
            error(e2.getMessage(), e2.getErrorObj());
            currentPinState = STATE_PIN_NEW;
            showMessage(R.string.pin_change_unsuccess, R.color.colour_40);
            pin.setLength(0);
            showPIN();
        } catch (Exception e) {
            Log.e(TAG, "Error changing PIN", e);
            currentPinState = STATE_PIN_NEW;
            showMessage(R.string.pin_set_new_unsuccess, R.color.colour_40);
            pin.setLength(0);
            showPIN();
        }
    }

    private void getSessionToken(){
        try {
            // session
            Log.v(TAG, "getSessionToken: get session token");
            // pin still holds the confirmed digits here, equal to newPin.
            mSessionObj = PTPay.getSession(this, pin.toString());

            final String token = mSessionObj.getKey();

            // An unverified device is sent to ValidateDevice. The rest of this branch continues in
            // onActivityResult under request code 70, using the mSessionObj stored above.
            if (!mSessionObj.getConfig().isDeviceVerified()) {
                startActivityForResult(new Intent(this, ValidateDevice.class), 70);
            } else {
                // An empty key cannot be used, so the user is logged out through exit.
                if (TextUtils.isEmpty(token)) {
                    Log.w(TAG, "getSessionToken: no session token");
                    showMessage(R.string.system_failure, R.color.colour_40);
                    exit();
                } else {
                    // An analytics failure is only logged and does not stop the move to Home.
                    try {
                        SapoAnalytics.getInstance(PinSet.this).setNewSession();
                    } catch (Exception e) {
                        Log.w(TAG, "getSessionToken: can't start an analytics session.");
                    }

                    // Old token variables are cleared before the new session's config is stored,
                    // then Home replaces this screen.
                    PayApp.INSTANCE.clearSessionTokenVariables();
                    PayApp.INSTANCE.setConfigObject(this, false, mSessionObj.getConfig());
                    startActivity(new Intent(this, Home.class));
                    finish();
                }
            }
        } catch (InterruptedIOException e1) {
            // timeout
            Log.w(TAG, "getSessionToken: not valid: reason: timeout");
            error(PinSet.this.getString(R.string.error_timeout));
        } catch (final PayException e2) {
            Log.w(TAG, "getSessionToken: not valid: reason: default");
            showMessage(R.string.system_failure, R.color.colour_40);
            exit();
        } catch (final IOException e3) {
            showMessage(R.string.no_network, R.color.colour_40);
            exit();
        } catch (final Exception e4) {
            showMessage(R.string.system_failure, R.color.colour_40);
            exit();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only a successful ValidateDevice result (code 70) continues. It repeats
        // getSessionToken's verified-device branch with the session kept in mSessionObj.
        if (resultCode == RESULT_OK) {
            if (requestCode == 70) {
                final String token = mSessionObj.getKey();
                if (TextUtils.isEmpty(token)) {
                    Log.w(TAG, "getSessionToken: no session token");
                    showMessage(R.string.system_failure, R.color.colour_40);
                    exit();
                } else {
                    try {
                        SapoAnalytics.getInstance(PinSet.this).setNewSession();
                    } catch (Exception e) {
                        Log.w(TAG, "getSessionToken: can't start an analytics session.");
                    }

                    PayApp.INSTANCE.clearSessionTokenVariables();
                    PayApp.INSTANCE.setConfigObject(PinSet.this, false, mSessionObj.getConfig());
                    startActivity(new Intent(PinSet.this, Home.class));
                    finish();
                }
            }
        }
    }

    @RunOnUiThread
    private void showMessage(final int text){
        showMessage(text, R.color.colour_38, 0);
    }

    @RunOnUiThread
    private void showMessage(final int text, final int bg) {
        showMessage(text, bg, 0);
    }

    @RunOnUiThread
    private void showMessage(final int text, final int bg, final int icon) {
        this.tv_message_1.setText(text);

        // Both shorter overloads pass icon 0, which takes the icon >= 0 branch. Only a negative
        // icon hides the image view.
        if (bg >= 0) {
            this.fl_message.setBackgroundColor(this.getResources().getColor(bg));
        }

        if (icon >= 0) {
            this.iv_message.setImageResource(icon);
            this.iv_message.setVisibility(View.VISIBLE);
        } else {
            this.iv_message.setVisibility(View.GONE);
        }

        // The second message line is hidden on every call.
        tv_message_2.setVisibility(View.GONE);
    }

    @RunOnUiThread
    private void showPIN(){
        // Box i shows a ball when i is below the typed length. With two digits typed, boxes 0 and
        // 1 are filled and boxes 2 and 3 are transparent.
        for (int i = 0; i < pinBoxes.length; i++) {
            final ImageView pin = pinBoxes[i];
            pin.setImageResource(i < this.pin.length() ? R.drawable.pin_ball : android.R.color.transparent);
        }
    }

    @RunOnUiThread
    private void error(final String msg) {
        new MarshmallowAlertDialogBuilder(this).
                setTitle(R.string.dialog_problem_title).setMessage(msg).
                setPositiveButton(this.getString(R.string.dialog_ok), null).
                create().show();
    }

    @RunOnUiThread
    private void error(final String msg, final ErrorObject e) {
        PayUtilsDialog.generalDialog(PinSet.this, msg, e).create().show();
    }

    @RunOnUiThread
    private void exit() {
        // The failure message stays up for 2000 ms. Then the session token and saved variables are
        // cleared, and Launcher is opened with CLEAR_TOP before this activity finishes.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "exit: logout");
                PayApp.INSTANCE.clearSessionToken();
                SaveVariablesUtils.clear(PinSet.this);
                startActivity(new Intent(PinSet.this, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            }
        }, 2000);
    }

}
