/*
 * Dialog click handler that calls BuyStep2.exitActivityWithOkResult with false for any button
 * pressed.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class ExitResultListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	ExitResultListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.exitActivityWithOkResult(false);
	}
}
