/*
 * Runs the account sign-up screen: onRegisterClick checks the form fields in a fixed order, copies
 * them into the name, email, pwd, phone and nif fields, and then calls register(). register()
 * passes a RegisterClosure to the Background aspect's around advice, which leads through
 * registerWithProgress to doRegister and MyPtPay.register, reading those copied fields. Outcomes
 * go back through the RunOnUiThread-annotated methods. Each of these packs its arguments into an
 * Object[] and hands a matching closure to the RunOnUiThread aspect, and the closure calls the
 * static body method. Success ends in goBackWithResults(RESULT_OK), which returns the typed email
 * and password to the caller.
 */
package pt.sapo.android.pay.ui.register;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.internal.Conversions;
import org.aspectj.runtime.reflect.Factory;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.aspects.IndeterminateProgress;
import pt.sapo.android.pay.ui.MyWebView;
import pt.sapo.android.pay.ui.topLevel.Map;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.pay.ui.topLevel.Transfer;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InvalidParameterException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.sapokit.analytics.AnalyticsTimestamp;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class Register extends ActionBarActivity {

	// Join point describing the execution of onCreate, handed to the timestamp aspects
	private static JoinPoint.StaticPart onCreateJoinPoint;

	private static String TAG;

    private ProgressBar toolbarSpinner;

	private CheckBox cb_tc;

	private EditText et_name;
	private EditText et_email;
	private EditText et_pwd;

	private EditText et_pwd_2;

	private EditText et_mobile;

	private EditText et_nif;

	private String name;
	private String email;
	private String pwd;
	private String phone;
	private String nif;

	static {
		// Builds the join point before anything else in the class can run, because onCreate passes
		// it to both timestamp advices.
		initJoinPoints();
		TAG = Register.class.getSimpleName();
	}

	private static void initJoinPoints() {
		Factory factory = new Factory("Register.java", Register.class);
		// Describes the public onCreate(Bundle) execution; the same static part is shared by the
		// before advice and the after advice in onCreate.
		onCreateJoinPoint = factory.makeSJP("method-execution",
				factory.makeMethodSig("1", "onCreate", "pt.sapo.android.pay.ui.register.Register", "android.os.Bundle",
						"savedInstanceState", "", "void"), 81);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow cancels just like back, but it goes through goBackWithResults, so
		// no credentials are attached because only RESULT_OK adds them.
		switch (item.getItemId()) {
			case android.R.id.home:
				goBackWithResults(RESULT_CANCELED);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	@Timestamp
	public void onCreate(final Bundle savedInstanceState) {
		try {
			// The Timestamp before advice runs first, and the outer finally makes sure the
			// AnalyticsTimestamp after advice still runs if any later step throws.
			pt.sapo.mobile.android.sapokit.aspect.Timestamp.aspectOf()
					.ajc$before$pt_sapo_mobile_android_sapokit_aspect_Timestamp$1$f238562a(this, onCreateJoinPoint);
			super.onCreate(savedInstanceState);

			try {
				setContentView(R.layout.register);
			} finally {
				// views are injected once the layout has been set
				InjectViewAspect.aspectOf()
						.ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
			}

	        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	        setSupportActionBar(toolbar);

	        // The toolbar's first child is cast to ProgressBar, so the layout must put the spinner
	        // first or this cast throws; startProgress and stopProgress rely on this reference.
	        View v = toolbar.getChildAt(0);

	        toolbarSpinner = (ProgressBar) v;

	        // setSupportActionBar above is what makes getSupportActionBar return this toolbar's
	        // action bar here.
	        getSupportActionBar().setDisplayUseLogoEnabled(true);
	        getSupportActionBar().setLogo(R.drawable.ab_home_login);

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			et_name = (EditText) findViewById(R.id.name);
			et_email = (EditText) findViewById(R.id.email);
			et_pwd = (EditText) findViewById(R.id.pwd);
			et_pwd_2 = (EditText) findViewById(R.id.pwd_2);
			et_mobile = (EditText) findViewById(R.id.phone);

			et_nif = (EditText) findViewById(R.id.nif);

			cb_tc = (CheckBox) findViewById(R.id.cb_tc);

			TextView tv_tc = (TextView) findViewById(R.id.tv_tc);
			// Builds a two-colour terms line; the string resources are placed inside HTML
			// unescaped, so any markup in them is interpreted.
			tv_tc.setText(Html.fromHtml("<font color=#000>" + getString(R.string.register_tc_1) + "</font>"
					+ " " + "<font color=#1f99b4>" + getString(R.string.register_tc_2) + "</font>"));
		} finally {
			AnalyticsTimestamp.aspectOf()
					.ajc$after$pt_sapo_android_sapokit_analytics_AnalyticsTimestamp$1$f238562a(this, onCreateJoinPoint);
		}
    }

	@Override
	public void onBackPressed() {
		// Returns the launching intent unchanged with RESULT_CANCELED, finishing directly on the
		// calling thread without the RunOnUiThread aspect.
		Intent i = getIntent();
		setResult(Activity.RESULT_CANCELED, i);
		finish();
	}

	public void onTcClick(View v) {

		// Request code 39 marks this terms-and-conditions web view launch.
		Intent wv = new Intent(this, MyWebView.class).putExtra("ACCEPT_TERMS_AND_CONDITIONS", true);
		startActivityForResult(wv, 39);

	}

	/**
	 * Checks stop at the first failure, so the user sees one dialog at a time; fields copied
	 * before that failure keep their new values, e.g. name "Ana" with an empty email stores name
	 * and then reports the missing email.
	 */
	public void onRegisterClick(View v) {
		name = et_name.getEditableText().toString();

		if (TextUtils.isEmpty(name)) {
			// Only the name label is lower-cased before it is put into the missing-parameter
			// message.
			errorMissingParameter(getString(R.string.name).toLowerCase());
			return;
		}

		email = et_email.getEditableText().toString();

		if (TextUtils.isEmpty(email)) {
			errorMissingParameter(getString(R.string.email));
			return;
		}

		if (!PayUtils.validateEmail(email)) {
			error(R.string.problem_email);
			return;
		}

		pwd = et_pwd.getEditableText().toString();

		if (TextUtils.isEmpty(pwd)) {
			errorMissingParameterFem(R.string.password);
			return;
		}

		// The password must match its confirmation exactly, case and whitespace included.
		if (!pwd.equals(et_pwd_2.getEditableText().toString())) {
			error(R.string.problem_password);
			return;
		}

		phone = et_mobile.getEditableText().toString();

		if (TextUtils.isEmpty(phone)) {
			errorMissingParameter(getString(R.string.mobile));
			return;
		}

		// Only the length is checked, so "912345678" passes while "91234567" shows problem_phone.
		if (phone.length() != 9) {
			error(R.string.problem_phone);
			return;
		}

		nif = et_nif.getEditableText().toString();

		if (TextUtils.isEmpty(nif)) {
			errorMissingParameter(getString(R.string.register_nif));
			return;
		}

		// The terms checkbox is checked last, so an unticked box is reported only once every field
		// is valid.
		if (!cb_tc.isChecked()) {

			error(R.string.dialog_register_tc);
			return;
		}

		// Reached only when every check passed, so doRegister always sees all five fields filled.
		register();

	}

	/**
	 * Shows the dialog on the calling thread with no aspect wrapping; it is called only from
	 * onRegisterClick, a view click handler.
	 */
	private void error(int parameter_nao_encontrado) {
		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title)
				.setMessage(parameter_nao_encontrado)
				.setPositiveButton(getString(R.string.dialog_ok), null).create().show();
	}

	private void errorMissingParameter(String parameter) {
		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title)
				.setMessage(getString(R.string.problem_no_parameter_my, parameter))
				.setPositiveButton(getString(R.string.dialog_ok), null).create().show();
	}

	/**
	 * Resolves the resource id first, then uses the same problem_no_parameter_my format as
	 * errorMissingParameter.
	 */
	private void errorMissingParameterFem(int parameter) {

		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title)
				.setMessage(getString(R.string.problem_no_parameter_my, getString(parameter)))
				.setPositiveButton(getString(R.string.dialog_ok), null).create().show();
	}

	@RunOnUiThread
	private void showMessageAndLeave() {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		Object[] os = {this};
		// Slot 0 of the state holds this activity; the around advice decides when
		// ShowMessageAndLeaveClosure calls showMessageAndLeaveBody.
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ShowMessageAndLeaveClosure(os));
	}

	static final void showMessageAndLeaveBody(final Register register) {
		// The OK button on this success dialog is the only path in this class that finishes with
		// RESULT_OK.
		new MarshmallowAlertDialogBuilder(register).setTitle(R.string.register_success_title)
				.setMessage(R.string.register_success_sub_title)
				.setPositiveButton(register.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						register.goBackWithResults(RESULT_OK);

					}
				}).create().show();
	}

	@RunOnUiThread
	private void error(final String msg) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		// ErrorMessageClosure reads the message from index 1, so this array order must stay
		// {activity, message}.
		Object[] os = {this, msg};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ErrorMessageClosure(os));
	}

	static final void showErrorMessage(Register register, String msg) {
		new MarshmallowAlertDialogBuilder(register).setTitle(R.string.dialog_problem_title).setMessage(msg)
				.setPositiveButton(register.getString(R.string.dialog_ok), null).create().show();
	}

	@RunOnUiThread
	private void error(final String msg, ErrorObject errorObject) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		// ErrorObjectClosure reads indices 1 and 2, so the message must come before the
		// ErrorObject; the ErrorObject may be null when doRegister passes one along.
		Object[] os = {this, msg, errorObject};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new ErrorObjectClosure(os));
	}

	static final void showErrorDialog(Register register, String msg, ErrorObject errorObject) {

		PayUtilsDialog.generalDialog(register, msg, errorObject).create().show();

	}

	@RunOnUiThread
	protected void goBackWithResults(final int resultCode) {
		pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread thread = pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
		// The result code is boxed here and unboxed from index 1 by GoBackWithResultsClosure.
		Object[] os = {this, Conversions.intObject(resultCode)};
		thread.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
				new GoBackWithResultsClosure(os));
	}

	static final void goBackWithResultsBody(Register register, int resultCode) {

		Intent i = register.getIntent();
		// On success the caller gets the email and password as they are currently typed in the
		// fields, not the copies made in onRegisterClick; other codes return the intent untouched.
		if (RESULT_OK == resultCode) {
			i.putExtra("user", register.et_email.getEditableText().toString());
			i.putExtra("pwd", register.et_pwd.getEditableText().toString());
		}
		register.setResult(resultCode, i);
		register.finish();
	}

	@Background
	public void register() {
		pt.sapo.mobile.android.sapokit.aspect.Background background = pt.sapo.mobile.android.sapokit.aspect.Background.aspectOf();
		Object[] os = {this};
		// Unlike the RunOnUiThread calls, no target is passed separately, so RegisterClosure takes
		// the activity from state slot 0.
		background.ajc$around$pt_sapo_mobile_android_sapokit_aspect_Background$1$4d6196a5(new RegisterClosure(os));
	}

	static final void registerWithProgress(Register register) {
		// The register is passed both as the target and as the activity, and no closure is passed
		// on.
		registerWithIndeterminateProgress(register, IndeterminateProgress.aspectOf(), register, null);
	}

	// Shows a progress indicator suited to the activity while the registration runs
	private static final void registerWithIndeterminateProgress(Register register, IndeterminateProgress aspect,
			Activity activity, AroundClosure closure) {
		// Launcher and Transfer activities get no indicator; Map uses the toolbar-style
		// indeterminate bar through TopLevelActivity; any other activity gets the generic
		// progress; each progress branch hides it again in finally.
		if (!(activity instanceof Launcher) && !(activity instanceof Transfer)) {
			if (activity instanceof Map) {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, true);
					doRegister((Register) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgressBarIndeterminate(aspect,
							(TopLevelActivity) activity, false);
				}
			} else {
				try {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, true);
					doRegister((Register) activity);
				} finally {
					IndeterminateProgress.ajc$inlineAccessMethod$pt_sapo_android_pay_aspects_IndeterminateProgress$pt_sapo_android_pay_aspects_IndeterminateProgress$showProgress(aspect,
							activity, false);
				}
			}
		} else {
			doRegister((Register) activity);
		}
	}

	private static void doRegister(Register r) {

		// Catches every Exception, so failures never leave this method; each one becomes a dialog,
		// a Pin screen or a success message.
		Log.d(TAG, "register: is going to add a account");
		try {
			MyPtPay.register(r, r.name, r.email, r.pwd, r.phone, r.nif);
			Log.v(TAG, "register: is valid");
			r.showMessageAndLeave();
		} catch (InterruptedIOException e) {

			Log.w(TAG, "getStuff: not valid: reason: timeout");
			r.error(r.getString(R.string.error_timeout));

		} catch (SessionTokenException e) {
			Log.v(TAG, "register: is not valid: reason: pin");

			// A session-token failure shows no dialog; it opens the Pin screen with request code 1
			// and the flag that keeps it off the dashboard.
			r.startActivityForResult(
					new Intent(r, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
					1);

		} catch (InvalidParameterException e) {
			Log.v(TAG, "register: is not valid: reason: InvalidParameterException");
			if (e.getErrorObj() != null) {
				// Parameter names are compared ignoring case, e.g. "USERNAME" picks
				// error_10002_email; a null parameter matches none of them and falls through to
				// the server message.
				if ("name".equalsIgnoreCase(e.getErrorObj().getParameter())) {

					r.error(r.getString(R.string.error_10002_name), e.getErrorObj());

				} else if ("username".equalsIgnoreCase(e.getErrorObj().getParameter())) {

					r.error(r.getString(R.string.error_10002_email), e.getErrorObj());

				} else if ("mphone".equalsIgnoreCase(e.getErrorObj().getParameter())) {

					r.error(r.getString(R.string.error_10002_telefone), e.getErrorObj());

				} else {

					r.error(e.getMessage(), e.getErrorObj());
				}
			} else {
				// With no error object the dialog still gets null as its ErrorObject.
				r.error(e.getMessage(), e.getErrorObj());
			}
		} catch (PayException e) {
			Log.w(TAG, "register: is not valid: reason: default");
			r.error(e.getMessage(), e.getErrorObj());
		} catch (IOException e) {
			Log.e(TAG, "IOException ", e);
			// IOException, NullPointerException and any other exception all show the same generic
			// error_19999 text, with only the log line differing.
			r.error(r.getString(R.string.error_19999));
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException ", e);
			r.error(r.getString(R.string.error_19999));
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			r.error(r.getString(R.string.error_19999));
		}
	}

	/**
	 * Uses the spinner taken from the toolbar in onCreate, so it must not be called before
	 * onCreate has run.
	 */
	public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);

    }

	public void stopProgress() {
        // GONE also removes the spinner's space from the toolbar layout, unlike INVISIBLE.
        toolbarSpinner.setVisibility(View.GONE);

    }

}
