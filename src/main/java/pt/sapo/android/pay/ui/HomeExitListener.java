/*
 * Dialog click handler that closes BuyStep2 and, when the activity was started with FROM_3DS set,
 * first opens Home.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.content.Intent;

import pt.sapo.android.pay.ui.topLevel.Home;

class HomeExitListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	HomeExitListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		// A missing extra reads as false, so in that case BuyStep2 only finishes and no Home
		// screen is started.
		if (owner.getIntent().getBooleanExtra("FROM_3DS", false))
			owner.startActivity(new Intent(owner.getApplicationContext(), Home.class));
		owner.finish();
	}
	
}
