/*
 * Handles clicks on the MB item in the payment-method strip. It records MB as the fragment's
 * selected method, labels the item, switches the bottom panel to the MB view and scrolls a partly
 * hidden item into view. The item is disabled for the duration, following the same order as the
 * card listener.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.paysdk.utils.PaymentMethod;

class MbClickListener implements View.OnClickListener {

    final TopUp.TopUpFragment fragment;

    MbClickListener(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
    }

    @Override
    public void onClick(View v) {
        // The strip items are disabled first and re-enabled at the end, so other taps are blocked
        // while the selection is applied.
        this.fragment.disableTopUpItems();
        this.fragment.methodTypeSelected = new PaymentMethodInfo(this.fragment.getString(R.string.mb), PaymentMethod.MB);
        this.fragment.setTopUpText(v.findViewById(R.id.iv_card_top), this.fragment.getString(R.string.mb));
        this.fragment.setBottomViewToMbView();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // Scroll so the selected item is fully visible on screen
        float toScroll = (location[0] + v.getWidth()) + this.fragment.getResources().getDimension(R.dimen.padding_size_medium) - this.fragment.dm.widthPixels;
        // Example: item at x=950, width 180, padding 16, screen width 1080 gives 66, so the strip
        // scrolls 66 px. The cast truncates any fraction.
        if (toScroll > 0.0f) {
            this.fragment.hs.smoothScrollBy((int) toScroll, 0);
        }
        this.fragment.enableTopUpItems();
    }
}
