/*
 * Shows a dialog that asks for a money amount, and optionally an email, then reformats the amount
 * as the user types and turns the OK button on or off from the value. The static factories put the
 * title, message, initial amount, limits, button label and email flag into the arguments bundle.
 * onCreateDialog reads that bundle, parses the limits into the max and min fields, and builds the
 * AlertDialog. A TextWatcher then keeps lastInput, the text colour and the OK state in step with
 * each edit. On OK the parsed amount and the email go to the host activity, which onAttach
 * requires to implement NoticeDialogListener.
 */
package pt.sapo.android.pay.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class InputPriceDialog extends DialogFragment {

    private static final String TAG = InputPriceDialog.class.getSimpleName();

    /**
     * Text the watcher last wrote or saw; its length is compared with the new text to tell a
     * growing or shrinking edit from one that keeps the length.
     */
    private String lastInput = "";
    /**
     * Original text colour as "#" plus Integer.toHexString of the ARGB int, e.g. 0xDE000000 gives
     * "#de000000", which Color.parseColor reads back to restore the colour after out-of-range
     * highlighting.
     */
    private String defaultEditTextColor;
    /**
     * Upper and lower bounds parsed in onCreateDialog; null means that side is not checked.
     */
    private BigDecimal max = null;
    private BigDecimal min = null;

    /**
     * Assigned in onAttach and called from the OK button's click handler.
     */
    NoticeDialogListener mListener;

	/* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        /**
         * mEmail is null when the email field is hidden.
         */
        void onDialogPositiveClick(BigDecimal mPrice, @Nullable String mEmail);
    }

    /**
     * The cast fails at attach time when the host activity does not implement
     * NoticeDialogListener, and the rethrown exception names that activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * No AMOUNT_MAX, AMOUNT_MIN or SHOW_EMAIL_FIELD keys are set, so getString returns null for
     * both limits and the email field stays hidden.
     */
    public static InputPriceDialog newInstance(int title, int messageId, String
            originalWalletAmount, int btnPositive) {
        InputPriceDialog frag = new InputPriceDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE_ID", messageId);
        args.putString("amount", originalWalletAmount);
        args.putInt("BTN_POSITIVE", btnPositive);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Adds only an upper limit; the minimum key is absent and the email field stays hidden.
     */
    public static InputPriceDialog newInstance(int title, int messageId, String
            originalWalletAmount, String amountLimit, int btnPositive) {
        InputPriceDialog frag = new InputPriceDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE_ID", messageId);
        args.putString("amount", originalWalletAmount);
        args.putString("AMOUNT_MAX", amountLimit);
        args.putInt("BTN_POSITIVE", btnPositive);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Same as the upper-limit factory, plus the flag that shows the email field.
     */
    public static InputPriceDialog newInstance(int title, int messageId, String
            originalWalletAmount, String amountLimit, int btnPositive, boolean showEmailField) {
        InputPriceDialog frag = new InputPriceDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE_ID", messageId);
        args.putString("amount", originalWalletAmount);
        args.putString("AMOUNT_MAX", amountLimit);
        args.putInt("BTN_POSITIVE", btnPositive);
        args.putBoolean("SHOW_EMAIL_FIELD", showEmailField);
        frag.setArguments(args);

        return frag;
    }

    /**
     * Sets both limits; SHOW_EMAIL_FIELD is absent, so getBoolean returns false and no email is
     * asked for.
     */
    public static InputPriceDialog newInstance(int title, int messageId, String
            originalWalletAmount, String amountLimitMax, String amountLimitMin, int btnPositive) {
        InputPriceDialog frag = new InputPriceDialog();
        Bundle args = new Bundle();
        args.putInt("TITLE", title);
        args.putInt("MESSAGE_ID", messageId);
        args.putString("amount", originalWalletAmount);
        args.putString("AMOUNT_MAX", amountLimitMax);
        args.putString("AMOUNT_MIN", amountLimitMin);
        args.putInt("BTN_POSITIVE", btnPositive);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        //Inflate dialog layout
        View v = getActivity().getLayoutInflater().inflate(R.layout.edit_price, null);

        // -1 is the value returned when the key is absent, and in that case the layout's own text
        // is left as it is.
        int resId = getArguments().getInt("MESSAGE_ID", -1);
        if (resId != -1) {
            ((TextView) v.findViewById(android.R.id.text1)).setText(resId);
        }

        final boolean showEmailField = getArguments().getBoolean("SHOW_EMAIL_FIELD");
        final EditText emailField = (EditText) v.findViewById(R.id.email);
        emailField.setVisibility(showEmailField ? View.VISIBLE : View.GONE);

        final EditText et = (EditText) v.findViewById(android.R.id.edit);
        int color = et.getCurrentTextColor();
        // Read before any colour change, so it holds the layout's default colour.
        defaultEditTextColor = "#" + Integer.toHexString(color);
        Log.d(TAG, "defaultEditTextColor: " + defaultEditTextColor);

        //Initialize field
        BigDecimal price;
        // Any parse failure, including an absent amount, leaves price null and the field empty.
        try {
            price = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("amount"));
        } catch (Exception e) {
            Log.v(TAG, "onCreateDialog: no initial value");
            price = null;
        }

        try {
            // Failures here and in the minimum parse below leave that bound null, which turns off
            // its check in the watcher.
            max = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("AMOUNT_MAX"));
        } catch (Exception e) {
            Log.v(TAG, "onCreateDialog: no max value");
            max = null;
        }

        try {
            min = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("AMOUNT_MIN"));
        } catch (Exception e) {
            Log.v(TAG, "onCreateDialog: no min value");
            min = null;
        }

        // Pre-fills the formatted amount with the cursor at the end, and stores the same text in
        // lastInput as the baseline for the first edit.
        if (price != null) {
            lastInput = BigDecimalUtils.balanceFormat(getActivity(), price);
            et.setText(lastInput);
            et.setSelection(lastInput.length());
        }

        //Build dialog
        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(getActivity());

        resId = getArguments().getInt("TITLE", -1);
        if (resId != -1) {
            b.setTitle(resId);
        }
        b.setView(v);

        //Set positive button
        b.setPositiveButton(getArguments().getInt("BTN_POSITIVE", R.string.dialog_ok),
                new DialogInterface.OnClickListener() {

                    // The amount is trimmed and parsed; on NumberFormatException the listener is
                    // not called at all.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            mListener.onDialogPositiveClick(BigDecimalUtils.convertStringToBigDecimal(et.getText().toString().trim()), showEmailField ? emailField.getText().toString() : null);
                        } catch (NumberFormatException e) {/*handled*/}

                    }

                });

        //Set negative button
        b.setNegativeButton(R.string.dialog_cancel, null);

        // The dialog is created before the watcher is added, because the watcher reads its
        // positive button.
        final AlertDialog dialog = b.create();
        // Opens the soft keyboard together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        et.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only edits that change the length are reformatted; an edit of the same length,
                // such as replacing one character, is just recorded below.
                if (lastInput.length() != s.length()) {
                    // setText would call onTextChanged again, so the watcher is removed around the
                    // rewrite and added back afterwards.
                    et.removeTextChangedListener(this);
                    // The boolean is true when the text grew (typing) and false when it shrank
                    // (deleting), so the formatter knows which way the edit went.
                    String formated = PayUtils.getMoneyFormatWhileTyping(getActivity(), s.toString(), (s.toString().length() > lastInput.length()) ? true : false);
                    Log.v(TAG, formated + " " + BigDecimalUtils.convertStringToBigDecimal(formated));
                    // OK is enabled when BigDecimalUtils.less(ZERO, amount) holds for the
                    // formatted text, and disabled otherwise.
                    if (formated != null && BigDecimalUtils.less(BigDecimal.ZERO, BigDecimalUtils.convertStringToBigDecimal(formated)))
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    else
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    // Updated to the formatted text, so the next edit is measured against what is
                    // now shown.
                    lastInput = formated;
                    et.setText(formated);
                    et.setSelection(formated.length());
                    et.addTextChangedListener(this);

                    // This bounds check runs last, so it overrides the enabled state set above.
                    // Above max or below min, the text turns colour_30 and OK is disabled;
                    // otherwise the default colour is restored and OK is enabled for a positive amount.
                    try {
                        if (max != null && BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(formated),max)) {
                            et.setTextColor(getResources().getColor(R.color.colour_30));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else if (min != null && BigDecimalUtils.less(BigDecimalUtils.convertStringToBigDecimal(formated), min)){
                            et.setTextColor(getResources().getColor(R.color.colour_30));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            et.setTextColor(Color.parseColor(defaultEditTextColor));
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(BigDecimalUtils.less(BigDecimal.ZERO, BigDecimalUtils.convertStringToBigDecimal(formated)));
                        }
                    } catch (Exception e) {
                        // If parsing or a comparison throws, the default colour returns and OK is
                        // enabled whatever the amount.
                        et.setTextColor(Color.parseColor(defaultEditTextColor));
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                    }

                } else {
                    // Keeps the baseline current without reformatting or checking the bounds
                    // again.
                    lastInput = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return dialog;
    }
}
