/*
 * Handles clicks on one saved card in the horizontal payment-method strip. Between disabling and
 * re-enabling the strip items, it does four things: it labels the item with the card name and
 * validity, records the card as the fragment's selected method, switches the bottom panel to the
 * card view, and scrolls the strip when the item is cut off at the right edge. The fragment fields
 * methodTypeSelected, dm and hs are shared with the other method listeners.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.paysdk.jsonobjects.CardObject;

import java.util.Locale;

class CardClickListener implements View.OnClickListener {

    final TopUp.TopUpFragment fragment;
    private final CardObject.CardElementObject card;

    CardClickListener(TopUp.TopUpFragment topUpFragment, CardObject.CardElementObject cardElement) {
        this.fragment = topUpFragment;
        this.card = cardElement;
    }

    @Override
    public void onClick(View v) {
        this.fragment.disableTopUpItems();
        // The label is the card name, two spaces, then the pc_val string formatted with the
        // validity date.
        this.fragment.setTopUpText(
                v.findViewById(R.id.iv_card_top),
                new StringBuilder(
                        String.valueOf(card.getName())
                ).append("  ").append(this.fragment.getString(R.string.pc_val, card.getValdate()
        )).toString());
        // Locale.ROOT keeps the upper-casing independent of the device language. Enum.valueOf
        // throws IllegalArgumentException for a card type with no CardsImages constant.
        this.fragment.methodTypeSelected = new PaymentMethodInfo(this.card.getName(), this.card.getToken(), CardsImages.valueOf(this.card.getType().toUpperCase(Locale.ROOT)).getResId(), this.card.getLast4());
        this.fragment.setBottomViewToCardView();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Scroll so the selected item is fully visible on screen
        float toScroll = (location[0] + v.getWidth()) + this.fragment.getResources().getDimension(R.dimen.padding_size_medium) - this.fragment.dm.widthPixels;
        // Example: item at x=900, width 200, padding 16, screen width 1080 gives 900+200+16-1080 =
        // 36, so the strip scrolls 36 px right. A zero or negative result means the item already
        // fits, and nothing scrolls.
        if (toScroll > 0.0f) {
            this.fragment.hs.smoothScrollBy((int) toScroll, 0);
        }
        this.fragment.enableTopUpItems();
    }
}
