// Replacement of the maker's toolkit, written from its callers: an AlertDialog builder with the
// platform's Material light alert theme unless a theme is given.
package pt.sapo.mobile.android.sapokit.ui.widget;

import android.app.AlertDialog;
import android.content.Context;

public class MarshmallowAlertDialogBuilder extends AlertDialog.Builder {

	public MarshmallowAlertDialogBuilder(Context context) {
		this(context, android.R.style.Theme_Material_Light_Dialog_Alert);
	}

	public MarshmallowAlertDialogBuilder(Context context, int theme) {
		super(context, theme);
	}
}
