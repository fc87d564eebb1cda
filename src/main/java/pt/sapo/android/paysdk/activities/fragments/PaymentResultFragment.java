/*
 * Shows the outcome of a payment and builds the result that goes back to the host activity.
 * onAttach reads the status, error code and amount from the fragment arguments. onViewCreated uses
 * them to switch the screen between its success and failure look, and fills the return Intent with
 * the user id and the error text. The single button then passes the result code and that Intent to
 * the activity through FragToActivityInterface. Arguments must be set before the fragment is
 * attached, because onAttach reads them without a null check.
 */
package pt.sapo.android.paysdk.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.FitTextView;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.SharedPreferencesManager;

public class PaymentResultFragment extends Fragment {
	
	private static final String TAG = PaymentResultFragment.class.getSimpleName();
	
	/**
	 * Absolute value of the paid amount; stays null when no amount argument was given, and then
	 * the price text is left untouched.
	 */
	private BigDecimal amount;
	/**
	 * Argument key for the amount, passed as a decimal string so BigDecimal can parse it without
	 * losing precision.
	 */
	public static final String PAYMENT_AMOUNT = "payment_amount"; 

	private FitTextView priceTv;
	private TextView errorMsg;
	private RelativeLayout successContainer;
	private RelativeLayout baseLayout;
	private TextView tv_msg;
	private TextView tv_msg_value;
	private Button button;
	private ImageView paymentResultImage;
	
	private FragToActivityInterface fragToActivity;
	
	/**
	 * Result code chosen in onAttach from the status and handed to the activity when the button is
	 * pressed.
	 */
	private int toReturnCode;
	/**
	 * Intent returned to the calling app; extras are added in onViewCreated, so the button must
	 * not be used before the view exists.
	 */
	private Intent toReturn;
	
	private String status;
	private int errorCode;
	
	public static final String PAYMENT_STATUS = "payment_status";
	public static final String PAYMENT_ERROR_CODE = "payment_error_code";
	public static final int TIMEOUT_CODE = 1234567;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(getResources().getIdentifier("fragment_payment_result","layout", getActivity().getPackageName()),
				container, false);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			fragToActivity = (FragToActivityInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragToActivityInterface");
		}

		// The status string alone decides success: only an exact "COMPLETED" counts, and a null or
		// any other value is treated as failure.
		status = getArguments().getString(PAYMENT_STATUS);
		// 100: payment completed, 102: payment failed
		toReturnCode = "COMPLETED".equals(status) ? PTPay.RESULT_CODE_SUCCESS : PTPay.RESULT_CODE_ERROR;
		// getInt yields 0 when the key is missing, so a failed payment without a code looks up
		// "error_0".
		errorCode = getArguments().getInt(PAYMENT_ERROR_CODE);
		
		String amountAux = getArguments().getString(PAYMENT_AMOUNT);
		
		if (!TextUtils.isEmpty(amountAux)) {
			amount = new BigDecimal(amountAux);
			// abs turns a signed amount such as "-12.50" into 12.50, so the screen always shows a
			// positive value.
			amount = amount.abs();
		}
		

	}

	@Override
	public void onStart() {
		super.onStart();



	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		baseLayout = (RelativeLayout) view.findViewWithTag("payment_result_base");
		successContainer = (RelativeLayout) view.findViewWithTag("success_container");
		tv_msg = (TextView) view.findViewWithTag("tv_msg");
		tv_msg_value = (TextView) view.findViewWithTag("tv_msg_1");
		priceTv = (FitTextView) view.findViewWithTag("tv_amount_to_pay");
		errorMsg = (TextView) view.findViewWithTag("tv_error_msg");
		button = (Button) view.findViewWithTag("payment_result_button");
		paymentResultImage = (ImageView) view.findViewWithTag("payment_result_image");
		
		MyLog.d(TAG, "STATUS: " + status);
		
		// Created only once, so a second onViewCreated keeps the same Intent and its earlier
		// extras.
		if (toReturn == null) {
			toReturn = new Intent();
		}
		
		// The activity decides whether the stored unique user id is sent back with the result.
		if (fragToActivity.isUserUniqueIdToReturn()) {
			toReturn.putExtra("returningUserUniqueId", SharedPreferencesManager.getUserUniqueId(getActivity()));
		}
		
		if ("COMPLETED".equals(status)) {
			baseLayout.setBackgroundResource(ResourcesUtils.getDrawableID(getActivity(), "success_payment_background"));
			errorMsg.setVisibility(View.GONE);
			successContainer.setVisibility(View.VISIBLE);
			tv_msg_value.setText(ResourcesUtils.getStringResourceByName(getActivity(), "transaction_value"));
			paymentResultImage.setImageResource(ResourcesUtils.getDrawableID(getActivity(), "payment_success_check"));
	
		} else {
			baseLayout.setBackgroundResource(ResourcesUtils.getDrawableID(getActivity(), "error_payment_background"));
			successContainer.setVisibility(View.GONE);
			errorMsg.setVisibility(View.VISIBLE);
			tv_msg.setText(ResourcesUtils.getStringResourceByName(getActivity(), "payment_failed"));
			paymentResultImage.setImageResource(ResourcesUtils.getDrawableID(getActivity(), "payment_error_x"));
			//descricao do erro
			String errorText = "";
			// A timeout has its own message; any other code is mapped to a resource named after
			// it, for example 42 to "error_42".
			if (errorCode == TIMEOUT_CODE) {
				errorText = ResourcesUtils.getStringResourceByName(getActivity(), "error_timeout_mov");
			} else {
				errorText = ResourcesUtils.getStringResourceByName(getActivity(), "error_" + errorCode);
			}
			// The same text shown on screen is also returned to the calling app under
			// "returningMessage".
			toReturn.putExtra("returningMessage", errorText);
			errorMsg.setText(errorText);
		}
		
		if (amount != null) {
			priceTv.setText(BigDecimalUtils.balanceFormat(getActivity(), amount) + 
					ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur"));
		}

		setButtonListeners();
	}
	
	
	private void setButtonListeners() {

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Returns the code and Intent prepared earlier; the fragment does no further work
				// after this.
				fragToActivity.returnToApp(toReturnCode, toReturn);
			}
		});
	}
}
