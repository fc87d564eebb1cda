/*
 * Dialog button listener that starts HomeTpa from the held PunchCardDetail with
 * FLAG_ACTIVITY_CLEAR_TOP, so if HomeTpa is already in the task the activities above it are
 * closed.
 */
package pt.sapo.android.pay.ui;

import android.content.DialogInterface;
import android.content.Intent;

import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;

class PunchCardDetail$8 implements DialogInterface.OnClickListener {
    private final PunchCardDetail detail;
    PunchCardDetail$8(PunchCardDetail detail) {
        this.detail = detail;
	}
	public void onClick(DialogInterface dialog, int which) {
										detail.startActivity(new Intent(detail, HomeTpa.class)
												.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}
}
