/*
 * Dialog button listener that keeps the dialog's et_ammount field; on click it reads the field's
 * current text and passes it to PunchCardDetail.getStamp as an unparsed string.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.widget.EditText;

class PunchCardDetail$9 implements DialogInterface.OnClickListener {
	private final PunchCardDetail detail;
	private final EditText et_ammount;
	PunchCardDetail$9(PunchCardDetail detail, EditText et_ammount) {
		this.detail = detail;
		this.et_ammount = et_ammount;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		detail.getStamp(et_ammount.getText().toString());
	}
}
