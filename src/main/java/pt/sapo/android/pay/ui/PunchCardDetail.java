/*
 * Shows one loyalty card (stamp, bonus or simple card) and lets the user stamp, redeem, favourite,
 * edit or cancel it. onCreate parses pc from the "JSON" extra, init() lays out the header, buttons
 * and broker listener, and initBottom() picks the lower view by program type. Each @Background
 * server method that catches SessionTokenException opens Pin with its own request code, and
 * onActivityResult reruns that method when Pin returns RESULT_OK. While a QR code is on screen,
 * the brightness is raised and a wake lock is held. Subclasses supply the header images through
 * initImages and initIvBkg.
 */
package pt.sapo.android.pay.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.koushikdutta.ion.Ion;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.RandomUtils;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.services.BrokerService;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.pay.utils.PayUtilsDialog;
import pt.sapo.android.pay.utils.PayUtilsQrCodes;
import pt.sapo.android.pay.utils.PunchCardSize;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.BarcodeType;
import pt.sapo.android.pay.utils.ui.PayImageView;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.pay.walletpt.sdk.jsonobjects.FreeMealObject;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.InsufficientTransactionValueException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.LoyaltyFieldType;
import pt.sapo.android.paysdk.utils.LoyaltyProgramType;
import pt.sapo.mobile.android.sapokit.annotation.Background;
import pt.sapo.mobile.android.sapokit.annotation.RunOnUiThread;
import pt.sapo.mobile.android.sapokit.annotation.Timestamp;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.common.Thumbs;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public abstract class PunchCardDetail extends PayActivity {

    /**
     * Divisor in the width formula in onCreate: the 485 base width is treated as a size at density
     * 3, so it is scaled by density / 3.
     */
    private static final int DENSITY_XXHDPI = 3;

    /**
     * Upper bound on the stamp slots drawn by addStamps; a larger total is cut to 15, which is
     * five rows of three.
     */
    private static final int MAX_NUMBER_OF_STAMPS = 15;
    /**
     * Slots per row in the stamp grid; addStamps steps by it and addLineOfStamps fills exactly
     * that many views per row.
     */
    private static final int NUMBER_OF_STAMPS_PER_LINE = 3;
    /**
     * Shrinks the header width computed in onCreate to 77 percent.
     */
    private static final float REDUCE_FACTOR = 0.77f;
    private static String TAG = PunchCardDetail.class.getSimpleName();
    private BroadcastReceiver receiver;
    /**
     * Session token, set by initBroker from PayUtils.getToken. It goes into both QR codes and into
     * the getStamp and getFreeMeal calls. It stays null until initBroker runs, and init skips
     * initBroker for simple cards and in BONUS_MANUAL mode.
     */
    private String token;
    private View ll_top, fl_top_img, ll_stamps_all, ll_bonus_qr, ll_stamp_qr, sc_fields, ll_top_stamps, ll_top_bonus, ll_top_time;
    private LinearLayout ll_fields, ll_stamps;
    /**
     * The card on screen. onCreate sets it from the intent JSON, and each getCardDetail call
     * replaces it whole. Most methods read it directly, so they rely on onCreate having parsed it.
     */
    PunchCardObject.PunchCardElementObject pc;
    protected TextView tv_current_stamps, tv_total_stamps, tv_top_bonus, tv_val_date;
    protected ImageView iv_top_stamp, iv_top_time, iv_top_bonus, iv_slash;
    private View btn_stamp, btn_cancel, btn_bonus, btn_stamp_manual;
    private ImageView iv_bonus_qr_redeem, iv_stamp_qr;
    /**
     * dialogActionAll holds the full option array from R.array.ab_pc and dialogAction the filtered
     * subset shown. shareDialog's listener compares the two to map a clicked position back to an
     * action.
     */
    private String[] dialogAction, dialogActionAll;
    /**
     * Stamp slot views keyed by zero-based slot index. init replaces the map and addLineOfStamps
     * writes it, so a rebuild overwrites the same keys. updateStamps uses it to light one stamp.
     */
    private Map<Integer, View> stampsMap;
    /**
     * The two favourite toggles taken from the options menu; onCreateOptionsMenu and setMenuItem
     * make exactly one of them visible, according to pc.isFavorite().
     */
    private MenuItem menuItemFavNot, menuItemFav;
    /**
     * Header width in pixels passed to PayUtils.getPunchCardSize; the 145 default only holds until
     * onCreate replaces it.
     */
    private int width = 145;
    /**
     * Display density from DisplayMetrics, also passed to getPunchCardSize.
     */
    private float density = 1;
    private ProgressBar toolbarSpinner;
    /**
     * Window brightness captured in onCreate before any override; onPause and
     * setScreenBrightness(false) put it back.
     */
    private float initialScreenBrightness = 0;
    /**
     * Wake lock for the time a QR code is shown. It is non-null only between
     * setScreenBrightness(true) and setScreenBrightness(false), which lets onResume tell whether
     * to reacquire it.
     */
    private PowerManager.WakeLock wl;
    protected PayImageView iv_bkg;
    private PayImageView iv_logo;

    /**
     * Takes positions 0 and 1 of a menu holding at least three items as the "not favourite" and
     * "favourite" toggles; a smaller menu leaves the references as they were. Visibility is set
     * only when both items and pc exist; setMenuItem repeats this after a favourite change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (menu != null && menu.size() >= 3) {
            menuItemFavNot = menu.getItem(0);
            menuItemFav = menu.getItem(1);
        }
        if (menuItemFavNot != null && menuItemFav != null && pc != null) {
            menuItemFav.setVisible(pc.isFavorite());
            menuItemFavNot.setVisible(!pc.isFavorite());
        }
        return true;
    }

    /**
     * Returns the card id in the result intent so the caller can refresh that card, then closes.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, getIntent().putExtra(
                "id",
                pc.getCardId()));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            // The up arrow takes the same path as back and returns the card id.
            case android.R.id.home:
                Log.v(TAG, "onOptionsItemSelected: home");
                setResult(RESULT_OK, getIntent().putExtra(
                        "id",
                        pc.getCardId()));
                onBackPressed();
                break;

            // action_fav_not is the item visible while the card is not a favourite, so picking it
            // marks the card; action_fav does the reverse.
            case R.id.action_fav_not:
                markAsFav();
                break;
            case R.id.action_fav:
                markAsNotFav();
                break;
            case R.id.action_pc:
                shareDialog();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Pin returns here after a session error. Each request code matches the method that opened Pin
     * (24 cancel, 18 terms, 25, 35, 32 and 1 detail fetches, 23 reward code, 40 and 41
     * favourites), and on RESULT_OK that method runs again. 42 is the edit screen opened from
     * shareDialog. Any result other than RESULT_OK, such as a cancelled Pin, does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 25) { // LP DETAIL
                getLpDetail();
            } else if (requestCode == 35) { // SIMPLE CARD DETAIL
                getSimpleCardDetail();
            } else if (requestCode == 32) { // CARD DETAIL AND FILL VIEW
                getCardDetailAndFillView();
            } else if (requestCode == 24) { // CANCEL SUB
                cancelSubscription();
            } else if (requestCode == 18) { // SHOW TC
                getTc();
            } else if (requestCode == 1) { // CARD DETAIL
                getPunchCardDetail();
            } else if (requestCode == 23) { // GET REWARD CODE
                getPunchCardRewardCode();
            } else if (requestCode == 40) { // MARK AS FAV
                markAsFav();
            } else if (requestCode == 41) { // MARK AS NOT FAV
                markAsNotFav();
            } else if (requestCode == 42) { // EDIT CARD
                // The old field lines are removed first; otherwise initBottom would append the
                // redrawn lines below them.
                ll_fields.removeAllViews();
                initBottom();
            } else {
                Log.w(TAG, "onActivityResult: just not happen");
            }
        }
    }

    /**
     * Binds the views, colours the toolbar and computes the header width, then loads the card.
     * With both "JSON" and "id" extras, it lays out the header from the JSON and fetches the
     * server copy before drawing the lower view. With only "JSON", the lower view is drawn from
     * the JSON as given. Without "JSON", nothing loads and pc stays null.
     */
    @Override
    @Timestamp
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.punch_card_detail);
        Toolbar myChildToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myChildToolbar);
        // The toolbar's first child is the progress spinner that startProgress and stopProgress
        // toggle.
        toolbarSpinner = (ProgressBar) myChildToolbar.getChildAt(0);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String colour = getIntent().getStringExtra("COLOUR");
        if (!TextUtils.isEmpty(colour)) {
            Log.v(TAG, "onCreate: colour AB: " + colour);
            // The extra is normalised by PayUtils.getColour first, because Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(PayUtils.getColour(colour))));
        }

        ll_top = findViewById(R.id.ll_top);
        fl_top_img = findViewById(R.id.fl_top_img);
        ll_top_stamps = (LinearLayout) findViewById(R.id.ll_top_stamps);
        ll_top_bonus = (LinearLayout) findViewById(R.id.ll_top_bonus);
        ll_top_time = findViewById(R.id.ll_top_time);
        iv_top_time = (ImageView) findViewById(R.id.iv_top_time);
        tv_val_date = (TextView) findViewById(R.id.tv_val_date);

        iv_bkg = (PayImageView) findViewById(R.id.iv_bkg);
        iv_logo = (PayImageView) findViewById(R.id.iv_logo);

        iv_top_stamp = (ImageView) findViewById(R.id.iv_top_stamps);
        iv_slash = (ImageView) findViewById(R.id.iv_slash);
        tv_current_stamps = (TextView) findViewById(R.id.tv_current_stamps);
        tv_total_stamps = (TextView) findViewById(R.id.tv_total_stamps);

        iv_top_bonus = (ImageView) findViewById(R.id.iv_top_bonus);
        tv_top_bonus = (TextView) findViewById(R.id.tv_top_bonus);

        ll_stamps_all = findViewById(R.id.ll_stamps_all);
        ll_bonus_qr = findViewById(R.id.ll_qr);
        ll_stamp_qr = findViewById(R.id.ll_qr_stamp);

        sc_fields = findViewById(R.id.sc_fields);
        ll_fields = (LinearLayout) findViewById(R.id.ll_fields);

        ll_stamps = (LinearLayout) findViewById(R.id.ll_stamps);

        btn_stamp = findViewById(R.id.stampBtn);
        btn_cancel = findViewById(R.id.cancelBtn);
        btn_stamp_manual = findViewById(R.id.stampManualBtn);
        btn_bonus = findViewById(R.id.bonusBtn);

        iv_bonus_qr_redeem = (ImageView) findViewById(R.id.iv_bonus_qr_redeem);
        iv_stamp_qr = (ImageView) findViewById(R.id.iv_stamp_qr);

        initialScreenBrightness = getWindow().getAttributes().screenBrightness;

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        density = dm.density;

        // Example: at density 3 this is 485 × 3 / 3 × 0.77 = 373.45, cast to 373 px. At density 2
        // it is 323.33 × 0.77 = 248.97, or 248. At density 1.5 it is 186.
        width = (int) (485f * dm.density / DENSITY_XXHDPI * REDUCE_FACTOR);
        if (getIntent() != null) {
            String json = getIntent().getStringExtra("JSON");
            String id = getIntent().getStringExtra("id");
            if (!TextUtils.isEmpty(json)) {
                pc = PunchCardObject.convertJsonToPunchCardElement(json);
                // With a card id, the header is drawn from the JSON now, and
                // getCardDetailAndFillView then replaces pc with the server copy and draws the
                // lower view.
                if (!TextUtils.isEmpty(id)) {
                    pc.setCardId(id);
                    init();
                    getCardDetailAndFillView();
                } else if (pc != null) {
                    setTitle(pc.getTitle());
                    init();
                    initBottom();
                }
            }
        }
    }

    /**
     * Restores the brightness and releases the lock but keeps wl set, so onResume can take the
     * lock again while a code is still displayed.
     */
    @Override
    protected void onPause() {
        PayUtils.setBrightness(this, initialScreenBrightness);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        super.onPause();
    }

    /**
     * wl is non-null only while bright mode is on, so the lock comes back only when a QR code was
     * on screen before the pause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (wl != null && !wl.isHeld()) {
            wl.acquire();
        }
    }

    /**
     * shutdownBroker runs even when initBroker never ran, so BrokerService receives the cancel
     * intent on every destroy.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        shutdownBroker();
    }

    /**
     * Toggles bright mode. true raises the brightness and holds the lock; false restores the
     * brightness captured in onCreate and drops the lock.
     */
    private void setScreenBrightness(boolean yes) {
        if (yes) {
            Log.v(TAG, "setScreenBrightness: set");
            // Full brightness is used while a code is shown on screen for someone else to scan. A
            // single SCREEN_DIM wake lock is created once and held while the code is shown.
            PayUtils.setBrightness(this, WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (wl == null) {
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            }
            if (!wl.isHeld()) {
                wl.acquire();
            }
        } else {
            Log.v(TAG, "setScreenBrightness: set not ");
            PayUtils.setBrightness(this, initialScreenBrightness);
            if (wl != null && wl.isHeld()) {
                wl.release();
            }
            // Clearing the reference turns bright mode off for onResume; the next true call
            // creates a new lock.
            wl = null;
        }
    }

    /**
     * Builds the card options from R.array.ab_pc, whose entries 0, 1 and 2 the listener treats as
     * terms, cancel and edit. Options the card does not allow are removed, which shifts positions.
     * For example, with removal disallowed and update allowed the list is [terms, edit], so
     * position 1 is edit; with both allowed it is [terms, cancel, edit]. Position 1 is therefore
     * resolved by comparing its text with entry 1.
     */
    private void shareDialog() {
        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(this);
        b.setTitle(R.string.pc_ab_title);

        dialogActionAll = getResources().getStringArray(R.array.ab_pc);

        List<String> l = new LinkedList<>(Arrays.asList(dialogActionAll));
        if (!pc.isAllowsRemoval()) {
            l.remove(dialogActionAll[1]);
        }
        if (!pc.isUpdateAllowed()) {
            l.remove(dialogActionAll[2]);
        }
        dialogAction = l.toArray(new String[l.size()]);

        b.setItems(dialogAction, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    getTc();
                } else if (which == 1) {
                    if (dialogAction[which].equals(dialogActionAll[1])) {
                        cancelConfirmDialog();
                    } else {
                        String colour = PayUtils.getColour(pc.getCardImageMostCommonHexColor());
                        // Request code 42 makes onActivityResult redraw the field lines after a
                        // successful edit.
                        startActivityForResult(new Intent(PunchCardDetail.this, PunchCardEdit.class)
                                .putExtra("COLOUR", colour)
                                .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pc)), 42);
                    }
                } else if (which == 2) {
                    String colour = PayUtils.getColour(pc.getCardImageMostCommonHexColor());
                    startActivityForResult(new Intent(PunchCardDetail.this, PunchCardEdit.class)
                            .putExtra("COLOUR", colour)
                            .putExtra("JSON", PunchCardObject.convertPunchCardElementToJson(pc)), 42);
                }
            }
        });

        b.setNegativeButton(getString(R.string.dialog_cancel), null);
        b.create().show();
    }

    /**
     * Resets stampsMap, shows the buttons for the current mode and starts the broker listener,
     * then sizes and loads the header images and expiry date. An exception in the header steps is
     * logged, and the header steps after it are skipped.
     */
    private void init() {
        stampsMap = new HashMap<Integer, View>();
        if (pc != null) {
            Log.d(TAG, "init: " + pc.print());
            Log.d(TAG, "init: " + pc.printSimple());
            // BONUS_MANUAL mode shows the cancel button and hides the manual stamp button. It
            // shows the stamp button while the card is not full (total > 0 and current < total,
            // such as 4 of 10). Otherwise it shows the bonus button, as for 10 of 10 or a total of
            // 0.
            if (getIntent() != null && getIntent().getBooleanExtra("BONUS_MANUAL", false)) {
                Log.v(TAG, "init: coming from search");
                btn_cancel.setVisibility(View.VISIBLE);
                btn_stamp_manual.setVisibility(View.GONE);
                if (pc.getTotalNumberPunchesEvents() > 0 && pc.getCurrentNumberOfPunches() < pc.getTotalNumberPunchesEvents()) {
                    btn_stamp.setVisibility(View.VISIBLE);
                    Log.v(TAG, "init: coming from search: stamps");
                } else {
                    btn_bonus.setVisibility(View.VISIBLE);
                    Log.v(TAG, "init: coming from search: bonus");
                }
            } else {
                btn_stamp_manual.setVisibility(View.VISIBLE);
            }
            // The broker listener is started only for stamp and bonus cards outside manual mode.
            // Any Throwable is caught so the header layout still runs.
            if (pc.getProgramType() != LoyaltyProgramType.SC && (getIntent() == null || !getIntent().getBooleanExtra("BONUS_MANUAL", false))) {
                try {
                    initBroker();
                } catch (Throwable e) {
                    // reported through the ThrowableHandler aspect
                }
            }
            try {
                String colour = PayUtils.getColour(pc.getCardImageMostCommonHexColor());
                ll_top.setBackgroundColor(Color.parseColor(colour));
                initImages();
                // Box sizes for the image and the logo are derived from the header width, the
                // density and the pixel sizes the API reports for each.
                PunchCardSize punchCardSize = PayUtils.getPunchCardSize(width, density, pc.getCardImageWidth(), pc.getCardImageHeight(), pc.getCardLogoWidth(), pc.getCardLogoHeight());
                fl_top_img.getLayoutParams().width = punchCardSize.cardImageWidth;
                fl_top_img.getLayoutParams().height = punchCardSize.cardImageHeight;

                iv_bkg.getLayoutParams().width = punchCardSize.cardImageWidth;
                iv_bkg.getLayoutParams().height = punchCardSize.cardImageHeight;

                String url = pc.getCardImageUrl();
                // The server thumbnail is used only when width, height and URL are all present;
                // setCropCenter fills the box exactly. Otherwise the subclass paints the
                // background through initIvBkg.
                if (pc.getCardImageWidth() > 0 && pc.getCardImageHeight() > 0 && !TextUtils.isEmpty(pc.getCardImageUrl())) {

                    Log.v(TAG, "init: bkg url: " + url);
                    String thumbsBackgroundURL = Thumbs.create(url)
                            .setImageFormat(Thumbs.ThumbsImageFormat.PNG)
                            .setWidth(punchCardSize.cardImageWidth)
                            .setHeight(punchCardSize.cardImageHeight)
                            .setCropCenter()
                            .buildThumbsUrl();

                    Log.v(TAG, "init: thumbsBackgroundURL: " + thumbsBackgroundURL);

                    Ion.with(getApplicationContext()).load(thumbsBackgroundURL).withBitmap().intoImageView(iv_bkg);
                } else {
                    initIvBkg();
                    Log.v(TAG, "init: bkg colour ");
                }

                Log.v(TAG, "init: card bkg: api: " + pc.getCardImageWidth() + "x" + pc.getCardImageHeight());
                Log.v(TAG, "init: card bkg: iv: " + iv_bkg.getLayoutParams().width + "x" + iv_bkg.getLayoutParams().height);
                // The logo is hidden when its width, height or URL is missing.
                if (pc.getCardLogoWidth() > 0 && pc.getCardLogoHeight() > 0 && !TextUtils.isEmpty(pc.getCardLogoUrl())) {
                    iv_logo.getLayoutParams().width = punchCardSize.cardLogoWidth;
                    iv_logo.getLayoutParams().height = punchCardSize.cardLogoHeight;
                    iv_logo.setVisibility(View.VISIBLE);

                    String cardLogoUrl = pc.getCardLogoUrl();
                    Log.v(TAG, "init: Logo: url: " + cardLogoUrl);

                    String thumbsLogoURL = Thumbs.create(cardLogoUrl)
                            .setImageFormat(Thumbs.ThumbsImageFormat.PNG)
                            .setWidth(punchCardSize.cardLogoWidth)
                            .setHeight(punchCardSize.cardLogoHeight)
                            .buildThumbsUrl();

                    Log.v(TAG, "init: thumbsLogoURL: " + thumbsLogoURL);
                    Ion.with(getApplicationContext()).load(thumbsLogoURL).withBitmap().intoImageView(iv_logo);

                    Log.v(TAG, "init: Logo: api: " + pc.getCardLogoWidth() + "x" + pc.getCardLogoHeight());
                    Log.v(TAG, "init: Logo: iv: " + iv_logo.getLayoutParams().width + "x" + iv_logo.getLayoutParams().height);
                } else {
                    iv_logo.setVisibility(View.GONE);
                    Log.d(TAG, "init: Logo: no logo");
                }
                String date = PayUtils.getDateFormatPc(pc.getExpirationDate());
                // INVISIBLE rather than GONE keeps the row's space, so the header does not shift
                // when a card has no expiry date.
                if (TextUtils.isEmpty(date)) {
                    ll_top_time.setVisibility(View.INVISIBLE);
                } else {
                    tv_val_date.setText(date);
                    ll_top_time.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                Log.e(TAG, "pc init problems: ", e);
            }
        }
    }

    /**
     * Picks the lower view. In BONUS_MANUAL mode it is the stamp view whatever the program type;
     * otherwise the type decides. It is called from onCreate, getCardDetailAndFillView and the
     * edit result. An exception is logged and the remaining steps are skipped.
     */
    @RunOnUiThread
    private void initBottom() {
        try {
            Log.d(TAG, "initBottom");
            if (getIntent() != null && getIntent().getBooleanExtra("BONUS_MANUAL", false)) {
                Log.v(TAG, "initBottom: manual");
                getStampView();
            } else {
                Log.v(TAG, "initBottom: type: " + pc.getProgramType());
                switch (pc.getProgramType()) {
                    case PC_BONUS:
                        getFreeMealView();
                        break;
                    case PC_STAMP:
                        getStampView();
                        break;
                    // A simple card is fetched again through getSimpleCardDetail, which then calls
                    // getScView. From onCreate with an id, this follows the fetch made by
                    // getCardDetailAndFillView.
                    case SC:
                        getSimpleCardDetail();
                        break;
                    default:
                        Log.w(TAG, "initBottom: this should not happen: type: " + pc.getProgramType());
                        break;
                }
            }
            // Stamp cards also get the stamp QR, built from the card id and the session token;
            // getStampQrView makes it visible. Tapping it closes the screen with the card id as
            // the result.
            if (pc.getProgramType() == LoyaltyProgramType.PC_STAMP) {
                iv_stamp_qr.setImageBitmap(PayUtils.encodeAsBitmap(this, PayUtilsQrCodes.createPunchStampQr(pc.getCardId(), token), ErrorCorrectionLevel.M));
                ll_stamp_qr.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setResult(RESULT_OK, getIntent().putExtra(
                                "id",
                                pc.getCardId()));
                        finish();
                    }
                });
            }
        } catch (Exception e) {
            Log.e(TAG, "initBottom: pc init problems: ", e);
        }

    }

    /**
     * Applies the favourite state to the toggles. When the menu has not been created yet, it only
     * logs, and onCreateOptionsMenu applies the same state later.
     */
    @RunOnUiThread
    private void setMenuItem() {
        if (menuItemFavNot != null && menuItemFav != null && pc != null) {
            menuItemFav.setVisible(pc.isFavorite());
            menuItemFavNot.setVisible(!pc.isFavorite());
        } else {
            Log.w(TAG, "init: menu item is not set yet");
        }
    }

    /**
     * Clears the grid and adds one row per group of three slots. Example: a total of 7 gives rows
     * starting at 0, 3 and 6, which is nine slots, with slots 7 and 8 invisible. A total of 20 is
     * cut to 15, giving five rows. currentStamp is not clamped; only slots below the clamped total
     * can show a stamp.
     */
    private void addStamps(int currentStamp, int total) {
        if (total > MAX_NUMBER_OF_STAMPS) {
            total = MAX_NUMBER_OF_STAMPS;
        }

        ll_stamps.removeAllViews();

        for (int i = 0; i < total; i += NUMBER_OF_STAMPS_PER_LINE) {
            ll_stamps.addView(addLineOfStamps(i, total, currentStamp));
        }

    }

    /**
     * Builds one row of three square slots starting at index. Slots below stampFilled show the
     * stamp icon, and slots at or past maxIndex keep their space but are invisible. Each slot is
     * recorded in stampsMap under its zero-based index.
     */
    private LinearLayout addLineOfStamps(int index, int maxIndex, int stampFilled) {
        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.CENTER_HORIZONTAL);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = index; i < index + NUMBER_OF_STAMPS_PER_LINE; i++) {
            View v = LayoutInflater.from(this).inflate(R.layout.punch_card_detail_stamp, null);
            int myWidth = (int) getResources().getDimension(R.dimen.pc_stamp_height_bigger);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    myWidth,
                    myWidth);
            int r = (int) getResources().getDimension(R.dimen.padding_size_medium);
            params.setMargins(r, r, r, r);
            params.gravity = Gravity.CENTER;
            v.setLayoutParams(params);
            // An invisible slot still occupies its place, so a short last row keeps the same
            // column positions as the rows above.
            if (i >= maxIndex) {
                v.setVisibility(View.INVISIBLE);
            } else {
                if (i < stampFilled) {
                    ImageView stamp = (ImageView) v.findViewById(android.R.id.icon1);
                    // nextInt(0, 4) returns 0 to 3. Values 0, 1 and 2 tilt the stamp by 0, 15 and
                    // 30 degrees, and 3 tilts it by -15 degrees.
                    int rotation = RandomUtils.nextInt(0, 4);
                    Log.d(TAG, "addLineOfStamps: rotation: " + rotation);
                    if (rotation == 3) {
                        stamp.setRotation(-15f);
                    } else {
                        stamp.setRotation(rotation * 15f);
                    }

                    stamp.setVisibility(View.VISIBLE);
                }
                ((TextView) v.findViewById(android.R.id.text1)).setText(i + 1 + "");
            }

            // Invisible slots are stored too, so stampsMap has an entry for every slot drawn,
            // including the empty ones.
            stampsMap.put(i, v);
            ll.addView(v);
            // A zero-width spacer with weight 1 goes between slots but not after the last one, so
            // the three slots are spread across the row by two equal gaps.
            if (i + 1 < index + NUMBER_OF_STAMPS_PER_LINE) {
                View iv = new View(this);
                LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1);
                iv.setLayoutParams(params2);
                ll.addView(iv);
            }

        }
        return ll;
    }

    /**
     * Unsubscribes the card on the server, then closes with the card's template id, not its card
     * id, under "id". A session error opens Pin with code 24. A timeout shows an error dialog, and
     * a PayException shows its message through GeneralDialog. Any other exception is only logged.
     */
    @Background
    public void cancelSubscription() {
        Log
                .d(TAG, "cancelSubscription");
        try {
            PTPay.unSubscribePc(this, pc.getCardId());
            Log.v(TAG, "unSubscribePc: cards list is valid");
            setResult(RESULT_OK, getIntent().putExtra(
                    "id",
                    pc.getTemplateId()));
            finish();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 24);
        } catch (PayException e) {
            Log.w(TAG, "unsubscribePf: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(),
                    "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list", e);
        }

    }

    /**
     * Fetches the program detail by template id and shows its terms in a dialog. The catch order
     * is the same for the other server calls below. A timeout (InterruptedIOException, which
     * includes socket timeouts) shows an error. A session error opens Pin with this method's
     * request code, here 18. Server errors show GeneralDialog, and anything else is logged.
     */
    @Background
    public void getTc() {
        Log.d(TAG, "getTc");
        try {
            PunchCardObject.PunchCardElementObject pfElementObject = PTPay.getLpDetail(this, "" + pc.getTemplateId());
            Log.v(TAG, "getTc: is valid");
            showTc(pfElementObject);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getTc: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getTc: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 18);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getTc: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getTc: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "Exception: trying to get cards list", e);
        }
    }

    /**
     * Fetches the program detail by template id and merges it into pc with setData. It adds the
     * barcode line, when the card has a usable one, before the field lines, so the barcode sits at
     * the top of ll_fields. Pin retry uses code 25.
     */
    @Background
    private void getLpDetail() {
        Log.d(TAG, "getLpDetail");
        try {
            PunchCardObject.PunchCardElementObject pfElementObject = PTPay.getLpDetail(this, "" + pc.getTemplateId());
            Log.v(TAG, "getLpDetail: is valid");
            pc.setData(pfElementObject);
            if (pc.isBarcodeOk()) {
                setBarcodeView();
            } else {
                Log.v(TAG, "getLpDetail: not valid or does not have it: " + pc.printBarcode());
            }
            getScView2Fields();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 25);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getLpDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getLpDetail: Exception: ", e);
        }
    }

    /**
     * Replaces pc with the server copy of the card, sets the title and draws the lower view. The
     * header drawn by init from the intent JSON is not redrawn. Pin retry uses code 32.
     */
    @Background
    private void getCardDetailAndFillView() {
        Log.d(TAG, "getCardDetailAndFillView");
        try {
            pc = PTPay.getCardDetail(this, pc.getCardId());
            setTitleOnAb(pc.getTitle());
            Log.v(TAG, "getCardDetailAndFillView: is valid");
            initBottom();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getCardDetailAndFillView: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getCardDetailAndFillView: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 32);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getCardDetailAndFillView: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getCardDetailAndFillView: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getCardDetailAndFillView: Exception: ", e);
        }
    }

    /**
     * Replaces pc with the server copy and draws the simple-card view through getScView. Pin retry
     * uses code 35.
     */
    @Background
    private void getSimpleCardDetail() {
        Log.d(TAG, "getSimpleCardDetail");
        try {
            pc = PTPay.getCardDetail(this, pc.getCardId());
            Log.v(TAG, "getSimpleCardDetail: is valid");
            getScView();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getSimpleCardDetail: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getSimpleCardDetail: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 35);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getSimpleCardDetail: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getSimpleCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getSimpleCardDetail: Exception: ", e);
        }
    }

    /**
     * Replaces pc with the server copy and refreshes the stamp grid through updateStamps. Pin
     * retry uses code 1.
     */
    @Background
    final void getPunchCardDetail() {
        Log.d(TAG, "getPunchCardDetail");
        try {
            pc = PTPay.getCardDetail(this, pc.getCardId());
            Log.v(TAG, "getPunchCardDetail: is valid");
            updateStamps();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 1);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getPunchCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getPucnCardDetail: Exception: ", e);
        }
    }

    /**
     * Asks the server for the card's reward code and draws the bonus QR from it together with the
     * session token. Pin retry uses code 23.
     */
    @Background
    private void getPunchCardRewardCode() {
        Log.d(TAG, "getPunchCardRewardCode");
        try {
            // This local holds the reward code; the session token is read from the field as
            // this.token on the next line.
            String token = PTPay.getPunchCardRewardCode(this, "" + pc.getCardId());
            Log.v(TAG, "getPunchCardRewardCode: is valid");
            // the view update is moved to the UI thread by the RunOnUiThread aspect
            iv_bonus_qr_redeem.setImageBitmap(PayUtils.encodeAsBitmap(this, PayUtilsQrCodes.createPunchBonusQr(token, this.token), ErrorCorrectionLevel.M));
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getPunchCardRewardCode: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "getPunchCardRewardCode: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 23);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getPunchCardRewardCode: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getPunchCardRewardCode: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "getPunchCardRewardCode: Exception: ", e);
        }
    }

    /**
     * Redeems the reward code with the session token and, on success, shows a confirmation that
     * closes the screen with RESULT_OK. No request code is tied to this call, so onActivityResult
     * has no branch that reruns it.
     */
    @Background
    private void getFreeMeal() {
        Log.d(TAG, "getFreeMeal");
        try {
            MyPtPay.getFreeMeal(this, pc.getRewardCode(),
                    token);
            Log.v(TAG, "getFreeMeal: valid");
            exitActivityWithOkResult(R.string.pc_qr_code_tpa_redeem);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getFreeMeal: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getFreeMeal: is not valid: reason: isResourceNotFound");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getFreeMeal: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    /**
     * Records a stamp for the amount typed in getPrice. An empty amount shows error 10002 and
     * returns before any server call. The text is converted with BigDecimalUtils, and success ends
     * in a confirmation that closes the screen. No request code is tied to this call.
     */
    @Background
    final void getStamp(String value) {
        Log.d(TAG, "getStamp");
        try {
            if (TextUtils
                    .isEmpty(value)) {
                error(R.string.error_10002);
                return;
            }
            MyPtPay.getStamp(this, pc.getCardId(),
                    BigDecimalUtils.convertStringToBigDecimal(value),
                    token);
            Log.v(TAG, "getStamp: valid");
            exitActivityWithOkResult(R.string.pc_qr_code_tpa_stamp);
        } catch (InterruptedIOException e) {
            Log.w(TAG, "getStamp: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "getStamp: is not valid: reason: isResourceNotFound");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (InsufficientTransactionValueException e) {
            Log.w(TAG, "getStamp: is not valid: reason: InsufficientTransactionValueException");
            // The message quotes the minimum amount from SaveVariablesUtils.getPfMinValue,
            // formatted with the default currency.
            GeneralDialog.newInstance(getString
                            (R.string.
                                    error_90102, BigDecimalUtils.balanceFormatWithDefaultCurrency(this,
                                    "" + SaveVariablesUtils.getPfMinValue(this))),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "getStamp: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    /**
     * Marks the card as a favourite on the server, then sets the local flag and swaps the toggles.
     * The local flag changes only after the call succeeds. Pin retry uses code 40.
     */
    @Background
    private void markAsFav() {
        Log.d(TAG, "markAsFav");
        try {
            MyPtPay.markLcAsFavourite(this, pc.getCardId());
            Log.v(TAG, "markAsFav: valid");
            pc.setFavorite(true);
            setMenuItem();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "markAsFav: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "markAsFav: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 40);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "markAsFav: is not valid: reason: isResourceNotFound");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "markAsFav: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    /**
     * Removes the favourite mark on the server, then updates the flag and the toggles. Pin retry
     * uses code 41.
     */
    @Background
    private void markAsNotFav() {
        Log.d(TAG, "markAsNotFav");
        try {
            MyPtPay.markLcAsNotFavourite(this, pc.getCardId());
            Log.v(TAG, "markAsNotFav: valid");
            pc.setFavorite(false);
            setMenuItem();
        } catch (InterruptedIOException e) {
            Log.w(TAG, "markAsNotFav: not valid: reason: timeout");
            error(getString(R.string.error_timeout));
        } catch (SessionTokenException e) {
            Log.w(TAG, "markAsNotFav: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true), 41);
        } catch (ResourceNotFoundException e) {
            Log.w(TAG, "markAsNotFav: is not valid: reason: isResourceNotFound");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            Log.w(TAG, "markAsNotFav: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(),
                    e.getErrorObj()
            ).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            Log.e(TAG, "markAsNotFav: Error accepting transaction", e);
            error(R.string.system_failure_wait);
        }
    }

    /**
     * Creates the receiver once, loads the session token if it is still empty, registers the
     * receiver for local "BROKER" broadcasts and starts BrokerService for this card.
     */
    private void initBroker() {
        Log.d(TAG, "initBroker");
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context paramAnonymousContext, Intent intent) {
                    Log.d(TAG, "onReceive");

                    // Broadcasts flagged with ERROR_OBJECT are ignored; only the others reach
                    // onReceiveFromBroker.
                    if (!intent.getBooleanExtra("ERROR_OBJECT", false)) {
                        onReceiveFromBroker(intent.getStringExtra("JSON"));
                    }
                }
            };
        }

        if (TextUtils.isEmpty(token)) {
            token = PayUtils.getToken(this);
        }

        // Registering before starting the service means any broadcast the service sends afterwards
        // finds the receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("BROKER"));

        startService(new Intent(this, BrokerService.class)
                .putExtra("id", pc.getCardId())
                .putExtra("CARDS", true)
                .putExtra("TOKEN", token));
    }

    /**
     * Unregisters the receiver if one was created, then sends BrokerService a CANCEL intent on
     * every call.
     */
    private void shutdownBroker() {
        Log.d(TAG, "shutdownBroker");
        if (receiver != null) {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
            } catch (Exception e) {
                // receiver was not registered
            }
        }
        startService(new Intent(this, BrokerService.class).putExtra("CANCEL", true));
    }

    /**
     * Parses a broker message. A success status with operation "redeem" opens redeemDialog, and a
     * success with "stamp" opens stampingDialog; both compare ignoring case. A null parse result,
     * any other status or any other operation shows the invalid-QR error. An exception while
     * parsing is only logged.
     */
    public void onReceiveFromBroker(String json) {
        Log.d(TAG, "onReceiveFromBroker");
        try {
            Log.v(TAG, "onReceiveFromBroker: json: " + json);
            FreeMealObject pushMessage = FreeMealObject.convertJsonToFreeMealObject(json);
            if (pushMessage != null && "success".equalsIgnoreCase(pushMessage.getStatus())
                    && "redeem".equalsIgnoreCase(pushMessage.getOperation())) {
                Log.v(TAG, "onReceiveFromBroker: redeem: ok ");
                redeemDialog();
            } else if (pushMessage != null && "success".equalsIgnoreCase(pushMessage.getStatus())
                    && "stamp".equalsIgnoreCase(pushMessage.getOperation())) {
                Log.v(TAG, "onReceiveFromBroker: stamp: ok ");
                stampingDialog();
            } else {
                Log.v(TAG, "onReceiveFromBroker: nok ");
                error();
            }
        } catch (Exception e) {
            Log.w(TAG, "Error in onReceiveFromBroker format", e);
        }
    }

    private void updateCurrentStamp() {
        tv_current_stamps.setText("" + pc.getCurrentNumberOfPunches());
    }

    private void updateTotalStamp() {
        tv_total_stamps.setText("" + pc.getTotalNumberPunchesEvents());
    }

    /**
     * Switches to the bonus layout. Without a stored reward code, it fetches one, and
     * getPunchCardRewardCode draws the QR; the screen is brightened only on that path. With a
     * stored code, the QR is drawn here directly.
     */
    private void getFreeMealView() {
        Log.d(TAG, "getFreeMealView ");
        tv_current_stamps.setText("" + pc.getCurrentNumberOfPunches());
        tv_total_stamps.setText("" + pc.getTotalNumberPunchesEvents());
        if (TextUtils.isEmpty(pc.getRewardCode())) {
            getPunchCardRewardCode();
            setScreenBrightness(true);
        } else {
            Log.v(TAG, "getFreeMealView: " + pc.getRewardCode());
            try {
                // QR content is "rewardCode;", then the code, ";" and the session token.
                iv_bonus_qr_redeem.setImageBitmap(PayUtils.encodeAsBitmap(this, "rewardCode;" + pc.getRewardCode() + ";" + token, ErrorCorrectionLevel.M));
            } catch (WriterException e) {
                Log.e(TAG, "getFreeMealView ", e);
            }
        }

        ll_top_stamps.setVisibility(View.GONE);
        ll_top_bonus.setVisibility(View.VISIBLE);
        ll_bonus_qr.setVisibility(View.VISIBLE);

        ll_stamps_all.setVisibility(View.GONE);
        ll_stamp_qr.setVisibility(View.GONE);

        sc_fields.setVisibility(View.GONE);
    }

    /**
     * Switches to the stamp grid. It turns bright mode off, which releases the lock and clears wl,
     * then rebuilds the grid from the current and total counts.
     */
    final void getStampView() {
        tv_current_stamps.setText("" + pc.getCurrentNumberOfPunches());
        tv_total_stamps.setText("" + pc.getTotalNumberPunchesEvents());
        setScreenBrightness(false);
        addStamps(pc.getCurrentNumberOfPunches(), pc.getTotalNumberPunchesEvents());
        updateCurrentStamp();
        updateTotalStamp();

        ll_top_stamps.setVisibility(View.VISIBLE);
        ll_top_bonus.setVisibility(View.GONE);
        ll_bonus_qr.setVisibility(View.GONE);

        ll_stamps_all.setVisibility(View.VISIBLE);

        sc_fields.setVisibility(View.GONE);
    }

    /**
     * Switches to the simple-card layout. A card with a barcode first fetches the program detail
     * through getLpDetail, which adds the barcode and then the fields; other cards get the fields
     * at once.
     */
    @RunOnUiThread
    private void getScView() {
        ll_top_stamps.setVisibility(View.GONE);
        ll_top_bonus.setVisibility(View.INVISIBLE);
        ll_bonus_qr.setVisibility(View.GONE);

        ll_stamps_all.setVisibility(View.GONE);
        ll_stamp_qr.setVisibility(View.GONE);

        sc_fields.setVisibility(View.VISIBLE);

        if (pc.isHasBarcode()) {
            getLpDetail();
        } else {
            Log.v(TAG, "getScView: not valid or does not have it: " + pc.printBarcode());
            getScView2Fields();
        }
    }

    /**
     * Uses the card's own field list when it has at least one entry, otherwise the fixed default
     * lines.
     */
    @RunOnUiThread
    private void getScView2Fields() {
        if (pc.getFields() != null && pc.getFields().length > 0) {
            setScFields();
        } else {
            setScDefaults();
        }
    }

    /**
     * Shows the stamp QR built in initBottom and brightens the screen; bound to the manual stamp
     * button through onStampManualClick.
     */
    private void getStampQrView() {
        setScreenBrightness(true);
        ll_top_stamps.setVisibility(View.VISIBLE);
        ll_top_bonus.setVisibility(View.GONE);
        ll_bonus_qr.setVisibility(View.GONE);

        ll_stamps_all.setVisibility(View.GONE);
        ll_stamp_qr.setVisibility(View.VISIBLE);

        sc_fields.setVisibility(View.GONE);
    }

    /**
     * The card number, title and merchant lines are added for every card; the reward and terms
     * lines appear only when their text is non-empty.
     */
    private void setScDefaults() {
        addLine(R.string.pc_card_number, pc.getCardNumber());
        addLine(R.string.pc_card_tc_title, pc.getTitle());
        addLine(R.string.pc_card_tc_merchant, pc.getMerchantName());

        if (!TextUtils.isEmpty(pc.getRewardDescription())) {
            addLine(R.string.pc_card_tc_bonus, pc.getRewardDescription());
        }

        if (!TextUtils.isEmpty(pc.getTermsAndConditions())) {
            addLine(R.string.pc_card_tc_stamp, pc.getTermsAndConditions());
        }
    }

    /**
     * The card number comes first, then one line per field in server order, each drawn by its
     * declared type.
     */
    private void setScFields() {
        addLine(R.string.pc_card_number, pc.getCardNumber());
        for (PunchCardObject.FieldsObject object : pc.getFields()) {
            addLine(object.getName(), object.getContent(), object.getTypeEnum());
        }
    }

    /**
     * Resolves the label resource and draws the line as plain text.
     */
    private void addLine(int id, String text) {
        addLine(getString(id), text, LoyaltyFieldType.STRING);
    }

    /**
     * Appends one line to ll_fields, so lines appear in call order. BOOLEAN fields become a
     * disabled checkbox. ENUM_SINGLE and ENUM_MULTIPLE show only the name, with the value row
     * hidden. Every other type shows the name and the value.
     */
    private void addLine(String id, String text, LoyaltyFieldType type) {
        View v;
        if (LoyaltyFieldType.BOOLEAN == type) {
            v = addCheckbox(id, text);
        } else if (LoyaltyFieldType.ENUM_SINGLE == type || LoyaltyFieldType.ENUM_MULTIPLE == type) {
            v = LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
            ((TextView) v.findViewById(android.R.id.text1)).setText(id);
            v.findViewById(android.R.id.text2).setVisibility(View.GONE);
        } else {
            v = LayoutInflater.from(this).inflate(R.layout.punch_card_subscribe_item, null);
            ((TextView) v.findViewById(android.R.id.text1)).setText(id);
            ((TextView) v.findViewById(android.R.id.text2)).setText(text);
        }

        ll_fields.addView(v);
    }

    /**
     * Builds a read-only checkbox labelled with the field name.
     */
    private CheckBox addCheckbox(String id, String text) {
        CheckBox checkBox = new CheckBox(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, (int) getResources().getDimension(R.dimen.padding_size_small), 0, 0);
        checkBox.setLayoutParams(params);
        checkBox.setText(id);
        checkBox.setEnabled(false);
        // Boolean.parseBoolean is true only for "true" in any case; null, empty and any other text
        // give an unchecked box.
        checkBox.setChecked(Boolean.parseBoolean(text));
        // getDimension already returns pixels, so the size is set in PX units to avoid scaling it
        // a second time.
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
        return checkBox;
    }

    /**
     * Adds a barcode line to ll_fields. When the card declares a barcode-number field, that number
     * is used; when it declares none, the card number is used. Example: a declared but empty
     * barcode number adds nothing, because there is no fallback to the card number.
     */
    @RunOnUiThread
    private void setBarcodeView() {
        String text;
        if (pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getBarcodeNumber())) {
            text = pc.getBarcodeNumber();
        } else if (!pc.isHasFieldBarcodeNumber() && !TextUtils.isEmpty(pc.getCardNumber())) {
            text = pc.getCardNumber();
        } else {
            Log.v(TAG, "setBarcodeView: not valid or does not have it: " + pc.printBarcode());
            return;
        }

        View v = getLayoutInflater().inflate(R.layout.punch_card_detail_barcode, null);

        ImageView icon = (ImageView) v.findViewById(android.R.id.icon1);
        ((TextView) v.findViewById(R.id.tv_barcode_num)).setText(text);

        // The barcode format comes from the card's barcode type and the size from the icon's
        // layout width. An encoding failure is logged, and the number text is still shown.
        try {
            icon.setImageBitmap(PayUtils.encodeAsBitmap(this,
                    text,
                    BarcodeType.getSessionStatusType(pc.getBarcodeType()).getBarcodeFormat(),
                    PayUtils.getDimensionBarcode(icon.getLayoutParams().width))

            );
        } catch (Exception e) {
            Log.e(TAG, "setBarcodeView: ", e);
        }

        v.setOnClickListener(new PunchCardDetail$4(this));
        ll_fields.addView(v);
    }

    @RunOnUiThread
    private void setTitleOnAb(String s) {
        setTitle(s);
    }

    /**
     * PayUtilsDialog.getTCDialog returns an array whose first element is the dialog builder; only
     * an OK button is added here.
     */
    @RunOnUiThread
    private void showTc(PunchCardObject.PunchCardElementObject pfElementObject) {
        AlertDialog.Builder b = (AlertDialog.Builder) PayUtilsDialog.getTCDialog(this, pfElementObject, false)[0];
        b.setPositiveButton(R.string.dialog_ok, null);
        b.create().show();
    }

    /**
     * Asks for confirmation, naming the card, before cancelSubscription runs; the back button just
     * closes the dialog.
     */
    @RunOnUiThread
    private void cancelConfirmDialog() {

        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.pc_card_cancel_confirm_title)
                .setMessage(getString(R.string.pc_card_cancel_confirm_subtitle, pc.getTitle()))
                .setPositiveButton(R.string.dialog_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelSubscription();
                    }
                })
                .setNegativeButton(R.string.dialog_back, null)
                .create().show();

    }

    /**
     * Shown when the broker reports a successful redeem. Its OK opens exitActivityWithOkResult,
     * which shows the same message in a second dialog whose OK closes the screen.
     */
    @RunOnUiThread
    private void redeemDialog() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.pc_qr_code_client_redeem)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitActivityWithOkResult(R.string.pc_qr_code_client_redeem);
                    }
                })
                .create().show();
    }

    /**
     * The same two-dialog sequence as redeemDialog, for a successful stamp reported by the broker.
     */
    @RunOnUiThread
    private void stampingDialog() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.pc_qr_code_client_stamp)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitActivityWithOkResult(R.string.pc_qr_code_client_stamp);
                    }
                })
                .create().show();
    }

    /**
     * Shows a problem dialog with the message from a string resource.
     */
    @RunOnUiThread
    private void error(int text) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(text)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    /**
     * Shows a problem dialog with a ready-made message, such as the timeout text.
     */
    @RunOnUiThread
    private void error(String text) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(text)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    /**
     * Shows the invalid-QR message; used when a broker message is not a recognised success.
     */
    @RunOnUiThread
    private void error() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.pc_qr_code_invalid)
                .setPositiveButton(R.string.dialog_ok, null)
                .create().show();
    }

    /**
     * Redraws the card after a refetch. With 0 < current < total (such as 4 of 10), it rebuilds
     * the grid and lights the newest stamp. When current equals total, including 0 of 0, it
     * switches to the bonus view. When current is 0, the card has restarted and the grid is
     * rebuilt. A count above the total matches no branch and leaves the view as it was.
     */
    @RunOnUiThread
    private void updateStamps() {
        Log.d(TAG, "updateStamps");
        if (pc.getTotalNumberPunchesEvents() > 0 && pc.getCurrentNumberOfPunches() > 0 && pc.getCurrentNumberOfPunches() < pc.getTotalNumberPunchesEvents()) {
            getStampView();
            updateCurrentStamp();
            Log.v(TAG, "updateStamps: size: " + stampsMap.size());
            Log.v(TAG, "updateStamps: stamp: " + (pc.getCurrentNumberOfPunches() - 1));
            // getStampView above rebuilt stampsMap, so it holds the fresh views. The newest stamp
            // sits at the zero-based index current - 1; for example, 4 punches light the view
            // stored under key 3. The current > 0 check keeps the key at 0 or more; a stamp past the
            // MAX_NUMBER_OF_STAMPS slots has no view.
            View stamp = stampsMap.get(pc.getCurrentNumberOfPunches() - 1);
            if (stamp != null) {
                stamp.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
            }
        } else if (pc.getCurrentNumberOfPunches() == pc.getTotalNumberPunchesEvents()) {
            Log.v(TAG, "updateStamps: going to free meal");
            getFreeMealView();
        } else if (pc.getCurrentNumberOfPunches() == 0) {
            Log.v(TAG, "updateStamps: going to stamps again: restart card");
            getStampView();
        }
    }

    /**
     * Shows the message, and on OK closes with RESULT_OK and no data, unlike back and up, which
     * return the card id.
     */
    @RunOnUiThread
    private void exitActivityWithOkResult(int text) {
        Log.d(TAG, "exitActivityWithOkResult ");
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(text)
                .setPositiveButton(getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                })
                .create().show();
    }

    /**
     * Asks for the purchase amount. priceDialog returns the builder at index 0 and the amount
     * field at index 1. OK passes the raw text to getStamp, which rejects an empty value.
     */
    @RunOnUiThread
    private void getPrice() {
        Object[] obj = PayUtilsDialog.priceDialog(this, R.string.pc_qr_code_stamp_title, -1, false);
        AlertDialog.Builder b = (AlertDialog.Builder) obj[0];
        final EditText et_ammount = (EditText) obj[1];
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                getStamp(et_ammount.getText().toString());
            }
        });

        b.setNegativeButton(R.string.dialog_cancel, null);
        AlertDialog dialog = b.create();
        // Set before show so the keyboard opens with the dialog and the amount can be typed at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }

    /**
     * Subclass hook called by init before the header sizing and image loading.
     */
    protected abstract void initImages();

    /**
     * Each click handler takes the clicked View, the signature a layout onClick attribute
     * requires. This one closes the screen without setting a result.
     */
    public void onCancelClick(View v) {
        finish();
    }

    /**
     * Starts the stamp flow: amount dialog, then getStamp.
     */
    public void onStampClick(View v) {
        getPrice();
    }

    /**
     * Redeems the stored reward code through getFreeMeal.
     */
    public void onBonusClick(View v) {
        getFreeMeal();
    }

    /**
     * Reveals the stamp QR through getStampQrView.
     */
    public void onStampManualClick(View v) {
        getStampQrView();
    }

    /**
     * Shows the toolbar spinner captured in onCreate; stopProgress hides it again with GONE.
     */
    public void startProgress() {
        toolbarSpinner.setVisibility(View.VISIBLE);
    }

    public void stopProgress() {
        toolbarSpinner.setVisibility(View.GONE);
    }

    /**
     * Subclass hook that paints the header background when the card has no usable background image
     * URL or size.
     */
    protected abstract void initIvBkg();
}
