/*
 * Base activity for the app's top-level screens: onCreate builds the toolbar and the navigation
 * drawer, and fillAdapter picks the drawer rows from the saved mode. onStart refreshes the drawer
 * balance and wallet name, and sends the user to the PIN screen when there is no session token
 * outside TPA mode. A drawer click reaches DrawerItemClickListener, which maps the row's tag id to
 * a target Intent. It hands that Intent to SmoothActionBarDrawerToggle.runWhenIdle, so the screen
 * starts only after the drawer settles closed. Subclasses are recognised with instanceof to choose
 * the toolbar logo and to disable the drawer row of the current screen.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.aspectj.runtime.internal.Conversions;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.MultiWallets;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.ui.tpa.topLevel.HomeTpa;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardHistory;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardRead;
import pt.sapo.android.pay.ui.tpa.topLevel.PunchCardSearch;
import pt.sapo.android.pay.ui.tpa.topLevel.Report;
import pt.sapo.android.pay.utils.PayAnalyticsFacade;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.nfc.NfcUtils;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.sapokit.analytics.SapoAnalytics;
import pt.sapo.android.sapokit.analytics.Tracker;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.aspects.InjectViewAspect;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Parent Activity of the top level screens. It sets up the toolbar and the
 * navigation drawer shared by all of them.
 */
public class TopLevelActivity extends AppCompatActivity {

