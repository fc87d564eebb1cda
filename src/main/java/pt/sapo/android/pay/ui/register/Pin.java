/*
 * Lets a logged-in user unlock the app by typing a four-character PIN on an on-screen keypad, then
 * opens a session and routes onward. Key presses go through buttonPress into the shared pin
 * buffer, and updatePinBoxes draws one filled box per character. Filling the last box starts
 * checkPin, which asks PTPay for a session in normal or TPA mode. A verified session is stored,
 * and goingTo picks the next screen from Intent extras. An unverified device goes to
 * ValidateDevice and the check repeats on RESULT_OK. Failures clear the buffer and show a message
 * or dialog, and running out of tries logs out after a one-second delay.
 */
package pt.sapo.android.pay.ui.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.PayApplication;
import pt.sapo.android.pay.PayConstants;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.ValidateDevice;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinTriesException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinWrongException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.VerifyDeviceException;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.http.NetworkUtilities;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Activity to check the PIN, and login
 * 
 */
public class Pin extends Activity {

	// ----- views -----
	ImageView[] pinBoxes;

	/**
	 * Views bound by id from R.layout.pin; fl_message, iv_message and the two message lines form
	 * the status banner that applyMessage and scheduleMessageReset repaint.
	 */
	@InjectView(R.id.tv_name)
	TextView tv_name;
	@InjectView(R.id.fl_message)
	View fl_message;
	@InjectView(R.id.iv_message)
	ImageView iv_message;
	@InjectView(R.id.tv_message_1)
	TextView tv_message_1;
	@InjectView(R.id.tv_message_2)
	TextView tv_message_2;
	/**
	 * onCreate gathers these four into pinBoxes in this order, so pin1 shows the first character
	 * and the array length sets the PIN length.
	 */
	@InjectView(R.id.pin1)
	ImageView pin1;
	@InjectView(R.id.pin2)
	ImageView pin2;
	@InjectView(R.id.pin3)
	ImageView pin3;
	@InjectView(R.id.pin4)
	ImageView pin4;

	// ----- data -----
	StringBuffer pin = new StringBuffer();



	static final String TAG = Pin.class.getSimpleName();

