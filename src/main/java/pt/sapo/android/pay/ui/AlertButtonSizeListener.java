/*
 * Sets the positive, neutral and negative buttons of an AlertDialog to the small text dimension
 * once the dialog has been shown and its buttons exist.
 */
package pt.sapo.android.pay.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.TypedValue;

import pt.sapo.android.pay.R;

class AlertButtonSizeListener implements DialogInterface.OnShowListener {

	final BuyStep2 owner;
	private final AlertDialog alert;
	
	AlertButtonSizeListener(BuyStep2 buyStep2, AlertDialog alert) {
		owner = buyStep2;
		this.alert = alert;
	}
	
	@Override
	public void onShow(DialogInterface dialog) {
		// getDimension already returns pixels, so the size is applied in COMPLEX_UNIT_PX; another
		// unit would scale it for screen density a second time.
		float size = owner.getResources().getDimension(R.dimen.text_size_small);
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}
}
