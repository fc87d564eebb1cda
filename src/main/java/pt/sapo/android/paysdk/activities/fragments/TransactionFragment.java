/*
 * Shows a payment summary (amount, merchant, balance, fee and chosen payment method) and passes
 * every user decision to the host activity through FragToActivityInterface. onAttach binds the
 * host and reads the arguments, onViewCreated finds the views by tag, and onResume rebuilds the
 * screen, then asks the host for the balance and the credit cards. Those requests answer through
 * FragmentHandler callbacks that update the views. Confirming either opens a card dialog with a
 * fee-inclusive total or goes to userConfirmPayment, whose paymentHandler reports the result back
 * to the host. After a failed card request a Handler retries it every five seconds until a success
 * or onPause.
 */
package pt.sapo.android.paysdk.activities.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicBoolean;

import pt.sapo.android.paysdk.connectivity.Connection;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.CardsImages;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

/**
 * The hosting activity must implement FragToActivityInterface, otherwise onAttach throws.
 */
public class TransactionFragment extends Fragment {

	private static final String TAG = TransactionFragment.class.getSimpleName();
	
	/**
	 * Argument keys: AMOUNT_TO_PAY must hold non-empty decimal text, and PAYMENT_METHOD_INDEX
	 * falls back to 0 when it is absent.
	 */
	public static final String AMOUNT_TO_PAY = "amountToPay";
	public static final String CURRENCY = "currency";
	public static final String MERCHANT_NAME = "merchant_name";
	public static final String PAYMENT_METHOD_INDEX ="payment_method_index";
	
	private FragToActivityInterface fragToActivity; 
	
	private TextView userBalance;
	private TextView userBalanceTitle;
	private TextView amountToPay;
	private TextView paymentMethod;
	private TextView merchant;
	private TextView comission;
	private CheckBox nifNameCheckBox;
	private Button confirmButton;
	private Button cancelButton;
	private ImageView editPaymentMethod;
	private ImageView paymentMethodTypeImage;
	private LinearLayout paymentMethodContainer;
	
	/**
	 * Taken from the host on every resume; when it is non-null it forces the method to CC,
	 * whatever index the arguments hold.
	 */
	private CardObject.CardElementObject currentCardElementObject;
	private PaymentMethod currentPaymentMethod;
	private FragmentHandler paymentHandler;
	
	/**
	 * Parsed from amount in setAmountToPay; getBalance and getCards read it, so they must run
	 * after that call.
	 */
	private BigDecimal amountBigDecimal;
	/**
	 * Stays null until a balance response has at least one element; null counts as unknown.
	 */
	private BigDecimal currentBalanceBigDecimal;
	private String amount;
	private String currency;
	private String merchantName;
	/**
	 * Reset to null when the server returns no cards, so a non-null value always has elements.
	 */
	private CardObject cards;
	private AtomicBoolean hasRunnable = new AtomicBoolean(false);
	/**
	 * Retry delay for the card request, in milliseconds.
	 */
	private static final long CARDS_CHECKER_DELTA = 5000;
	/**
	 * Created with no Looper argument, so it posts to the thread that built the fragment.
	 */
	private Handler cardsCheckerHandler = new Handler();
	private Runnable cardsCheckerRunnable = new Runnable() {
		@Override
		public void run() {
			getCards();	
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(ResourcesUtils.getLayoutID(getActivity(), "fragment_transaction"), container, false);
		return v;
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
        
        // getArguments() must be set before attach, otherwise these reads fail with a
        // NullPointerException.
        this.amount = getArguments().getString(AMOUNT_TO_PAY);
        this.currency = getArguments().getString(CURRENCY);
        this.merchantName = getArguments().getString(MERCHANT_NAME);
        
        // Only the amount is checked; a null or empty currency later falls back to the
        // currency_eur string.
        if(TextUtils.isEmpty(amount)) 
        	throw new IllegalArgumentException("The amount can't be null  nor empty");
    }
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending card retry so it cannot fire while the fragment is paused.
		removeCardsChecker();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Read again on every resume so a card picked on another screen is applied when the user
		// returns.
		currentPaymentMethod = PaymentMethod.get(getArguments().getInt(PAYMENT_METHOD_INDEX, 0));
		currentCardElementObject = fragToActivity.getCurrentCardElementObject();
		if(currentCardElementObject!=null) currentPaymentMethod = PaymentMethod.CC;
		// Order matters: setAmountToPay must fill amountBigDecimal before getBalance and getCards
		// use it. setPaymentMethod already calls setComission, so the fee is set twice.
		setPaymentHandler();
		setPaymentMethod();
		setAmountToPay();
		setComission();
		getBalance();
		getCards();
		setClickListeners();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) 
    {
		// The layout ID is resolved by name and views are found by tag, so a tag missing from the
		// layout gives null here and a NullPointerException later.
		this.userBalance = (TextView) view.findViewWithTag("tv_balance_1");
    	this.userBalanceTitle = (TextView) view.findViewWithTag("tv_balance_title");
    	this.amountToPay = (TextView) view.findViewWithTag("balance_2");
    	this.paymentMethod = (TextView) view.findViewWithTag("tv_payment_method");
    	this.merchant = (TextView) view.findViewWithTag("merchant");
    	this.comission = (TextView) view.findViewWithTag("tv_comission");
    	this.cancelButton =(Button) view.findViewWithTag("cancelBtn");
    	this.confirmButton = (Button) view.findViewWithTag("confirmBtn");
    	this.nifNameCheckBox = (CheckBox) view.findViewWithTag("ctv_nif");
    	this.editPaymentMethod = (ImageView) view.findViewWithTag("iv_payment_method");
    	this.paymentMethodTypeImage = (ImageView) view.findViewWithTag("iv_payment_method_type");
    	this.paymentMethodContainer = (LinearLayout) view.findViewWithTag("ll_payment_method");
    	// merchantName was read in onAttach, which runs before the view is created.
    	this.merchant.setText(this.merchantName); 
    }
    