	// ----- overrides -----
    @Timestamp
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // setStatusBarColor exists only from API 21, hence the guard; the flag lets the window
        // paint the status bar itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.parseColor("#151515"));
        }

        // A missing extra counts as LOGIN_OK, so a plain launch falls through to PIN entry.
        int status = getIntent().getIntExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK);
        if (status == PayConstants.Activity.LOGIN_OK_NO_PIN) {
            // setClass reuses the incoming Intent, so extras such as GO_TO_TPA or FINISH travel on
            // to PinSet, and to PinChange below.
            startActivity(getIntent().setClass(this, PinSet.class));
            finish();
        } else if (status == PayConstants.Activity.LOGIN_OK_CHANGE_PIN) {
            startActivity(getIntent().setClass(this, PinChange.class));
            finish();
        } else if (!SaveVariablesUtils.isUserLoggedIn(this)) {
            // CLEAR_TOP drops activities above an existing Launcher instead of stacking a new one
            // on top.
            startActivity(new Intent(this, Launcher.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
        }

        // load the correct layout
        setContentView(R.layout.pin);

        findViewById(R.id.ll_pin_change).setVisibility(View.VISIBLE);
        findViewById(R.id.ll_pin).setVisibility(View.GONE);

        // get user name
        String userName = SaveVariablesUtils.getUserName(this);
        if (TextUtils.isEmpty(userName)) {
            tv_name.setText(R.string.no_name_default);
        } else {
            tv_name.setText(getString(R.string.hello_user, userName));
        }

        // build a list of the PIN boxes
        pinBoxes = new ImageView[] { pin1, pin2, pin3, pin4 };

        // The two-argument form passes NO_MESSAGE_2, so the banner starts with only the insert
        // prompt and the second line hidden.
        showMessage(R.string.pin_insert, R.color.colour_38, R.drawable.lock_icon);
    }
	
	@Override
	public void onBackPressed() {
		// super is never called, so back does nothing unless the app came from the background; in
		// that case the task is moved back instead of closing this screen.
		if (PayApp.INSTANCE.isComingFromBackground()) {
			moveTaskToBack(true);
		}
	}
	
	// ---- USER'S INTERACTIONS ----
	/**
	 * Called when a button is pressed in the PIN activity
	 */
	public void buttonPress(View v) {
		
		// get button
		String buttonText = "" + ((Button)v).getText();
		// Keys are dispatched by their label text, so button labels must match the strings
		// compared in buttonPress(String).
		buttonPress(buttonText);
	}
	
	/**
	 * With 4 boxes and buffer "123", pressing "4" appends it, completed becomes true and checkPin
	 * runs; a fifth key is ignored because the length check fails.
	 */
	public void buttonPress(String buttonText) {
		boolean completed = false;
		
		if (getString(R.string.pin_change_key).equals(buttonText) == true) {
			
			onPinChangeClick();
		
		} else if (getString(R.string.k_x).equals(buttonText) == true) {
			
			// Deleting on an empty buffer does nothing, but the boxes are still redrawn.
			if (pin.length() > 0)
				pin.deleteCharAt(pin.length() - 1);
			
		} else {
			
			// Add key to pin
			if (pin.length() < pinBoxes.length) {
				// Vibration only happens when the key is accepted; keys pressed while the buffer
				// is full give no feedback.
				PayApplication.vibe(this);
				pin.append(buttonText);
				completed = pin.length() == pinBoxes.length;
			}
		
		}
	
		// Redraw happens after every key, including the change and delete keys, so the boxes
		// always match the buffer.
		showPIN();
		
		// The PIN is checked once, when the digit that fills the last box is added.
		if (completed) {
			checkPin();
		}
	}
	
	private void onPinChangeClick() {
		// Confirming drops the session token and saved variables, records the change-PIN flag and
		// restarts at Launcher; "no" has no listener and only dismisses.
		AlertDialog.Builder b = PayUtilsDialog.pinChangeDialog(this);
		b.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				PayApp.INSTANCE.clearSessionToken();
				SaveVariablesUtils.clear(Pin.this);
				
				SaveVariablesUtils.storeChangePinValue(Pin.this, true);
				
				startActivity(new Intent(Pin.this, Launcher.class));
				finish();

			}
		});
		b.setNegativeButton(R.string.dialog_no, null);
		
		b.create().show();
	}


	public void onPinDeleteClick(View v) {
		// The delete control reuses the k_x path, so both delete keys behave identically.
		buttonPress(getString(R.string.k_x));
	}
	
	public void onLogoutClick(View v)
	{
		pt.sapo.android.pay.utils.PayUtils.logoutDialog(this);
	}
	
	// the IndeterminateProgress aspect shows the progress around this method
	@Background
	private void checkPin()
	{
		// Runs both when the last box is filled and after ValidateDevice returns OK, each time
		// sending the current buffer.
		checkPinBody(this);
	}

	private static void checkPinBody(Pin pin) {
		Log.d(TAG, "checkPin");

		try {
			boolean tpa = pin.getIntent().getBooleanExtra("GO_TO_TPA", false);
			Modes mode = SaveVariablesUtils.getModeValue(pin);

			// TPA login is used when the Intent asks for it or when the saved mode is already
			// USER_MERCHANT_TPA_MODE.
			if (tpa == false && mode == Modes.USER_MERCHANT_TPA_MODE) {
				tpa = true;
			}

			Log.v(TAG, "checkPin: tpa: " + tpa);
			Log.v(TAG, "checkPin: mode: " + mode);
			Log.v(TAG, "checkPin: get session token");

			// get session token
			final SessionObject sessionObject;
			if (tpa) {
				sessionObject = PTPay.getSessionTPA(pin, pin.pin.toString());
			} else {
				sessionObject = PTPay.getSession(pin, pin.pin.toString());
			}

			// The buffer is not cleared on this path, so the same PIN is resent when
			// onActivityResult calls checkPin again.
			if (!sessionObject.getConfig().isDeviceVerified()) {

				pin.startActivityForResult(new Intent(pin, ValidateDevice.class), PayConstants.REQUEST_CODE.VALIDATE_DEVICE);

			} else {
				String sessionToken = sessionObject.getKey();

				// A session without a key counts as a failure: the wrong-PIN banner is shown, then
				// the general handler clears the buffer and opens a dialog.
				if (TextUtils.isEmpty(sessionToken)) {
					Log.w(TAG, "checkPin: no session token");
					pin.showMessage(R.string.pin_wrong, R.color.colour_40, R.drawable.lock_icon);
					pin.pinNotValidTryAgainGeneral(pin.getString(R.string.system_failure_wait));
				} else {

					// --- ANALYTICS START --- //
					try {
						// Analytics failures are only logged and never block the login.
						SapoAnalytics analytics = SapoAnalytics.getInstance(pin);
						analytics.setNewSession();
					} catch (Exception e) {
						Log.w(TAG, "checkPin: can't start an analytics session.");
					}

					// --- ANALYTICS END --- //

					Log.w(TAG, "checkPin: session token: save");

					pin.showMessage(R.string.pin_correct, R.color.colour_41, R.drawable.lock_icon_unlock);

					// Stored session token variables are reset only for normal logins; a TPA login
					// keeps them.
					if (!tpa) {
						PayApp.INSTANCE.clearSessionTokenVariables();
					}

					PayApp.INSTANCE.setConfigObject(pin, tpa, sessionObject.getConfig());

					pin.goingTo(tpa);
				}
			}
		} catch (InterruptedIOException e) {
			// InterruptedIOException is a subclass of IOException, so it must be caught before the
			// IOException clause to get the timeout message.
			Log.w(TAG, "checkPin: not valid: reason: timeout");
			pin.error(pin.getString(R.string.error_timeout));
		} catch (PinTriesException e) {
			// Out of tries: the buffer is left full, so no more keys are accepted while the
			// delayed logout is pending.
			pin.pinNotValidStop();
		} catch (DeattachMobileException e) {
			Log.v(TAG, "checkPin: not valid: reason: deattach");
			pin.deattachMobileDialog(e.getMessage());
		} catch (PinWrongException e) {
			Log.v(TAG, "checkPin: not valid: reason: pin wrong");
			// Wrong PIN: the buffer is emptied so the user can retry at once.
			pin.pinNotValidTryAgain();
		} catch (BusErrorException e) {
			Log.v(TAG, "checkPin: not valid: reason: bus");
			pin.busErrorDialog();
		} catch (VerifyDeviceException e) {
			Log.v(TAG, "confirm: not valid: VerifyDeviceException");
			// Handled like an unverified config: validate the device, then recheck the PIN on
			// RESULT_OK.
			pin.startActivityForResult(new Intent(pin, ValidateDevice.class), PayConstants.REQUEST_CODE.VALIDATE_DEVICE);
		} catch (PayException e) {
			Log.w(TAG, "checkPin: not valid: reason: default");
			// The server's ErrorObject is passed along, so the detailed generalDialog is used
			// instead of the plain error dialog.
			pin.pinNotValidTryAgainGeneral(e.getMessage(), e.getErrorObj());
		} catch (NullPointerException e) {
			Log.w(TAG, "checkPin: ", e);
			pin.pinNotValidTryAgainGeneral(pin.getString(R.string.system_failure_wait));
		} catch (IOException e) {
			Log.w(TAG, "checkPin: ", e);
			// For other I/O errors, the message depends on connectivity: a system-failure message
			// when a connection exists, a no-connection message otherwise.
			if (NetworkUtilities.checkNetworkConnection(pin)) {
				pin.pinNotValidTryAgainGeneral(pin.getString(R.string.system_failure_wait));
			} else {
				pin.pinNotValidTryAgainGeneral(pin.getString(R.string.no_connection_2));
			}
		} catch (Exception e) {
			Log.w(TAG, "checkPin: ", e);
			pin.pinNotValidTryAgainGeneral(pin.getString(R.string.system_failure_wait));
		}
	}

	private void goingTo(boolean tpa) {
		// The extras are checked in order: FINISH wins over DO_NOT_GO_TO_DASHBOARD, which wins
		// over the TPA or Home routing.
		if (getIntent().getBooleanExtra("FINISH", false)) {
			Log.v(TAG, "goingTo: going to finish");
			finish();
		}
		else if (getIntent().getBooleanExtra("DO_NOT_GO_TO_DASHBOARD", false)) {
			Log.v(TAG, "goingTo: going to finish with result");
			// Returns the original Intent as result data to the caller that started this screen
			// for a result.
			setResult(Activity.RESULT_OK, getIntent());
			finish();
		} else if (tpa) {
			Log.v(TAG, "goingTo: going to " + Launcher.class.getSimpleName());

			// TPA mode is only saved when requested by the extra; if tpa came from the saved mode,
			// it is already stored.
			if (getIntent().getBooleanExtra("GO_TO_TPA", false)) {
				Log.v(TAG, "goingTo: saving USER_MERCHANT_TPA_MODE");
				SaveVariablesUtils.storeModeValue(this, Modes.USER_MERCHANT_TPA_MODE);
			}

			startActivity(new Intent(this, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		} else {
			Log.v(TAG, "goingTo: going to " + Home.class.getSimpleName());

			startActivity(new Intent(this, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			finish();
		}

	}

	// ---- ACTIVITY RESULT ----
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

		// Any other result leaves the full buffer in place, so only delete frees room for new
		// keys.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == PayConstants.REQUEST_CODE.VALIDATE_DEVICE) {

				Log.v(TAG, "onActivityResult: VALIDATE_DEVICE");
				// the device is validated: check the PIN again
				checkPin();


			}

		}
	}
	
	// ---- VISUALS ----
	@RunOnUiThread
	final void showPIN() {
		updatePinBoxes(this);
	}

	static final void updatePinBoxes(Pin pin) {
		for (int i = 0; i < pin.pinBoxes.length; i++) {
			// With a 2-character buffer, boxes 0 and 1 show pin_ball and boxes 2 and 3 become
			// transparent.
			pin.pinBoxes[i].setImageResource(i < pin.pin.length() ? R.drawable.pin_ball : android.R.color.transparent);
		}
	}
	
	/**
	 * Delay the logout to show the message for one more second
	 */
	@RunOnUiThread
	private void noMoreTries()
	{
        scheduleLogout(this);
	}

    static final void scheduleLogout(final Pin pin) {
        // new Handler() binds to the calling thread's looper; noMoreTries, the only caller, is
        // marked @RunOnUiThread. The delay is 1000 ms, and logout runs on this Pin even if it has
        // since finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "noMoreTries");
                pt.sapo.android.pay.utils.PayUtils.logout(pin);
            }
        }, 1000);
    }

	private void showMessage(int message_1, int background, int icon) {
		// NO_MESSAGE_2 is 0, which applyMessage treats as no second line and hides it.
		showMessage(message_1, NO_MESSAGE_2, background, icon);
	}

	private static final int NO_MESSAGE_2 = 0;

	@RunOnUiThread
	private void showMessage(int message_1, int message_2, int background, int icon) {
		applyMessage(this, message_1, message_2, background, icon);
	}

	static final void applyMessage(Pin pin, int message_1, int message_2, int background, int icon) {
        pin.tv_message_1.setText(message_1);

        // A negative background keeps the current colour, and a negative icon hides the image;
        // every caller here passes real resource ids.
        if (background >= 0) {
			pin.fl_message.setBackgroundColor(pin.getResources().getColor(background));
		}
        if (icon >= 0) {
			pin.iv_message.setImageResource(icon);
			pin.iv_message.setVisibility(View.VISIBLE);
        } else {
			pin.iv_message.setVisibility(View.GONE);
		}

        // Only positive string ids show the second line, so 0 hides it.
        if (message_2 > 0) {
			pin.tv_message_2.setText(message_2);
			pin.tv_message_2.setVisibility(View.VISIBLE);
		} else {
			pin.tv_message_2.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show the wrong tries message after one second
	 */
	@RunOnUiThread
	private void showMessageWithDelay()
	{
        scheduleMessageReset(this);
	}

    static final void scheduleMessageReset(final Pin pin) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // One second after a wrong PIN, the second line adds the remaining-tries warning
                // under the pin_wrong text; the banner colour and locked icon are reapplied as
                // well.
                pin.tv_message_2.setText(pin.getString(R.string.pin_wrong_tries));
                pin.fl_message.setBackgroundColor(pin.getResources().getColor(R.color.colour_40));
                pin.iv_message.setImageResource(R.drawable.lock_icon);
                pin.iv_message.setVisibility(View.VISIBLE);
                pin.tv_message_2.setVisibility(View.VISIBLE);
            }
        }, 1000);
    }
	
	// ---- INVALID PIN ----
	@RunOnUiThread
	private void pinNotValidTryAgain()
	{
        pinNotValidTryAgainBody(this);
	}

    static final void pinNotValidTryAgainBody(Pin pin) {
        Log.v(TAG, "pinNotValidTryAgain: ");
        // The buffer is emptied before the redraw, so all boxes turn transparent.
        pin.pin.setLength(0);
        pin.showPIN();
        pin.showMessage(R.string.pin_wrong, R.color.colour_40, R.drawable.lock_icon);
        pin.showMessageWithDelay();
    }

	@RunOnUiThread
	private void pinNotValidTryAgainGeneral(final String msg, final ErrorObject e)
	{
        pinNotValidTryAgainGeneralBody(this, msg, e);
	}

    static final void pinNotValidTryAgainGeneralBody(Pin pin, String msg, ErrorObject e) {
        Log.v(TAG, "pinNotValidTryAgainGeneral: " + msg);
        pin.pin.setLength(0);
        pin.showPIN();
        pin.showMessage(R.string.pin_insert, R.color.colour_38, R.drawable.lock_icon);
        // A null ErrorObject picks the plain error dialog; otherwise PayUtilsDialog builds a
        // detailed one.
        if (e == null) {
			pin.error(msg);
        } else {
			pin.error(msg, e);
		}
    }

	@RunOnUiThread
	private void pinNotValidTryAgainGeneral(final String msg)
	{
        pinNotValidTryAgainGeneralMsgBody(this, msg);
	}

    static final void pinNotValidTryAgainGeneralMsgBody(Pin pin, String msg) {
        Log.v(TAG, "pinNotValidTryAgainGeneral: " + msg);
        // Delegates with a null ErrorObject, so the plain error dialog is used.
        pin.pinNotValidTryAgainGeneral(msg, null);
    }

	@RunOnUiThread
	private void pinNotValidStop(){
        pinNotValidStopBody(this);
	}

    static final void pinNotValidStopBody(Pin pin) {
        Log.v(TAG, "pinNotValidStop: no more tries ");
        // The second line reports that no tries are left, and the unlocked icon is shown until
        // noMoreTries logs out one second later.
        pin.showMessage(R.string.pin_wrong, R.string.pin_wrong_tries_end, R.color.colour_40, R.drawable.lock_icon_unlock);
        pin.noMoreTries();
    }

	@RunOnUiThread
	private void error(final String msg) {
        errorBody(this, msg);
	}

    static final void errorBody(final Pin pin, String msg) {
        new MarshmallowAlertDialogBuilder(pin)
                .setTitle(R.string.dialog_problem_title) //
                .setMessage(msg) //
                .setPositiveButton(pin.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Pressing OK empties the buffer, so the user starts with a blank PIN
                        // after dismissing.
                        pin.pin.setLength(0);
                        pin.showPIN();
                    }
                }) //
                .create().show();
    }
	
	@RunOnUiThread
	private void error(final String msg, final ErrorObject e) {
        errorWithDetailsBody(this, msg, e);
	}

    static final void errorWithDetailsBody(final Pin pin, String msg, ErrorObject e) {
        // The dialog content comes from the ErrorObject as well as the message.
        pt.sapo.android.pay.utils.PayUtilsDialog.generalDialog(pin, msg, e).create().show();
    }

	@RunOnUiThread
	private void busErrorDialog()
	{
	    busErrorDialogBody(this);
	}

    static final void busErrorDialogBody(Pin pin) {
        pt.sapo.android.pay.utils.PayUtilsDialog.busErrorDialog(pin).show();
    }

	@RunOnUiThread
	private void deattachMobileDialog(String message)
	{
        deattachMobileDialogBody(this, message);
	}

    static final void deattachMobileDialogBody(final Pin pin, String message) {
        // The dialog cannot be cancelled, so OK, which logs out, is the only way past it.
        new MarshmallowAlertDialogBuilder(pin).setTitle(R.string.dialog_problem_title) //
                .setMessage(message) //
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        pt.sapo.android.pay.utils.PayUtils.logout(pin);
                    }
                }) //
                .setCancelable(false) //
                .create().show();
    }
}
