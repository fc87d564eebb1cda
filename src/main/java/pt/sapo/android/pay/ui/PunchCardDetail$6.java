/*
 * Dialog button listener that calls getPunchCardDetail on the held PunchCardDetail, ignoring the
 * dialog and button index.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class PunchCardDetail$6 implements DialogInterface.OnClickListener {
	private final PunchCardDetail detail;
	PunchCardDetail$6(PunchCardDetail detail) {
		this.detail = detail;
	}
	
	public void onClick(DialogInterface dialog, int which) {
		detail.getPunchCardDetail();
	}
}
