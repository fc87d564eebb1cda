/*
 * Dialog click handler that calls BuyStep2.confirm with a null argument for any button id.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class ConfirmListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	ConfirmListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		owner.confirm(null);
	}
}
