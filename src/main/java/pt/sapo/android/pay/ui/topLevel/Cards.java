/*
 * Hosts a CardsFragment and handles the card actions that arrive at the activity. Adding a card,
 * from the menu or from onAddClick, first checks two static flags in PayConstants. If either flag
 * is set, an error dialog is shown instead of opening CardAdd. The validate and delete handlers
 * read the list position from the clicked View's tag. Validation goes straight to the fragment,
 * but deletion goes through a yes/no dialog first.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.CardAdd;
import pt.sapo.android.pay.ui.fragment.CardsFragment;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class Cards extends TopLevelActivity {
	

	private static final String TAG = Cards.class.getSimpleName();

	/**
	 * Set in onCreate and used later by the validate handler and the delete dialog's Yes callback.
	 */
	CardsFragment fragment;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_cards, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		
		boolean handled = false;

		switch (item.getItemId()) {
		
		case R.id.action_add:
			
			// The registration flag is checked first, so if both flags are set only its message
			// appears.
			if(PayConstants.incompleteRegistrationError) {
					error(R.string.incomplete_registration_error);
			
			} else if(PayConstants.emailNotValidError) {
					error(R.string.email_not_valid_error);
		
			} else {
			
				startActivity(new Intent(this, CardAdd.class));
				
			}
			// This is true even when an error dialog replaced CardAdd, so the superclass never
			// receives action_add.
			handled = true;
			
			break;
		
		}
		
		if(!handled) {
			
			handled = super.onOptionsItemSelected(item);
			
		}
	
		return handled;
	}

	@Override
	@Timestamp
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragment = new CardsFragment();

		getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();

	}
	
	@RunOnUiThread
	private void error(int error) {
		
		new MarshmallowAlertDialogBuilder(this)
		.setTitle(R.string.dialog_problem_title)
		.setMessage(error)
		.setPositiveButton(getString(R.string.dialog_ok), null)
		.create().show();
		
	}
	
	@RunOnUiThread
	private void errorDelete(final int position) {
		
		new MarshmallowAlertDialogBuilder(this)
		.setTitle(R.string.card_dialog_message_card_delete_title)
		.setMessage(R.string.card_dialog_message_card_delete_text)
		.setPositiveButton(getString(R.string.dialog_yes),
				new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					fragment.onDeleteClick(position);
				}
		})
		.setNegativeButton(R.string.dialog_no, null).create().show();

	}

	public void onValidateClick(View v) {

		try {

			// The tag must be an Integer: a null tag fails on unboxing and any other type fails
			// the cast, and both are caught and logged, so the click does nothing.
			int position = (Integer) v.getTag();
			Log.d(TAG, "onValidateClick: size: " + position);
			fragment.onValidateClick(position);

		} catch (Exception e) {
			Log.e(TAG, "onValidateClick:  ", e);
		}
	}

	// asks for confirmation before the card is deleted
	public void onDeleteClick(View v) {

		try {

			int position = (Integer) v.getTag();
			Log.d(TAG, "onDeleteClick: size: " + position);
			// The deletion is deferred to the confirmation dialog rather than made here.
			errorDelete(position);

		} catch (Exception e) {
			Log.e(TAG, "onDeleteClick:  ", e);
		}
	}

	/**
	 * Applies the same flag checks, in the same order, as the action_add menu item.
	 */
	public void onAddClick(View v) {
		
		if(PayConstants.incompleteRegistrationError) {
			error(R.string.incomplete_registration_error);
		
		} else if(PayConstants.emailNotValidError) {
			error(R.string.email_not_valid_error);
	
		} else {
			
			startActivity(new Intent(this, CardAdd.class));			
		}

	}
	
}
