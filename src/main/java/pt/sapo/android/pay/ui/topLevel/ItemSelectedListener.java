/*
 * Reacts to selection in the amount spinner by setting which action buttons are enabled and
 * whether the custom-amount field shows. A preset amount always enables the top-up, buy and
 * MB-reference buttons. The last entry instead enables them only when the typed value parses to
 * more than zero, and shows the edit field.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    final TopUp.TopUpFragment fragment;

    ItemSelectedListener(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // Set to false if parsing throws, so an unparsable typed value disables the buttons.
        boolean other_amount = true;
        // The last item is the "other amount" entry, which needs a typed value
        if (pos == parent.getCount() - 1) {
            try {
                // An empty field counts as no amount, so the buttons stay disabled until something
                // is typed.
                if (TextUtils.isEmpty(this.fragment.et_value.getText().toString())) {
                    other_amount = false;
                } else {
                    // The comparison is strict, so a typed zero leaves the buttons disabled.
                    other_amount = BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(this.fragment.et_value.getText().toString()), BigDecimal.ZERO);
                }
            } catch (Exception e) {
                Log.v(TopUp.TAG, "galleryItemSeleted: ", e);
                other_amount = false;
            }
            // The field is shown after the buttons are set, and the method returns early so the
            // preset-amount branch below does not override this state.
            this.fragment.btn_top_up_buy.setEnabled(other_amount);
            this.fragment.btn_top_up.setEnabled(other_amount);
            this.fragment.btn_top_up_generate_mb.setEnabled(other_amount);
            this.fragment.ll_edit_text.setVisibility(View.VISIBLE);
            return;
        }
        // A preset amount needs no input, so all three buttons are enabled, the edit field is
        // hidden and the keyboard is closed.
        this.fragment.btn_top_up_buy.setEnabled(true);
        this.fragment.btn_top_up.setEnabled(true);
        this.fragment.btn_top_up_generate_mb.setEnabled(true);
        this.fragment.ll_edit_text.setVisibility(View.GONE);
        this.fragment.closeKeyboard((InputMethodManager) this.fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
    }

    @Override
    public void onNothingSelected(AdapterView<?> arg0) { }
}
