/*
 * Click listener that forwards each tap to the held PunchCardDetail's getStampView, ignoring which
 * view was clicked.
 */
package pt.sapo.android.pay.ui;

import android.view.View;

class PunchCardDetail$2 implements View.OnClickListener {
    private final PunchCardDetail detail;
    PunchCardDetail$2(PunchCardDetail detail) {
        this.detail = detail;
    }
    public void onClick(View paramView) {
    	this.detail.getStampView();
    }
}
