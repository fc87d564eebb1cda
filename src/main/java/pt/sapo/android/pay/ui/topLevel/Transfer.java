/*
 * Hosts a three-page ViewPager (transfer form, money-request form, request list) under a sliding
 * tab strip, with a balance header above it. onCreate inflates the layout into the parent's
 * content frame, asks for contact access if it is missing, builds the fragments and shows the
 * cached balance. getBalance fetches the balance off the UI thread, stores it on PayApp, then
 * repaints the header. Each click handler forwards to the fragment on the current page, but only
 * when that page is the tab the handler belongs to. The adapter writes live fragment instances
 * back into the shared tabFragments array, so those casts reach the fragment actually on screen.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.fragment.RequestMoneyFormFragment;
import pt.sapo.android.pay.ui.fragment.RequestMoneyListFragment;
import pt.sapo.android.pay.ui.fragment.TransferFragment;
import pt.sapo.android.pay.utils.dialog.GeneralFeedbackDialog;
import pt.sapo.android.pay.utils.ui.SlidingTabLayout;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.BalanceObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

@SuppressLint("NewApi")
public class Transfer extends TopLevelActivity implements TopLevelActivity.OpenDrawerListener, GeneralFeedbackDialog.NoticeDialogListener {

    private static String TAG;

    public static final String INTENT_EXTRA_TRANSF_ID = "INTENT_EXTRA_TRANSF_ID";
    public static final String INTENT_EXTRA_ACCEPT_TRANSF = "INTENT_EXTRA_ACCEPT_TRANSF";

    /**
     * Page indices; they must match the order of tabFragments and of the adapter's title array.
     */
    private static final int TAB_TRANSFER = 0;
    private static final int TAB_REQUEST = 1;
    private static final int TAB_LIST = 2;

    private static final int TAB = 0;
    private ViewPager mViewPager;
    private TextView tv_balance;
    private TextView tv_balanceCurrency;
    /**
     * The same array object is handed to the adapter, so its writes in instantiateItem update this
     * field.
     */
    private Fragment[] tabFragments;

    protected SlidingTabLayout toolbarSlidingTabLayout;

    static {
        TAG = Transfer.class.getSimpleName();
    }

    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        // content_frame is looked up after super.onCreate so the parent has already set its
        // content view; the inflated tree is attached to that frame by hand.
        View view = inflater.inflate(R.layout.transfer_main, null);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        frameLayout.addView(view);

        toolbarSlidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);

        // Request code 0; the screen keeps building without waiting for the user's answer.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") !=  PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }

        // Slots are filled by TAB_ index, so tab order comes from these constants.
        tabFragments = new Fragment[3];
        tabFragments[TAB_TRANSFER] = new TransferFragment();
        tabFragments[TAB_REQUEST] = new RequestMoneyFormFragment();
        tabFragments[TAB_LIST] = new RequestMoneyListFragment();

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPager.setAdapter(new SamplePagerAdapter(getSupportFragmentManager(),tabFragments));
        // Make sure the ViewPager has already been set beforehand...
        toolbarSlidingTabLayout.setVisibility(View.VISIBLE);
        toolbarSlidingTabLayout.setViewPager(mViewPager);

        //init BALANCE_EUR_1
        tv_balance = (TextView) view.findViewById(R.id.tv_balance_1);
        tv_balanceCurrency = (TextView) view.findViewById(R.id.tv_balance_currency_1);
        // Paints whatever balance is already cached on PayApp, which may be null before any fetch.
        updateBalance();
    }

    /**
     * FragmentStatePagerAdapter may drop off-screen fragments and rebuild them, which is why
     * instantiateItem refreshes the array.
     */
    class SamplePagerAdapter extends FragmentStatePagerAdapter {

        private String names[];
        private Fragment[] fragment;

        public SamplePagerAdapter(FragmentManager fm, Fragment[] f) {
            super(fm);
            this.fragment = f;
            // Titles follow the same 0..2 order as the TAB_ constants.
            names = new String[3];
            names[0] = getString(R.string.request_money_tab_title_1);
            names[1] = getString(R.string.request_money_tab_title_2);
            names[2] = getString(R.string.request_money_tab_title_3);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instances built in onCreate; instantiateItem keeps the activity's
            // tabFragments entries the same objects the pager shows, restored ones included.
            return fragment[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment f = (Fragment) super.instantiateItem(container, position);
            // Recording the returned instance matters because the click handlers cast tabFragments
            // entries; a stale entry would be a fragment the user is not seeing.
            fragment[position] = f;
            return f;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return names[position];
        }

        @Override
        public int getCount() {
            // Fixed at 3; it must stay in step with names and the fragment array length, or
            // getItem and getPageTitle index out of range.
            return 3;
        }
    }

    /**
     * The finally block calls updateBalance even when the fetch throws, so the header is always
     * repainted with the latest cached value.
     */
    @Background
    public void getBalance(){
        Log.d(TAG, "getBalance");
        BalanceObject.BalanceElementObject balance = null;
        try {
            balance = PTPay.getBalance(this);
            Log.v(TAG, "getBalance: balance is valid");
            if(balance != null){
                // Only a non-null result replaces the cache; on null or an exception the previous
                // value stays.
                PayApp.INSTANCE.setBalanceValueLast(balance.getBalance());
            }else{
                Log.v(TAG ,"getBalance: not valid: json");
            }
        } catch (Exception e) {
            Log.e(TAG, "getBalance: Exception: trying to get the balance", e);
        }finally {
            updateBalance();
        }
    }

    @RunOnUiThread
    private void updateBalance(){
        // Strictly positive balances get colour_2; zero, negative or null get colour_30. For
        // example 12.50 gives colour_2, while 0 gives colour_30.
        if(PayApp.INSTANCE.getBalanceValueLast()!=null && BigDecimalUtils.greater(PayApp.INSTANCE.getBalanceValueLast(),BigDecimal.ZERO)){
            tv_balance.setText(BigDecimalUtils.balanceFormat(this, PayApp.INSTANCE.getBalanceValueLast()));
            tv_balance.setTextColor(getResources().getColor(R.color.colour_2));
            tv_balanceCurrency.setTextColor(getResources().getColor(R.color.colour_2));
        }else{
            tv_balance.setText(BigDecimalUtils.balanceFormat(this, PayApp.INSTANCE.getBalanceValueLast()));
            tv_balance.setTextColor(getResources().getColor(R.color.colour_30));
            tv_balanceCurrency.setTextColor(getResources().getColor(R.color.colour_30));
        }
        // The currency label is set the same way in both branches.
        tv_balanceCurrency.setText(getString(R.string.currency_eur));
    }


    /**
     * Acts only on the transfer page. The registration flag is checked before the email flag, so
     * if both are set only the incomplete-registration dialog shows.
     */
    public void onConfirmTransferClick(View v){
        int position = mViewPager.getCurrentItem();
        if(position == TAB_TRANSFER) {
            if (PayConstants.incompleteRegistrationError) {
                error(R.string.incomplete_registration_error);
            } else if (PayConstants.emailNotValidError) {
                error(R.string.email_not_valid_error);
            } else {
                ((TransferFragment) tabFragments[position]).onConfirmClick(v);
            }
        }
    }

    /**
     * Ignored unless the transfer page is current.
     */
    public void onReadCodeClick(View v){
        int position = mViewPager.getCurrentItem();
        if(position == TAB_TRANSFER) {
            ((TransferFragment) tabFragments[position]).onReadCodeClick(v);
        }
    }

    /**
     * Ignored unless the request form is current.
     */
    public void onConfirmRequestClick(View v){
        int position = mViewPager.getCurrentItem();
        if(position == TAB_REQUEST) {
            ((RequestMoneyFormFragment) tabFragments[position]).onConfirmClick(v);
        }
    }

    /**
     * Same page guard as onConfirmRequestClick.
     */
    public void onWriteCodeClick(View v){
        int position = mViewPager.getCurrentItem();
        if(position == TAB_REQUEST) {
            ((RequestMoneyFormFragment) tabFragments[position]).onWriteCodeClick(v);
        }
    }

    /**
     * Hides the soft keyboard of whichever form page is showing when the drawer opens. The list
     * page has no branch, so nothing happens there.
     */
    @Override
    public void onOpenDrawerClick() {
        int position = mViewPager.getCurrentItem();
        Log.v(TAG, "onOpenDrawerClick: " + position);
        if(position == TAB_TRANSFER) {
            ((TransferFragment) tabFragments[position]).closeKeyboard((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        }else if(position == TAB_REQUEST) {
            ((RequestMoneyFormFragment) tabFragments[position]).closeKeyboard((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        }
    }

    /**
     * Cancel, reject and accept handlers only act while the list page is current.
     */
    public void onCancelClick(View v) {
        int position = mViewPager.getCurrentItem();
        if(position == TAB_LIST) {
            ((RequestMoneyListFragment) tabFragments[position]).onCancelClick(v);
        }
    }

    /**
     * Guarded by the list page, like onCancelClick.
     */
    public void onRejectedClick(View v) {
        int position = mViewPager.getCurrentItem();
        if(position == TAB_LIST) {
            ((RequestMoneyListFragment) tabFragments[position]).onRejectedClick(v);
        }
    }

    /**
     * Guarded by the list page, like onCancelClick.
     */
    public void onAcceptClick(View v) {
        int position = mViewPager.getCurrentItem();
        if(position == TAB_LIST) {
            ((RequestMoneyListFragment) tabFragments[position]).onAcceptClick(v);
        }
    }

    @RunOnUiThread
    private void error(int message){
        // A null positive listener means OK only dismisses the dialog.
        new MarshmallowAlertDialogBuilder(Transfer.this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.dialog_ok), null).create().show();
    }

    @RunOnUiThread
    public void goToList() {
        // Passing true scrolls to the list page with animation.
        mViewPager.setCurrentItem(TAB_LIST,true);
    }

    @Override
    public void onDialogPositiveClick() {
        // The feedback dialog's positive button closes this screen.
        this.finish();
    }
}