    private void setCardsChecker() {
    	// Posts a single delayed call; the call goes to getCards, whose error path posts the next
    	// one.
    	if(!hasRunnable.get()) cardsCheckerHandler.postDelayed(cardsCheckerRunnable, CARDS_CHECKER_DELTA);
    }
    
    private void removeCardsChecker() {
    	// Clears both the queued callback and the flag, so a later setCardsChecker can post again.
    	cardsCheckerHandler.removeCallbacks(cardsCheckerRunnable);
    	hasRunnable.set(false);
    }
    
    @SuppressWarnings("deprecation")
	private void setConfirmationDialog(final String creditCardOwnerName, final String last4) {
    	
		// Builds a card dialog whose total depends on the fee text currently shown in comission.
		if (comission != null) {
			final View v = LayoutInflater.from(getActivity()).inflate(ResourcesUtils.getLayoutID(getActivity(), "dialog_top_up_cc"), null);
			final String comissionAux = comission.getText().toString();
			final BigDecimal total; 
			
				((TextView) v.findViewWithTag("tv_commission")).setText(comissionAux);

				// There are three fee forms. A percentage is turned into an amount by
				// BigDecimalUtils.percentageOf, which replaces the text shown in the dialog and is
				// added to the total. Text found inside the commission_zero string leaves the
				// total as the amount. Anything else is parsed as a fixed fee, so an amount of
				// 10.00 with fee text 0.50 gives 10.50.
				if(comissionAux.contains("%")) {
					final BigDecimal comissionValue = BigDecimalUtils.percentageOf(amountBigDecimal, comissionAux);
					((TextView) v.findViewWithTag("tv_commission")).setText(BigDecimalUtils.balanceFormat(getActivity(), comissionValue, TextUtils.isEmpty(currency) ? ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur") : currency));
					total = amountBigDecimal.add(comissionValue);
				}
				else if(ResourcesUtils.getStringResourceByName(getActivity(), "commission_zero").contains(comissionAux))
					total = amountBigDecimal;
				else
					total = amountBigDecimal.add(BigDecimalUtils.convertStringToBigDecimal(comissionAux));

			// The card icon is chosen by mapping the card type through CardsImages to a drawable
			// name.
			if (currentCardElementObject != null)
				((ImageView) v.findViewWithTag("iv_cc")).setImageResource(ResourcesUtils.getDrawableID(getActivity(), CardsImages.get(currentCardElementObject.getType()).getResName()));

			((TextView) v.findViewWithTag("tv_name")).setText(creditCardOwnerName);
			((TextView) v.findViewWithTag("tv_numb")).setText(ResourcesUtils.getStringResourceByName(getActivity(), "visa_prefix") + last4);
			((TextView) v.findViewWithTag("tv_value")).setText(BigDecimalUtils.balanceFormat(getActivity(),amountBigDecimal,TextUtils.isEmpty(currency)? ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur") : currency));
			((TextView) v.findViewWithTag("tv_total")).setText(BigDecimalUtils.balanceFormat(getActivity(), total,TextUtils.isEmpty(currency) ? ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur") : currency));

			// The dialog theme depends on the API level: Holo Light on Ice Cream Sandwich and
			// later, the plain Light theme before that.
			AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(
					new ContextThemeWrapper(getActivity(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? android.R.style.Theme_Holo_Light_DarkActionBar : android.R.style.Theme_Light));

			builder.setView(v);
			builder.setTitle(ResourcesUtils.getStringResourceByName(getActivity(), "payment_with") + " " + ResourcesUtils.getStringResourceByName(getActivity(), "payment_method_cc_single"));
			// Confirm goes through the same checks as a direct confirm; cancel only asks the host
			// to make this fragment current again.
			builder.setPositiveButton(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_confirm"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					userConfirmPayment();
				}
			});
			builder.setNegativeButton(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					fragToActivity.setTransactionFragmentAsCurrent();
				}
			});

			AlertDialog dialog = builder.setCancelable(true).create();
			dialog.show();
		}
    }
    
    private void setPaymentMethod() {
    	// Wallet hides the card icon. CC without a selected card leaves the text and icon
    	// unchanged.
    	if(currentPaymentMethod.equals(PaymentMethod.WALLET)) {
    		this.paymentMethod.setText(ResourcesUtils.getStringResourceByName(getActivity(), "payment_method_wallet_main"));
    		this.paymentMethodTypeImage.setVisibility(View.GONE);
    	}
    	else if(currentPaymentMethod.equals(PaymentMethod.CC)) {
	    	if (currentCardElementObject!=null) {
	    		this.paymentMethod.setText(currentCardElementObject.getName() + " (" + currentCardElementObject.getLast4() + ")");
	    		this.paymentMethodTypeImage.setVisibility(View.VISIBLE);
	    		this.paymentMethodTypeImage.setImageResource(ResourcesUtils.getDrawableID(getActivity(), CardsImages.get(currentCardElementObject.getType()).getResName()));
	    	} 
    	}
    	setComission();
    }
    
    private void setAmountToPay() {
    	// Throws NumberFormatException for text BigDecimal cannot parse; "10.00" works, while a
    	// comma decimal such as "10,00" does not.
    	this.amountBigDecimal = new BigDecimal(amount);
    	amountToPay.setText(BigDecimalUtils.balanceFormat(getActivity(), amountBigDecimal, TextUtils.isEmpty(currency) ? ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur") : currency));
    }
    
    private void setComission() {
    	// The host gives the fee text for the current method; an empty result keeps the previous
    	// text.
    	final String fee = fragToActivity.getFee(currentPaymentMethod);
    	if(!TextUtils.isEmpty(fee)) comission.setText(fee);
    }
    
    private void getBalance() {
    	fragToActivity.getBalance(new FragmentHandler() {
			
			@Override
			public void onSuccess(Object object) {
				BalanceObject ob = (BalanceObject)object;
				// Only the first element's balance is used. Every path, including errors, still
				// ends in determineIfBalanceIsEnough, so the confirm button gets enabled.
				if(ob.getElements()!=null && ob.getElements().length>0) {
					currentBalanceBigDecimal = ob.getElements()[0].getBalance();
					TransactionFragment.this.userBalance.setText(BigDecimalUtils.balanceFormat(getActivity(), currentBalanceBigDecimal, TextUtils.isEmpty(currency) ? ResourcesUtils.getStringResourceByName(getActivity(), "currency_eur") : currency));
					determineIfBalanceIsEnough();
				}
				else {
					determineIfBalanceIsEnough();
				}
			}
			
			@Override
			public void onError(int errorCode) {
				MyLog.d(TAG, "getBalance error");
				determineIfBalanceIsEnough();
			}
		});
    }
    
    private void determineIfBalanceIsEnough() {
		// A balance of 5.00 against an amount of 10.00 compares below zero and shows
		// balance_not_available. A null balance takes the else branch and shows balance_available.
		if (currentBalanceBigDecimal != null && currentBalanceBigDecimal.compareTo(amountBigDecimal) < 0) {
			userBalance.setTextColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_15")));
			userBalanceTitle.setTextColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_15")));
			this.userBalanceTitle.setText(ResourcesUtils.getStringResourceByName(getActivity(), "balance_not_available"));
			
		} else {
			userBalanceTitle.setTextColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_2")));
			this.userBalanceTitle.setText(ResourcesUtils.getStringResourceByName(getActivity(), "balance_available"));
		}
		// With no card selected, an unknown or too low balance turns the button into a top-up; for
		// example a null balance gives dialog_top_up. With a card selected the button always reads
		// confirm.
		if (currentCardElementObject == null) {
			if ((currentBalanceBigDecimal == null || currentBalanceBigDecimal.compareTo(amountBigDecimal) < 0)) {
				confirmButton.setText(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_top_up"));
			}
			else
				confirmButton.setText(ResourcesUtils.getStringResourceByName(getActivity(), "confirm"));
		}
		else
			confirmButton.setText(ResourcesUtils.getStringResourceByName(getActivity(), "confirm"));
		// The button is enabled only once a balance answer or error has arrived.
		confirmButton.setEnabled(true);
    }
    
    private void getCards() {
		// The amount is passed along with the request. A success cancels any pending retry before
		// storing the result.
		fragToActivity.getCreditCards(amountBigDecimal, new FragmentHandler() {
			
			@Override
			public void onSuccess(Object object) {
				removeCardsChecker();
				cards = (CardObject)object;
				if(cards.getElements()!=null && cards.getElements().length>0)
					TransactionFragment.this.editPaymentMethod.setVisibility(View.VISIBLE);
				else {
					// An empty list is treated like no cards. Hiding editPaymentMethod also blocks
					// paymentMethodContainer clicks, since that listener checks its visibility.
					cards = null;
					TransactionFragment.this.editPaymentMethod.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onError(int errorCode) {
				TransactionFragment.this.editPaymentMethod.setVisibility(View.GONE);
				// Schedules a retry; each failure leads to another retry after
				// CARDS_CHECKER_DELTA.
				setCardsChecker();
			}
		});
    }
	
	private void setClickListeners() {
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling also needs a connection; offline, the user only gets the
				// no-connection dialog.
				if(!Connection.isConnected(getActivity())) fragToActivity.showDialog(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"), ResourcesUtils.getStringResourceByName(getActivity(), "no_connection_2"));
				else
					fragToActivity.userCanceledPayment();
			}
		});
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A selected card first goes through the confirmation dialog; every other case
				// goes straight to userConfirmPayment.
				if(currentPaymentMethod.equals(PaymentMethod.CC) && currentCardElementObject!=null)
					setConfirmationDialog(currentCardElementObject.getName(), currentCardElementObject.getLast4());
				else  userConfirmPayment();
			}
		});
		
		paymentMethodContainer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Opens the card picker only when cards were loaded.
				if(editPaymentMethod.getVisibility()==View.VISIBLE)
					fragToActivity.setCardsFragment();
			}
		});
	}
    
