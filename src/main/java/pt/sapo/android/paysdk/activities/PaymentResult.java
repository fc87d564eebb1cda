/*
 * Shows the outcome of a payment from the "status", "amount" and "description" intent extras, then
 * hands control back to the calling app by firing a VIEW intent at a callback URI taken from the
 * same intent. onCreate inflates the layout by resource name, loadLayoutViews resolves the views
 * by tag, and setResult picks one of three display branches and wires the button. Both the button
 * and the back key end in finishIt. The status read in setResult is kept in a field so finishIt
 * can pick the matching callback: the confirm URI for "COMPLETED" and the cancel URI for anything
 * else, with an error code attached in that case.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.androidannotations.annotations.EActivity;

import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.FitTextView;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

@EActivity
public class PaymentResult extends Activity {

	private final static String TAG = PaymentResult.class.getSimpleName();

	private RelativeLayout baseLayout;
	private RelativeLayout successContainer;
	private Button button;
	private ImageView paymentResultImage;
	private TextView errorMsg;
	private TextView tv_msg_value;
	private TextView tv_msg;
	private FitTextView priceTv;

	private View parentView;

	private Intent toReturn;
	
	/**
	 * Set by setResult and read by finishIt, so setResult must run before the button or back key
	 * can finish the screen.
	 */
	private String status;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout id is looked up by name through ResourcesUtils, and it is inflated with no
		// parent so its root becomes the content view directly.
		parentView = inflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "fragment_payment_result"), null);
		setContentView(parentView);
		// Views must be resolved before setResult, which dereferences every one of them.
		loadLayoutViews();
		setResult();
	}

	/**
	 * Back is routed through finishIt so the caller still receives its callback intent instead of
	 * the screen simply closing.
	 */
	@Override
	public void onBackPressed() {
		// OVERRIDE
		finishIt();
	}

	/**
	 * Loads the main layout views by Tag
	 */
	private void loadLayoutViews() {
		baseLayout = (RelativeLayout) parentView.findViewWithTag("payment_result_base");
		successContainer = (RelativeLayout) parentView.findViewWithTag("success_container");
		tv_msg = (TextView) parentView.findViewWithTag("tv_msg");
		tv_msg_value = (TextView) parentView.findViewWithTag("tv_msg_1");
		priceTv = (FitTextView) parentView.findViewWithTag("tv_amount_to_pay");
		errorMsg = (TextView) parentView.findViewWithTag("tv_error_msg");
		button = (Button) parentView.findViewWithTag("payment_result_button");
		paymentResultImage = (ImageView) parentView.findViewWithTag("payment_result_image");
	}

	/**
	 * Stores the status and sets messages for the user
	 */
	private void setResult() {
		status = getIntent().getStringExtra("status");
		if (toReturn == null) {
			toReturn = new Intent();
		}
		// The constant is the receiver, so a missing status extra (null) falls through to the
		// failure branch rather than throwing.
		if ("COMPLETED".equals(status)) {
			baseLayout.setBackgroundResource(ResourcesUtils.getDrawableID(this, "success_payment_background"));
			errorMsg.setVisibility(View.GONE);
			successContainer.setVisibility(View.VISIBLE);
			tv_msg_value.setText(ResourcesUtils.getStringResourceByName(this, "transaction_value"));
			paymentResultImage.setImageResource(ResourcesUtils.getDrawableID(this, "payment_success_check"));
		} else if ("PENDING".equals(status)) {
			baseLayout.setBackgroundResource(ResourcesUtils.getDrawableID(this, "error_payment_background"));
			successContainer.setVisibility(View.GONE);
			errorMsg.setVisibility(View.VISIBLE);
			tv_msg.setText(ResourcesUtils.getStringResourceByName(this, "payment_failed"));
			paymentResultImage.setImageResource(ResourcesUtils.getDrawableID(this, "payment_error_x"));
			errorMsg.setText(ResourcesUtils.getStringResourceByName(this, "payment_pending"));
		} else {
			baseLayout.setBackgroundResource(ResourcesUtils.getDrawableID(this, "error_payment_background"));
			successContainer.setVisibility(View.GONE);
			errorMsg.setVisibility(View.VISIBLE);
			tv_msg.setText(ResourcesUtils.getStringResourceByName(this, "payment_failed"));
			paymentResultImage.setImageResource(ResourcesUtils.getDrawableID(this, "payment_error_x"));
			// show description message
			String errorText = getIntent().getStringExtra("description");
			// A missing description gives null here, which the TextView shows as empty text.
			errorMsg.setText(errorText);
		}
		String amount = getIntent().getStringExtra("amount");
		// The amount is shown only when the extra is non-empty; the formatted value gets the
		// currency string appended, otherwise the price view keeps its layout text.
		if (!TextUtils.isEmpty(amount)) {
			priceTv.setText(BigDecimalUtils.balanceFormat(this, amount) + ResourcesUtils.getStringResourceByName(this, "currency_eur"));
		}
		setButtonListeners();
	}

	/**
	 * Set listeners of buttons and their actions
	 */
	private void setButtonListeners() {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishIt();
			}
		});
	}

	private void finishIt() {

		// The receiving app is resolved from the URI set below, not from a component name.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The stored user id travels back with every outcome, successful or not.
		intent.putExtra("returningUserUniqueId", SharedPreferencesManager.getUserUniqueId(getApplicationContext()));
		if ("COMPLETED".equals(status)) {
			MyLog.d(TAG, "COMPLETED");
			MyLog.d(TAG, "URI: " + getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM"));
			intent.setData(Uri.parse(getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM")));
		} else if ("PENDING".equals(status)) {
			MyLog.d(TAG, "PENDING");
			intent.setData(Uri.parse(getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL")));
			// Pending always reports the fixed PENDING_TRANSACTION code, whatever code came in.
			intent.putExtra("sdkErrorCode", PTPay.Error.PENDING_TRANSACTION.getErrorCode());
		} else {
			MyLog.d(TAG, "NOT COMPLETED");
			MyLog.d(TAG, "URI: " + getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL"));
			intent.setData(Uri.parse(getIntent().getStringExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL")));
			// The incoming error code is forwarded as is; when that extra is absent,
			// GENERIC_ERROR's code is used.
			intent.putExtra("sdkErrorCode", getIntent().getIntExtra("sdkErrorCode", PTPay.Error.GENERIC_ERROR.getErrorCode()));
		}
		// Clears the shared static session token so a later payment cannot reuse this session.
		PayConstants.sessionToken = null;
		startActivity(intent);
		// Finishing right after starting the callback removes this screen from the back stack.
		finish();
	}


}
