/*
 * Handles a tap on the wallet item in BuyStep2. It clears the other top-up items, selects the
 * named wallet as the payment method, labels the item and then notifies BuyStep2 of the change.
 */
package pt.sapo.android.pay.ui;

import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.paysdk.utils.PaymentMethod;

class WalletSelectListener implements View.OnClickListener {

	final BuyStep2 owner;
	private final String walletName;
	
	WalletSelectListener(BuyStep2 buyStep2, String walletName) {
		owner = buyStep2;
		this.walletName = walletName;
	}
	
	@Override
	public void onClick(View v) {
		owner.disableTopUpItems();
		// The same formatted string is used as the PaymentMethodInfo name and as the item's text,
		// so the two always match.
		owner.paymentMethodSelected = new PaymentMethodInfo(owner.getString(R.string.payment_wallet_selected, walletName), PaymentMethod.WALLET);
		owner.setTopUpText(v.findViewById(R.id.iv_card_top), owner.getString(R.string.payment_wallet_selected, walletName));
		owner.paymentMethodChanged();
	}
}
