/*
 * Click listener that starts PunchCardDetailLarge from the held PunchCardDetail, putting its pc
 * field, converted by PunchCardObject.convertPunchCardElementToJson, under the "JSON" extra key.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.view.View;

import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;

class PunchCardDetail$4 implements View.OnClickListener {
    private final PunchCardDetail detail;
    PunchCardDetail$4(PunchCardDetail detail) {
        this.detail = detail;
    }
    public void onClick(View paramView) {
    	detail.startActivity(new Intent(detail, PunchCardDetailLarge.class)
    			.putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(detail.pc)));
    }
}
