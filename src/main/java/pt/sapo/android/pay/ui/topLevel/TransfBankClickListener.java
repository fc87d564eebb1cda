/*
 * Handles clicks on the bank-transfer item in the payment-method strip. It records bank transfer
 * as the fragment's selected method, labels the item and switches the bottom panel to the transfer
 * view. Strip items are disabled while this runs.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PaymentMethodInfo;
import pt.sapo.android.paysdk.utils.PaymentMethod;

class TransfBankClickListener implements View.OnClickListener {

    final TopUp.TopUpFragment fragment;

    TransfBankClickListener(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
    }

    @Override
    public void onClick(View v) {
        this.fragment.disableTopUpItems();
        this.fragment.methodTypeSelected = new PaymentMethodInfo(this.fragment.getString(R.string.transf_bank), PaymentMethod.TRANSF_BANK);
        this.fragment.setTopUpText(v.findViewById(R.id.iv_card_top), this.fragment.getString(R.string.transf_bank));
        this.fragment.setBottomViewToTransfView();
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        // When the item is cut off, scroll all the way to the end
        if (((location[0] + v.getWidth()) + this.fragment.getResources().getDimension(R.dimen.padding_size_medium)) - this.fragment.dm.widthPixels > 0.0f) {
            // The scroll distance is the strip's right-edge coordinate, not the overflow, and
            // HorizontalScrollView clamps it at the content end.
            this.fragment.hs.smoothScrollBy(this.fragment.hs.getRight(), 0);
        }
        this.fragment.enableTopUpItems();
    }
}
