/*
 * Serves as the SDK's entry activity: it checks the host app's permissions and target SDK, then
 * dispatches on the launching intent's extras. show_bonus opens PunchCardDetail_;
 * get_user_unique_id returns the stored user id or first runs Pin_ to obtain it; otherwise a
 * checkout id and confirm and cancel URIs are required, stored in the PaySDKHelper singleton for
 * later screens, and BuyStep2_ is started. Misconfiguration throws from onCreate. Only the
 * unique-id path sets a result for the caller.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import pt.sapo.android.paysdk.PaySDKHelper;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

public class PTPayActivity extends Activity {
	private static final String TAG = PTPayActivity.class.getSimpleName();
	/**
	 * Request code for the Pin_ run started when no user id is stored yet.
	 */
	private static final int GET_USER_UNIQUE_ID = 9999;
	private String transactionId;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		MyLog.d(TAG, "onCreate");
		checkManifest();
		readIntent();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyLog.d(TAG, "onResume");
	}

	private void checkManifest() {
		MyLog.d(TAG, "checkManifest");
		int res;
		// Each of these eight permissions must be granted to the host app; the first missing one
		// throws and aborts onCreate.
		String[] permissions = new String[] { "android.permission.INTERNET", "android.permission.NFC", "android.permission.ACCESS_NETWORK_STATE", "android.permission.CAMERA", "android.permission.READ_CONTACTS", "android.permission.VIBRATE", "android.permission.GET_TASKS", "android.permission.WAKE_LOCK", };

		for (String permissionName : permissions) {
			res = this.checkCallingOrSelfPermission(permissionName);
			if (res != PackageManager.PERMISSION_GRANTED) {
				throw new IllegalStateException("Permission " + permissionName + " is not set in the aplication Manifest");
			}
		}

		// A target SDK below 13 also throws; if the package info cannot be read the check is
		// skipped.
		try {
			PackageInfo packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			if (packageInfo.applicationInfo.targetSdkVersion < 13) {
				throw new IllegalStateException("targetSdkVersion must be equal or greater than 13");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// nope:Ignore
		}
	}

	private void readIntent() {
		MyLog.d(TAG, "readIntent");
		if (this.getIntent().getExtras() == null) {
			throw new IllegalArgumentException("Did you forget to pass the extras on the Intent?");
		}

		// Precedence: show_bonus, then get_user_unique_id, then a checkout, so an intent with both
		// flags set only opens the bonus screen.
		if (this.getIntent().getBooleanExtra("show_bonus", false)) {
			startActivity(new Intent(this, PunchCardDetail_.class));
			finish();
		} else if (this.getIntent().getBooleanExtra("get_user_unique_id", false)) {
			if (!TextUtils.isEmpty(SharedPreferencesManager.getUserUniqueId(getApplicationContext()))) {
				finishIt();
			} else {
				// FINISH: Pin closes once the session (and with it the id) is had.
				startActivityForResult(new Intent(this, Pin_.class).putExtra("get_user_unique_id", true).putExtra("FINISH", true), GET_USER_UNIQUE_ID);
			}
		} else {
			transactionId = this.getIntent().getStringExtra("id");
			if (TextUtils.isEmpty(transactionId)) {
				throw new IllegalArgumentException("Did you set INTENT_EXTRA_ID or INTENT_EXTRA_SHOW_BONUS on the Intent?");
			} else {
				// Both callback URIs are required alongside the id; either one empty throws.
				String uriConfirm = this.getIntent().getStringExtra("INTENT_URI_CONFIRM");
				String uriCancel = this.getIntent().getStringExtra("INTENT_EXTRA_URI_CANCEL");
				if (TextUtils.isEmpty(uriConfirm) || TextUtils.isEmpty(uriCancel)) {
					throw new IllegalArgumentException("Did you set INTENT_EXTRA_URI_CONFIRM or INTENT_EXTRA_URI_CANCEL on the Intent?");
				}
				
				MyLog.d(TAG, "uriConfirm: " + uriConfirm);
				MyLog.d(TAG, "uriCancel: " + uriCancel); 
				
				// Stored in the singleton so later screens, such as login's cancel path, can reach
				// them after this activity finishes.
				PaySDKHelper.INSTANCE.setExternalCallbackCONFIRM(uriConfirm);
				PaySDKHelper.INSTANCE.setExternalCallbackCANCEL(uriCancel);
				PaySDKHelper.INSTANCE.setCheckoutId(transactionId);
				startActivity(new Intent(this, BuyStep2_.class)
						.putExtra("INTENT.EXTERNAL_CHECKOUT_ID", transactionId)
						.putExtra("INTENT_URI_CONFIRM", uriConfirm)
						.putExtra("INTENT_EXTRA_URI_CANCEL", uriCancel));
				finish();
			}
		}

	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		MyLog.d(TAG, "onActivityResult");
		if (requestCode == GET_USER_UNIQUE_ID) {
			// Any result code from Pin_ leads here; finishIt re-reads the stored id to decide
			// between success and error.
			finishIt();
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void finishIt() {
		String userId = SharedPreferencesManager.getUserUniqueId(getApplicationContext());
		MyLog.d(TAG, "finishIt -- userid = " + userId);
		// A non-empty id is returned as an extra with the success code; otherwise only the error
		// code is set, with no intent.
		if (!TextUtils.isEmpty(userId)) {
			setResult(PTPay.RESULT_CODE_SUCCESS, getIntent().putExtra(PTPay.RESULT_USER_UNIQUE_ID, userId));
		} else {
			setResult(PTPay.RESULT_CODE_ERROR);
		}
		finish();
	}
}
