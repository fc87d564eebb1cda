/*
 * Turns a Runnable into a dialog click handler. Any button press runs it synchronously inside
 * onClick.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class RunnableClickListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	private final Runnable runMe;
	
	RunnableClickListener(BuyStep2 buyStep2, Runnable runnable) {
		owner = buyStep2;
		runMe = runnable;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		runMe.run();
	}
}
