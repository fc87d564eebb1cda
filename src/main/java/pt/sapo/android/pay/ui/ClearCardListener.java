/*
 * Dialog click handler that drops BuyStep2's just-added card and anonymous card object, and
 * rebuilds the card list when a card had just been added.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class ClearCardListener implements DialogInterface.OnClickListener {

	final BuyStep2 owner;
	
	ClearCardListener(BuyStep2 buyStep2) {
		owner = buyStep2;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (owner.cardJustAdded != null){
			// Cleared before setHorizontalScroll and getCards run, so both of them see no
			// just-added card.
			owner.cardJustAdded = null;
			owner.setHorizontalScroll();
			owner.getCards();
		}
		owner.cardJustAdded = null;
		owner.anonCardObject = null;
	}
}
