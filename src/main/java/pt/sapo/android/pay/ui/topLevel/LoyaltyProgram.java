/*
 * Shows the loyalty program as three swipeable tabs (favourites, my cards, all) in a ViewPager
 * with a sliding tab strip, built inside a layout added to the activity's content frame. The pager
 * adapter holds the same fragment array as the activity and writes back the instances it actually
 * attaches, so onActivityResult can forward card-detail results to the fragments on screen. The
 * selected tab is restored in onCreate and saved again in onStop through SaveVariablesUtils. A
 * click handler also shows an informational dialog about pending merchant cards.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramAllFragment;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramFavouriteFragment;
import pt.sapo.android.pay.ui.fragment.LoyaltyProgramMyCardsFragment;
import pt.sapo.android.pay.utils.OperatorsUtils;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.ui.SlidingTabLayout;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class LoyaltyProgram extends TopLevelActivity {

    private static final String TAG = LoyaltyProgram.class.getSimpleName();

    /**
     * Indexed by the TAB_ constants; created in onCreate and kept pointing at the attached
     * fragments by the adapter's instantiateItem.
     */
    private Fragment[] fragment;

    protected SlidingTabLayout toolbarSlidingTabLayout;
    /**
     * Positions in the pager; they must follow the order of the titles in the bonus_tabs string
     * array.
     */
    private static final int TAB_FAV = 0;
    private static final int TAB_MY = 1;
    private static final int TAB_ALL = 2;

    private ViewPager mViewPager;



    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.d(TAG, "onActivityResult:   resultCode is ok: "
                + (resultCode == RESULT_OK) + requestCode
                + "  resultCode: " + resultCode);
        Log.v(TAG, "onActivityResult: " + PayUtils.printIntent(data));

        // returning from a card detail screen: let every tab refresh
        if (resultCode == RESULT_OK && requestCode == 43) {
            ((LoyaltyProgramFavouriteFragment)fragment[TAB_FAV]).comingFromDetail(data);
            ((LoyaltyProgramMyCardsFragment)fragment[TAB_MY]).comingFromDetail(data);
            ((LoyaltyProgramAllFragment)fragment[TAB_ALL]).comingFromDetail(data);

        } else {
            // Any other result, including a cancelled detail screen, goes to the superclass
            // handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    class SamplePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The same array object the activity owns, so assignments here are visible through the
         * activity's field.
         */
        private Fragment[] fragment;
        private String[] names;

        public SamplePagerAdapter(FragmentManager fm, Fragment [] fragment) {
            super(fm);
            this.fragment = fragment;
            // getPageTitle indexes this array by position, so it needs at least as many entries as
            // there are fragments.
            names = getResources().getStringArray(R.array.bonus_tabs);
        }

        @Override
        public Fragment getItem(int position) {
            // Hands out the instance created in onCreate; after a state restore,
            // super.instantiateItem can reuse a fragment the FragmentManager rebuilt rather than
            // call this.
            return fragment[position];
        }

        /** Keeps the activity's fragment entries the same objects the pager shows, restored ones included. */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            fragment[position] = f;
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names[position];
        }

        @Override
        public int getCount() {
            return OperatorsUtils.size(fragment);
        }

    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and then added to content_frame, so the transfer layout is
        // reused for this screen.
        View v = LayoutInflater.from(this).inflate(R.layout.transfer_main, null);
        ((FrameLayout)findViewById(R.id.content_frame)).addView(v);

        toolbarSlidingTabLayout = ((SlidingTabLayout)v.findViewById(R.id.sliding_tabs));

        // The balance block in the shared layout does not apply here.
        v.findViewById(R.id.include_balance).setVisibility(View.GONE);

        fragment = new Fragment[3];
        fragment[TAB_FAV] = new LoyaltyProgramFavouriteFragment();
        fragment[TAB_MY] = new LoyaltyProgramMyCardsFragment();
        fragment[TAB_ALL] = new LoyaltyProgramAllFragment();

        mViewPager = (ViewPager) v.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager(), fragment));
        // Reopens the tab saved in onStop; passing true animates the scroll to it.
        mViewPager.setCurrentItem(SaveVariablesUtils.getLoyaltyProgramTab(this), true);

        toolbarSlidingTabLayout.setVisibility(View.VISIBLE);
        // Runs after the adapter is set so the strip can build its tabs from getPageTitle.
        toolbarSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved on every stop, so the next onCreate opens on the tab the user last viewed.
        SaveVariablesUtils.storeLoyaltyProgramTab(this, mViewPager.getCurrentItem());
    }

    /**
     * Public with a single View parameter, the signature an XML onClick attribute requires.
     */
    public void onPendingByMerchantClick(View view) {
       Log.d(TAG, "onPendingByMerchantClick");
        showPendingByMerchantClick();
    }

    @RunOnUiThread
    private void showPendingByMerchantClick(){
        AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(this);
        builder.setTitle(R.string.pc_card_dialog_title_pending_merchant);
        builder.setMessage(R.string.pc_card_dialog_msg_pending_merchant);
        // A null listener means the neutral button only dismisses the dialog.
        builder.setNeutralButton(R.string.dialog_ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
