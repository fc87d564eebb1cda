/*
 * Calls that a payment-flow fragment makes on its hosting activity: confirming or cancelling a
 * payment, login and PIN steps, fetching cards and balance, switching fragments and showing
 * dialogs. Calls that take a FragmentHandler report their outcome through its onSuccess or
 * onError. CardsFragment reads the card list with getCards and records the user's choice with
 * setCurrentCardElementObject.
 */
package pt.sapo.android.paysdk.activities.fragments;

import android.content.Intent;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.jsonobjects.CardObject;
import pt.sapo.android.paysdk.utils.PaymentMethod;

/**
 * This interface is to communicate from Fragment to Activity
 * 
 */
public interface FragToActivityInterface {

	public void userConfirmedPaymentWithCC(FragmentHandler fh, boolean rememberCard, String cvv);

	public void userConfirmedPaymentWithWallet(FragmentHandler fh, boolean rememberPayment);

	public void setActivityResult(int resultCode);

	public void returnToApp(int packageNameResId, Intent intent);

	public void setTransactionFragment();
	
	public void setPaymentResult(String paymentState, BigDecimal amount, int verification);

	public void setTransactionFragmentAsCurrent();

	public void setCardsFragment();

	public void userCanceledPayment();

	public void getCreditCards(BigDecimal amount, FragmentHandler fh);
	
	public void getBalance(FragmentHandler fh);

	public void askForLogin(boolean rememberLogin);

	public void askForPin();

	public boolean isUserUniqueIdToReturn();
	
	public void sendPin(String pin, FragmentHandler fh);
	
	public void doLogin(String username, String password, FragmentHandler fh);

	public void showDialog(String title, String message);

	public void showGenericErrorDialog();

	/**
	 * CardsFragment treats a null result as having no cards to list.
	 */
	public CardObject getCards();

	public String getFee(PaymentMethod pm);

	/**
	 * CardsFragment passes null when the wallet is chosen instead of a card.
	 */
	public void setCurrentCardElementObject(CardObject.CardElementObject cardElementObject);

	public CardObject.CardElementObject getCurrentCardElementObject();

	public void goToWebsite(String hostname, String path, String data, boolean ssl);
}
