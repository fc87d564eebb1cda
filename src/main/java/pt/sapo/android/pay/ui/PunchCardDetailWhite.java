/*
 * Punch card detail screen in a dark-on-light style. It inherits the detail layout and views from
 * PunchCardDetail and only changes the menu, icons, text colours and background stroke, using
 * black drawables and colour_29.
 */
package pt.sapo.android.pay.ui;

import android.view.Menu;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PunchCardDetailWhite extends PunchCardDetail {

    private static String TAG = PunchCardDetailWhite.class.getSimpleName();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The favourites menu is added unless the intent carries NO_FAVOURITE set to true; with no
        // intent at all it is still added.
        if (getIntent() == null || !getIntent().getBooleanExtra("NO_FAVOURITE", false))
            getMenuInflater().inflate(R.menu.menu_pc_light, menu);
        return super.onCreateOptionsMenu(menu);

    }

    protected void initImages() {
        Log.v(TAG, "initImages");
        iv_top_time.setImageResource(R.drawable.pc_detail_time_black);
        iv_top_stamp.setImageResource(R.drawable.pc_detail_stamp_black);
        iv_top_bonus.setImageResource(R.drawable.pc_detail_bonus_black);
        iv_slash.setImageResource(R.drawable.pc_slash_black);
        tv_val_date.setTextColor(getResources().getColor(R.color.colour_29));
        tv_current_stamps.setTextColor(getResources().getColor(R.color.colour_29));
        tv_total_stamps.setTextColor(getResources().getColor(R.color.colour_29));
        tv_top_bonus.setTextColor(getResources().getColor(R.color.colour_29));
        // Opaque grey, in ARGB hex form, for the background image's border.
        iv_bkg.setBorderColour("#ff" + "5a" + "5a" + "5a");
    }

    protected void initIvBkg() {
        iv_bkg.setImageResource(R.drawable.pc_bkg_stroke_black);
    }

}
