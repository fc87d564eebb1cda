/*
 * Dialog click handler that finishes the owning BuyStep2 activity for any button.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class FinishListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	FinishListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.finish();
	}
	
}