    private void userConfirmPayment() {
    	// The branch is chosen by the button label set in determineIfBalanceIsEnough, so the
    	// top-up redirect comes before the connectivity check. CC with no selected card matches no
    	// branch and does nothing.
    	if(confirmButton.getText().toString().equals(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_top_up")))
    		fragToActivity.goToWebsite(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"), ResourcesUtils.getStringResourceByName(getActivity(), "dialog_redirect_to_site"), ResourcesUtils.getStringResourceByName(getActivity(), "wallet_site"), true);
    	else if(!Connection.isConnected(getActivity())) fragToActivity.showDialog(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_problem_title"), ResourcesUtils.getStringResourceByName(getActivity(), "no_connection_2"));
    	else if(currentPaymentMethod.equals(PaymentMethod.WALLET))
			fragToActivity.userConfirmedPaymentWithWallet(paymentHandler, nifNameCheckBox.isChecked());
    	else if(currentPaymentMethod.equals(PaymentMethod.CC) && currentCardElementObject!=null)
			fragToActivity.userConfirmedPaymentWithCC(paymentHandler, nifNameCheckBox.isChecked(), currentCardElementObject.getToken());
    }
    
    private void setPaymentHandler() {
    	paymentHandler = new FragmentHandler() {
			
			@Override
			public void onSuccess(Object object) {
				SuccessfulTransactionObject obj = (SuccessfulTransactionObject)object;
				// A success is reported with -1 as its error code. An error is reported with an
				// empty status, a null amount and the real error code.
				fragToActivity.setPaymentResult(obj.getPayment().getStatus(), obj.getPayment().getAmount(), -1);
			}
			
			@Override
			public void onError(int errorCode) {
				fragToActivity.setPaymentResult("", null, errorCode);
			}
		};
    }
}
