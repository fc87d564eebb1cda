/*
 * Formats the custom amount field as money while the user types. On each length change it detaches
 * itself, replaces the text with PayUtils' formatted version and puts the cursor at the end. It
 * then colours the text to flag amounts over the stored maximum and enables the three action
 * buttons only for amounts above zero. lastInput holds the last text this watcher saw or wrote, so
 * it can tell edits apart from its own rewrite.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.text.Editable;
import android.text.TextWatcher;

import java.math.BigDecimal;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

class MoneyTextWatcher implements TextWatcher {

    final TopUp.TopUpFragment fragment;
    /**
     * Starts empty. After each reformat it holds the formatted string, which is what the field
     * shows.
     */
    private String lastInput;

    MoneyTextWatcher(TopUp.TopUpFragment topUpFragment) {
        this.fragment = topUpFragment;
        this.lastInput = "";
    }

    @Override
    public void onTextChanged(CharSequence typingCharSeq, int start, int before, int count) {
        String actualInput = typingCharSeq.toString();
        // If the text equals what was last recorded, nothing has changed, so the event is ignored.
        if (actualInput.equals(this.lastInput)) {
            return;
        }
        this.fragment.et_value.setCursorVisible(true);
        // Only a change in length triggers reformatting. A same-length replacement falls to the
        // else branch.
        if (this.lastInput.length() != typingCharSeq.length()) {
            // Detach while rewriting the text so setText does not re-enter this watcher
            this.fragment.et_value.removeTextChangedListener(this);
            String newstr = PayUtils.getMoneyFormatWhileTyping(this.fragment.getActivity(),
                    typingCharSeq.toString(), typingCharSeq.toString().length() > this.lastInput.length());
            // Recording the formatted string means the next event is compared against the
            // displayed text, not the raw keystrokes.
            this.lastInput = newstr;
            this.fragment.et_value.setText(newstr);
            // The cursor is moved to the end so further typing appends to the formatted value.
            this.fragment.et_value.setSelection(newstr.length());
            this.fragment.et_value.addTextChangedListener(this);
            try {
                // Highlight the value when it exceeds the allowed maximum
                if (BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(newstr), BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getMaxValue(this.fragment.getActivity())))) {
                    this.fragment.et_value.setTextColor(this.fragment.getResources().getColor(R.color.colour_30));
                } else {
                    this.fragment.et_value.setTextColor(this.fragment.getResources().getColor(R.color.colour_2));
                }
            } catch (Exception e) {
                this.fragment.et_value.setTextColor(this.fragment.getResources().getColor(R.color.colour_2));
            }
            try {
                // Example: a formatted value of zero gives false and disables all three buttons,
                // while any positive amount enables them.
                boolean buttonEnabled = BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(newstr), BigDecimal.ZERO);
                this.fragment.btn_top_up_buy.setEnabled(buttonEnabled);
                this.fragment.btn_top_up.setEnabled(buttonEnabled);
                this.fragment.btn_top_up_generate_mb.setEnabled(buttonEnabled);
            } catch (Exception e2) {
                Log.v(TopUp.TAG, "editValueChangeText: ", e2);
                this.fragment.btn_top_up_buy.setEnabled(true);
                this.fragment.btn_top_up.setEnabled(true);
                this.fragment.btn_top_up_generate_mb.setEnabled(true);
            }
        } else {
            // The text is recorded as-is, so a same-length edit is not reformatted.
            this.lastInput = typingCharSeq.toString();
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
}
