/*
 * Handles clicks on the add-card item. It shows an error on the fragment when either of two global
 * flags in PayConstants is set; otherwise it opens the CardAdd activity for a result.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.content.Intent;
import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.CardAdd;
import pt.sapo.android.paysdk.constants.PayConstants;

class CardAddClickListener implements View.OnClickListener {

    final TopUp.TopUpFragment fragment;

    CardAddClickListener(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
    }

    @Override
    public void onClick(View v) {
        // The incomplete-registration flag is checked first, so when both flags are set only its
        // message is shown.
        if (PayConstants.incompleteRegistrationError) {
            this.fragment.error(R.string.incomplete_registration_error);
        } else if (PayConstants.emailNotValidError) {
            this.fragment.error(R.string.email_not_valid_error);
        } else {
            // The result comes back to the fragment's onActivityResult with request code 33.
            this.fragment.startActivityForResult(new Intent(this.fragment.getActivity(), CardAdd.class), 33);
        }
    }
}
