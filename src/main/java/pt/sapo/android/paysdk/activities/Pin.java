/*
 * PIN entry screen that collects four digits from an on-screen keypad, exchanges them for a
 * session on a background thread and reacts to the server's answer. onCreate may first redirect:
 * the two PIN-less login statuses open the web dialog, and when no user is stored it starts
 * Launcher_ and finishes. Key presses edit the shared pin buffer and redraw the boxes; the fourth
 * digit triggers checkPin, which AndroidAnnotations runs off the UI thread while every @UiThread
 * method it calls is posted back to the UI thread. A valid session stores its config and leaves
 * through goingTo; each failure type maps to a retry reset, an error dialog or, once tries are
 * exhausted, a logout that deletes the session and clears preferences.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import pt.sapo.android.paysdk.PaySDKHelper;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.DeattachMobileException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinTriesException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PinWrongException;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PayUtilsDialog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.utils.Utils;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;
import pt.sapo.android.paysdk.views.MarshmallowProgressDialog;

@EActivity
public class Pin extends Activity {

	private static final String TAG = Pin.class.getSimpleName();

	ImageView pin1, pin2, pin3, pin4;
	ImageView[] pinBoxes;
	TextView tv_name, tv_message_1, tv_message_2;
	View fl_message;
	ImageView iv_message;
	/**
	 * Digits typed so far, from zero up to pinBoxes.length characters; edited on the UI thread,
	 * read by checkPin in the background and emptied with setLength(0) after every failed attempt.
	 */
	StringBuffer pin = new StringBuffer();

	/**
	 * Holds at most one loading dialog; publishProgress dismisses the old one before replacing it.
	 */
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// A missing LOGIN_STATUS extra defaults to LOGIN_OK, so such an intent goes on to the
		// logged-in check below.
		if (getIntent().getIntExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK) == PayConstants.Activity.LOGIN_OK_NO_PIN) {
			PayUtilsDialog.goToWebDialog(Pin.this);
		} else if (PayConstants.Activity.LOGIN_OK_CHANGE_PIN == getIntent().getIntExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK)) {
			PayUtilsDialog.goToWebDialog(Pin.this);
		} else if (!SharedPreferencesManager.isUserLoggedIn(Pin.this)) {
			Intent intent = new Intent(Pin.this, Launcher_.class);
			// The unique-id request flag is passed on as is; otherwise the launcher is brought
			// forward with CLEAR_TOP and gets the checkout id only when one is present.
			if (getIntent().getBooleanExtra("get_user_unique_id", false)) {
				intent.putExtra("get_user_unique_id", true);
			} else {
				// remove all acitivities and clear
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (!TextUtils.isEmpty(getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
					intent.putExtra("INTENT.EXTERNAL_CHECKOUT_ID", getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"));
				}
			}
			startActivity(intent);
			finish();
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "pin"), null);
		setContentView(view);

		pin1 = (ImageView) view.findViewWithTag("pin1");
		pin2 = (ImageView) view.findViewWithTag("pin2");
		pin3 = (ImageView) view.findViewWithTag("pin3");
		pin4 = (ImageView) view.findViewWithTag("pin4");

		fl_message = (FrameLayout) view.findViewWithTag("fl_message");
		iv_message = (ImageView) view.findViewWithTag("iv_message");
		tv_message_1 = (TextView) view.findViewWithTag("tv_message_1");
		tv_message_2 = (TextView) view.findViewWithTag("tv_message_2");

		tv_name = (TextView) view.findViewWithTag("tv_name");

		// Shows the layout section that has the change-PIN control and hides the plain PIN
		// section.
		view.findViewWithTag("ll_pin_change").setVisibility(View.VISIBLE);
		view.findViewWithTag("ll_pin").setVisibility(View.GONE);

		String name = SharedPreferencesManager.getUserName(Pin.this);

		// An empty or missing stored name gets the default greeting; otherwise the name is
		// formatted into hello_user.
		if (TextUtils.isEmpty(name)) {
			tv_name.setText(ResourcesUtils.getStringResourceByName(Pin.this, "no_name_default"));
		} else {
			tv_name.setText(ResourcesUtils.getStringResourceByName(Pin.this, "hello_user", name));
		}

		// Array order decides which box lights up: box i is filled while i is below the pin
		// length.
		pinBoxes = new ImageView[] { pin1, pin2, pin3, pin4 };

		// The three-argument showMessage passes 0 as the second message, so only the first line is
		// shown.
		showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_insert"), ResourcesUtils.getColorID(Pin.this, "colour_38"), ResourcesUtils.getDrawableID(Pin.this, "lock_icon"));

	}

	/**
	 * Back is ignored, so the screen is left only through a success, a logout or a failure flow.
	 */
	@Override
	public void onBackPressed() {
		// DO NOT
	}

	public void buttonPress(View view) {
		// Concatenating with "" turns the button's CharSequence label into a String key.
		String pinPad_key = "" + ((Button) view).getText();
		buttonPress(pinPad_key);
	}

	/**
	 * Special keys are matched against localized string resources; any other label counts as a
	 * digit. Example: pin "12", press "3" gives "123" and complete stays false; press "4" gives
	 * "1234", complete is true and checkPin starts. A digit on a full pin and a delete on an empty
	 * pin are both ignored.
	 */
	public void buttonPress(String pinPad_key) {
		boolean complete = false;
		if (ResourcesUtils.getStringResourceByName(Pin.this, "pin_change_key").equals(pinPad_key)) {
			onPinChangeClick();
		} else if (ResourcesUtils.getStringResourceByName(Pin.this, "k_x").equals(pinPad_key)) {
			// clear icon
			if (pin.length() > 0) {
				pin.deleteCharAt(pin.length() - 1);
			}
		} else { // put in the number
			if (pin.length() < pinBoxes.length) {
				pin.append(pinPad_key);
				complete = pin.length() == pinBoxes.length;
			}
		}
		// Boxes are redrawn on every press, even when the press changed nothing.
		showPIN(); // pin boxes
		if (complete) {
			// verifica pin
			checkPin();
		}
	}

	private void onPinChangeClick() {
		// do nothing on pin change button
	}

	/**
	 * The delete button reuses the keypad's delete path by sending the same key string.
	 */
	public void onPinDeleteClick(View view) {
		final String pinPad_key = ResourcesUtils.getStringResourceByName(Pin.this, "k_x");
		buttonPress(pinPad_key); // simulate keyboard click
	}

	/**
	 * Logout shares the out-of-tries path: after one second the session is deleted and preferences
	 * are cleared.
	 */
	public void onLogoutClick(View view) {
		// logout clicked
		noMoreTries();
	}

	@Background
	void checkPin() {
		MyLog.d(TAG, "checkPin");
		try {
			// Progress is shown before the network call and hidden in finally, whatever the
			// outcome.
			publishProgress(true);
			MyLog.v(TAG, "checkPin: get session token");
			SessionObject sessionObject = PTPay.getSession(Pin.this, pin.toString());
			final String st = sessionObject.getKey();

			// A session with an empty key is treated as a failure: the wrong-PIN banner plus a
			// generic retry dialog.
			if (TextUtils.isEmpty(st)) {
				MyLog.w(TAG, "checkPin: no session token");
				showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_wrong"), ResourcesUtils.getColorID(Pin.this, "colour_40"), ResourcesUtils.getDrawableID(Pin.this, "lock_icon"));
				pinNotValidTryAgainGeneral(ResourcesUtils.getStringResourceByName(Pin.this, "system_failure_wait"));
			} else {
				// get config
				MyLog.w(TAG, "checkPin: session token: save");
				showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_correct"), ResourcesUtils.getColorID(Pin.this, "colour_41"), ResourcesUtils.getDrawableID(Pin.this, "lock_icon_unlock"));
				// The session's config is stored through PaySDKHelper before goingTo may finish
				// the activity.
				PaySDKHelper.INSTANCE.setConfigObject(Pin.this, sessionObject.getConfig());
				goingTo();
			}
		} catch (InterruptedIOException e) {
			MyLog.w(TAG, "checkPin: not valid: reason: timeout");
			error(ResourcesUtils.getStringResourceByName(Pin.this, "error_timeout"));
		} catch (PinTriesException e) {
			pinNotValidStop();
		} catch (DeattachMobileException e) {
			MyLog.v(TAG, "checkPin: not valid: reason: deattach");
			deattachMobileDialog(e.getMessage());
		} catch (PinWrongException e) {
			MyLog.v(TAG, "checkPin: not valid: reason: pin wrong");
			pinNotValidTryAgain();
		} catch (BusErrorException e) {
			MyLog.v(TAG, "checkPin: not valid: reason: bus");
			busErrorDialog();
		} catch (PayException e) {
			MyLog.w(TAG, "checkPin: not valid: reason: default");
			pinNotValidTryAgainGeneral(e.getMessage(), e.getErrorObj());
		} catch (NullPointerException e) {
			// general error
			MyLog.w(TAG, "checkPin: ", e);
			pinNotValidTryAgainGeneral(ResourcesUtils.getStringResourceByName(Pin.this, "system_failure_wait"));
		} catch (IOException e) {
			MyLog.w(TAG, "checkPin: ", e);
			// Generic I/O failures are told apart by connectivity: a system-failure message when a
			// network is available, a no-connection message otherwise.
			if (Utils.checkNetworkConnection(this)) {
				pinNotValidTryAgainGeneral(ResourcesUtils.getStringResourceByName(Pin.this, "system_failure_wait"));
			} else {
				pinNotValidTryAgainGeneral(ResourcesUtils.getStringResourceByName(Pin.this, "no_connection_2"));
			}
		} catch (Exception e) {
			MyLog.w(TAG, "checkPin: ", e);
			pinNotValidTryAgainGeneral(ResourcesUtils.getStringResourceByName(Pin.this, "system_failure_wait"));
		} finally {
			publishProgress(false);
		}
	}

	@UiThread
	void publishProgress(boolean isLoading) {
		if (isLoading) {
			// Any dialog still showing is dismissed before a new one replaces the stored reference.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = MarshmallowProgressDialog.show(Pin.this, ResourcesUtils.getStringResourceByName(Pin.this, "dialog_generic_loading_title"),
					ResourcesUtils.getStringResourceByName(Pin.this, "dialog_generic_loading_message"), true);
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void goingTo() {
		// check what to do with extras
		if (getIntent().getBooleanExtra("FINISH", false)) {
			MyLog.v(TAG, "goingTo: going to finish");
			finish();
		} else if (getIntent().getBooleanExtra("DO_NOT_GO_TO_DASHBOARD", false)) {
			MyLog.v(TAG, "goingTo: going to finish with result");
			setResult(RESULT_OK, getIntent());
			finish();
		} else {
			MyLog.v(TAG, "goingTo: going to Home");
			MyLog.v(TAG, "goingTo: should'n be here! Damn it!");
		}
	}

	@UiThread
	void showPIN() {
		// set pin image
		for (int i = 0; i < pinBoxes.length; i++) {
			// Empty boxes are cleared with the platform transparent color instead of a drawable.
			pinBoxes[i].setImageResource(i < pin.length() ? ResourcesUtils.getDrawableID(Pin.this, "pin_ball") : android.R.color.transparent);
		}
	}

	@UiThread
	void noMoreTries() {
		(new Handler()).postDelayed(new Runnable() {

			@Override
			public void run() {
				MyLog.v(TAG, "noMoreTries");
				// deleteSession is @Background, so its network call is queued off the UI thread
				// and clearing preferences does not wait for it.
				deleteSession();
				SharedPreferencesManager.clearAll(getApplicationContext());
				goingTo();
			}
		}, 1000);
	}

	@Background
	void deleteSession() {
		MyLog.v(TAG, "deleteSession");
		try {
			PTPay.deleteSession(getApplicationContext());
		} catch (Exception e) {
			// Failures are only logged, so a failed server logout does not stop the local cleanup.
			MyLog.w(TAG, "logout: Exception", e);
		}
	}

	private void showMessage(int message1, int frameBackground, int icon) {
		showMessage(message1, 0, frameBackground, icon);

	}

	@UiThread
	void showMessage(int message1, int message2, int frameBackground, int icon) {
		tv_message_1.setText(message1);
		if (frameBackground >= 0) {
			fl_message.setBackgroundResource(frameBackground);
		}

		if (icon >= 0) {
			iv_message.setImageResource(icon);
			iv_message.setVisibility(View.VISIBLE);
		} else {
			iv_message.setVisibility(View.GONE);
		}
		if (message2 > 0) {
			tv_message_2.setText(message2);
			tv_message_2.setVisibility(View.VISIBLE);
		} else {
			tv_message_2.setVisibility(View.GONE);
		}
	}

	@UiThread
	void showMessageWithDelay() {
		(new Handler()).postDelayed(new Runnable() {

			@Override
			public void run() {
				tv_message_2.setText(ResourcesUtils.getStringResourceByName(getApplicationContext(), "pin_wrong_tries"));
				// The color id is resolved to a color value here, whereas showMessage passes its
				// id to setBackgroundResource.
				fl_message.setBackgroundColor(getResources().getColor(ResourcesUtils.getColorID(getApplicationContext(), "colour_40")));
				iv_message.setImageResource(ResourcesUtils.getDrawableID(getApplicationContext(), "lock_icon"));
				iv_message.setVisibility(View.VISIBLE);
				tv_message_2.setVisibility(View.VISIBLE);
			}
		}, 1000);
	}

	@UiThread
	void pinNotValidTryAgain() {
		MyLog.v(TAG, "pinNotValidTryAgain: ");
		// Emptying the buffer makes the next digit start a fresh attempt.
		pin.setLength(0);
		showPIN();
		showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_wrong"), ResourcesUtils.getColorID(Pin.this, "colour_40"), ResourcesUtils.getDrawableID(Pin.this, "lock_icon"));
		showMessageWithDelay();
	}

	@UiThread
	void pinNotValidTryAgainGeneral(final String message, ErrorObject errorObj) {
		MyLog.v(TAG, "pinNotValidTryAgainGeneral: " + message);
		pin.setLength(0);
		showPIN();
		// The banner returns to the neutral "insert" state because the error itself is shown in a
		// dialog.
		showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_insert"), ResourcesUtils.getColorID(Pin.this, "colour_38"), ResourcesUtils.getDrawableID(Pin.this, "lock_icon"));
		if (errorObj == null) {
			error(message);
		} else {
			error(message, errorObj);
		}
	}

	@UiThread
	void pinNotValidTryAgainGeneral(final String message) {
		MyLog.v(TAG, "pinNotValidTryAgainGeneral: " + message);
		pinNotValidTryAgainGeneral(message, null);
	}

	void pinNotValidStop() {
		MyLog.v(TAG, "pinNotValidStop: no more tries ");
		// Shows the out-of-tries message with the unlocked icon, then logs out after the delay.
		showMessage(ResourcesUtils.getStringResourceID(Pin.this, "pin_wrong"), ResourcesUtils.getStringResourceID(Pin.this, "pin_wrong_tries_end"), ResourcesUtils.getColorID(Pin.this, "colour_40"),
				ResourcesUtils.getDrawableID(Pin.this, "lock_icon_unlock"));
		noMoreTries();
	}

	@UiThread
	void error(String message) {
		new MarshmallowAlertDialogBuilder(this).setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title")).setMessage(message)
				.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Confirming the dialog clears the pin again, undoing any digits typed
						// while it was open.
						pin.setLength(0);
						showPIN();
					}
				}).create().show();
	}

	@UiThread
	void error(final String msg, final ErrorObject errorObj) {
		PayUtilsDialog.generalDialog(this, msg, errorObj).create().show();
	}

	@UiThread
	void busErrorDialog() {
		PayUtilsDialog.busErrorDialog(this).show();

	}

	@UiThread
	void deattachMobileDialog(String message) {
		// The dialog cannot be cancelled, so the user has to press OK, which logs them out.
		new MarshmallowAlertDialogBuilder(this).setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title")).setMessage(message)
				.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						noMoreTries();
					}
				}).setCancelable(false).create().show();
	}

}
