/*
 * When a dialog button is clicked, stores the anonymity choice from a checkbox in BuyStep2 and
 * then calls subscribePf, which runs with that value already set.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.widget.CheckBox;

import pt.sapo.android.paysdk.utils.LoyaltyAnonymus;

class AnonymityListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	private final Object[] views;
	
	AnonymityListener(BuyStep2 buyStep2, Object[] views) {
		owner = buyStep2;
		this.views = views;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// views[1] must be a CheckBox. A checked box stores FALSE and an unchecked box stores
		// TRUE.
		owner.anonymous = (((CheckBox) views[1]).isChecked() ? LoyaltyAnonymus.FALSE : LoyaltyAnonymus.TRUE);
		owner.subscribePf();
	}
}
