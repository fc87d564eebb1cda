/*
 * Runs the wallet top-up screen: the activity hosts one fragment, and the fragment builds a
 * horizontal strip of payment tiles, one per unexpired card plus multibanco and bank-transfer
 * tiles. Below the strip, a ViewFlipper shows a loading, add-card, error, transfer, multibanco or
 * card form. The amount comes from a gallery of preset values whose last entry opens a free-entry
 * field. A tile click or the initial card load sets methodTypeSelected, which onTopUpClick and
 * topUp later read to choose the top-up call. Session-token failures send the user to Pin, and
 * onActivityResult resumes the interrupted step by request code.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.myenum.SchemeOperations;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.MbObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.SessionStatusType;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.ArrayUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class TopUp extends TopLevelActivity implements TopLevelActivity.OpenDrawerListener {

	private TopUpFragment topUpFragment;

	static String TAG = TopUp.class.getSimpleName();

	@Timestamp
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// A FROM_3DS launch only forwards the card-secure result to Home and finishes, so no
		// fragment is created on that path.
		if (getIntent().getBooleanExtra("FROM_3DS", false)) {
			// The default 919 differs from RESULT_OK, so a missing status is handled as a failure
			// and Home opens without PAYMENT_SUCCESS.
			if (getIntent().getIntExtra("status", 919) == RESULT_OK) {// it is like a payment
																		// success
				startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra(
						"PAYMENT_SUCCESS", true));
			} else {
				startActivity(new Intent(this, Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
			}
			finish();
		} else {
			// The activity keeps this reference so that the click handlers and the drawer callback
			// below can delegate to the fragment.
			topUpFragment = new TopUpFragment();
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.content_frame, topUpFragment).commit();
		}
	}

	/**
	 * Button click handler wired by the view, passing the click to the fragment, which reads the
	 * amount and selected method.
	 */
	public void onTopUpClick(View v) {
		topUpFragment.onTopUpClick();
	}

	/**
	 * Click handler for the reload action shown in the error view, which restarts the card fetch.
	 */
	public void onReloadCards(View v) {
		topUpFragment.onReloadCards();
	}

	/**
	 * Holds all screen state: the fetched cards, the chosen payment method, the amount, and
	 * whether the screen was opened to cover a missing payment amount.
	 */
	public static class TopUpFragment extends Fragment {

		/**
		 * A PayException with this code gets a dedicated message in topUp instead of the server
		 * message.
		 */
		private static final int TOP_UP_ERROR_CODE_70005 = 70005;

		/**
		 * These values are passed to setDisplayedChild, so each one must equal the index of the
		 * matching child in the layout's ViewFlipper.
		 */
		private static final int BOTTOM_VIEW_LOAD = 0;
		private static final int BOTTOM_VIEW_ADD_CARD = 1;
		private static final int BOTTOM_VIEW_ERROR = 2;
		private static final int BOTTOM_VIEW_TRANS = 3;
		private static final int BOTTOM_VIEW_MB_RESULT = 4;
		private static final int BOTTOM_VIEW_CARD_MB = 5;

		/**
		 * Only unexpired cards are kept here, and null means the list has not been fetched yet,
		 * which getData relies on.
		 */
		private CardObject.CardElementObject[] cards;
		private ProgressBar progress;
		private ViewFlipper view_flipper;
		private TextView tv_comission;
		private TextView tv_payment_method;
		/**
		 * Always filled with four entries in onActivityCreated; index 0 is used for card and
		 * multibanco top-ups and index 2 for bank transfer.
		 */
		private List<String> comissions = new ArrayList<String>();
		private LinearLayout ll_hs;
		Button btn_top_up, btn_top_up_buy;
		Button btn_top_up_generate_mb;
		private View ll_comission;
		private View ll_btn;
		private Gallery gallery;
		HorizontalScrollView hs;
		DisplayMetrics dm;
		/**
		 * Preset amounts followed by one "other" label, so the last index always means a
		 * user-typed value and index 0 is the minimum.
		 */
		private String[] galleryAmounts;

		EditText et_value;
		View ll_edit_text;
		private TextView tv_mb_ent;
		private TextView tv_mb_ref;
		private TextView tv_ref;

		/**
		 * Null whenever the bottom view is loading, error or add-card; it is set by the first card
		 * tile, a card tile click, or the unshown tile listeners.
		 */
		PaymentMethodInfo methodTypeSelected = null;

		/**
		 * True when the caller set DO_NOT_GO_TO_DASHBOARD, meaning the screen tops up to finish a
		 * pending payment and returns a result instead of opening Home.
		 */
		private boolean fromPayment = false;
		private String externalCheckoutId;

		private TextView tv_balance;

		private TextView tv_balanceCurrency;
		/**
		 * The amount the pending payment is short of, taken from the "amount" extra and used to
		 * preselect or prefill the amount.
		 */
		private BigDecimal missingValue = BigDecimal.ZERO;
		private BigDecimal amount = BigDecimal.ZERO;
		/**
		 * Selection indicators of all tiles, used to hide every marker before showing one and to
		 * enable or disable them together.
		 */
		private List<View> card_top_up = new ArrayList<View>();
		/**
		 * Id of the last completed top-up, sent to Home as the "id" extra.
		 */
		private String operationId = "";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.top_up, container, false);
			tv_balance = (TextView) v.findViewById(R.id.tv_balance_1);
			tv_balanceCurrency = (TextView) v.findViewById(R.id.tv_balance_currency_1);
			view_flipper = (ViewFlipper) v.findViewById(R.id.view_switcher);
			gallery = (Gallery) v.findViewById(R.id.gallery);
			et_value = (EditText) v.findViewById(R.id.value);
			ll_edit_text = v.findViewById(R.id.ll_edit_text);
			tv_comission = (TextView) v.findViewById(R.id.tv_comission);
			ll_comission = v.findViewById(R.id.ll_comission);
			tv_payment_method = (TextView) v.findViewById(R.id.tv_payment_method);
			hs = (HorizontalScrollView) v.findViewById(R.id.hs);
			ll_hs = (LinearLayout) v.findViewById(R.id.ll_hs);
			ll_btn = v.findViewById(R.id.ll_btn);
			btn_top_up = (Button) v.findViewById(android.R.id.button1);
			btn_top_up_buy = (Button) v.findViewById(R.id.topUpBuyBtn);
			btn_top_up_generate_mb = (Button) v.findViewById(R.id.topUpGenerateMbBtn);

			((TextView) v.findViewById(R.id.tv_ent)).setText(SaveVariablesUtils.getTopUpTransfName());

			tv_ref = ((TextView) v.findViewById(R.id.tv_ref));
			// The same transfer code is also shown in the multibanco view and is refreshed in
			// onStart.
			tv_ref.setText(PayUtils.getTransfCodeFormat(SaveVariablesUtils.getTopUpTransfCode()));

			((TextView) v.findViewById(R.id.tv_amount)).setText(PayUtils.getNibFormat(SaveVariablesUtils
					.getTopUpTransfNib()));
			((TextView) v.findViewById(R.id.tv_iban)).setText(PayUtils.getIbanFormat(SaveVariablesUtils
					.getTopUpTransfIban()));
			tv_mb_ent = (TextView) v.findViewById(R.id.tv_mb_ent);
			tv_mb_ref = (TextView) v.findViewById(R.id.tv_mb_ref);
			tv_mb_ent.setText(getString(R.string.top_up_mb_entity));
			tv_mb_ref.setText(PayUtils.getTransfCodeFormat(SaveVariablesUtils.getTopUpTransfCode()));

			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Tokens are reloaded before any SDK call in this method, such as getCards.
			SaveVariablesUtils.getTokensAgain(getActivity());
			updateBalance();

			dm = new DisplayMetrics();
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			display.getMetrics(dm);

			comissions = new ArrayList<String>();
			String[] comissionsAll = SaveVariablesUtils.getTopUpComissions(getActivity());
			// Any stored list without exactly four entries is replaced by four zero-commission
			// labels, so updateComission(0) and updateComission(2) never go out of range.
			if (comissionsAll == null || comissionsAll.length != 4) {
				comissions.add(getString(R.string.commission_zero));
				comissions.add(getString(R.string.commission_zero));
				comissions.add(getString(R.string.commission_zero));
				comissions.add(getString(R.string.commission_zero));
			} else {
				for (String com : comissionsAll) {
					comissions.add(com);
				}
			}

			// Swaps the plain top-up button for the buy button when topping up to complete a
			// payment.
			fromPayment = getActivity().getIntent().getBooleanExtra("DO_NOT_GO_TO_DASHBOARD",
					false);
			if (fromPayment) {
				btn_top_up_buy.setVisibility(View.VISIBLE);
				btn_top_up.setVisibility(View.GONE);
			}
			externalCheckoutId = getActivity().getIntent().getStringExtra("INTENT.EXTERNAL_CHECKOUT_ID");

			// A missing or unparsable amount extra leaves missingValue at zero, which then always
			// fits the first preset.
			try {
				missingValue = BigDecimalUtils.convertStringToBigDecimal(getActivity().getIntent()
						.getStringExtra("amount"));
			} catch (Exception e) {
				missingValue = BigDecimal.ZERO;
			}
			Log.d(TAG, "onActivityCreated: coming from payment: " + fromPayment + "  min value: "
					+ missingValue.toString());

			// Cards are fetched only in user-only mode or for a confirmed session with a stored
			// card; every other case starts on the add-card tile.
			boolean isConfirmedTPA = SaveVariablesUtils.getModeValue(getActivity()) == Modes.USER_ONLY
					|| SaveVariablesUtils.getUserStatusType() == SessionStatusType.CONFIRMED;
			if (isConfirmedTPA) {
				if (SaveVariablesUtils.hasCc(getActivity())) {
					setTopUpViewToLoadingView();
					getCards();
				} else {
					setTopUpViewToAddCardView();
				}

			} else {
				setTopUpViewToAddCardView();
			}

			try {
				// The stored amounts are one string separated by semicolons; a failure such as a
				// null string falls through to the default list below.
				galleryAmounts = SaveVariablesUtils.getTopUpGlobalAmounts(getActivity()).split(";");
			} catch (Exception e) {
				galleryAmounts = null;
			}
			if (!ArrayUtils.isEmpty(galleryAmounts)) {
				for (int i = 0; i < galleryAmounts.length; i++) {
					galleryAmounts[i] = galleryAmounts[i];
				}
				// Appending the "other" label makes the last position the free-entry choice, e.g.
				// "10;20;50" becomes 10, 20, 50, other.
				galleryAmounts = org.apache.commons.lang3.ArrayUtils.add(galleryAmounts,
						getString(R.string.top_up_other));
			} else {
				// With no presets the minimum becomes "0", and the only real choice is the
				// free-entry field.
				galleryAmounts = new String[] { "0", getString(R.string.top_up_other) };
			}

			((TextView) getView().findViewById(R.id.tv_insert_value)).setText(getString(
					R.string.top_up_insert_value, galleryAmounts[0]));

			gallery.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.gallery_item, galleryAmounts));

			// When covering a payment, the first preset is chosen if it already covers the
			// shortfall; otherwise the field is prefilled with the shortfall and "other" is
			// selected. Example: presets 10, 20, 50 and a shortfall of 35 select index 3.
			if (fromPayment && galleryAmounts != null) {
				try {
					if (BigDecimalUtils.lessOrEqual(missingValue, BigDecimalUtils
							.convertStringToBigDecimal(galleryAmounts[0]))) {
						gallery.setSelection(0);
					} else {
						et_value.setText(BigDecimalUtils.balanceFormat(getActivity(), missingValue));
						gallery.setSelection(galleryAmounts.length - 1);
					}
				} catch (Exception e) {
					gallery.setSelection(0);
				}
			} else {
				gallery.setSelection(0);
			}
			gallery.setOnItemSelectedListener(galleryItemSeleted());
			gallery.setUnselectedAlpha(0.3f);

			// The cursor is hidden because the watcher places it itself on every edit.
			et_value.setCursorVisible(false);
			et_value.addTextChangedListener(editValueChangeText());

			// Flipping between bottom views slides the old view out to the right and the new one
			// in from the left.
			Animation slide_in_left = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.slide_in_left);
			Animation slide_out_right = AnimationUtils.loadAnimation(getActivity(),
					android.R.anim.slide_out_right);
			view_flipper.setInAnimation(slide_in_left);
			view_flipper.setOutAnimation(slide_out_right);
		}

		@Override
		public void onStart() {
			super.onStart();
			Log.v(TAG, "onStart");

			// Balance and transfer references are refreshed on every start, since they may have
			// changed while another screen was in front.
			updateBalance();

			tv_mb_ref.setText(PayUtils.refMbCodeFormat(SaveVariablesUtils.getTopUpTransfCode()));
			tv_ref.setText(PayUtils.getTransfCodeFormat(SaveVariablesUtils.getTopUpTransfCode()));

		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
			if (resultCode == Activity.RESULT_OK) {
				Log.v(TAG, "onActivityResult: OK");
				// Request code 1 comes from Pin after topUp hit a session error, 32 from Pin after
				// getCards did, and 33 from the add-card screen.
				if (1 == requestCode) {
					Log.v(TAG, "onActivityResult: NEW_SESSION_TOKEN");
					getData();
				} else if (32 == requestCode) {
					getCards();
				} else if (33 == requestCode) {
					getCards();
				}
			} else {
				Log.v(TAG, "onActivityResult: error");
			}
		}

		/**
		 * Resumes after a new PIN: cards are fetched if they never loaded; otherwise the
		 * interrupted top-up is retried with the current amount and method.
		 */
		public void getData() {
			if (cards == null) {
				getCards();
			} else {
				topUp();
			}
		}

		private TextWatcher editValueChangeText() {
			// Keeps the typed amount in a decimal-comma form, with the last three characters shown
			// in gray and the cursor kept before the decimal part.
			return new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					int pointPosition = s.toString().indexOf(",");
					int length = s.length();
					// A leading zero with more input is rewritten as the last character dropped
					// plus ",00", e.g. "05" becomes "0,00" with the cursor at 1, before the comma.
					if (length >= 2 && "0".equals(s.toString().substring(0, 1))) {
						String valueEdited = s.toString().substring(0, s.toString().length() - 1) + ",00";
						SpannableString string = new SpannableString(valueEdited);
						string.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length() - 3,
								Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
						string.setSpan(new ForegroundColorSpan(Color.GRAY), string.length() - 3,
								string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (pointPosition == -1) {
							// This setText leaves the watcher attached, so the call runs again on
							// "0,00"; that text has a comma, so the nested call only moves the
							// cursor and stops.
							et_value.setText(string);
							et_value.setSelection(et_value.getText().length() - 3);
						} else {
							et_value.setSelection(Math.max(0, Math.min(pointPosition, et_value.getText().length() - 3)));
						}
					} else {
						SpannableString string = new SpannableString(s);
						// Text of at least three characters is split into a white integer part and
						// a gray last three, e.g. "12,50" gives white "12" and gray ",50".
						if (length >= 3) {
							string.setSpan(new ForegroundColorSpan(Color.WHITE), 0, string.length() - 3,
									Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
							string.setSpan(new ForegroundColorSpan(Color.GRAY), string.length() - 3,
									string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						}
						// The watcher is detached around setText so that replacing the text does
						// not trigger this method again.
						et_value.removeTextChangedListener(this);
						et_value.setText(string);
						et_value.addTextChangedListener(this);

						if (pointPosition == -1) {
							// Without a comma the cursor sits three from the end, clamped at zero,
							// so short input does not give a negative index.
							et_value.setSelection(Math.max(0, et_value.getText().length() - 3));
						} else {
							et_value.setSelection(Math.max(0, Math.min(pointPosition, et_value.getText().length() - 3)));
						}
					}

				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			};
		}

		private AdapterView.OnItemSelectedListener galleryItemSeleted() {
			return new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
					Log.d(TAG, "onItemSelected: " + position);
					// Gallery changes only matter while the card or multibanco form is shown; in
					// that form, picking the last item reveals the free-entry field.
					if (view_flipper.getDisplayedChild() == BOTTOM_VIEW_CARD_MB) {
						updateComission(0);
						if (position == galleryAmounts.length - 1) {
							ll_edit_text.setVisibility(View.VISIBLE);
						} else {
							ll_edit_text.setVisibility(View.GONE);
						}
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					Log.d(TAG, "onNothingSelected: ");
					if (view_flipper.getDisplayedChild() == BOTTOM_VIEW_CARD_MB) {
						updateComission(0);
						ll_edit_text.setVisibility(View.GONE);
					}
				}
			};
		}

		/**
		 * Called when the navigation drawer opens; failures hiding the keyboard are ignored, since
		 * the keyboard is only cosmetic here.
		 */
		final void closeKeyboard(InputMethodManager imm) {
			try {
				imm.hideSoftInputFromWindow(et_value.getWindowToken(), 0);
			} catch (Exception e) {
				// Ignore exceptions if any
			}
		}

		@RunOnUiThread
		private void setTopUpViewToLoadingView() {
			// The strip is rebuilt from scratch, which also empties card_top_up, so no stale
			// indicators stay selectable.
			deleteHsView();
			View v = getActivity().getLayoutInflater().inflate(R.layout.top_up_item_loading_card, null);
			progress = (ProgressBar) v.findViewById(R.id.progress);
			ll_hs.addView(v);
			addMandatoryCards();
			setBottomViewToLoadingView();
		}

		private void setTopUpViewToAddCardView() {
			deleteHsView();
			View v = getActivity().getLayoutInflater().inflate(R.layout.top_up_item_card, null);
			// Only the first tile gets side padding, which keeps the strip's left edge aligned.
			v.setPadding((int) getResources().getDimension(R.dimen.padding_size_medium), 0,
					(int) getResources().getDimension(R.dimen.padding_size_medium), 0);
			((ImageView) v.findViewById(R.id.iv_card)).setImageResource(R.drawable.add_bank_card);
			v.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The add-card screen returns with request code 33, which triggers a card
					// refetch in onActivityResult.
					startActivityForResult(new Intent(getActivity(), pt.sapo.android.pay.ui.CardAdd.class), 33);
				}
			});
			ll_hs.addView(v);
			addMandatoryCards();
			setBottomViewToAddCardView();
		}

		@RunOnUiThread
		private void setTopUpViewToCardView() {
			// An empty list after filtering expired cards is shown the same way as having no card.
			if (cards == null || cards.length == 0) {
				setTopUpViewToAddCardView();
			} else {
				deleteHsView();

				final LayoutInflater inflater = getActivity().getLayoutInflater();

				for (int i = 0; i < cards.length; i++) {
					final CardObject.CardElementObject card = cards[i];
					View v = inflater.inflate(R.layout.top_up_item_card, null);
					if (i == 0) {
						v.setPadding((int) getResources().getDimension(R.dimen.padding_size_medium), 0,
								(int) getResources().getDimension(R.dimen.padding_size_medium), 0);
					}
					final ImageView iv = ((ImageView) v.findViewById(R.id.iv_card));
					card_top_up.add(v.findViewById(R.id.iv_card_top));
					((TextView) v.findViewById(R.id.tv_card_top)).setText("..." + card.getLast4());
					// The card type is upper-cased and matched with valueOf, so it must equal a
					// CardsImages constant name.
					iv.setImageResource(CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResIdTopUp());

					// The first card is preselected, both visually and as methodTypeSelected, so a
					// top-up can be started without tapping a tile.
					if (i == 0) {
						setTopUpText(v.findViewById(R.id.iv_card_top),
								card.getName() + "  " + getString(R.string.pc_val, card.getValdate()));
						methodTypeSelected = new PaymentMethodInfo(card.getName(), card.getToken(),
								CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResId(), card.getLast4());
					}

					v.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							methodTypeSelected = new PaymentMethodInfo(card.getName(), card.getToken(),
									CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResId(),
									card.getLast4());
							setTopUpText(
									v.findViewById(R.id.iv_card_top),
									card.getName() + "  " + getString(R.string.pc_val, card.getValdate()));

							// Tapping a card returns the bottom area to the card form, even from
							// the transfer or multibanco view.
							setBottomViewToCardView();
						}
					});

					ll_hs.addView(v);
				}
				addMandatoryCards();
				setBottomViewToCardView();
			}
		}

		/**
		 * Appends the fixed tiles after the card tiles: multibanco only for a confirmed session
		 * not covering a payment, and bank transfer always.
		 */
		private void addMandatoryCards() {
			final Activity act = getActivity();
			final LayoutInflater inflater = act.getLayoutInflater();

			View v = inflater.inflate(R.layout.top_up_item_card, null);

			SessionStatusType statusType = SaveVariablesUtils.getUserStatusType();

			if (statusType == SessionStatusType.CONFIRMED && !fromPayment) {
				((ImageView) v.findViewById(R.id.iv_card)).setImageResource(R.drawable.topup_card_mb);

				card_top_up.add(v.findViewById(R.id.iv_card_top));

				v.setOnClickListener(new MbClickListener(this));
				ll_hs.addView(v);
			}

			// A fresh view is inflated here because the first one was either already added to the
			// strip or left unused.
			v = inflater.inflate(R.layout.top_up_item_card, null);
			((ImageView) v.findViewById(R.id.iv_card)).setImageResource(R.drawable.topup_card_transfer);

			card_top_up.add(v.findViewById(R.id.iv_card_top));

			v.setOnClickListener(new TransfBankClickListener(this));
			ll_hs.addView(v);
		}

		@RunOnUiThread
		private void deleteHsView() {
			ll_hs.removeAllViews();
			card_top_up.clear();
			// The list is replaced after clearing, so any earlier reference to the old list is
			// left empty.
			card_top_up = new ArrayList<View>();
		}

		private void unselectAllCards() {
			if (card_top_up == null || card_top_up.isEmpty()) {
				return;
			}
			for (View view : card_top_up) {
				view.setVisibility(View.GONE);
			}
		}

		/**
		 * Marks one tile as chosen by hiding every indicator, then showing this one, and sets the
		 * caption under the strip.
		 */
		final void setTopUpText(View v, String text) {
			unselectAllCards();
			v.setVisibility(View.VISIBLE);
			tv_payment_method.setText(text);
		}

		/**
		 * Toggles only the indicator views in card_top_up, not the tiles that carry the click
		 * listeners.
		 */
		final void disableTopUpItems() {
			for (View view : card_top_up) {
				view.setEnabled(false);
			}
		}

		final void enableTopUpItems() {
			for (View view : card_top_up) {
				view.setEnabled(true);
			}
		}

		private void setBottomViewToLoadingView() {
			if (progress != null) {
				progress.setVisibility(View.VISIBLE);
			}
			// Clearing the selection while loading keeps onTopUpClick from using a method that
			// belongs to a previous card list.
			methodTypeSelected = null;
			view_flipper.setDisplayedChild(BOTTOM_VIEW_LOAD);
			ll_comission.setVisibility(View.GONE);
			ll_btn.setVisibility(View.GONE);
		}

		@RunOnUiThread
		private void setBottomViewToErrorLoadingView() {
			if (progress != null) {
				progress.setVisibility(View.GONE);
			}
			methodTypeSelected = null;
			view_flipper.setDisplayedChild(BOTTOM_VIEW_ERROR);
			ll_comission.setVisibility(View.GONE);
			ll_btn.setVisibility(View.GONE);
		}

		private void setBottomViewToAddCardView() {
			methodTypeSelected = null;
			view_flipper.setDisplayedChild(BOTTOM_VIEW_ADD_CARD);
			ll_comission.setVisibility(View.GONE);
			ll_btn.setVisibility(View.GONE);
		}

		final void setBottomViewToTransfView() {
			view_flipper.setDisplayedChild(BOTTOM_VIEW_TRANS);
			// Transfer uses commission index 2 and shows no action buttons, because it only
			// displays account details.
			updateComission(2);
			ll_comission.setVisibility(View.VISIBLE);
			ll_btn.setVisibility(View.GONE);

		}

		final void setBottomViewToMbView() {
			view_flipper.setDisplayedChild(BOTTOM_VIEW_MB_RESULT);
			ll_comission.setVisibility(View.GONE);
			ll_btn.setVisibility(View.GONE);
		}

		final void setBottomViewToCardView() {
			// Switching is skipped when this form is already shown, so the flip animation does not
			// replay on every card tap.
			if (view_flipper.getDisplayedChild() != BOTTOM_VIEW_CARD_MB) {
				view_flipper.setDisplayedChild(BOTTOM_VIEW_CARD_MB);
			}
			// Re-checks the gallery, because the selection may have changed while another bottom
			// view was shown and the listener ignored it.
			if (gallery.getSelectedItemPosition() == galleryAmounts.length - 1) {
				ll_edit_text.setVisibility(View.VISIBLE);
			} else {
				ll_edit_text.setVisibility(View.GONE);
			}
			updateComission(0);
			ll_comission.setVisibility(View.VISIBLE);
			ll_btn.setVisibility(View.VISIBLE);
			btn_top_up_generate_mb.setVisibility(View.GONE);
			if (fromPayment) {
				btn_top_up.setVisibility(View.GONE);
				btn_top_up_buy.setVisibility(View.VISIBLE);
			} else {
				btn_top_up.setVisibility(View.VISIBLE);
				btn_top_up_buy.setVisibility(View.GONE);
				// Here the top-up button copies the enabled state of the hidden
				// generate-multibanco button.
				btn_top_up.setEnabled(btn_top_up_generate_mb.isEnabled());
			}
		}

		/**
		 * Fetches the cards through the SDK, keeps only unexpired ones, and rebuilds the strip;
		 * each failure type leaves the screen in a different state.
		 */
		@Background
		private void getCards() {
			Log.d(TAG, "getCards");

			try {

				final CardObject cardObject = PTPay.getCards(getActivity());

				Log.v(TAG, "getCards: data is valid");

				// Exclude expired cards from the list
				List<CardObject.CardElementObject> aux = new ArrayList<CardObject.CardElementObject>();
				for (int i = 0; i < cardObject.getElements().length; i++) {
					if (!cardObject.getElements()[i].isExpired()) {
						aux.add(cardObject.getElements()[i]);
					}
				}
				cards = aux.toArray(new CardObject.CardElementObject[aux.size()]);

				setTopUpViewToCardView();

			} catch (InterruptedIOException e) {
				// A timeout rebuilds the strip as loading and then switches the bottom area to the
				// error view, where the reload action retries.
				setTopUpViewToLoadingView();
				setBottomViewToErrorLoadingView();
				Log.w(TAG, "getCards: not valid: reason: timeout");
				error(getString(R.string.error_timeout));
			} catch (SessionTokenException e) {

				Log.w(TAG, "getCards: not valid: reason: pin");
				// Pin returns with request code 32, and onActivityResult then refetches the cards.
				startActivityForResult(new Intent(getActivity(), Pin.class).putExtra(
						"DO_NOT_GO_TO_DASHBOARD", true), 32);

			} catch (PayException e) {
				setBottomViewToErrorLoadingView();

				Log.w(TAG, "getCards: not valid: reason: default");

				if (e != null) {
					GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getActivity().getFragmentManager(),
							GeneralDialog.class.getSimpleName());
				} else {
					Log.w(TAG, "getCards: not valid: reason: default 222");
				}

			} catch (Exception e) {
				setBottomViewToErrorLoadingView();
				Log.e(TAG, "Exception: trying to get cards list: ", e);

			}
		}

		/**
		 * Performs the top-up for the selected method with the amount set by onTopUpClick, and the
		 * button stays disabled until the finally block.
		 */
		@Background
		final void topUp() {
			Log.d(TAG, "topUp");

			btn_top_up.setEnabled(false);
			try {
				SuccessfulTransactionObject.Payment payment = null;

				if (methodTypeSelected.getPaymentMethod() == PaymentMethod.CC) {
					// The card call gets two return addresses that differ only in the status
					// parameter, true or false.
					payment = MyPtPay.topUpWithCc(getActivity(),
							methodTypeSelected.getCardToken(), amount,
							buildCardsecureCheckoutUri(Boolean.TRUE.toString()).toString(),
							buildCardsecureCheckoutUri(Boolean.FALSE.toString()).toString());

					// A pending card payment with a redirect address needs 3-D Secure in the
					// browser, so the flow ends here and resumes when the app is opened again.
					if ("PENDING".equals(payment.getStatus())
							&& !TextUtils.isEmpty(payment.getCardsecureUrlRedirect())) {
						goTo3ds(payment);
						return; // the payment continues outside the application
					}
				} else if (methodTypeSelected.getPaymentMethod() == PaymentMethod.SEPA) {
					payment = MyPtPay.topUpWithSepa(getActivity(), methodTypeSelected.getSepaToken(), amount);
				} else if (methodTypeSelected.getPaymentMethod() == PaymentMethod.MB) {
					payment = MyPtPay.topUpWithMb(getActivity(), amount);
				}

				// if we got here we may go to home
				Log.v(TAG, "topUp: is valid");

				MbObject mb = payment.getMb();
				// Only a result without multibanco data counts as finished; the id is stored
				// before goingTo sends it on to Home.
				if (mb == null) {
					operationId = payment.getId();
					goingTo();
				} else {
					Log.w(TAG, "topUp: this should not happen");
				}
			} catch (InterruptedIOException e) {
				Log.w(TAG, "topUp: not valid: reason: timeout");
				error(getString(R.string.error_timeout_mov));
			} catch (SessionTokenException e) {

				Log.w(TAG, "topUp: not valid: reason: pin");
				// Pin returns with request code 1, and getData then retries this top-up.
				startActivityForResult(new Intent(getActivity(), Pin.class).putExtra(
						"DO_NOT_GO_TO_DASHBOARD", true), 1);

			} catch (PayException e) {

				Log.w(TAG, "topUp: not valid: reason: default");
				if (e.getErrorObj().getCode() == TOP_UP_ERROR_CODE_70005) {
					GeneralDialog.newInstance(R.string.top_up_70005, e.getErrorObj()).show(
							getActivity().getFragmentManager(), GeneralDialog.class.getSimpleName());
				} else {
					GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(
							getActivity().getFragmentManager(), GeneralDialog.class.getSimpleName());
				}

			} catch (Exception e) {
				Log.e(TAG, "topUp: Exception: trying to top Up", e);
			} finally {
				btn_top_up.setEnabled(true);
			}
		}

		/**
		 * Builds the app-scheme address from string resources; the operation is CHECKOUT_AND_TOPUP
		 * when covering a payment, otherwise TOPUP, and a missing checkout id is sent as an empty
		 * value.
		 */
		private Uri buildCardsecureCheckoutUri(String status) {
			Uri.Builder builder = new Uri.Builder();

			builder.scheme(getString(R.string.schema))
					.authority(getString(R.string.schema_cardsecure_host))
					.appendPath(getString(R.string.schema_cardsecure_path))
					.appendQueryParameter(
							getString(R.string.schema_cardsecure_operation),
							fromPayment ? SchemeOperations.CHECKOUT_AND_TOPUP.operationName()
									: SchemeOperations.TOPUP.operationName())
					.appendQueryParameter(getString(R.string.schema_cardsecure_status), status)
					.appendQueryParameter(
							getString(R.string.schema_cardsecure_external_checkoutid),
							!TextUtils.isEmpty(externalCheckoutId) ? externalCheckoutId : "");

			Log.d(TAG, "buildCardsecureCheckoutUri -- uri = " + builder.build().toString());
			return builder.build();
		}

		@RunOnUiThread
		private void goTo3ds(SuccessfulTransactionObject.Payment payment) {
			Log.d(TAG, "goTo3ds");

			// ACTION_VIEW hands the card-secure address to whatever app handles it, usually the
			// browser.
			Intent i = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(payment.getCardsecureUrlRedirect()));
			startActivity(i);
		}

		@RunOnUiThread
		private void updateBalance() {
			tv_balanceCurrency.setText(getString(R.string.currency_eur));
			// Shows the last balance cached in PayApp; no request is made here.
			tv_balance.setText(BigDecimalUtils.balanceFormat(getActivity(),
					PayApp.INSTANCE.getBalanceValueLast()));
		}

		@RunOnUiThread
		private void showCcDialog(BigDecimal valueBd, String name, String last4, int resId) {
			View v = PayUtilsDialog.fillMathView(getActivity(), R.layout.dialog_top_up_cc, valueBd, tv_comission
					.getText().toString());
			((ImageView) v.findViewById(R.id.iv_cc)).setImageResource(resId);
			((TextView) v.findViewById(R.id.tv_name)).setText(name);
			((TextView) v.findViewById(R.id.tv_numb)).setText(getString(R.string.visa_prefix) + last4);

			// A card without a name or last four digits gets no dialog, so nothing happens on the
			// click.
			if (TextUtils.isEmpty(name) || TextUtils.isEmpty(last4)) {
				return;
			}

			AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(getActivity());
			builder.setView(v);
			builder.setTitle(R.string.top_up_dialog_title_cc);

			builder.setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					topUp();
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, null);

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		/**
		 * Shows a one-button problem dialog; this overload takes a string resource id, and the one
		 * below takes ready text.
		 */
		@RunOnUiThread
		void error(int msg) {
			AlertDialog.Builder alert_dialog = new MarshmallowAlertDialogBuilder(getActivity());

			alert_dialog.setTitle(R.string.dialog_problem_title);
			alert_dialog.setMessage(msg);

			alert_dialog.setPositiveButton(getString(R.string.dialog_ok), null);

			alert_dialog.create().show();
		}

		@RunOnUiThread
		private void error(String msg) {
			AlertDialog.Builder alert_dialog = new MarshmallowAlertDialogBuilder(getActivity());

			alert_dialog.setTitle(R.string.dialog_problem_title);
			alert_dialog.setMessage(msg);

			alert_dialog.setPositiveButton(getString(R.string.dialog_ok), null);

			alert_dialog.create().show();
		}

		public void onTopUpClick() {
			// Registration and email flags block any top-up before the amount is even read.
			if (PayConstants.incompleteRegistrationError) {
				error(R.string.incomplete_registration_error);
			} else if (PayConstants.emailNotValidError) {
				error(R.string.email_not_valid_error);
			} else {

				int pos = gallery.getSelectedItemPosition();
				try {
					// Case: other value
					if (pos == galleryAmounts.length - 1) {
						String s = et_value.getText().toString();
						Log.w(TAG, "onTopUpClick: " + s + "end");
						if (TextUtils.isEmpty(s)) {
							error(getString(R.string.top_up_error));
							return;
						}
						amount = BigDecimalUtils.convertStringToBigDecimal(s);
						if (BigDecimalUtils.less(amount, BigDecimalUtils
								.convertStringToBigDecimal(galleryAmounts[0]))) {
							error(getString(R.string.top_up_error));
							return;
						}
						try {
							if (BigDecimalUtils.greater(amount, BigDecimalUtils
									.convertStringToBigDecimal(SaveVariablesUtils
											.getMaxValue(getActivity())))) {

								error(getString(R.string.error_40012)
										+ getString(
												R.string.max_value,
												BigDecimalUtils.balanceFormat(getActivity(), SaveVariablesUtils
														.getMaxValue(getActivity()),
														getString(R.string.currency_eur))));
								return;
							}
						} catch (Exception e) {
							Log.w(TAG, "cannot compare values", e);
							error(getString(R.string.error_40012)
									+ getString(
											R.string.max_value,
											BigDecimalUtils.balanceFormat(getActivity(), SaveVariablesUtils
													.getMaxValue(getActivity()), getString(R.string.currency_eur))));
							return;
						}
					} else {
						// Presets may use a decimal comma, which is swapped for a dot before
						// parsing, e.g. "12,50" becomes 12.50.
						amount = new BigDecimal(galleryAmounts[pos].replace(",", "."));
					}
				} catch (Exception e) {
					Log.w(TAG, "onTopUpClick: ", e);
					error(getString(R.string.request_deny));
					return;
				}

				try {
					// Card top-ups need confirmation first, while multibanco starts right away;
					// any other method does nothing on this click.
					if (methodTypeSelected.getPaymentMethod() == PaymentMethod.CC) {
						showCcDialog(amount, methodTypeSelected.getName(), methodTypeSelected.getLast4(),
								methodTypeSelected.getResId());
					} else if (methodTypeSelected.getPaymentMethod() == PaymentMethod.MB) {
						topUp();
					}
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		public void onReloadCards() {
			setTopUpViewToLoadingView();
			getCards();
		}

		private void goingTo() {
			if (fromPayment) {
				Log.v(TAG, "goingTo: going to finish");
				// The caller gets RESULT_OK with its own launching intent, so it can resume the
				// payment that needed funds.
				getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
				getActivity().finish();
			} else {
				Log.v(TAG, "goingTo: going to home");
				// CLEAR_TOP brings back an existing Home and drops the screens above it, passing
				// the success flag and operation id.
				startActivity(new Intent(getActivity(), Home.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
						.putExtra("PAYMENT_SUCCESS", true).putExtra("id", operationId));
			}
		}

		/**
		 * A negative index hides the commission row; any other index must be within the four-entry
		 * comissions list.
		 */
		private void updateComission(int position) {
			if (position < 0) {
				ll_comission.setVisibility(View.GONE);
			} else {
				ll_comission.setVisibility(View.VISIBLE);
				tv_comission.setText(comissions.get(position));
			}
		}

	}

	@Override
	public void onOpenDrawerClick() {
		// Hides the soft keyboard from the amount field when the navigation drawer opens.
		topUpFragment.closeKeyboard((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
	}
}
