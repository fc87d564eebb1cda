/*
 * Collects history filter choices across three swipeable tabs (date, status and type) and returns
 * them to the caller. onCreate restores each tab's earlier selection from the launching intent's
 * extras and passes the three fragments to a pager adapter that shows them in that order. Choosing
 * the done action joins each fragment's selected-items string into one "FILTER" extra, stores each
 * tab's selected positions so the next launch can restore them, and finishes with RESULT_OK. The
 * selected tab index is saved and restored across recreation.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.fragment.HistoryFilterDateFragment;
import pt.sapo.android.pay.ui.fragment.HistoryFilterFragment;
import pt.sapo.android.pay.utils.myenum.PaymentStatus;
import pt.sapo.android.pay.utils.myenum.PaymentTypes;
import pt.sapo.android.pay.utils.ui.SlidingTabLayout;
import pt.sapo.mobile.android.sapokit.common.Log;

public class HistoryFilter extends PayActivity {
    private static final String TAG = HistoryFilter.class.getSimpleName();

    private static final String STATE_SELECTED_NAVIGATION_ITEM = "selected_navigation_item";
    /**
     * Given to the status fragment as the parameter prefix for its part of the filter string.
     */
    private static final String STATUS = "&status=";
    /**
     * Type counterpart of STATUS, given to the type fragment.
     */
    private static final String TYPE = "&type=";

    /**
     * Holds the same instances as the three fields below, so the done action reads the selections
     * from the fragments shown in the pager.
     */
    private Fragment[] fragment;

    private ViewPager mViewPager;
    protected SlidingTabLayout toolbarSlidingTabLayout;

    private HistoryFilterFragment statusFragment;
    private HistoryFilterFragment typeFragment;
    private HistoryFilterDateFragment dateFragment;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_history_filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case R.id.action_done:
                // Parts are appended in a fixed order, date then status then type, and the
                // combined string is returned as "FILTER".
                StringBuilder s = new StringBuilder(dateFragment.getSelectedItemsString());
                s.append(statusFragment.getSelectedItemsString());
                s.append(typeFragment.getSelectedItemsString());


                // The launching intent is reused as the result, so the caller gets back its
                // original extras with these keys overwritten by the new selections.
                Intent i = getIntent();
                i.putExtra("FILTER_POSITION_DATE", dateFragment.getSelectedItemsPosition());
                i.putExtra("FILTER_POSITION_STATUS", statusFragment.getSelectedItemsPosition());
                i.putExtra("FILTER_POSITION_TYPE", typeFragment.getSelectedItemsPosition());
                i.putExtra("FILTER", s.toString());
                setResult(RESULT_OK, i);
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.movements_filter);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbarSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        Log.v(TAG, "onCreate: " + getIntent().getExtras().size());

        dateFragment = new HistoryFilterDateFragment(getResources().getStringArray(R.array.user_content_date)
                , getIntent().getIntExtra("FILTER_POSITION_DATE", 0));
        statusFragment = new HistoryFilterFragment(PaymentStatus.getResIdArray(this), PaymentStatus.getUrlArray(), STATUS, getIntent().getIntArrayExtra("FILTER_POSITION_STATUS"));
        typeFragment = new HistoryFilterFragment(PaymentTypes.getResIdArrayForFilter(this), PaymentTypes.getUrlArrayForFilter(), TYPE, getIntent().getIntArrayExtra("FILTER_POSITION_TYPE"));

        fragment = new Fragment[3];
        fragment[0] = dateFragment;
        fragment[1] = statusFragment;
        fragment[2] = typeFragment;

        // Locate the ViewPager in the layout
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        // Set the FragmentStatePagerAdapter into the ViewPager

        mViewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager(), fragment));

        toolbarSlidingTabLayout.setVisibility(View.VISIBLE);
        toolbarSlidingTabLayout.setViewPager(mViewPager);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(STATE_SELECTED_NAVIGATION_ITEM)) {
            // Runs after onCreate, so mViewPager is already attached to its adapter when the saved
            // tab is selected again.
            mViewPager.setCurrentItem(savedInstanceState.getInt(STATE_SELECTED_NAVIGATION_ITEM));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Serialize the current selected tab position.
        outState.putInt(STATE_SELECTED_NAVIGATION_ITEM, mViewPager.getCurrentItem());
    }

    class SamplePagerAdapter extends FragmentStatePagerAdapter {
        private Fragment[] fragment;
        private String[] names;

        public SamplePagerAdapter(FragmentManager fm, Fragment[] fragment) {
            super(fm);
            this.fragment = fragment;
            // Tab titles come from this array by position, so it needs at least three entries,
            // ordered like the fragment array.
            names = getResources().getStringArray(R.array.tabs_content);
        }

        @Override
        public Fragment getItem(int position) {
            return fragment[position];
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names[position];
        }

        @Override
        public int getCount() {
            // Fixed at 3 to match the array built in onCreate; a longer array would show only its
            // first three fragments.
            return 3;
        }

    }


}
