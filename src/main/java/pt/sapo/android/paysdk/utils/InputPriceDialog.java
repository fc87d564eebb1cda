package pt.sapo.android.paysdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

/**
 * A dialog that asks for a price.
 */
public class InputPriceDialog extends DialogFragment
{
	private static final String TAG = InputPriceDialog.class.getSimpleName();

	/* The activity that creates an instance of this dialog fragment must implement this interface in order to receive event callbacks. The entered price is passed to the host.*/
	public interface NoticeDialogListener {void onDialogPositiveClick(BigDecimal price);}

	// Use this instance of the interface to deliver action events
	NoticeDialogListener mListener;

	/**
	 * Previous text of the field, compared by length with the new text to tell typing from
	 * deleting and to skip calls where the length did not change.
	 */
	private String		lastInput = "";		// last string input from user. To verify if user is deleting
	private BigDecimal	max = null, min = null;    // max and min amounts that can be entered. No limit if null
	
	// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try
		{
			// Instantiate the NoticeDialogListener so we can send events to the host
			mListener = (NoticeDialogListener)activity;
		} catch (ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
		}
	}

	/**
	 * The range limits are stored as strings and parsed in onCreateDialog; an overload that omits
	 * one leaves that limit as null, which means no limit.
	 */
	public static InputPriceDialog newInstance(int title, int messageId, String price, int btnPositive)
	{
		InputPriceDialog frag = new InputPriceDialog();
		Bundle args = new Bundle();
		args.putInt("TITLE", title);
		args.putInt("MESSAGE_ID", messageId);
		args.putString("amount", price);
		args.putInt("BTN_POSITIVE", btnPositive);
		frag.setArguments(args);
		return frag;
	}

	public static InputPriceDialog newInstance(int title, int messageId, String price, String max, int btnPositive)
	{
		InputPriceDialog frag = new InputPriceDialog();
		Bundle args = new Bundle();
		args.putInt("TITLE", title);
		args.putInt("MESSAGE_ID", messageId);
		args.putString("amount", price);
		args.putString("AMOUNT_MAX", max);
		args.putInt("BTN_POSITIVE", btnPositive);
		frag.setArguments(args);
		return frag;
	}

	public static InputPriceDialog newInstance(int title, int messageId, String price, String max, String min, int btnPositive)
	{
		InputPriceDialog frag = new InputPriceDialog();
		Bundle args = new Bundle();
		args.putInt("TITLE", title);
		args.putInt("MESSAGE_ID", messageId);
		args.putString("amount", price);
		args.putString("AMOUNT_MAX", max);
		args.putString("AMOUNT_MIN", min);
		args.putInt("BTN_POSITIVE", btnPositive);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(ResourcesUtils.getLayoutID(getActivity().getApplicationContext(), "edit_price"), null);

		// Set up the instructional message
		int resId = getArguments().getInt("MESSAGE_ID", -1);
		if(resId != -1) ((TextView)view.findViewById(android.R.id.text1)).setText(resId);

		final EditText editText = (EditText)view.findViewById(android.R.id.edit);

		BigDecimal price;
		try{
			price = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("amount"));
		}catch(Exception ignored){
			price = null;
			MyLog.v(TAG, "onCreateDialog: no initial value");
		}

		// If parsing throws, the limit stays null and that bound is not checked.
		try{
			max = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("AMOUNT_MAX"));
		}catch(Exception ignored){
			max = null;
			MyLog.v(TAG, "onCreateDialog: no max value");
		}

		try{
			min = BigDecimalUtils.convertStringToBigDecimal(getArguments().getString("AMOUNT_MIN"));
		}catch(Exception ignored){
			min = null;
			MyLog.v(TAG, "onCreateDialog: no min value");
		}

		// Set before the watcher is attached, so the first edit is compared against the
		// preformatted starting amount.
		if(price != null){
			lastInput = BigDecimalUtils.balanceFormat(getActivity(), price);
			editText.setText(lastInput);
			editText.setSelection(lastInput.length());
		}

		AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(getActivity());
		resId = getArguments().getInt("TITLE", -1);
		if(resId != -1) builder.setTitle(resId);
		builder.setView(view);

		// Falls back to the "dialog_ok" label when no BTN_POSITIVE resource was passed.
		builder.setPositiveButton(getArguments().getInt("BTN_POSITIVE", ResourcesUtils.getStringResourceID(getActivity(), "dialog_ok")), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try {
					// If the text cannot be parsed, the dialog still closes but the listener is
					// not called.
					mListener.onDialogPositiveClick(BigDecimalUtils.convertStringToBigDecimal(editText.getText().toString().trim()));
				} catch (NumberFormatException ignored) {
				}
			}
		});

		builder.setNegativeButton(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_cancel"), null);

		// Create the AlertDialog object and return it
		final AlertDialog dialog = builder.create();
		// Shows the soft keyboard as soon as the dialog appears.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(final CharSequence s, final int start, int before, int count)
			{
				// Only a change in length counts as an edit; otherwise lastInput is just resynced.
				if(lastInput.length() != s.length())
				{//ignore duplicated calls
					// Unregister self before update
					editText.removeTextChangedListener(this);

					// The last argument is true when the text grew (typing) and false when it
					// shrank (deleting).
					String formated = BigDecimalUtils.getMoneyFormatWhileTyping(getActivity(), s.toString(), s.toString().length() > lastInput.length());
					MyLog.v(TAG, formated + " " + BigDecimalUtils.convertStringToBigDecimal(formated));

					// OK is enabled only for an amount above zero.
					if(formated != null && BigDecimalUtils.less(BigDecimal.ZERO, BigDecimalUtils.convertStringToBigDecimal(formated)))
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					else
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

					lastInput = formated;
					editText.setText(formated);
					editText.setSelection(formated.length());
					// Re-register self after update
					editText.addTextChangedListener(this);

					// Runs after the zero check and keeps its result for in-range amounts;
					// out-of-range amounts turn the text "colour_30" and disable OK.
					try{
						if(max != null && BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(formated), max)){
							editText.setTextColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_30")));
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
						else if(min != null && BigDecimalUtils.less(BigDecimalUtils.convertStringToBigDecimal(formated), min)){
							editText.setTextColor(getResources().getColor(ResourcesUtils.getColorID(getActivity(), "colour_30")));
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
						}
						else{
							editText.setTextColor(getResources().getColor(android.R.color.black));
							dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(BigDecimalUtils.less(BigDecimal.ZERO, BigDecimalUtils.convertStringToBigDecimal(formated)));
						}
					}catch(Exception e){
						// If the range check throws, the text goes back to black and OK is
						// enabled.
						editText.setTextColor(getResources().getColor(android.R.color.black));
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}
				}
				else lastInput = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {}
		});

		return dialog;
	}
}
