/*
 * Dark-theme variant of PunchCardDetail that overrides the initImages and initIvBkg hooks to use
 * white drawables, white text and a white border, and adds the menu_pc_dark options menu unless
 * the launching intent asks for no favourite.
 */
package pt.sapo.android.pay.ui;

import android.graphics.Color;
import android.view.Menu;
import android.view.MenuInflater;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PunchCardDetailDark extends PunchCardDetail {

	private static String TAG = PunchCardDetailDark.class.getSimpleName();
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The empty branch skips inflation only when NO_FAVOURITE is true; a missing extra
		// defaults to false, so the menu is inflated.
		if(getIntent() != null && getIntent().getBooleanExtra("NO_FAVOURITE", false)) {}
		else{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_pc_dark, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void initImages() {
		Log.v(TAG, "initImages");
		iv_top_time.setImageResource(R.drawable.pc_detail_time_white);
		iv_top_stamp.setImageResource(R.drawable.pc_detail_stamp_white);
		iv_top_bonus.setImageResource(R.drawable.pc_detail_bonus_white);
		
		iv_slash.setImageResource(R.drawable.pc_slash_white);
		
		tv_val_date.setTextColor(Color.WHITE);
		tv_current_stamps.setTextColor(Color.WHITE);
		tv_total_stamps.setTextColor(Color.WHITE);
		tv_top_bonus.setTextColor(Color.WHITE);
		
		// The colour string is ARGB hex, so this is opaque white, matching the white icons and
		// text set above.
		iv_bkg.setBorderColour("#ffffffff");
	}
	
	@Override
	protected void initIvBkg() {
		iv_bkg.setImageResource(R.drawable.pc_bkg_stroke_white);
	}
}