    /**
     * Drawer item ids. Each SampleItem stores one, getView puts it on the row as its tag, and
     * onItemClick parses the tag back to choose the target. The values only need to be distinct,
     * which they are.
     */
    private static final int HOME = 0;
    private static final int HISTORY = 1;
    private static final int OPTIONS = 2;
    private static final int TPA = 7;
    private static final int HOME_TPA = 5;
    private static final int TOP_UP = 12;
    private static final int BUY = 10;
    private static final int TRANSFER = 14;
    private static final int REPORT = 15;
    private static final int CARDS = 11;
    private static final int ACCOUNTS = 13;
    private static final int PUSH_CARDS = 16;
    private static final int MAP = 22;
    private static final int PUSH_CARDS_TPA = 17;
    private static final int PUSH_CARDS_HISTORY = 18;
    private static final String TAG = TopLevelActivity.class.getSimpleName();
    private static final int PUSH_CARDS_SEARCH = 21;
    /**
     * Drawer header views, looked up in onCreate and kept protected so subclasses can update them.
     */
    protected TextView tv_balance_1;
    protected TextView tv_balance_currency_1;
    protected TextView tv_wallet_1;
    protected TextView tv_shop_name_1;
    /**
     * Balance block of the drawer header; fillAdapter hides it in TPA mode and shows it in the
     * other modes.
     */
    protected View ll_drawer_balance;
    protected Tracker tracker;
    protected ListView drawerList;
    /**
     * Non-null only when the concrete activity implements OpenDrawerListener (see the cast in
     * onCreate).
     */
    private OpenDrawerListener listener;
    /**
     * Drawer panel passed to isDrawerOpen, openDrawer and closeDrawer throughout the class.
     */
    protected LinearLayout ll_drawer;
    protected SapoAnalytics sapoAnalytics;
    private DrawerLayout mDrawerLayout;
    private SmoothActionBarDrawerToggle mDrawerToggle;
    /**
     * Both titles start as the activity title; the drawer toggle callbacks switch the toolbar
     * title between them.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    private SampleAdapter adapter;
    private Toolbar toolbar;

    /**
     * Taken from the toolbar's first child in onCreate, so startProgress and stopProgress depend
     * on the toolbar layout keeping a ProgressBar at index 0.
     */
    private ProgressBar toolbarSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setStatusBarColor exists only from API 21, and the status bar only shows that colour
        // while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbarColor));
        }

        super.onCreate(savedInstanceState);
        // The finally block runs the injection advice even if setContentView throws.
        try {
            setContentView(R.layout.activity_main);
        } finally {
            // Lets the view injection aspect run once the layout is set
            InjectViewAspect.aspectOf()
                    .ajc$after$pt_sapo_mobile_android_sapokit_ui_aspects_InjectViewAspect$1$4c01fecb(this);
        }
        // The tracker feeds the drawer and wallet click analytics; onStop calls dispatch on
        // sapoAnalytics.
        sapoAnalytics = SapoAnalytics.getInstance(this);
        tracker = sapoAnalytics.getTracker(getString(R.string.sapokit_analytics_domain));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mTitle = mDrawerTitle = getTitle();

        // Every view below must be found before fillAdapter runs, because it writes to
        // tv_shop_name_1 and ll_drawer_balance.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ll_drawer = (LinearLayout) findViewById(R.id.ll_drawer);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        tv_balance_1 = (TextView) findViewById(R.id.tv_balance_1);
        tv_shop_name_1 = (TextView) findViewById(R.id.tv_shop_name_1);
        tv_wallet_1 = (TextView) findViewById(R.id.tv_wallet_1);
        tv_balance_currency_1 = (TextView) findViewById(R.id.tv_balance_currency_1);
        ll_drawer_balance = findViewById(R.id.ll_drawer_balance);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);

        // The adapter must exist before fillAdapter, which only appends rows to it.
        adapter = new SampleAdapter(this);
        fillAdapter();

        drawerList.setAdapter(adapter);
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        // Enabling home/up makes the toolbar navigation button arrive in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Relies on the toolbar layout order: child 0 is the spinner, and child 1 is visible only
        // on Home.
        toolbarSpinner = (ProgressBar) toolbar.getChildAt(0);

        // Home gets the home logo, child 1 visible and no title; HomeTpa gets the login logo and
        // no title; every other screen gets the home logo and shows its title.
        if (this instanceof Home) {
            toolbar.setLogo(R.drawable.ab_home);
            toolbar.getChildAt(1).setVisibility(View.VISIBLE);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            if (this instanceof HomeTpa) {
                toolbar.setLogo(R.drawable.ab_home_login);
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                toolbar.getChildAt(1).setVisibility(View.GONE);
            } else {
                toolbar.setLogo(R.drawable.ab_home);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                toolbar.getChildAt(1).setVisibility(View.GONE);
            }
        }

        // Instantiate a ActionBarDrawerToggle
        mDrawerToggle = new SmoothActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                // This anonymous subclass replaces the onDrawerClosed and onDrawerOpened bodies of
                // SmoothActionBarDrawerToggle, so the title swap and menu rebuild here are what
                // runs when the drawer settles.
                getSupportActionBar().setTitle(mTitle);
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The cast throws ClassCastException when the subclass does not implement
        // OpenDrawerListener; it is swallowed, and listener stays null, which
        // onOptionsItemSelected checks.
        try {
            listener = (OpenDrawerListener) this;
        } catch (ClassCastException ignore) {
        }

        // USER_ONLY mode hides the wallet name in the drawer header; every other mode shows it.
        if (SaveVariablesUtils.getModeValue(this) == Modes.USER_ONLY) {
            tv_wallet_1.setVisibility(View.GONE);
        } else {
            tv_wallet_1.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onStart() {
        // Any exception from super.onStart is swallowed, and the session check and header refresh
        // still run.
        try {
            super.onStart();
        } catch (Exception e) {
        }
        // Without a session token (outside TPA mode) the PIN screen is shown again
        if (PayApp.INSTANCE.isEmptySessionToken() && SaveVariablesUtils.getModeValue(this) != Modes.USER_MERCHANT_TPA_MODE) {
            Log.w(TAG, "onStart: no session token: going to pin");
            // Starting Pin does not finish this activity, so setBalance and setWallet below still
            // run on this screen.
            startActivity(new Intent(this, Pin.class).putExtra("FINISH", true));
        }

        // Called on every start, so a balance or wallet changed on another screen shows when the
        // user comes back.
        setBalance();
        setWallet();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        boolean result;

        // The home button toggles the drawer. The listener is notified only when opening, and
        // before openDrawer is called.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(ll_drawer)) {
                    mDrawerLayout.closeDrawer(ll_drawer);
                } else {
                    if (listener != null) {
                        listener.onOpenDrawerClick();
                    }
                    mDrawerLayout.openDrawer(ll_drawer);
                }
                // The click is consumed here; every other menu id falls through to the superclass.
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs each time the activity stops, so analytics are dispatched whenever the screen
        // leaves view.
        sapoAnalytics.dispatch();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle needs configuration changes to redraw its indicator for the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Both progress methods use toolbarSpinner, which is set only in onCreate, so they must not be
     * called before it.
     */
    public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        toolbarSpinner.setVisibility(View.GONE);
    }

    /**
     * This shows the balance on the drawer
     */
    public void setBalance() {
        // A null last balance shows the default text. Otherwise the value passes through
        // BigDecimalUtils.balanceFormat twice, the outer call taking the inner call's result. The
        // currency label is EUR in both branches.
        if (PayApp.INSTANCE.getBalanceValueLast() == null) {
            tv_balance_1.setText(R.string.balance_default_2);
            tv_balance_currency_1.setText(R.string.currency_eur);
        } else {
            tv_balance_1.setText(BigDecimalUtils.balanceFormat(this,
                    BigDecimalUtils.balanceFormat(this, PayApp.INSTANCE.getBalanceValueLast())));
            tv_balance_currency_1.setText(R.string.currency_eur);
        }
    }

    /**
     * It will show the current wallet name on the drawer
     */
    private void setWallet() {
        // Reads the wallet name from SaveVariablesUtils on each call, so onStart always shows the
        // stored value.
        tv_wallet_1.setText(SaveVariablesUtils.getWalletName(this));
    }

    /**
     * Only appends rows and never clears, so it must start from an empty adapter: a new one in
     * onCreate, or one cleared in refreshNavigationDrawer. A row's disabled flag is true when this
     * activity is that row's screen. In TPA mode the drawer lists 4 rows, or 7 when a PfId is
     * stored, and the balance is hidden. In the other modes it lists 10 rows, or 11 with the TPA
     * row in USER_MERCHANT_NO_TPA_MODE, and the balance is shown.
     */
    private void fillAdapter() {
        if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
            Log.v(TAG, "USER_MERCHANT_TPA_MODE");

            adapter.add(new SampleItem(R.string.d_homeTpa, R.drawable.drawer_home_selector,
                    HOME_TPA, (this instanceof HomeTpa)));
            adapter.add(new SampleItem(R.string.d_history, R.drawable.drawer_history_selector, HISTORY, (this instanceof History)));

            if (!TextUtils.isEmpty(SaveVariablesUtils.getPfId(this))) {
                // The punch card read row is passed false, so it is never disabled and is reached
                // through the PUSH_CARDS_TPA case.
                adapter.add(new SampleItem(R.string.d_pushCards_tpa_read,
                        R.drawable.drawer_punch_cards_selector, PUSH_CARDS_TPA, false));

                adapter.add(new SampleItem(R.string.d_pushCards_tpa_history,
                        R.drawable.drawer_punch_card_history_selector, PUSH_CARDS_HISTORY,
                        (this instanceof PunchCardHistory)));

                adapter.add(new SampleItem(R.string.d_bonus_manual, R.drawable.drawer_bonus_manual_selector, PUSH_CARDS_SEARCH, (this instanceof PunchCardSearch)));
            }

            adapter.add(new SampleItem(R.string.d_report, R.drawable.drawer_report_selector, REPORT, (this instanceof Report)));
            adapter.add(new SampleItem(R.string.d_settings, R.drawable.drawer_settings_selector, OPTIONS, (this instanceof Options)));
            // The shop name row is hidden when the stored name is null or empty.
            String getShopName = SaveVariablesUtils.getShopName(this);
            tv_shop_name_1.setText(getShopName);
            tv_shop_name_1.setVisibility(TextUtils.isEmpty(getShopName) ? View.GONE : View.VISIBLE);
            ll_drawer_balance.setVisibility(View.GONE);
        } else {
            adapter.add(new SampleItem(R.string.d_home, R.drawable.drawer_home_selector, HOME,
                    (this instanceof Home)));
            if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_NO_TPA_MODE) {
                Log.v(TAG, "USER_MERCHANT_NO_TPA_MODE");
                // The TPA and pay rows are passed false, so they stay enabled; their clicks go
                // through the registration and email checks in onItemClick.
                adapter.add(new SampleItem(R.string.d_tpa, R.drawable.drawer_tpa_mode_selector, TPA, false));
            }
            adapter.add(new SampleItem(R.string.d_pay, R.drawable.drawer_pay_selector, BUY, false));
            adapter.add(new SampleItem(R.string.d_top_up, R.drawable.drawer_top_up_selector, TOP_UP, (this instanceof TopUp)));
            adapter.add(new SampleItem(R.string.d_cards, R.drawable.drawer_cards_selector, CARDS, (this instanceof Cards)));
            adapter.add(new SampleItem(R.string.d_accounts, R.drawable.drawer_cards_selector, ACCOUNTS, (this instanceof Accounts)));
            adapter.add(new SampleItem(R.string.d_transfer, R.drawable.drawer_transfer_selector, TRANSFER, (this instanceof Transfer)));
            adapter.add(new SampleItem(R.string.d_pushCards, R.drawable.drawer_punch_cards_selector, PUSH_CARDS, (this instanceof LoyaltyProgram)));
            adapter.add(new SampleItem(R.string.d_history, R.drawable.drawer_history_selector, HISTORY, (this instanceof History)));
            adapter.add(new SampleItem(R.string.d_map, R.drawable.drawer_map, MAP, (this instanceof Map)));
            adapter.add(new SampleItem(R.string.d_settings, R.drawable.drawer_settings_selector, OPTIONS, (this instanceof Options)));
            ll_drawer_balance.setVisibility(View.VISIBLE);
        }
    }

    protected void refreshNavigationDrawer() {
        // The null check covers calls made before onCreate creates the adapter. Clearing and then
        // refilling rebuilds the rows for the current mode and PfId, and notifyDataSetChanged
        // redraws the list.
        if (adapter != null) {
            adapter.clear();
            fillAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes a View like a click handler. Clicks are ignored in TPA mode; in the other modes the
     * drawer closes and MultiWallets opens for a result with request code 46.
     */
    public void onWalletDrawerClick(View view) {
        if (SaveVariablesUtils.getModeValue(this) == Modes.USER_MERCHANT_TPA_MODE) {
            Log.v(TAG, "onWalletDrawerClick: ignore");
        } else {
            Log.v(TAG, "onWalletDrawerClick: open wallet");
            // Track
            PayAnalyticsFacade.sendDrawerAndHomeNavigation(tracker, true, "Wallet");

            // wallet on multiwallet activity
            mDrawerLayout.closeDrawer(ll_drawer);
            startActivityForResult(new Intent(this, MultiWallets.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 46);
        }
    }

    public void onNonClick(View view) {

    }

    /**
     * The int is boxed into a TopLevelActivity$AjcClosure1 together with the activity. The around
     * advice receives that closure and decides when its run, and so error_aroundBody0, executes.
     */
    @RunOnUiThread
    private void error(final int error) {
        // The dialog is shown through the RunOnUiThread aspect
        pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread aspect =
                pt.sapo.mobile.android.sapokit.aspect.RunOnUiThread.aspectOf();
        // Index 0 holds the activity and index 1 the boxed error id; the closure's run unboxes
        // index 1 with Conversions.intValue.
        Object[] args = {this, Conversions.intObject(error)};
        aspect.ajc$around$pt_sapo_mobile_android_sapokit_aspect_RunOnUiThread$2$7f40593(this,
                new TopLevelActivity$AjcClosure1(args));
    }

    /**
     * Closes the drawer before showing the dialog. The message is the error string resource, and
     * the OK button has no listener, so it only dismisses.
     */
    static final void error_aroundBody0(TopLevelActivity activity, int error) {
        activity.mDrawerLayout.closeDrawer(activity.ll_drawer);
        new MarshmallowAlertDialogBuilder(activity)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(error)
                .setPositiveButton(R.string.dialog_ok, null).create().show();

    }

    /**
     * Lets subclasses reach the toggle, for example to call registerListener or runWhenIdle.
     */
    protected SmoothActionBarDrawerToggle getDrawerToggle() {
        return mDrawerToggle;
    }

    /**
     * Implemented by a subclass that wants a callback just before the home button opens the
     * drawer.
     */
    public interface OpenDrawerListener {
        public void onOpenDrawerClick();
    }

    /*
     * The click listener for ListView in the navigation drawer
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        /**
         * Disabled rows, which mark the current screen, only close the drawer. For an enabled row,
         * the tag set in getView, a boxed Integer, is turned back into an id with toString and
         * parseInt. For example, tapping the Cards row gives 11, so CARDS opens Cards unless this
         * activity is already Cards.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Log.v(TAG, "onListItemClick");
            if (view.isEnabled()) {
                int v_id = Integer.parseInt(view.getTag().toString());
                try {
                    // Analytics failures are logged and caught, so navigation still happens.
                    String title = ((SampleItem) parent.getItemAtPosition(position)).text;

                    // Track
                    PayAnalyticsFacade.sendDrawerAndHomeNavigation(tracker, true, title, SaveVariablesUtils.getModeValue(TopLevelActivity.this) == Modes.USER_MERCHANT_TPA_MODE);
                } catch (Exception e) {
                    Log.e(TAG, "onItemClick: trying to send analytics. ", e);
                }

                // The intent stays null when the target is the current screen or an error dialog
                // is shown; error closes the drawer itself.
                Intent intent = null;

                switch (v_id) {
                    case HOME:
                        if (!(TopLevelActivity.this instanceof Home))
                            intent = new Intent(TopLevelActivity.this, Home.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        break;
                    case HISTORY:
                        if (!(TopLevelActivity.this instanceof History)) {
                            intent = new Intent(TopLevelActivity.this, History.class);
                        }
                        break;
                    case OPTIONS:
                        if (!(TopLevelActivity.this instanceof Options)) {
                            intent = new Intent(TopLevelActivity.this, Options.class);
                        }
                        break;
                    case TPA:
                        // TPA, BUY and TOP_UP check two global flags in order: an incomplete
                        // registration wins over an invalid email, and either flag shows a dialog
                        // instead of navigating.
                        if (PayConstants.incompleteRegistrationError) {
                            error(R.string.incomplete_registration_error);
                        } else {
                            if (PayConstants.emailNotValidError) {
                                error(R.string.email_not_valid_error);
                            } else {
                                // TPA mode is entered through the Pin screen with the GO_TO_TPA
                                // extra rather than started directly.
                                intent = new Intent(TopLevelActivity.this, Pin.class).putExtra("GO_TO_TPA", true);
                            }
                        }
                        break;
                    case HOME_TPA:
                        if (!(TopLevelActivity.this instanceof HomeTpa)) {
                            intent = new Intent(TopLevelActivity.this, HomeTpa.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        break;
                    case BUY:
                        if (PayConstants.incompleteRegistrationError) {
                            error(R.string.incomplete_registration_error);
                        } else {
                            if (PayConstants.emailNotValidError) {
                                error(R.string.email_not_valid_error);
                            } else {
                                // PayUtils picks the buy screen, passing whether the device has
                                // NFC.
                                intent = PayUtils.getBuyIntent(TopLevelActivity.this, NfcUtils.hasNfc(TopLevelActivity.this));
                            }
                        }
                        break;
                    case TOP_UP:
                        if (PayConstants.incompleteRegistrationError) {
                            error(R.string.incomplete_registration_error);
                        } else {
                            if (PayConstants.emailNotValidError) {
                                error(R.string.email_not_valid_error);
                            } else {
                                if (!(TopLevelActivity.this instanceof TopUp)) {
                                    intent = new Intent(TopLevelActivity.this, TopUp.class);
                                }
                            }
                        }
                        break;
                    case CARDS:
                        if (!(TopLevelActivity.this instanceof Cards)) {
                            intent = new Intent(TopLevelActivity.this, Cards.class);
                        }

                        break;
                    case ACCOUNTS:
                        if (!(TopLevelActivity.this instanceof Accounts)) {
                            intent = new Intent(TopLevelActivity.this, Accounts.class);
                        }
                        break;
                    case REPORT:
                        if (!(TopLevelActivity.this instanceof Report)) {
                            intent = new Intent(TopLevelActivity.this, Report.class);
                        }

                        break;
                    case PUSH_CARDS:
                        if (!(TopLevelActivity.this instanceof LoyaltyProgram))
                            intent = new Intent(TopLevelActivity.this, LoyaltyProgram.class);
                        break;

                    case PUSH_CARDS_TPA:
                        // getDimension returns a float in pixels, which is cast to int for the
                        // scan width and height extras.
                        intent = new Intent(TopLevelActivity.this, PunchCardRead.class).setAction("PAY.SCAN")
                                .putExtra("SCAN_WIDTH", (int) getResources().getDimension(R.dimen.camera_width))
                                .putExtra("SCAN_HEIGHT", (int) getResources().getDimension(R.dimen.camera_height))
                                .putExtra("PROMPT_MESSAGE", TopLevelActivity.this.getString(R.string.qr_msg));
                        break;
                    case PUSH_CARDS_HISTORY:
                        // These two cases have no instanceof check; when this activity is
                        // PunchCardHistory or PunchCardSearch, its row is disabled and the click
                        // never reaches the switch.
                        intent = new Intent(TopLevelActivity.this, PunchCardHistory.class);
                        break;
                    case PUSH_CARDS_SEARCH:
                        intent = new Intent(TopLevelActivity.this, PunchCardSearch.class);
                        break;
                    case TRANSFER:
                        if (!(TopLevelActivity.this instanceof Transfer)) {
                            intent = new Intent(TopLevelActivity.this, Transfer.class);
                        }
                        break;

                    case MAP:
                        if (!(TopLevelActivity.this instanceof Map))
                            intent = new Intent(TopLevelActivity.this, Map.class);

                        break;
                    default:
                        // Reached only for a tag that matches no constant; it logs the view class
                        // and leaves intent null.
                        Log.e(TAG, "onClick: " + view.getClass().getName());
                        break;
                }
                if (intent != null) {
                    final Intent intentAux = intent;
                    // The runnable is stored before closeDrawer, so the drawer's change to
                    // STATE_IDLE after closing starts the activity without interrupting the
                    // animation.
                    mDrawerToggle.runWhenIdle(new Runnable() {
                        public void run() {
                            startActivity(intentAux);
                        }
                    });
                    mDrawerLayout.closeDrawer(ll_drawer);
                }
            } else {
                Log.v(TAG, "onListItemClick: enable: " + view.isEnabled());
                // A disabled row still closes the drawer, so tapping the current screen just
                // dismisses it.
                mDrawerLayout.closeDrawer(ll_drawer);
            }
        }
    }

    // Nav Drawer Adapter

    private class SampleItem {
        /**
         * One drawer row. The text is resolved with the activity's getString when the row is
         * built, and id is one of the constants above.
         */
        public int iconRes;

        public String text;

        public int id;

        /**
         * True for the row of the screen currently shown; getView turns it into a disabled row
         * with a different text colour.
         */
        public boolean disabled = false;

        public SampleItem(int tText, int tIconRes, int id, boolean disabled) {
            text = getString(tText);
            iconRes = tIconRes;
            this.id = id;
            this.disabled = disabled;
        }
    }

    /**
     * Passes 0 as the layout resource because getView inflates sm_row itself. Recycled rows are
     * reused, so every call resets the icon, text, enabled state, colour and tag.
     */
    public class SampleAdapter extends ArrayAdapter<SampleItem> {

        public SampleAdapter(Context context) {
            super(context, 0);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflated without a parent only when there is no recycled row to reuse.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sm_row, null);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);

            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).text);

            convertView.setEnabled(!getItem(position).disabled);

            if (convertView.isEnabled()) {
                title.setTextColor(getResources().getColor(R.color.colour_4));
            } else {
                title.setTextColor(getResources().getColor(R.color.colour_2));
            }

            // The tag is the boxed Integer id that onItemClick parses to choose the target.
            convertView.setTag(getItem(position).id);

            return convertView;
        }
    }

    /**
     * Subclasses can register one through registerListener; it is called with the DrawerLayout on
     * every slide step.
     */
    protected interface DrawerListener {

        public void OnDrawerSlideCallback(DrawerLayout layout);
    }

    /**
     * Holds at most one pending runnable and one slide listener.
     */
    protected class SmoothActionBarDrawerToggle extends ActionBarDrawerToggle {

        private DrawerListener listener;
        private Runnable runnable;

        public SmoothActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                                           Toolbar toolbar, int openDrawerContentDescRes,
                                           int closeDrawerContentDescRes) {
            super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            invalidateOptionsMenu();
        }

        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            invalidateOptionsMenu();
        }

        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);

            // The runnable runs once, when the drawer settles idle, and is then cleared so later
            // idle states do not run it again.
            if (runnable != null && newState == DrawerLayout.STATE_IDLE) {
                runnable.run();
                runnable = null;
            }
        }

        /**
         * Defers the execution of the runnable's run() method until the drawer
         * reaches the idle state.
         */
        public void runWhenIdle(Runnable runnable) {

            // A second call before the drawer goes idle replaces the first runnable, so only the
            // latest runs.
            this.runnable = runnable;

        }

        public void onDrawerSlide(View drawerView, float slideOffset) {
            super.onDrawerSlide(drawerView, slideOffset);
            // Nothing is called until registerListener sets a listener.
            if (listener != null)
                listener.OnDrawerSlideCallback(mDrawerLayout);
        }

        /**
         * Only one listener is kept, so each call replaces the previous one.
         */
        public void registerListener(DrawerListener listener) {
            this.listener = listener;
        }
    }
}
