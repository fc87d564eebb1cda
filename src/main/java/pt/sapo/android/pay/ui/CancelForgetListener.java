/*
 * Dialog click handler that calls BuyStep2.cancelForgetAndFinish for whichever button was pressed.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class CancelForgetListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	CancelForgetListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.cancelForgetAndFinish();
	}
}
