/*
 * Dialog button listener that calls cancelSubscription on the held PunchCardDetail whatever button
 * index it receives.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class PunchCardDetail$5 implements DialogInterface.OnClickListener {
    private final PunchCardDetail detail;
    PunchCardDetail$5(PunchCardDetail detail) {
        this.detail = detail;
	}
	public void onClick(DialogInterface dialog, int whichButton) {
		this.detail.cancelSubscription();
	}
}
