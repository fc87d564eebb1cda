/*
 * Dialog click handler that calls BuyStep2.unsubscribePf for any button pressed.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class UnsubscribeListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	UnsubscribeListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.unsubscribePf();
	}

}
