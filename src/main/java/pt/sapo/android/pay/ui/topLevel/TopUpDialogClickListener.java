/*
 * Dialog button listener that starts the fragment's top-up. The dialog and button id are ignored,
 * so any button it is attached to does the same.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.content.DialogInterface;

class TopUpDialogClickListener implements DialogInterface.OnClickListener {

    final TopUp.TopUpFragment fragment;

    TopUpDialogClickListener(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        this.fragment.topUp();
    }
}
