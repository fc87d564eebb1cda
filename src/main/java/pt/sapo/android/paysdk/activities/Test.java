/*
 * Sample activity that drives the payment SDK from two buttons. onCreate builds the layout in
 * code, sets up logging and the ESB token for the DEV environment, then fetches the checkout
 * details into checkout. Each action runs in a BackgroundTask keyed by an integer code. Paying
 * with MB reads the amount from checkout, so the details fetch must finish first. Paying with CC
 * opens PTPayActivity, whose result arrives in onActivityResult under request code 99.
 */
package pt.sapo.android.paysdk.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.utils.MyLog;

public class Test extends Activity {

	private final String TAG = Test.class.getSimpleName();
	/**
	 * Action codes passed to BackgroundTask; they must stay distinct, because doInBackground picks
	 * the action by comparing against them.
	 */
	private final int GET_CHECKOUT_DETAILS = 1;
	private final int PAY_WITH_MB = 2;
	private final int PAY_WITH_CC = 3;

	private final String CHECKOUT_ID = "YOUR_CHECKOUT_ID";
	/**
	 * Filled by the GET_CHECKOUT_DETAILS task and null until it completes.
	 */
	private SuccessfulTransactionObject checkout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout main = new LinearLayout(this);
		main.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
		main.setBackgroundColor(Color.WHITE);
		main.setOrientation(LinearLayout.VERTICAL);

		final Button mb = new Button(this);
		mb.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		mb.setText("Pay with MB");
		mb.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new BackgroundTask().execute(PAY_WITH_MB);
			}
		});

		final Button cc = new Button(this);
		cc.setLayoutParams(new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
		cc.setText("Pay with CC");
		cc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new BackgroundTask().execute(PAY_WITH_CC);
			}
		});

		main.addView(mb);
		main.addView(cc);

		setContentView(main);

		MyLog.configFromContext(getApplicationContext());
		PTPay.setESBToken("YOUR_ESB_TOKEN", EnvironmentType.DEV);

		// start by getting checkout details
		new BackgroundTask().execute(GET_CHECKOUT_DETAILS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// 99 matches the request code used when opening PTPayActivity; the returning user id is
		// read from the result extras.
		if (requestCode == 99 && data != null) {
			Log.d(TAG, "user id: " + data.getStringExtra("returningUserUniqueId"));
		}
	}

	private class BackgroundTask extends AsyncTask<Integer, Void, Void> {

		@Override
		protected Void doInBackground(Integer... params) {
			// Any exception, including a null checkout when MB is pressed before the details
			// arrive, is caught and logged with the action code.
			try {
				if (params[0] == GET_CHECKOUT_DETAILS) {
					checkout = PTPay.getCheckoutIdDetailsAnonymous(Test.this, CHECKOUT_ID);
					Log.d(TAG, "checkout: " + SuccessfulTransactionObject.convertSuccessfulTransactionToJson(checkout));
				} else if (params[0] == PAY_WITH_MB) {
					Log.d(TAG, "MB: " + SuccessfulTransactionObject.convertSuccessfulTransactionToJson(PTPay.payAnonWithMB(Test.this, CHECKOUT_ID, checkout.getAmount())));
				} else if (params[0] == PAY_WITH_CC) {
					// Passes the checkout id plus the confirm and cancel URIs to the payment
					// activity.
					startActivityForResult(new Intent(Test.this, PTPayActivity.class).putExtra(PTPay.INTENT_EXTRA_ID, CHECKOUT_ID)
							.putExtra(PTPay.INTENT_EXTRA_URI_CONFIRM, "myapp://paid").putExtra(PTPay.INTENT_EXTRA_URI_CANCEL, "myapp://cancel"), 99);
				}
			} catch (Exception e) {
				Log.e(TAG, "action " + params[0], e);
			}
			return null;
		}
	}
}
