/*
 * Uses the Material light alert theme on Lollipop and later, and Utils.getDefaultStyle below it.
 * The static show methods build such a dialog, set its title, message, indeterminate and
 * cancelable flags, show it, and return it so the caller can dismiss it.
 */
package pt.sapo.android.paysdk.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

import pt.sapo.android.paysdk.utils.Utils;

/**
 * A ProgressDialog in the theme MarshmallowAlertDialogBuilder uses, shown as ProgressDialog.show
 * shows one.
 */
public class MarshmallowProgressDialog extends ProgressDialog {

	public MarshmallowProgressDialog(Context context) {
		super(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_Alert : Utils.getDefaultStyle(context));
	}

	public static MarshmallowProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		// The four-argument form gives a dialog that can't be cancelled.
		return show(context, title, message, indeterminate, false);
	}

	public static MarshmallowProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
		MarshmallowProgressDialog dialog = new MarshmallowProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		// Everything is set before show, so the dialog appears in its final state.
		dialog.show();
		return dialog;
	}
}
