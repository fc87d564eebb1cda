/*
 * Opens the CardAdd screen from BuyStep2 on tap, marking the launch with from_buy_step2 and
 * request code 33, which BuyStep2's activity result handling receives.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.view.View;

class AddCardListener implements View.OnClickListener {

	final BuyStep2 owner;
	
	AddCardListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(View v) {
		owner.startActivityForResult(new Intent(owner.getApplicationContext(), CardAdd.class).putExtra("from_buy_step2", true), 33);
	}
}
