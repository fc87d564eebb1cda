/*
 * Runs a screen where a payer without an account settles an external checkout by card or by MB
 * reference. onCreate either rebuilds a result from a checkout stored before a 3DS redirect, or
 * fetches the checkout by id and lets populate show the allowed methods. Picking a method sets
 * paymentMethod, flips the middle ViewFlipper, fills the commission and re-evaluates the confirm
 * button. Confirm then leads to a card confirmation dialog and payWithCc, or to generateMB, which
 * shows an entity and reference. Every outcome ends in setPaymentResultOK or setPaymentResultNOK,
 * which hand callback URLs and details to PaymentResult and finish this activity.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.tpa.PaymentResult;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.SchemeOperations;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.bocalls.PTPay.Error;
import pt.sapo.android.paysdk.jsonobjects.AnonCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.annotations.InjectView;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class PayAnonymous extends ActionBarActivity {

	private static final String TAG = PayAnonymous.class.getSimpleName();

	/**
	 * Compared with the first character of the typed card number in confirmationLenght: 3 selects
	 * a 4-character CVV limit, and 4 or 5 keep the limit at 3.
	 */
	private static final int DIGIT_VISA = 4;
	private static final int DIGIT_MASTERCARD = 5;
	private static final int DIGIT_AMERICANEXPRESS = 3;
	/**
	 * Count of consecutive expiry years offered, starting at the current year: a current year Y
	 * gives Y to Y+9.
	 */
	private static final int CC_NUMBER_OF_YEARS = 10;

	@InjectView(R.id.merchant_name) private TextView tvMerchantName;
	@InjectView(R.id.payment_method) private TextView tvPaymentMethod;
	@InjectView(R.id.value) private TextView tvAmount;
	@InjectView(R.id.comission_text) private TextView tvComissionText;
	@InjectView(R.id.comission_value) private TextView tvComissionAmount;
	@InjectView(R.id.divider3) private View bottomDivider;

	@InjectView(R.id.gotoAppBtn) private Button gotoAppBtn;
	@InjectView(R.id.confirmBtn) private Button confirmBtn;
	@InjectView(R.id.cancelBtn) private Button cancelBtn;

	private Toolbar toolbar;

	private PaymentMethod paymentMethod;
	/**
	 * Set to true once an MB reference is requested or a card payment is confirmed, after which
	 * onCardSelected and onMBSelected do nothing; nothing in this class sets it back to false.
	 */
	boolean blockPaymentMethodSwitch;
	/**
	 * Read from the launching intent and passed to every PTPay call; on the FROM_3DS path it is
	 * never read from the intent, and only the stored checkout is used.
	 */
	private String externalCheckoutId;
	/**
	 * Filled by getCheckoutDetails or, on the 3DS path, from SaveVariablesUtils; populate and
	 * setPaymentResultNOK are the methods that check it for null before use.
	 */
	private SuccessfulTransactionObject checkout;

	/**
	 * The three text values are copied from the views in onConfirmClick, and month and year come
	 * from the spinner listeners; payWithCc reads these fields, not the views.
	 */
	private String cardNumber, cvv, name, year, month;

	/**
	 * Filled in initCCView; a spinner position indexes it directly in yearSelected.
	 */
	private String[] yearList = new String[CC_NUMBER_OF_YEARS];
	private Spinner spinnerMonth;
	private Spinner spinnerYear;
	private EditText et_cardName;
	private EditText et_cardNumber;
	private EditText et_cvv;
	
	/**
	 * CVV length now applied to et_cvv; the card number watcher reapplies the filter only when the
	 * newly computed length differs from this value.
	 */
	private int currentConfirmationLenght = 3;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.anon_payment);
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		// With FROM_3DS true no layout data is fetched and the result is reported at once;
		// otherwise the checkout is fetched by its id.
		boolean from3ds = getIntent().getBooleanExtra("FROM_3DS", false);
		if (from3ds) {
			Log.d(TAG, "From 3ds");
			computeFrom3ds();
		} else {
			externalCheckoutId = getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID");
			Log.d(TAG, "PayAnonymous called with checkoutId: " + externalCheckoutId);
			getCheckoutDetails();
		}
	}

	/**
	 * Empty override, so the back key does nothing and the screen is left only through a result, a
	 * cancel or the 3DS redirect.
	 */
	@Override
	public void onBackPressed() {
		// Back press is ignored on this screen
	}

	private void computeFrom3ds() {
		// Reads the transaction that payWithCc stored just before opening the redirect URL. A
		// status extra equal to RESULT_OK reports success with that stored payment; any other
		// value, including a missing extra (default 0), reports GENERIC_ERROR.
		checkout = SaveVariablesUtils.getLastCheckoutDetails3DS(getApplicationContext());
		if (getIntent().getIntExtra("status", 0) == RESULT_OK) {
			setPaymentResultOK(checkout.getPayment().getStatus(), 
					checkout.getPayment().getAmount(), 
					checkout.getPayment().getClient() != null ? checkout.getPayment().getClient().getName() : null,
							checkout.getPayment().getClient() != null ? checkout.getPayment().getClient().getNif() : null);
		} else {
			setPaymentResultNOK(Error.GENERIC_ERROR, null);
		}
	}

	/**
	 * Click handler whose view argument is unused. It ignores taps while switching is blocked or
	 * CC is already chosen, so the card form is not rebuilt. Otherwise it swaps the top icons and
	 * the method title before switchMiddleArea shows the card form.
	 */
	public void onCardSelected(View v) {
		if (!blockPaymentMethodSwitch) {
			if (paymentMethod != PaymentMethod.CC) {
				paymentMethod = PaymentMethod.CC;
				findViewById(R.id.iv_card_top).setVisibility(View.VISIBLE);
				findViewById(R.id.iv_mb_top).setVisibility(View.GONE);
				
				tvPaymentMethod.setText(getString(R.string.credit_card));
				
				switchMiddleArea();
			}
		}
	}

	/**
	 * Same pattern as onCardSelected, for MB.
	 */
	public void onMBSelected(View v) {
		if (!blockPaymentMethodSwitch) {
			if (paymentMethod != PaymentMethod.MB) {
				paymentMethod = PaymentMethod.MB;
				findViewById(R.id.iv_card_top).setVisibility(View.GONE);
				findViewById(R.id.iv_mb_top).setVisibility(View.VISIBLE);
				
				tvPaymentMethod.setText(getString(R.string.mb));
				
				switchMiddleArea();
			}
		}
	}

	/**
	 * Reports PENDING_TRANSACTION; this button is only made visible by setGotoAppButton after an
	 * MB reference was generated.
	 */
	public void onGotoAppClick(View v) {
		setPaymentResultNOK(Error.PENDING_TRANSACTION,getString(R.string.payment_pending));
	}

	/**
	 * On the card path the form is read again from the views, and the spaces inserted by the
	 * number watcher are stripped. For example, "1234 5678 9012 3456" becomes "1234567890123456",
	 * and the dialog shows last4 "3456".
	 */
	public void onConfirmClick(View v) {
		if (paymentMethod == PaymentMethod.CC) {
			confirmBtn.setEnabled(false);
			cardNumber = ((EditText) findViewById(R.id.card_number)).getEditableText().toString().replaceAll(" ", "");
			cvv = ((EditText) findViewById(R.id.cvv)).getEditableText().toString();
			name = ((EditText) findViewById(R.id.name)).getEditableText().toString();
			try {
				// substring throws for a number shorter than four characters; the catch only logs,
				// so no dialog appears and finally re-enables the button.
				showCcDialog(checkout.getPayment().getAmount(), name, cardNumber.substring(cardNumber.length() - 4, cardNumber.length()),
						R.drawable.card_placeholder);
			} catch (Exception e) {
				Log.d(TAG, "onConfirmClick -- " + e.getMessage());
			}finally {
				confirmBtn.setEnabled(true);
			}
		} else if (paymentMethod == PaymentMethod.MB){
			blockPaymentMethodSwitch = true;
			generateMB();
		}
	}

	/**
	 * deleteCheckout swallows its own errors, so USER_CANCELED is reported whether or not the
	 * delete succeeded.
	 */
	public void onCancelClick(View v) {
		deleteCheckout();
		setPaymentResultNOK(Error.USER_CANCELED, getString(R.string.user_canceled_payment));
	}

	/**
	 * Called by getCheckoutDetails once the checkout is loaded; it fills the merchant name and the
	 * amount formatted with the default currency.
	 */
	@RunOnUiThread
	private void populate() {
		if (checkout != null) {
			tvMerchantName.setText(checkout.getPayment().getMerchant().getName());

			String amount = BigDecimalUtils.balanceFormatWithDefaultCurrency(getApplicationContext(), checkout.getPayment().getAmount());
			tvAmount.setText(amount);
			
			// getExcludePayments lists the methods the client may not use, so a container is shown
			// for each method missing from it. A null array excludes nothing, so both are shown.
			// Excluding both CC and MB leads to the dialog below.
			boolean noPaymentMethodsForClient = true;
			PaymentMethod[] paymentMethods = checkout.getExcludePayments();
			if (paymentMethods == null) {
				paymentMethods = new PaymentMethod[0];
			}
			List<PaymentMethod> listPaymentMethods = Arrays.asList(paymentMethods);
			if (!listPaymentMethods.contains(PaymentMethod.CC)) {
				noPaymentMethodsForClient = false;
				findViewById(R.id.anon_card_method_container).setVisibility(View.VISIBLE);
			}
			if (!listPaymentMethods.contains(PaymentMethod.MB)) {
				noPaymentMethodsForClient = false;
				findViewById(R.id.anon_mb_method_container).setVisibility(View.VISIBLE);
			}
			
			// The dialog is not cancelable, so OK is its only exit; OK reports GENERIC_ERROR with
			// the same message and closes the screen.
			if (noPaymentMethodsForClient) {
				final String message = getString(R.string.dialog_no_payment_methods_available);
				
				new MarshmallowAlertDialogBuilder(PayAnonymous.this)
				.setTitle(R.string.dialog_problem_title)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_ok, new OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setPaymentResultNOK(Error.GENERIC_ERROR, message);
						dialog.dismiss();
					}
				})
				.setCancelable(false)
				.create()
				.show();
			}
			
		}
	}

	/**
	 * Shows the commission row and fills it with the fee for the chosen method. If the lookup
	 * throws, for example because getFees returns null, the default balance text is shown instead.
	 */
	private void setComission() {
		showComissionArea(true);
		try {
			if (paymentMethod == PaymentMethod.CC) {
				tvComissionAmount.setText(checkout.getFees().getCommision(getApplicationContext(), PaymentMethod.CC)); 			
			} else if (paymentMethod == PaymentMethod.MB) {
				tvComissionAmount.setText(checkout.getFees().getCommision(getApplicationContext(), PaymentMethod.MB)); 			
			}
		}catch (Exception e) {
			tvComissionAmount.setText(getString(R.string.balance_default));
		}
	}

	private void showComissionArea(boolean show) {
		tvComissionText.setVisibility(show ? View.VISIBLE : View.GONE);
		tvComissionAmount.setVisibility(show ? View.VISIBLE : View.GONE);
		// When hidden, the divider uses INVISIBLE rather than GONE, so it keeps its space in the
		// layout.
		bottomDivider.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * As used here, flipper child 1 holds the card form, child 2 the MB prompt, and child 3 the
	 * generated reference shown by setMBReference. Commission and confirm state are refreshed
	 * after every switch.
	 */
	private void switchMiddleArea() {
		if (paymentMethod == PaymentMethod.CC) {
			((ViewFlipper)findViewById(R.id.middle_area)).setDisplayedChild(1);
			// initCCView does its setup only while year or month is empty, so a later switch back
			// to CC keeps typed values and the listeners already attached.
			initCCView();
			confirmBtn.setText(getString(R.string.confirm));
		} else if (paymentMethod == PaymentMethod.MB) {
			((ViewFlipper)findViewById(R.id.middle_area)).setDisplayedChild(2);
			confirmBtn.setText(getString(R.string.anon_generate_mb));
			confirmBtn.setEnabled(true);
		} 
		setComission();
		// For MB this always enables the button; for CC it depends on the three fields that
		// initCCView has just looked up.
		enableConfirmButton();
	}

	/**
	 * Moves the flipper to child 3 and shows the entity, the reference and the formatted amount
	 * from the MB response.
	 */
	@RunOnUiThread
	private void setMBReference(final SuccessfulTransactionObject obj) {
		((ViewFlipper)findViewById(R.id.middle_area)).setDisplayedChild(3);
		((TextView)findViewById(R.id.tv_mb_ent)).setText(obj.getPayment().getMb().getEntity());
		((TextView)findViewById(R.id.tv_mb_ref)).setText(obj.getPayment().getMb().getRef());

		String amount = BigDecimalUtils.balanceFormatWithDefaultCurrency(getApplicationContext(), obj.getPayment().getAmount());
		((TextView)findViewById(R.id.tv_mb_amount)).setText(amount);
	}

	/**
	 * Replaces confirm and cancel with the go-to-app button, which leaves onGotoAppClick as the
	 * only action.
	 */
	@RunOnUiThread
	private void setGotoAppButton() {
		gotoAppBtn.setVisibility(View.VISIBLE);
		confirmBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
	}

	/**
	 * Builds the two expiry spinners and attaches watchers to the name, number and CVV fields;
	 * each watcher re-runs enableConfirmButton, so confirm tracks whether the form is filled.
	 */
	private void initCCView() {
		if (TextUtils.isEmpty(year) || TextUtils.isEmpty(month)) {
			int startYear = Calendar.getInstance().get(Calendar.YEAR);
			for (int i = 0; i < CC_NUMBER_OF_YEARS; i++) {
				yearList[i] = "" + (startYear + i);
			}
			spinnerYear = (Spinner)findViewById(R.id.year);
			ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_spinner_item, yearList);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerYear.setAdapter(adapter);
			spinnerYear.setOnItemSelectedListener(yearSelected());
			spinnerYear.setSelection(0, true);

			spinnerMonth = (Spinner)findViewById(R.id.month);
			// The same R.array.month resource backs monthSelected, so spinner positions line up
			// with its lookup.
			ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, R.array.month, R.layout.simple_spinner_item);
			adapter2.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinnerMonth.setAdapter(adapter2);
			spinnerMonth.setOnItemSelectedListener(monthSelected());
			spinnerMonth.setSelection(0, true);

			et_cardName = (EditText) findViewById(R.id.name);
			et_cardName.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					enableConfirmButton();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});

			et_cardNumber = (EditText) findViewById(R.id.card_number);
			et_cardNumber.addTextChangedListener(new TextWatcher() {
				// Last text seen by this watcher; comparing lengths with it tells typing, where
				// the text is longer, from deleting.
				private String current = "";

				@Override
				public void afterTextChanged(Editable s) {
					// Recomputes the CVV length from the first character on each change. For
					// example, a number starting with 3 moves the limit from 3 to 4, and a later
					// first digit 4 or 5 moves it back to 3. An emptied field keeps the last
					// length.
					String currentString = s.toString();
					if (!TextUtils.isEmpty(currentString)) {
						int currentConfirmationLenghtCandidate = confirmationLenght(currentString);

						if (currentConfirmationLenght != currentConfirmationLenghtCandidate) {
							currentConfirmationLenght = currentConfirmationLenghtCandidate;
							confirmationConfigure();
						}
					}
				}
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					enableConfirmButton();

					String input = s.toString();
					if (!input.equals(current)) {
						if (current.length() < input.length()) { // user is adding numbers and not deleting them, auto insert spaces 
							// The watcher removes itself around setText so the reformatted text
							// does not re-enter this method, and current is updated first so the
							// next call sees no change. The cursor is then put at the end of the
							// formatted text.
							et_cardNumber.removeTextChangedListener(this);
							String formatedCcNumber = PayUtils.getCcNumberFormatWhileTyping(input);
							current = formatedCcNumber;
							et_cardNumber.setText(formatedCcNumber);
							et_cardNumber.setSelection(formatedCcNumber.length());
							et_cardNumber.addTextChangedListener(this);
						} else {
							// On deletion the text is kept as typed, so spaces are not re-inserted
							// until the next addition.
							current = input;
						}
					}
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			});

			et_cvv = (EditText) findViewById(R.id.cvv);
			et_cvv.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					enableConfirmButton();
				}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
				@Override
				public void afterTextChanged(Editable s) {}
			});
		}
	}

	/**
	 * Maps the first character to a CVV length: 3 gives 4, 4 or 5 give 3, and any other digit or a
	 * non-digit keeps the default of 3. The caller checks for empty text first, because
	 * substring(0, 1) would throw on an empty string.
	 */
	private int confirmationLenght(String currentString) {
		int confirmationLenght = 3;		
		String idCurrentRightmostDigit = currentString.substring(0, 1);

		try {
			int currentRightmostDigit = Integer.parseInt(idCurrentRightmostDigit);

			switch (currentRightmostDigit) {
				case DIGIT_AMERICANEXPRESS:
					confirmationLenght = 4;
					break;
				case DIGIT_VISA:
				case DIGIT_MASTERCARD:
					confirmationLenght = 3;
					break;
			}
		} catch (NumberFormatException e) {
			// a non-numeric first character keeps the default length
		}
				
		return confirmationLenght;
	}

	private void confirmationConfigure() {
		// The filter array replaces every filter on et_cvv with this single length filter.
		InputFilter a[] = new InputFilter[] { new InputFilter.LengthFilter(currentConfirmationLenght) };
		et_cvv.setFilters(a);
	}

	private OnItemSelectedListener yearSelected() {
		return new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position is used directly as the index into yearList, which fed the adapter.
				year = yearList[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}

	private OnItemSelectedListener monthSelected() {
		return new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				month = getResources().getStringArray(R.array.month)[position];
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}

	/**
	 * Confirm is enabled for MB at once; for CC it needs non-empty number, CVV and name; with no
	 * method chosen it is disabled. The CC branch reads the field views, so it depends on
	 * initCCView having run first.
	 */
	private void enableConfirmButton() {
		if (paymentMethod == PaymentMethod.MB ||
				// CC
				(paymentMethod == PaymentMethod.CC && 
				!TextUtils.isEmpty(et_cardNumber.getText().toString()) && 
				!TextUtils.isEmpty(et_cvv.getText().toString()) &&
				!TextUtils.isEmpty(et_cardName.getText().toString()))){

			confirmBtn.setEnabled(true);
		} else {
			confirmBtn.setEnabled(false);
		}
	}

	@Background
	private void deleteCheckout() {
		try {
			// Any exception is discarded, so a failed delete never blocks the cancel result.
			PTPay.deleteAnonTransaction(getApplicationContext(), externalCheckoutId);
		} catch (Exception e) {
			// ignore if delete gets an error
		}
	}

	/**
	 * On a timeout the user is offered a retry that re-runs this method; any other failure ends
	 * with GENERIC_ERROR and the error_19999 text.
	 */
	@Background
	final void getCheckoutDetails() {
		try {
			checkout = PTPay.getCheckoutIdDetailsAnonymous(getApplicationContext(), externalCheckoutId);

			populate();
		} catch (InterruptedIOException e) {
			Log.d(TAG, "InterruptedIOException: " + e.getMessage());
			showTimeoutAlertWithRetryOption(new Runnable() {
				@Override
				public void run() {
					getCheckoutDetails();
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			setPaymentResultNOK(Error.GENERIC_ERROR, getString(R.string.error_19999));
		}
	}

	@Background
	final void payWithCc() {
		try {
			// Both return URIs are built from the same checkout id, one with status "true" and one
			// with "false", alongside the card data collected in onConfirmClick.
			SuccessfulTransactionObject o = PTPay.payAnonWithCC(getApplicationContext(), 
					externalCheckoutId, 
					checkout.getPayment().getAmount(),
					new AnonCardObject(name, cardNumber, cvv, month, year),
					buildCardsecureCheckoutUri(Boolean.TRUE.toString(), checkout.getId()).toString(),
					buildCardsecureCheckoutUri(Boolean.FALSE.toString(), checkout.getId()).toString());

			// PENDING with a redirect URL opens that URL and finishes, PENDING without one is
			// reported as pending, and any other status is passed to setPaymentResultOK as is.
			if ("PENDING".equals(o.getPayment().getStatus())) {

				Log.d(TAG, "payWithCc: PENDING");

				if (!TextUtils.isEmpty(o.getPayment().getCardsecureUrlRedirect())) {
					// Stored before leaving so computeFrom3ds can rebuild the result when this
					// screen is launched again with FROM_3DS.
					SaveVariablesUtils.storeLastCheckoutDetails3DS(getApplicationContext(), o);

					Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(o.getPayment().getCardsecureUrlRedirect()));
					startActivity(i);
					finish();
				} else {
					setPaymentResultNOK(Error.PENDING_TRANSACTION,getString(R.string.payment_pending));
				}
			} else {
				setPaymentResultOK(o.getPayment().getStatus(), 
						o.getPayment().getAmount(), 
						o.getPayment().getClient() != null ? o.getPayment().getClient().getName() : null,
								o.getPayment().getClient() != null ? o.getPayment().getClient().getNif() : null);
			}
		} catch (InterruptedIOException e) {
			Log.d(TAG, "InterruptedIOException: " + e.getMessage());
			// Timeouts here end the payment with NETWORK_TIMEOUT; they are not offered a retry,
			// unlike in getCheckoutDetails and generateMB.
			setPaymentResultNOK(Error.NETWORK_TIMEOUT, getString(R.string.error_timeout_mov));
		} catch (PayException e) {
			Log.d(TAG, "PayException: " + e.getMessage());
			// The user-facing text comes from the error object carried by the PayException.
			setPaymentResultNOK(Error.GENERIC_ERROR, e.getErrorObj().getErrorMessage(getApplicationContext()));
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			setPaymentResultNOK(Error.GENERIC_ERROR, getString(R.string.error_19999));
		}
	}

	@Background
	final void generateMB() {
		try {
			SuccessfulTransactionObject o = PTPay.payAnonWithMB(getApplicationContext(), externalCheckoutId, checkout.getPayment().getAmount());

			// The buttons are swapped before the reference is shown, so after success only the
			// go-to-app exit remains.
			setGotoAppButton();
			setMBReference(o);

		} catch (InterruptedIOException e) {
			Log.d(TAG, "InterruptedIOException: " + e.getMessage());
			showTimeoutAlertWithRetryOption(new Runnable() {
				@Override
				public void run() {
					generateMB();
				}
			});
		} catch (Exception e) {
			Log.d(TAG, "Exception: " + e.getMessage());
			setPaymentResultNOK(Error.GENERIC_ERROR, getString(R.string.error_19999));
		}
	}

	private Uri buildCardsecureCheckoutUri(String status, String checkoutId) {
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.schema))
		.authority(getString(R.string.schema_cardsecure_host))
		.appendPath(getString(R.string.schema_cardsecure_path))
		.appendQueryParameter(getString(R.string.schema_cardsecure_operation), SchemeOperations.ANONYMOUS.operationName())
		.appendQueryParameter(getString(R.string.schema_cardsecure_status), status)
		.appendQueryParameter(getString(R.string.schema_cardsecure_external_checkoutid), checkoutId);
		Log.d(TAG, "buildCardsecureCheckoutUri -- uri = " + builder.build().toString());
		return builder.build();
	}

	@RunOnUiThread
	private void showCcDialog(BigDecimal amount, String name, String last4, int resId) {
		// Builds the dialog body with the amount and the entered card details; the dialog is shown
		// only when both name and last4 are non-empty, so an empty name shows nothing.
		View v = PayUtilsDialog.fillMathView(this, R.layout.dialog_top_up_cc, amount, "0,00");

		((TextView)v.findViewById(R.id.tv_title_1)).setText(R.string.value_to_pay);
		((ImageView)v.findViewById(R.id.iv_cc)).setImageResource(resId);
		((TextView)v.findViewById(R.id.tv_name)).setText(name);
		((TextView)v.findViewById(R.id.tv_numb)).setText(getString(R.string.visa_prefix) + last4);

		if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(last4)) {
			AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(this);
			builder.setView(v);
			builder.setTitle(R.string.payment_dialog_title_cc);
			builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Confirm blocks method switching before the payment starts; cancel only
					// closes the dialog and leaves the form editable.
					blockPaymentMethodSwitch = true;
					payWithCc();
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// User cancelled the dialog
				}
			});
			builder
			.create()
			.show();
		}
	}

	@RunOnUiThread
	private void showTimeoutAlertWithRetryOption(final Runnable runMe) {
		new MarshmallowAlertDialogBuilder(PayAnonymous.this)
		.setTitle(R.string.dialog_problem_title)
		.setMessage(R.string.dialog_timeout_retry)
		.setPositiveButton(R.string.dialog_yes, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				runMe.run();
			}
		})
		.setNegativeButton(R.string.dialog_cancel, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.create()
		.show();
	}

	/**
	 * Writes an empty string over the stored external checkout id, then passes the callback URLs,
	 * status, amount, name and tax id to PaymentResult and finishes. It dereferences checkout
	 * without a check, so it is only reached once a checkout exists; the amount goes as its
	 * decimal string, e.g. 12.50 gives "12.50".
	 */
	private void setPaymentResultOK(String status, BigDecimal amount, String name, String nif) {
		SaveVariablesUtils.storeExternalCheckoutId(getApplicationContext(), "");
		final Intent i = new Intent(this, PaymentResult.class);
		i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);
		i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM", checkout.getUrlCallbackConfirm());
		i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL", checkout.getUrlCallbackCancel());

		i.putExtra("status",status);
		i.putExtra("amount",amount.toString());
		i.putExtra("NAME",name);
		i.putExtra("NIF",nif);
		startActivity(i);
		finish();
	}

	/**
	 * Same hand-off as setPaymentResultOK, but it carries the message under "description" and
	 * error.getErrorCode() under SDK_ERROR_CODE. Callback URLs are added only when checkout is
	 * loaded, since this also runs after a failed fetch.
	 */
	final void setPaymentResultNOK(Error error, String message) {
		SaveVariablesUtils.storeExternalCheckoutId(getApplicationContext(), "");
		final Intent i = new Intent(PayAnonymous.this, PaymentResult.class);
		i.putExtra("EXTERNAL_PAYMENT_REQUEST", true);

		if (checkout != null) {
			i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CONFIRM", checkout.getUrlCallbackConfirm());
			i.putExtra("pt.sapo.android.pay.INTENT.EXTERNAL_CALLBACK_CANCEL", checkout.getUrlCallbackCancel());
		}

		i.putExtra("description", message);
		i.putExtra("SDK_ERROR_CODE", error.getErrorCode());

		startActivity(i);
		finish();
	}
}
