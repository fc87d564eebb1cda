/*
 * Acts as a screen-less router that walks the user through login, PIN, registration, password
 * recovery and home screens. It starts each child activity for a result and picks the next one in
 * onActivityResult. onCreate chooses the first screen from the saved login state and mode.
 * onActivityResult matches the request code and result code, and it often reuses the returned
 * Intent so that its extras carry forward. In TPA mode getConfig may refresh the configuration
 * first, then opens HomeTpa whatever the outcome.
 */
package pt.sapo.android.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Set;

import pt.sapo.android.pay.lemonogin.LemonoginWebView;
import pt.sapo.android.pay.ui.BuyStep2;
import pt.sapo.android.pay.ui.MultiWallets;
import pt.sapo.android.pay.ui.MyWebView;
import pt.sapo.android.pay.ui.register.Login;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.register.Register;
import pt.sapo.android.pay.ui.topLevel.Home;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ConfigObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.common.Log;

public class Launcher extends Activity {
	private static final String TAG = Launcher.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Users who are already logged in skip Login, and the branch taken then depends on the
		// saved mode.
		if (SaveVariablesUtils.isUserLoggedIn(this)) {
			Log.d(TAG, "onCreate: login is done");
			if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
				Log.v(TAG, "onCreate: TPA mode");
				// When a refresh is needed, getConfig fetches the config and opens HomeTpa itself;
				// otherwise HomeTpa opens directly.
				if (PayUtils.refreshConfig(this)) {
					Log.v(TAG, "onCreate: refresh config");
					getConfig();
				} else {
					startActivityForResult(new Intent(this, HomeTpa.class), PayConstants.REQUEST_CODE.TPA);

				}
			} else {
				Log.d(TAG, "onCreate: Starting pin");
				startActivityForResult(new Intent(this, Pin.class), PayConstants.REQUEST_CODE.PIN);
			}
		} else {
			Log.d(TAG, "onCreate: Starting Login");
			final Intent goToLogin = new Intent(this, Login.class);
			// The checkout id is copied only when present and non-empty. The LOGIN_OK_WITH_PIN
			// branch later checks the returned Intent under the same key.
			if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
				Log.d(TAG, "onCreate: with checkout id");
				goToLogin.putExtra("INTENT.EXTERNAL_CHECKOUT_ID", getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"));
			}
			startActivityForResult(goToLogin, PayConstants.REQUEST_CODE.LOGIN);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
		// A null result Intent ends the flow. finish() follows even after Pin is relaunched, so
		// Launcher will not receive that Pin's result.
		if (data == null) {
			Log.v(TAG, "onActivityResult: intent is null");
			if (requestCode == PayConstants.REQUEST_CODE.PIN) {
				Log.d(TAG, "onActivityResult: coming from pin");
				startActivityForResult(new Intent(this, Pin.class), PayConstants.REQUEST_CODE.PIN);
			}
			finish();
		} else {
			//dump
			try {
				// Any exception while reading the extras is swallowed here, so the logging can
				// never stop the routing below.
				if (data.getExtras() != null) {
					Set<String> strings = data.getExtras().keySet();
					for (String key : strings) {
						// never write the password to the log
						Log.v(TAG, "onActivityResult: Intent: " + key + " "
								+ ("pwd".equals(key) ? "***" : data.getExtras().get(key)));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			//end dump
			if (resultCode == LemonoginWebView.RESULT_CODE) {
				startActivityForResult(new Intent(this, LemonoginWebView.class), LemonoginWebView.REQUEST_CODE);
			} else if (requestCode == LemonoginWebView.REQUEST_CODE) { //from lemonogin webview
				if (resultCode == RESULT_OK) {
					// On success the same Intent goes to Login with user and pwd set from it. A
					// non-OK result starts nothing and leaves Launcher open.
					data.setClass(this, Login.class);
					data.putExtra("user", LemonoginWebView.getUser(data));
					data.putExtra("pwd", LemonoginWebView.getPwd(data));
					startActivityForResult(data, PayConstants.REQUEST_CODE.LOGIN);
				}
			} else if (requestCode == PayConstants.REQUEST_CODE.LOGIN) {
				if (resultCode == PayConstants.Activity.LOGIN_OK) {
					Log.d(TAG, "onActivityResult: Login Successfull Starting Pin");
					startActivityForResult(new Intent(this, Pin.class), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_OK_NO_PIN) {
					Log.d(TAG, "onActivityResult: Login Successfull but no pin: Starting Pin");
					// The returned Intent is retargeted to Pin and tagged with LOGIN_STATUS
					// holding this result code, which sets it apart from the change-pin branch
					// below.
					data.setClass(this, Pin.class);
					startActivityForResult(data.putExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK_NO_PIN), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_OK_CHANGE_PIN) {
					Log.d(TAG, "onActivityResult: Login Successfull but change pin: Starting Pin");
					data.setClass(this, Pin.class);
					startActivityForResult(data.putExtra(PayConstants.Activity.LOGIN_STATUS, PayConstants.Activity.LOGIN_OK_CHANGE_PIN), PayConstants.REQUEST_CODE.PIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_NOK) {
					Log.w(TAG, "onActivityResult: Login UNSUCCESSFULL");
					// A failed login loops back to Login with the same Intent, so its extras are
					// sent again.
					data.setClass(this, Login.class);
					startActivityForResult(data, PayConstants.REQUEST_CODE.LOGIN);
				} else if (resultCode == PayConstants.Activity.LOGIN_REGISTER) {
					Log.d(TAG, "onActivityResult: to register");
					// Request code 13 is shared with the password recovery web view, and both
					// results are handled in the requestCode == 13 branch.
					startActivityForResult(new Intent(this, Register.class), 13);
				}else if (resultCode == PayConstants.Activity.LOGIN_OK_WITH_PIN) {
					Log.d(TAG, "onActivityResult: with pin");
					if (TextUtils.isEmpty(data.getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
						Log.d(TAG, "onActivityResult: go Home ");
						startActivityForResult(new Intent(this, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
												11); // it's pin but goes to home
					} else {
						Log.d(TAG, "onActivityResult: go buystep2");
						// The returned Intent still holds the checkout id. setFlags replaces all
						// of its existing flags, and the PIN request code routes BuyStep2's result
						// to the PIN branch, which reopens Login.
						data.setClass(this, BuyStep2.class);
						data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(data, PayConstants.REQUEST_CODE.PIN);
					}
				} else if(resultCode == PayConstants.Activity.LOGIN_PWD_RECOVERY){
					Log.d(TAG, "onActivityResult: LOGIN_PWD_RECOVERY");
					startActivityForResult(new Intent(this, MyWebView.class).putExtra("PWD_RECOVERY", true), 13);
				}
				else if (resultCode == PayConstants.Activity.LOGIN_OK_WITH_PIN_WITH_MULTI_WALLETS) {
					Log.d(TAG, "onActivityResult: with pin and multi wallets");
					// When a checkout id is present nothing is started and Launcher stays open.
					// MultiWallets returns under LOGIN, so its result code is matched against the
					// login outcomes above.
					if (TextUtils.isEmpty(data.getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID"))) {
						Log.d(TAG, "onActivityResult: go to select multi wallet ");
						startActivityForResult(new Intent(this, MultiWallets.class).
																				   setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
												PayConstants.REQUEST_CODE.LOGIN);
					}
				} else {
					Log.w(TAG, "onActivityResult: PayConstants.REQUEST_CODE.LOGIN: this should not happen");
				}
			} else if (requestCode == PayConstants.REQUEST_CODE.PIN) {
				// Any result with data from Pin, or from BuyStep2 started with the same code, goes
				// back to Login whatever the resultCode.
				Log.d(TAG, "onActivityResult: coming from pin");
				final Intent goToLogin = new Intent(this, Login.class);
				startActivityForResult(goToLogin, PayConstants.REQUEST_CODE.LOGIN);
			} else if (requestCode == PayConstants.REQUEST_CODE.TPA) {
				Log.d(TAG, "onActivityResult: coming from home tpa");
				// A result from HomeTpa closes Launcher.
				finish();
			} else if (requestCode == 13) {
				Log.d(TAG, "onActivityResult: from register to login or from pwd recovery");
				if (resultCode == RESULT_OK) {
					// Registration successful: do the login again with the returned data
					Log.v(TAG, "onActivityResult: user: " + data.getStringExtra("user"));
					// After a successful registration or recovery, the returned Intent is sent to
					// Login so that its extras, such as "user", prefill the login.
					data.setClass(this, Login.class);
					startActivityForResult(data, PayConstants.REQUEST_CODE.LOGIN);
				} else {
					// pass empty data do the default login
					Log.v(TAG, "onActivityResult: register was not successfull or was cancelled or from pwd recovery");
					startActivityForResult(new Intent(this, Login.class), PayConstants.REQUEST_CODE.LOGIN);
				}
			} else {
				// Unknown request codes end the flow.
				Log.w(TAG, "onActivityResult: this should not happen");
				finish();
			}
		}
	}
	/**
	 * This function request the tpa config
	 */
	@Background
	private void getConfig() {
		// Every failure is only logged, and no error reaches the caller.
		Log.d(TAG, "getConfig");
		try {
			ConfigObject config = MyPtPay.refreshConfig(this);
			Log.v(TAG, "getConfig: is valid");
			
			// This line runs only when refreshConfig returns without throwing, so a failed fetch
			// stores nothing.
			PayApp.INSTANCE.setConfigObject(this, true, config);
		} catch (InterruptedIOException e) {
			// This catch sits ahead of the IOException catch because InterruptedIOException is its
			// subclass; Java rejects the reverse order as unreachable.
			Log.w(TAG, "getConfig: not valid: reason: timeout");
			e.printStackTrace();
		} catch (PayException e) {
			Log.w(TAG, "getConfig: not valid: reason: default");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "getConfig: IOException ", e);
			e.printStackTrace();
		} catch (Exception e) {
			Log.e(TAG, "getConfig: Exception: ", e);
			e.printStackTrace();
		} finally {
			// The finally block runs after success or any caught failure, so HomeTpa always opens.
			startActivityForResult(new Intent(this, HomeTpa.class), PayConstants.REQUEST_CODE.TPA);
		}
	}

}
