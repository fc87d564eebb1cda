/*
 * Shows the credential form, runs the login call off the UI thread and hands its outcome back to
 * the caller as a result code. onLoginClick checks the two fields, copies them into email and
 * password, and starts login(), which maps the server response to one of the LOGIN_OK variants and
 * each exception type to an error dialog. Methods marked @UiThread are posted to the main thread,
 * so dialogs raised from the background call are shown there. goBackWithResults returns the
 * incoming intent with credentials added, so extras the caller passed in survive the round trip.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import pt.sapo.android.paysdk.PaySDKHelper;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.LoginObject;
import pt.sapo.android.paysdk.jsonobjects.SessionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.BusErrorException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PayUtilsDialog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;
import pt.sapo.android.paysdk.utils.Utils;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;
import pt.sapo.android.paysdk.views.MarshmallowProgressDialog;

@EActivity
public class Login extends Activity {
	private static final String TAG = Login.class.getSimpleName();
	/**
	 * Created when login() starts and dismissed from its finally block through publishProgress.
	 */
	private ProgressDialog progressDialog;
	private EditText et_email;
	private EditText et_password;
	/**
	 * Copied from the form by onLoginClick before login() runs; goBackWithResults reads them when
	 * building the result.
	 */
	private String email;
	private String password;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // The layout is looked up by resource name at run time, and the two fields are then found
        // by view tag rather than by id.
        View view = inflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "login"), null);
        setContentView(view);

		// Device id and name are computed before any login request can be made from this screen.
		PaySDKHelper.INSTANCE.computeDeviceIDAndName(getApplicationContext());
		
		et_email = (EditText) view.findViewWithTag("email");
		et_password = (EditText) view.findViewWithTag("password");

    }

	@Override
	public void onBackPressed() {
		// OK dismisses and opens the cancel callback through kickCancelUri; Cancel only dismisses,
		// leaving the login screen open.
		new MarshmallowAlertDialogBuilder(Login.this).setTitle(ResourcesUtils.getStringResourceID(this, "dialog_problem_title")).setMessage(ResourcesUtils.getStringResourceByName(this, "dialog_cancel_payment")).setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
				kickCancelUri();
			}
		}).setNegativeButton(ResourcesUtils.getStringResourceID(this, "dialog_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	public void onPwdRecoveryClick(View v) {
		// Hands back the incoming intent so the caller keeps its checkout extras when it routes to
		// recovery.
		setResult(PayConstants.Activity.LOGIN_PWD_RECOVERY, getIntent());
		finish();
	}

	public void onRegisterClick(View v) {
		// As with recovery, the incoming intent is returned and the caller decides what
		// LOGIN_REGISTER leads to.
		setResult(PayConstants.Activity.LOGIN_REGISTER, getIntent());
		finish();
	}

	public void onLoginClick(View v) {
		// An empty email or password shows a retry dialog through error(); otherwise email is
		// lowercased, the password kept as typed, and the background login starts.
		if(TextUtils.isEmpty(et_email.getEditableText().toString())){
			error();
		}
		else{
			email = et_email.getEditableText().toString().toLowerCase();
			if(TextUtils.isEmpty(et_password.getEditableText().toString())){
				error();
			}else{
				password = et_password.getEditableText().toString();
				login();
			}
		}
	}

	@UiThread
	void kickCancelUri() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(PaySDKHelper.INSTANCE.getExternalCallbackCANCEL()));
        // The caller's sdkErrorCode is passed on when present, else the code for a user cancel;
        // the activity finishes after handing off.
        i.putExtra("sdkErrorCode", getIntent().getIntExtra("sdkErrorCode", PTPay.Error.USER_CANCELED.getErrorCode()));
        startActivity(i);
        finish();
	}

	@Background
	void cancel() {
		try {
			// Deletes the current checkout's transaction on a background thread; any failure is
			// ignored.
			PTPay.deleteTransaction(getApplicationContext(), PaySDKHelper.INSTANCE.getCheckoutId());
		} catch (Exception e) {
		}
	}

	@Background
	void login() {
		try {
			// Posted to the UI thread; the matching hide in finally runs on every exit path,
			// success or exception.
			publishProgress(true);

			LoginObject loginObject = PTPay.login(this, email, password);

			boolean noPin = loginObject.isNopin();
			SessionObject session = loginObject.getSession();
			
			MyLog.v(TAG, "login: saving auth and user id and user name");
			
			// Result precedence: no PIN, then a set change-pin preference, then a missing session,
			// else the session's config is stored and LOGIN_OK_WITH_PIN returned. For example a
			// response with a PIN and a session while the change-pin preference is true still
			// yields LOGIN_OK_CHANGE_PIN.
			if (noPin) {
				goBackWithResults(PayConstants.Activity.LOGIN_OK_NO_PIN);
			} else {
				if (SharedPreferencesManager.getChangePinValue(this)) {
					goBackWithResults(PayConstants.Activity.LOGIN_OK_CHANGE_PIN);
				} else if(session == null){					
					goBackWithResults(PayConstants.Activity.LOGIN_OK);
				}
				else {
					PaySDKHelper.INSTANCE.setConfigObject(this, session.getConfig());
					goBackWithResults(PayConstants.Activity.LOGIN_OK_WITH_PIN);
				}
			}
		} catch (InterruptedIOException e) {
			// InterruptedIOException extends IOException, so this catch must stay ahead of the
			// IOException one, which would otherwise already cover it.
			MyLog.w(TAG, "login: not valid: reason: timout");
			errorTimeout();
		} catch (BusErrorException e) {
			MyLog.w(TAG, "login: not valid: reason: token");
			busErrorDialog();
		} catch (PayException e) {
			MyLog.w(TAG, "login: not valid: reason: default");
			// The -1 here is what the dialog's OK button passes to goBackWithResults in the 500,
			// 401 and 20014 cases of error(int, ErrorObject).
			error(-1, e.getErrorObj());

		} catch (IOException e) {
			MyLog.e(TAG, "login: IOException ", e);
			// With a network present the failure gets the generic message and the user stays;
			// without one, the no-connection dialog's OK returns LOGIN_NOK to the caller.
			if (Utils.checkNetworkConnection(this)) {
				error(PayConstants.Activity.LOGIN_NOK);
			} else {
				errorNoConnection();
			}
		} catch (NullPointerException e) {
			MyLog.e(TAG, "login: NullPointerException ", e);
			error(PayConstants.Activity.LOGIN_NOK);
		} catch (Exception e) {
			MyLog.e(TAG, "login: Exception ", e);
			error(PayConstants.Activity.LOGIN_NOK);
		} finally {
			publishProgress(false);
		}
	}

	@UiThread
	void publishProgress(final boolean show) {
		if (show) {
			// Each show stores a new dialog; hiding dismisses only the one stored last, and only
			// if it is still showing.
			progressDialog = MarshmallowProgressDialog.show(this, 
					ResourcesUtils.getStringResourceByName(this, "dialog_generic_loading_title"),
					ResourcesUtils.getStringResourceByName(this, "dialog_generic_loading_message"), true);
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
	}

	private void error(int result) {
		error(result, null);
	}

	@UiThread
	void error(int result, ErrorObject e) {

		// A null error object always yields the generic message with LOGIN_NOK, whatever result
		// was passed. Status 500, status 401 and code 20014 keep the passed result, so for login's
		// -1 pressing OK closes the screen; any other error gets LOGIN_NOK and the user stays.
		if (e == null) {
			showMessage(ResourcesUtils.getStringResourceID(this, "system_failure_wait"), PayConstants.Activity.LOGIN_NOK);
		} else if (e.getStatusCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			showMessage(ResourcesUtils.getStringResourceID(this, "system_failure_wait"), result, e);
		} else if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
			showMessage(ResourcesUtils.getStringResourceID(this, "authentication_failure"), result, e);
		} else if (e.getCode() == 20014) {
			showMessage(ResourcesUtils.getStringResourceID(this, "error_20014"), result, e);
		} else {
			showMessage(ResourcesUtils.getStringResourceID(this, "system_failure_wait"), PayConstants.Activity.LOGIN_NOK, e);
		}
	}

	@UiThread
	void error() {
		// Re-checks the fields in the order onLoginClick did; both empty-field cases use
		// LOGIN_DEFAULT, so the dialog just closes and the user can retry. The later branches
		// depend on whether an auth token is stored.
		if(TextUtils.isEmpty(et_email.getEditableText().toString())){
			showMessage(ResourcesUtils.getStringResourceID(this, "authentication_failure"), PayConstants.Activity.LOGIN_DEFAULT);
		}else if(TextUtils.isEmpty(et_password.getEditableText().toString())){
			showMessage(ResourcesUtils.getStringResourceID(this, "authentication_failure"), PayConstants.Activity.LOGIN_DEFAULT);
		}else if(TextUtils.isEmpty(SharedPreferencesManager.getAuthToken(this))){
			showMessage(ResourcesUtils.getStringResourceID(this, "login_problem_operation_denied"), PayConstants.Activity.LOGIN_NOK);
		}else{
			showMessage(ResourcesUtils.getStringResourceID(this, "system_failure_wait"), PayConstants.Activity.LOGIN_NOK);
		}
	}

	@UiThread
	void errorTimeout() {
		// LOGIN_NOK keeps the user on the form after OK.
		showMessage(ResourcesUtils.getStringResourceID(this, "error_timeout"), PayConstants.Activity.LOGIN_NOK);
	}

	@UiThread
	void busErrorDialog() {
		PayUtilsDialog.busErrorDialog(this).show();	
	}

	@UiThread
	void errorNoConnection() {

		// Unlike showMessage, OK here does return LOGIN_NOK to the caller, closing the login
		// screen.
		new MarshmallowAlertDialogBuilder(Login.this).setTitle(ResourcesUtils.getStringResourceID(this, "dialog_problem_title")).setMessage(ResourcesUtils.getStringResourceID(this, "no_connection_2")).setPositiveButton(ResourcesUtils.getStringResourceID(this, "dialog_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				goBackWithResults(PayConstants.Activity.LOGIN_NOK);
			}
		}).create().show();
	}

	private void showMessage(final int text, final int result) {
		showMessage(text, result, null);
	}

	private void showMessage(final int text, final int result, final ErrorObject e) {
		AlertDialog.Builder b;
		// Without an error object a plain titled dialog is built; with one, PayUtilsDialog builds
		// it from that object.
		if (e == null) {
			b = new MarshmallowAlertDialogBuilder(Login.this).setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title")).setMessage(text);
		} else {
			b = PayUtilsDialog.generalDialog(this, text, e);
		}
		
		b.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				MyLog.d(TAG, "showMessage(): resultCode: " + result);
				// LOGIN_DEFAULT (retry) and LOGIN_NOK keep the user on the login screen
				if (result != PayConstants.Activity.LOGIN_DEFAULT && result != PayConstants.Activity.LOGIN_NOK) {
					goBackWithResults(result);
				}
			}
		});

		AlertDialog alert = b.create();
		alert.show();		
	}

	protected void goBackWithResults(int resultCode) {
		// The incoming intent is reused, so extras the caller set, such as the checkout id, come
		// back with the result. user is always added; pwd only for LOGIN_OK_NO_PIN and
		// LOGIN_OK_CHANGE_PIN, the two codes for which the launcher passes this intent on to the
		// PIN screen.
		Intent goBackWithResults = getIntent();

		MyLog.d(TAG, "goBackWithResults(): resultCode: " + resultCode);
		goBackWithResults.putExtra("user", email);
		if (resultCode == PayConstants.Activity.LOGIN_OK_NO_PIN || resultCode == PayConstants.Activity.LOGIN_OK_CHANGE_PIN) {
			goBackWithResults.putExtra("pwd", password);
		}
		setResult(resultCode, goBackWithResults);
		finish();
	}
}
