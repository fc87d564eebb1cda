/*
 * Asks for an email address and requests a receipt for a checkout to be sent to it. The checkout
 * id comes from the launching intent, and the click handler checks the address before calling
 * sendReceipt. sendReceipt is marked @Background and reports through the @RunOnUiThread dialog
 * methods: a success dialog that closes the screen, or an error dialog offering cancel or retry.
 */
package pt.sapo.android.pay.ui.tpa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.sapokit.analytics.Log;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class Receipt extends Activity {

	private static final String TAG = Receipt.class.getSimpleName();
	@InjectView(R.id.receipt_email)
	private EditText et_email;

	/**
	 * Read from the "id" extra; getStringExtra yields null when the extra is absent.
	 */
	private String checkoutId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_receipt);

		checkoutId = getIntent().getStringExtra("id");
		Log.d(TAG, "checkoutId: " + checkoutId);
	}

	public void onReceiptClick(View v) {
		String email = et_email.getText().toString();
		// Empty input and a badly formed address each get their own toast; only a valid address is
		// sent.
		if (!TextUtils.isEmpty(email)) {
			if (!PayUtils.validateEmail(email)) {
				Toast.makeText(this, getString(R.string.problem_email), Toast.LENGTH_SHORT).show();
			}
			else {
				sendReceipt(email); // receipt by email
			}
		}
		else {
			Toast.makeText(this, getString(R.string.empty_email_error), Toast.LENGTH_SHORT).show();
		}
	}

	public void onCancelClick(View v) {
		finish();
	}

	@Background
	final void sendReceipt(final String email) {
		try {
			MyPtPay.sendMiuraReceipt(this.getApplicationContext(), checkoutId, email);
			showDialod(getString(R.string.receipt_ask_success));
		}
		catch (PayException e) {
			error(e.getErrorObj().getErrorMessage(this.getApplicationContext()), e.getErrorObj(), email);
		}
		catch (Exception e) {
			error(getString(R.string.error_19999), ErrorObject.getDummyErrorObject(), email);
		}
	}

	@RunOnUiThread
	private void error(final String msg, final ErrorObject e, final String email) {
		AlertDialog.Builder b = PayUtilsDialog.generalDialog(this, msg, e);
		// The positive button, labelled cancel, closes the activity.
		b.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});

		// Retry resends with the same email, so the failure dialog can repeat as often as the user
		// chooses.
		b.setNegativeButton(R.string.retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				sendReceipt(email);
				dialog.dismiss();
			}
		});
		b.create().show();
	}

	@RunOnUiThread
	private void showDialod(final String msg) {
		MarshmallowAlertDialogBuilder builder = new MarshmallowAlertDialogBuilder(this);
		// Not cancelable, so OK, which finishes the activity, is the only way out.
		builder.setMessage(msg).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false).create().show();
	}
}
