/*
 * A clickable text view that shows a title and, on each tap, opens a dialog over the given
 * options, storing the pick as a string that callers read through getResult and isEmpty. In single
 * mode a tap on an option stores it at once; in multiple mode the checked indexes are collected
 * and stored only when OK is pressed. The displayed text stays the title.
 */
package pt.sapo.android.paysdk.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

public class MyLoyaltyTextView extends TextView{

	private String title;
	private String[] possibleValues;
	private Context context;
	/**
	 * Empty until a choice is stored; Cancel leaves the previous value in place.
	 */
	private String result = "";
	private boolean isSingle; //if select only one
	/**
	 * Recreated on every showDialog, matching the dialog opening with nothing checked.
	 */
	private Set<Integer> mSelectedItems;

	public MyLoyaltyTextView(Context context, String title, String[] options, boolean isSingle)
	{
		super(context);
		this.context = context;
		this.title = title;
		this.possibleValues = options;
		this.isSingle = isSingle;
		this.setText(title);
		this.setClickable(true);

		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog();
			}
		});
	}

	private void showDialog()
	{
		mSelectedItems = new HashSet<Integer>();

		AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(context);

		builder.setTitle(title);

		if(isSingle)
		{
			// There is no OK button here, so the tap itself stores the option and Cancel cannot
			// undo it.
			builder.setSingleChoiceItems(possibleValues, -1, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					result = possibleValues[which];
				}
			});
		}
		else //allows multiple choice
		{
			builder.setMultiChoiceItems(possibleValues, null, new DialogInterface.OnMultiChoiceClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked)
				{
					if(isChecked)
					{
						mSelectedItems.add(which);
					}
					else if(mSelectedItems.contains(which))
					{
						mSelectedItems.remove(which);
					}
				}
			});

			// Set up the button
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					if(mSelectedItems.isEmpty()){
						result = "";
					}else{
						// Values follow HashSet iteration order, not checking order; e.g. options
						// A, B, C with 0 and 2 checked give "[A, C]".
						String[] res = new String[mSelectedItems.size()];
						int i = 0;
						for(int index : mSelectedItems)
						{
							res[i] = possibleValues[index];
							i++;
						}
						result = Arrays.toString(res);
					}
				}
			});
		}

		builder.setNegativeButton("Cancelar", null);
		builder.show();
	}

	/**
	 * True while nothing is stored, including after OK with no item checked.
	 */
	public boolean isEmpty(){
		return TextUtils.isEmpty(result);
	}

	public String getResult()
	{
		return result;
	}
}
