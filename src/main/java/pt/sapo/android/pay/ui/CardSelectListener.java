/*
 * Handles a tap on a saved card in BuyStep2's horizontal list. It clears the other top-up items,
 * labels the tapped item with the card name and validity, records the card as the selected payment
 * method, scrolls the item fully into view and then notifies BuyStep2.
 */
package pt.sapo.android.pay.ui;

import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.paysdk.jsonobjects.CardObject;

import java.util.Locale;

class CardSelectListener implements View.OnClickListener {

	final BuyStep2 owner;
	private final CardObject.CardElementObject card;
	
	CardSelectListener(BuyStep2 buyStep2, CardObject.CardElementObject card) {
		owner = buyStep2;
		this.card = card;
	}
	
	@Override
	public void onClick(View v) {
		owner.disableTopUpItems();
		// Runs after disableTopUpItems, so the new label is written last and is not cleared by it.
		owner.setTopUpText(v.findViewById(R.id.iv_card_top), new StringBuilder().append(card.getName()).append("  ").append(owner.getString(R.string.pc_val, card.getValdate())).toString());
		// The card type is upper-cased in the root locale. A type with no matching
		// CardsImages constant makes valueOf throw IllegalArgumentException.
		owner.paymentMethodSelected = new PaymentMethodInfo(card.getName(), card.getToken(), CardsImages.valueOf(card.getType().toUpperCase(Locale.ROOT)).getResId(), card.getLast4());
		final int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		// off is how far the item's right edge plus medium padding runs past the screen width. For
		// example, x 900, width 200, padding 16 and a screen of 1080 give off 36, so the list
		// scrolls right by 36 pixels.
		float off = loc[0] + v.getWidth() + owner.getResources().getDimension(R.dimen.padding_size_medium) - owner.dm.widthPixels;
		if (off > 0)
			owner.hs.scrollTo(owner.hs.getScrollX() + (int) off, 0);
		// Called last so that BuyStep2 sees the paymentMethodSelected value that was just stored.
		owner.paymentMethodChanged();
	}
}
