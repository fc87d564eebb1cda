/*
 * Routes the user between the login and PIN screens and, once logged in with a PIN, on to the
 * purchase or card screen. onCreate picks the first screen from the stored login state and
 * forwards the checkout id and unique-id flag to login. Each child screen is started for a result,
 * and onActivityResult dispatches on request and result codes, often reusing the returned intent
 * so its extras travel on to the next screen. The activity finishes only on a null result, a
 * unique-id request, a TPA result or an unknown request code.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Set;

import org.androidannotations.annotations.EActivity;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

@EActivity
public class Launcher extends Activity {
	private static final String TAG = Launcher.class.getSimpleName();

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// SE JÁ ESTA A USER TENTA O PIN
		if (SharedPreferencesManager.isUserLoggedIn(this)) {
			MyLog.d(TAG, "onCreate: login is done");

			MyLog.d(TAG, "onCreate: Starting pin");
			// Logged-in users skip login; the PIN request code sends whatever Pin_ returns through
			// the PIN branch of onActivityResult.
			startActivityForResult(new Intent(this, Pin_.class), PayConstants.REQUEST_CODE.PIN);
		} else {
			// SE AINDA NAO ESTA LOGADO VAI PARA O LOGIN
			MyLog.d(TAG, "onCreate: Starting Login");
			Intent goToLogin = new Intent(this, Login_.class);
			if (getIntent() != null) {
				// An empty or absent checkout id is not forwarded, so login's returned intent
				// lacks it and the WITH_PIN branch goes to PunchCardDetail_ rather than BuyStep2_.
				if (!TextUtils.isEmpty(getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
					MyLog.d(TAG, "onCreate: with checkout id: " + getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"));
					goToLogin.putExtra("INTENT.EXTERNAL_CHECKOUT_ID", getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"));
				}
				// Always forwarded, defaulting to false, so the WITH_PIN branch can tell a
				// unique-id request from a purchase.
				goToLogin.putExtra("get_user_unique_id", getIntent().getBooleanExtra("get_user_unique_id", false));
			}
			startActivityForResult(goToLogin, PayConstants.REQUEST_CODE.LOGIN);
		}
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		MyLog.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

		// A screen that closes without a result intent, as Login's back-cancel does, ends this
		// activity too, except the password recovery page, which returns to login.
		if (data == null && requestCode != 13) {
			MyLog.v(TAG, "onActivityResult: intent is null");
			finish();
		} else {
			// Logs every extra of the result; any exception here, such as from a null intent on
			// the request-13 path or a result without extras, is swallowed so the routing below
			// still runs.
			try {
				Set<String> set = data.getExtras().keySet();
				Object object;
				for (String s : set) {
					object = data.getExtras().get(s);
					// never write the password to the log
					MyLog.v(TAG, "onActivityResult: Intent: " + s + " " + ("pwd".equals(s) ? "***" : object));
				}
			} catch (Exception ignore) {
			}

			if (requestCode == PayConstants.REQUEST_CODE.LOGIN) {
				if (resultCode == PayConstants.Activity.LOGIN_OK) {
					MyLog.d(TAG, "onActivityResult: Login Successfull Starting Pin");
					startActivityForResult(new Intent(this, Pin_.class), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_OK_NO_PIN) {
					MyLog.d(TAG, "onActivityResult: Login Successfull but no pin: Starting Pin");
					// Reuses the intent the login screen returned, which carries the user and pwd
					// extras login adds for this code, retargeted at Pin_ and tagged with the
					// login status.
					data.setClass(this, Pin_.class);
					startActivityForResult(data.putExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK_NO_PIN), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_OK_CHANGE_PIN) {
					MyLog.d(TAG, "onActivityResult: Login Successfull but change pin: Starting Pin");
					data.setClass(this, Pin_.class);
					startActivityForResult(data.putExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK_CHANGE_PIN), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_NOK) {
					MyLog.w(TAG, "onActivityResult: Login UNSUCCESSFULL");

					// A failed login reopens login with the same intent, keeping the checkout id
					// and unique-id flag for the next attempt.
					data.setClass(this, Login_.class);
					startActivityForResult(data, PayConstants.REQUEST_CODE.LOGIN);

				} else if (resultCode == PayConstants.Activity.LOGIN_REGISTER) {
					// Only logs: nothing is started and this activity does not finish, so it
					// remains open with no child screen.
					MyLog.d(TAG, "onActivityResult: to register");
				} else if (resultCode == PayConstants.Activity.LOGIN_OK_WITH_PIN) {
					MyLog.d(TAG, "onActivityResult: with pin");
					// The flag comes back on login's result because login returns the intent it
					// was started with.
					if (data.getBooleanExtra("get_user_unique_id", false)) {
						MyLog.d(TAG, "onActivityResult: INTENT_EXTRA_GET_USER_UNIQUE_ID");
						finish();
					} else {
						//we were not called by get user unique ID
						if (TextUtils.isEmpty(data.getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
							MyLog.d(TAG, "onActivityResult: go PunchCardDetail");
							// Started under the PIN request code, so when this screen returns with
							// data the PIN branch below reopens login.
							startActivityForResult(new Intent(this, PunchCardDetail_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), PayConstants.REQUEST_CODE.PIN);
						} else {
							MyLog.d(TAG, "onActivityResult: go buystep2");
							MyLog.d(TAG, "onActivityResult: external checkout id: " + data.getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"));
							// The returned intent already holds the checkout id, so it is
							// retargeted at BuyStep2_ rather than rebuilt.
							data.setClass(this, BuyStep2_.class);
							data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivityForResult(data, PayConstants.REQUEST_CODE.PIN);
						}
					}
				} else if (resultCode == PayConstants.Activity.LOGIN_PWD_RECOVERY) {
					MyLog.d(TAG, "onActivityResult: LOGIN_PWD_RECOVERY");
					final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.wallet.pt/recovery"));
					// Request code 13 sends the browser's return to the request-13 branch; the
					// null-data check above lets it through instead of finishing.
					startActivityForResult(i, 13);
				} else {
					MyLog.w(TAG, "onActivityResult: PayConstants.REQUEST_CODE.LOGIN: this should not happen");
				}
			} else if (requestCode == PayConstants.REQUEST_CODE.PIN) {
				// Any non-null result from a screen started under the PIN code, whatever its
				// result code, reopens login with a fresh intent that carries no checkout extras.
				MyLog.d(TAG, "onActivityResult: coming from pin");
				Intent goToLogin = new Intent(this, Login_.class);
				startActivityForResult(goToLogin, PayConstants.REQUEST_CODE.LOGIN);
			} else if (requestCode == PayConstants.REQUEST_CODE.TPA) {
				MyLog.d(TAG, "onActivityResult: coming from home tpa");
				finish();
			} else if (requestCode == 13) {
				MyLog.d(TAG, "onActivityResult: from register to login or from pwd recovery");
				// A successful return with data reuses that intent, with its user extra, to reopen
				// login; otherwise login is rebuilt from this activity's own extras.
				if (resultCode == Activity.RESULT_OK && data != null) {
					MyLog.v(TAG, "onActivityResult: user: " + data.getStringExtra("user"));
					data.setClass(this, Login_.class);
					startActivityForResult(data, PayConstants.REQUEST_CODE.LOGIN);
				} else {
					MyLog.v(TAG, "onActivityResult: register was not successfull or was cancelled or from pwd recovery");
					// The checkout extras go on to Login, as onCreate hands them, for the -4 branch.
					startActivityForResult(new Intent(this, Login_.class).putExtras(getIntent()), PayConstants.REQUEST_CODE.LOGIN);
				}
			} else {
				MyLog.w(TAG, "onActivityResult: this should not happen");
				// Unknown request codes end the flow.
				finish();
			}
		}
	}
}
