/*
 * Dialog button listener that calls getPunchCardDetail on the held PunchCardDetail; it behaves the
 * same as PunchCardDetail$6.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;

class PunchCardDetail$7 implements DialogInterface.OnClickListener {
    private final PunchCardDetail detail;
    PunchCardDetail$7(PunchCardDetail detail) {
        this.detail = detail;
    }
    public void onClick(DialogInterface dialog, int which) {
    	detail.getPunchCardDetail();
    }
}
