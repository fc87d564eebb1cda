/*
 * Collects a payment card's number, expiry month and year, security code and holder name, checks
 * them on the device and submits them to register the card. While the user types, the card number
 * is reformatted, and its first digit sets the security code's maximum length: 4 when it starts
 * with 3, otherwise 3. onAddClick applies the checks in a fixed order and then calls addCard.
 * addCard either finishes with RESULT_OK or opens a 3-D Secure web view under request code 1337. A
 * session-token failure sends the user to the Pin screen under request code 1 or 32, and
 * onActivityResult repeats the matching call once that screen returns RESULT_OK.
 */
package pt.sapo.android.pay.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.fragment.CardsFragment;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.webview.AddCardWebViewActivity;
import pt.sapo.android.pay.ui.webview.WebView3DSResultObject;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.CardVerificationStatus;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.CardValidationObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class CardAdd extends PayActivity {

	private static String TAG = CardAdd.class.getSimpleName();

	/**
	 * First digits of the card number that confirmationLenght compares against. Only
	 * DIGIT_AMERICANEXPRESS changes the result, to a 4-digit code.
	 */
	private static final int DIGIT_VISA = 4;
	private static final int DIGIT_MASTERCARD = 5;
	private static final int DIGIT_AMERICANEXPRESS = 3;

	/**
	 * Number of years the expiry spinner offers, counting from the current year.
	 */
	private static final int CC_NUMBER_OF_YEARS = 10;

	/**
	 * onAddClick and the spinner listeners fill these fields, and addCard reads them. A rerun of
	 * addCard after PIN entry therefore reuses the values first typed.
	 */
	private String cardNumber;
	private String month;
	private String year;
	private String name;
	private String cvv;

	private String[] yearList = new String[CC_NUMBER_OF_YEARS];
	/**
	 * Set by addCard from the server response; getCardVerify reads its token.
	 */
	private CardObject.CardElementObject card;
	private Spinner spinnerYear;
	private Spinner spinnerMonth;
	private EditText et_cardNumber;
	private EditText et_cvv;
	/**
	 * Starts at 3 to match confirmationLenght's default. afterTextChanged updates it, and
	 * onAddClick demands a code of exactly this length.
	 */
	private int currentConfirmationLenght = 3;
	private boolean fromBuyStep2;
	private SapoAnalytics sapoAnalytics;
	private Tracker tracker;
	private ProgressBar toolbarSpinner;

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_add);

		sapoAnalytics = SapoAnalytics.getInstance(this);
		tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Assumes the toolbar's first child is a ProgressBar; startProgress and stopProgress
		// toggle that view.
		toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		fromBuyStep2 = getIntent().getBooleanExtra("from_buy_step2", false);

		// For a current year Y the list holds the strings Y, Y+1 … Y+9.
		int y = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 0; i < CC_NUMBER_OF_YEARS; i++) {
			yearList[i] = "" + (y + i);
		}
		spinnerYear = (Spinner) findViewById(R.id.year);

		ArrayAdapter<String> adapterYears = new ArrayAdapter<>(this, R.layout.simple_spinner_item, yearList);
		adapterYears.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinnerYear.setAdapter(adapterYears);
		spinnerYear.setOnItemSelectedListener(yearSelected());
		// year stays null until the listener reports a selection, and onAddClick rejects the form
		// while it is empty.
		spinnerYear.setSelection(0, true);

		spinnerMonth = (Spinner) findViewById(R.id.month);
		ArrayAdapter<CharSequence> adapterMonths = ArrayAdapter.createFromResource(this,
			R.array.month, R.layout.simple_spinner_item);
		adapterMonths.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinnerMonth.setAdapter(adapterMonths);
		spinnerMonth.setOnItemSelectedListener(monthSelected());
		spinnerMonth.setSelection(0, true);

		et_cardNumber = ((EditText) findViewById(R.id.card_number));
		et_cardNumber.addTextChangedListener(new TextWatcher() {

			// Last text this watcher accepted or wrote itself. It lets the watcher recognise the
			// echo of its own setText call.
			private String current = "";

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (!s.toString().equals(current)) {
					// Only growth triggers reformatting. A shorter text is stored as typed, so
					// deleting characters is never undone by the formatter.
					if (current.length() < s.length()) {
						// The watcher is detached around setText so that its own change does not
						// re-enter onTextChanged. The cursor then moves to the end of the
						// formatted text.
						et_cardNumber.removeTextChangedListener(this);
						String formated = PayUtils.getCcNumberFormatWhileTyping(s.toString());
						current = formated;
						et_cardNumber.setText(current);
						et_cardNumber.setSelection(formated.length());
						et_cardNumber.addTextChangedListener(this);
					} else {
						current = s.toString();
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString();
				// The empty-string guard is needed because confirmationLenght reads substring(0,
				// 1), which throws on "". Clearing the field keeps the previous code length.
				if (!TextUtils.isEmpty(text)) {
					int newConfirmationLenght = confirmationLenght(text);
					if (currentConfirmationLenght != newConfirmationLenght) {
						currentConfirmationLenght = newConfirmationLenght;
						confirmationConfigure();
					}
				}
			}
		});

		et_cvv = (EditText) findViewById(R.id.cvv);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}

	@Override
	protected void onStop() {
		super.onStop();
		// Sends the analytics hits queued while the screen was visible.
		sapoAnalytics.dispatch();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private AdapterView.OnItemSelectedListener yearSelected() {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// year is the displayed string itself, for example "Y+2" at position 2.
				year = yearList[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}

	private AdapterView.OnItemSelectedListener monthSelected() {
		return new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// month is the resource string at that position, passed unchanged to addCard.
				month = getResources().getStringArray(R.array.month)[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		};
	}

	/**
	 * Luhn checksum, walking from the rightmost digit and doubling every second one. Example
	 * "79927398713": undoubled 3+7+9+7+9+7=42, doubled 1→2, 8→16→7, 3→6, 2→4, 9→18→9 giving 28,
	 * total 70, so true. Any non-digit returns false at once, and an empty string sums to 0 and
	 * passes.
	 */
	private boolean checkLuhn(String id) {
		boolean result = false;
		int idLength = id.length();
		int idSum = 0;
		String idCurrentRightmostDigit = "";
		int currentProcNum = 0;
		int currentDigit = 0;

		for (int i = idLength - 1; i >= 0; i--) {
			idCurrentRightmostDigit = id.substring(i, i + 1);
			try {
				currentDigit = Integer.parseInt(idCurrentRightmostDigit);
			} catch (NumberFormatException e) {
				return result;
			}

			//Double every second digit, counting from the right-most one.
			if (currentProcNum % 2 != 0) {
				currentDigit *= 2;

				//If doubling the current digit results in a two-digit number,
				//  subtract 9 from the digit to get the collapsed number.
				if (currentDigit > 9) {
					currentDigit -= 9;
				}
			}

			//Store the result of all this in our overall Sum
			currentProcNum++;
			idSum += currentDigit;
		}

		if (idSum % 10 == 0) {
			result = true;
		}

		Log.d(TAG, "checkLuhn: " + result);
		return result;
	}

	/**
	 * Precondition: number is non-empty. A first digit of 3 gives 4. Any other digit, or a
	 * non-digit first character (the parse fails and is ignored), keeps 3.
	 */
	private int confirmationLenght(String number) {
		String idCurrentRightmostDigit = "";
		int currentDigit = 0;
		int confirmationLenght = 3;

		idCurrentRightmostDigit = number.substring(0, 1);
		try {
			currentDigit = Integer.parseInt(idCurrentRightmostDigit);
			switch (currentDigit) {
				case DIGIT_VISA:
					break;
				case DIGIT_MASTERCARD:
					break;
				case DIGIT_AMERICANEXPRESS:
					confirmationLenght = 4;
					break;
			}
		} catch (NumberFormatException e) {
		}

		return confirmationLenght;
	}

	/**
	 * Replaces every filter on the code field with one length limit. Text already entered is not
	 * trimmed here, but onAddClick's exact-length check still rejects it.
	 */
	private void confirmationConfigure() {
		InputFilter[] fArray = new InputFilter[1];
		fArray[0] = new InputFilter.LengthFilter(currentConfirmationLenght);
		et_cvv.setFilters(fArray);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);

		// Cancelled or failed results are ignored, so the form simply stays open.
		if (resultCode == RESULT_OK) {
			Log.v(TAG, "onActivityResult: OK");

			// Code 1 comes back from the Pin screen started by addCard and repeats the submission
			// with the stored fields. Code 32 does the same for getCardVerify.
			if (requestCode == 1) {
				addCard();
			} else if (requestCode == 32) {
				getCardVerify();
			} else if (requestCode == 1337) {
				WebView3DSResultObject result = (WebView3DSResultObject) data.getParcelableExtra("3d_secure_result");

				Log.v(TAG, "REQUEST_CODE_3D_SECURE result: " + result.toString());

				// On success the analytics hit is sent and the screen closes with RESULT_OK.
				// Otherwise showErrorDialog closes it after the user confirms.
				if (result.getResultOk()) {
					PayAnalyticsFacade.sendAddBankCardNormal(tracker);
					setResult(RESULT_OK);
					finish();
				} else {
					showErrorDialog();
				}

			}
		}

	}

	/**
	 * The OK button reports RESULT_OK even though the card was not added, then closes the screen.
	 */
	private void showErrorDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.card_add_dialog_error_title);
		builder.setMessage(R.string.card_add_dialog_error_message);

		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setResult(RESULT_OK);
				dialog.dismiss();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The uuid is the one addCard generated for this submission; the result comes back under
	 * request code 1337.
	 */
	public void open3DSecure(String url, String uuid) {
		Intent intent = new Intent(this, AddCardWebViewActivity.class);
		intent.putExtra("3d_secure_url", url);
		intent.putExtra("3d_secure_uuid", uuid);
		startActivityForResult(intent, 1337);
	}

	/**
	 * Checks run in order: number present, Luhn valid, month and year chosen, code of exact
	 * length, name present. The first failure shows a dialog and stops. Spaces are stripped so
	 * that checkLuhn sees only the typed characters without separators.
	 */
	public void onAddClick(View v) {
		cardNumber = ((EditText) findViewById(R.id.card_number)).getEditableText().toString().replaceAll(" ", "");
		if (TextUtils.isEmpty(cardNumber)) {
			error(R.string.card_number);
		} else if (!checkLuhn(cardNumber)) {
			error(getString(R.string.top_up_problem_not_valid), false);
		} else if (TextUtils.isEmpty(month) || TextUtils.isEmpty(year)) {
			error(R.string.card_date);
		} else {
			cvv = ((EditText) findViewById(R.id.cvv)).getEditableText().toString();
			if (TextUtils.isEmpty(cvv) || cvv.length() != currentConfirmationLenght) {
				error(R.string.card_cvv);
			} else {
				name = ((EditText) findViewById(R.id.name)).getEditableText().toString();
				if (TextUtils.isEmpty(name)) {
					error(R.string.name);
				} else {
					addCard();
				}
			}
		}
	}

	@RunOnUiThread
	private void error(int parameter) {
		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title)
				.setMessage(getString(R.string.problem_no_parameter_my, getString(parameter)))
				.setPositiveButton(getString(R.string.dialog_ok), null).create().show();
	}

	@RunOnUiThread
	private void error(String msg, final boolean toFinish) {
		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title).setMessage(msg)
				.setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (toFinish)
							finish();
					}
				}).create().show();
	}

	@RunOnUiThread
	private void error(final String msg, final ErrorObject e, final boolean toFinish) {

		AlertDialog.Builder b = PayUtilsDialog.generalDialog(this, msg, e);
		b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (toFinish) {
					finish();
				}
			}
		});
		b.create().show();

	}

	@RunOnUiThread
	private void error(final String msg) {
		new MarshmallowAlertDialogBuilder(this).setTitle(R.string.dialog_problem_title).setMessage(msg)
				.setPositiveButton(getString(R.string.dialog_ok), null).create().show();
	}

	@Background
	public void addCard() {
		Log.d(TAG, "addCard");
		try {

			String uuid = UUID.randomUUID().toString();
			Log.v(TAG, "addCard: generated uuid " + uuid);
			card = MyPtPay.addCard(this, uuid, cardNumber, month, year, cvv, name);

			String url3DSecure = this.card.getCardSecureRedirectUrl();

			if (url3DSecure != null) {
				open3DSecure(url3DSecure, uuid);
			} else {
				Log.v(TAG, "addCard: is valid");
				SaveVariablesUtils.storeHasCc(this, true);
				CardVerificationStatus cardStatus = null;

				// An unknown or missing verification status is logged and ends the screen with
				// RESULT_OK.
				try {
					cardStatus = CardVerificationStatus.valueOf(card.getVerification_status().toUpperCase(Locale.ROOT));
				} catch (Exception e) {
					Log.e(TAG, "addCard: card status problem, e");
					setResult(RESULT_OK);
					finish();
				}

				// Both branches send the same analytics hit and finish with RESULT_OK; only the
				// log line differs.
				if (cardStatus == CardVerificationStatus.UNVERIFIED) {
					Log.v(TAG, "addCard: card UNVERIFIED");
					PayAnalyticsFacade.sendAddBankCardNormal(tracker);
					setResult(RESULT_OK);
					finish();
				} else {
					Log.v(TAG, "addCard: card not UNVERIFIED");
					PayAnalyticsFacade.sendAddBankCardNormal(tracker);
					setResult(RESULT_OK);
					finish();
				}
			}
		} catch (final InterruptedIOException e) {
			Log.w(TAG, "addCard: not valid: reason: timeout");
			error(getString(R.string.error_timeout), true);
		} catch (final SessionTokenException e) {
			Log.w(TAG, "addCard: not valid: reason: pin");
			startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
					1);
		} catch (final PayException e) {
			Log.w(TAG, "addCard: not valid: reason: default");
			error(e.getMessage(), e.getErrorObj(), true);
		} catch (IOException e) {
			Log.e(TAG, "IOException ", e);
			error(getString(R.string.error_19999));
		} catch (NullPointerException e) {
			Log.e(TAG, "NullPointerException ", e);
			error(getString(R.string.error_19999));
		} catch (Exception e) {
			Log.e(TAG, "Exception ", e);
			error(getString(R.string.error_19999));
		}
	}

	@Background
	private void getCardVerify() {
		Log.d(TAG, "getCardVerify");
		try {
			CardValidationObject d = MyPtPay.getCardValidation(this, card.getToken(), CardsFragment.buildCardsecureCardUri(this, Boolean.TRUE.toString()).toString(), CardsFragment.buildCardsecureCardUri(this, Boolean.FALSE.toString()).toString());
			Log.v(TAG, "getCardVerify: valid");

			if (d.is3Ds()) {
				Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(d.getAuthentication_url()));
				startActivity(i);
				finish();
			} else if(d.isNot3Ds()) {
				finish();
			} else {
				Log.e(TAG, "getCardVerify: it is not TOKEN neither AUTHENTICATION");
				throw new NullPointerException("type is not TOKEN and AUTHENTICATION");
			}

		} catch (final InterruptedIOException e) {
			Log.w(TAG, "getCardVerify: not valid: reason: timeout");
			error(getString(R.string.error_timeout));
		} catch (final SessionTokenException e) {
			// Request code 32 makes onActivityResult call getCardVerify again after the PIN is
			// entered.
			Log.w(TAG, "getCardVerify: not valid: reason: pin");
			startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
					32);
		} catch (final ResourceNotFoundException e) {
			Log.w(TAG, "getCardVerify: not valid: reason: resource not found");
			// ResourceNotFoundException and other PayExceptions both show the server message in a
			// GeneralDialog, and the screen stays open.
			GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
		} catch (final PayException e) {
			Log.w(TAG, "getCardVerify: not valid: reason: default");
			GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
		} catch (final Exception e) {
			Log.e(TAG, "getCardVerify: Exception: trying to get cards list", e);
			error(getString(R.string.error_19999));
		}
	}

	/**
	 * Shows the progress indicator taken from the toolbar in onCreate; stopProgress hides it again
	 * with GONE.
	 */
	public void startProgress() {
		toolbarSpinner.setVisibility(View.VISIBLE);
	}

	public void stopProgress() {
		toolbarSpinner.setVisibility(View.GONE);
	}

}
