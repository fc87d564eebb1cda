/*
 * Shows a single punch card. A background request fetches the card list and takes its first
 * element as the current card; then, on the UI thread, the card is styled and filled in. The card
 * has two faces: the front shows either the stamp grid or a reward QR, and the back shows a stamp
 * QR built from the card id and the session token. Server calls are @Background methods, and their
 * view updates (init, updateStamps, setRedeemQr, error) are posted through @UiThread methods, so
 * the field pc is written off the UI thread and read on it. A session-token failure opens Pin_
 * with a request code per call, and onActivityResult replays the matching call after a successful
 * PIN.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.UiThread;

import pt.sapo.android.pay.utils.PayUtils;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.exceptions.PayException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.ResourceNotFoundException;
import pt.sapo.android.paysdk.jsonobjects.exceptions.SessionTokenException;
import pt.sapo.android.paysdk.utils.FlipAnimation;
import pt.sapo.android.paysdk.utils.GeneralDialog;
import pt.sapo.android.paysdk.utils.GeneralDialogV4;
import pt.sapo.android.paysdk.utils.ImageDownloader;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.PayUtilsDialog;
import pt.sapo.android.paysdk.utils.PayUtilsQrCodes;
import pt.sapo.android.paysdk.utils.ResourcesUtils;
import pt.sapo.android.paysdk.utils.Utils;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

@EActivity
public class PunchCardDetail extends Activity {

    /**
     * Used as the log tag and also as the wake-lock tag in setScreenBrightness.
     */
    private static String TAG = PunchCardDetail.class.getSimpleName();
    /**
     * addLineOfStamps builds each row with exactly this many slots, and addStamps advances each
     * row's start index by a literal 5 to match it.
     */
    private static final int NUMBER_OF_STAMPS_PER_LINE = 5;
    /**
     * Caps the grid at 15 slots, which is three rows of five, however large the card's total is.
     */
    private static final int MAX_NUMBER_OF_STAMPS = 15;
    /**
     * Shared by both faces, so the front logo and the back-face logo are fetched through the same
     * downloader.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    /**
     * Null until getCards succeeds; getPunchCardDetail later replaces it with a fresh copy. The
     * background calls getPunchCardDetail, getTc, getPunchCardRewardCode and cancelSubscription
     * read its ids, so they assume it is already set.
     */
    private PunchCardObject.PunchCardElementObject pc;
    private BroadcastReceiver receiver;
    /**
     * Created on the first call to setScreenBrightness(true) and released in onPause; it stays
     * null if the QR face is never shown.
     */
    private PowerManager.WakeLock wl;
    private View btn_cancel;
    private View btn_stamp_manual;
    private View btn_bonus;
    private LinearLayout ll_stamps_all;
    private View parentView;
    private TextView tv_val_date;
    private TextView tv_current_stamps;
    private TextView tv_total_stamps;
    private TextView tv_name;
    private ImageView iv_stamp_small;
    private ImageView iv_slash;
    private ImageView iv_free_meal;
    private ImageView iv_free_meal2;
    private ImageView iv_qr_redeem;
    private ImageView iv_qr_stamp;
    private ImageView iv_logo;
    private TextView tv_free_meal;
    private LinearLayout ll_stamps;
    private Button btn_stamp;
    /**
     * Maps a 0-based slot index to its inflated stamp view. addLineOfStamps fills it and init
     * recreates it, and updateStamps uses it to reveal the newest punch without rebuilding the
     * grid.
     */
    private SparseArray<View> stampsMap;
    private View ll_free_meal;
    private View ll_top_pc;
    private View ll_qr;
    private View ll_qr_stamp;
    private View ll_qr_stamp_2;
    /**
     * The click listeners in init treat child 0 as the face holding the stamp button and child 1
     * as the stamp-QR face; one flipAnimation instance is reused for both directions.
     */
    private ViewSwitcher viewAnimator;
    private FlipAnimation flipAnimation;
    private View ll;
    /**
     * Captured once in loadLayoutViews before anything changes it, and written back by onPause and
     * by setScreenBrightness(false). A window that never overrode brightness reports a negative
     * value here, which means "use the system setting" when restored.
     */
    private float initialScreenBrightness = 0;
    private ProgressBar progressBar;
    /**
     * Read in onCreate before getCards starts, because init and getPunchCardRewardCode put it into
     * QR payloads.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // requestWindowFeature must run before setContentView, or the framework throws. The
        // inflated root is kept in parentView because most views are later found by tag through
        // it.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentView = inflater.inflate(ResourcesUtils.getLayoutID(getApplicationContext(), "punch_card_detail"), null);
        setContentView(parentView);

        // Must follow setContentView, since the findViewById calls inside search the content view
        // that was just set.
        loadLayoutViews();

        token = PayUtils.getToken(this);
        // Returns at once; the list request runs on a worker thread and init is posted back to the
        // UI thread when a card arrives.
        getCards();

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes match the ones the background calls pass to Pin_ on a session-token error:
        // 24 cancelSubscription, 18 getTc, 1 getCards or getPunchCardDetail, 23
        // getPunchCardRewardCode. Only RESULT_OK replays a call.
        MyLog.d(TAG, "onActivityResult: " + requestCode + "  resultCode: " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 24) {
                cancelSubscription();
            } else if (requestCode == 18) {
                getTc();
            } else if (requestCode == 1) {
                // Code 1 is shared by two calls. A null pc means the list never loaded, so
                // getCards reruns; otherwise the current card is refreshed through
                // getPunchCardDetail.
                if (pc == null) {
                    getCards();
                } else {
                    getPunchCardDetail();
                }
            } else if (requestCode == 23) {
                getPunchCardRewardCode();
            } else {
                MyLog.w(TAG, "onActivityResult: just not happen");
            }
        }
        // Runs for every result and request code, including a cancelled PIN screen.
        btn_stamp.setEnabled(true);
    }

    private void loadLayoutViews() {

        // findViewWithTag searches only below parentView and gives null when no view carries the
        // tag; the casts then hold null and fail on first use.
        progressBar = (ProgressBar) parentView.findViewWithTag("progressBar");
        viewAnimator = (ViewSwitcher) parentView.findViewWithTag("viewAnimator");
        flipAnimation = new FlipAnimation(viewAnimator);

        // The stamp-QR face reuses the same ids and tags as the front face. These activity-wide
        // lookups therefore get whichever match the view-tree search reaches first, and init
        // reaches the back-face copies explicitly through ll_qr_stamp.
        iv_logo = (ImageView) findViewById(android.R.id.icon1);
        iv_stamp_small = (ImageView) findViewById(android.R.id.icon2);
        tv_val_date = (TextView) findViewById(android.R.id.text1);
        tv_current_stamps = (TextView) findViewById(android.R.id.text2);
        tv_total_stamps = (TextView) parentView.findViewWithTag("text3");
        tv_name = (TextView) parentView.findViewWithTag("text4");
        tv_free_meal = (TextView) parentView.findViewWithTag("text5");
        ll_free_meal = parentView.findViewWithTag("ll_free_meal");
        iv_free_meal = (ImageView) parentView.findViewWithTag("iv_free_meal");
        iv_free_meal2 = (ImageView) parentView.findViewWithTag("iv_free_meal2");
        btn_stamp = (Button) findViewById(android.R.id.button3);
        btn_cancel = parentView.findViewWithTag("cancelBtn");
        btn_stamp_manual = parentView.findViewWithTag("stampBtn");
        btn_bonus = parentView.findViewWithTag("bonusBtn");
        ll_stamps_all = (LinearLayout) parentView.findViewWithTag("ll_stamps_all");
        ll_stamps = (LinearLayout) parentView.findViewWithTag("ll_stamps");
        ll = parentView.findViewWithTag("ll");
        ll_top_pc = parentView.findViewWithTag("ll_part_right");
        ll_qr = parentView.findViewWithTag("ll_qr");
        iv_qr_redeem = (ImageView) parentView.findViewWithTag("icon3");
        iv_slash = (ImageView) parentView.findViewWithTag("iv_slash");
        ll_qr_stamp = parentView.findViewWithTag("ll_qr_stamp");
        ll_qr_stamp_2 = parentView.findViewWithTag("ll_qr_stamp_2");
        iv_qr_stamp = (ImageView) parentView.findViewWithTag("iv_qr_stamp");
        // Read after setContentView and before any brightness change, so it holds the window's
        // starting value.
        initialScreenBrightness = getWindow().getAttributes().screenBrightness;
    }

    @Override
    protected void onPause() {
        // Undoes setScreenBrightness(true) when the activity leaves the foreground. Releasing the
        // lock here means it is not held while the activity is paused.
        Utils.setBrightness(this, initialScreenBrightness);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        super.onPause();
    }

    /**
     * Passing true forces full brightness for scanning and acquires the dim wake lock if it is not
     * already held. Passing false only restores brightness, and the lock is released in onPause.
     */
    private void setScreenBrightness(boolean setScreenBrightness) {

        if (setScreenBrightness) {
            MyLog.v(TAG, "setScreenBrightness: set");
            Utils.setBrightness(this, 1.0f);
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // Created once and reused, so repeated flips do not create new locks.
            if (wl == null) {
                wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);
            }
            // Wake locks count references by default, so each acquire needs its own release.
            // Checking isHeld keeps the count at one, which matches the single release in onPause.
            if (!wl.isHeld()) {
                wl.acquire();
            }
        } else {
            MyLog.v(TAG, "setScreenBrightness: set not ");
            Utils.setBrightness(this, initialScreenBrightness);
        }
    }

    @UiThread
    void init() {
        // Recreated on each init so stale slot views from an earlier grid are not reused by
        // updateStamps.
        stampsMap = new SparseArray<>();
        if (pc != null) {
            // The BONUS_MANUAL extra swaps the stamp button for the cancel button. It also shows
            // either a manual stamp button or a bonus button: with a total of 10, a current count
            // of 4 shows the stamp button, while 10 of 10 shows the bonus button.
            if (getIntent() != null && getIntent().getBooleanExtra("BONUS_MANUAL", false)) {
                btn_cancel.setVisibility(View.VISIBLE);
                btn_stamp.setVisibility(View.GONE);
                if (pc.getTotalNumberPunchesEvents() > 0 && pc.getCurrentNumberOfPunches() < pc.getTotalNumberPunchesEvents()) {
                    btn_stamp_manual.setVisibility(View.VISIBLE);
                } else {
                    btn_bonus.setVisibility(View.VISIBLE);
                }
            }
            // Any exception, including an IllegalArgumentException from Color.parseColor on a
            // malformed colour, lands in the catch below. Every step after the failing one is then
            // skipped, including the QR and the click listeners.
            try {
                String colour = Utils.getColor(pc.getCardImageMostCommonHexColor());
                // View.setBackground exists from API 16; older devices use the deprecated
                // setBackgroundDrawable.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    ll.setBackground(Utils.getPunchCardBackgroung(Color.parseColor(colour)));
                    ll_qr_stamp_2.setBackground(Utils.getPunchCardBackgroung(Color.parseColor(colour)));
                } else {
                    ll.setBackgroundDrawable(Utils.getPunchCardBackgroung(Color.parseColor(colour)));
                    ll_qr_stamp_2.setBackgroundDrawable(Utils.getPunchCardBackgroung(Color.parseColor(colour)));
                }
                ((TextView) parentView.findViewWithTag("tv_qr_stamp_top")).setBackgroundColor(Color.parseColor(colour));
                ((TextView) parentView.findViewWithTag("tv_redeem_code_top")).setBackgroundColor(Color.parseColor(colour));

                //light colours put black, dark colour put white.
                float value = Utils.luminanceOption1(colour);

                TextView tv_qr_stamp_top = (TextView) parentView.findViewWithTag("tv_qr_stamp_top");
                TextView tv_redeem_code_top = (TextView) parentView.findViewWithTag("tv_redeem_code_top");
                // This local shadows the field of the same name and is found by the same tag. The
                // listener setup below reaches the field through this.ll_qr_stamp.
                View ll_qr_stamp = parentView.findViewWithTag("ll_qr_stamp");

                // 0.0 is black, 1.0 is white.
                if (value < 0.5) {
                    // A dark card colour, with luminance under 0.5, switches icons and text on
                    // both faces to white.
                    iv_stamp_small.setImageResource(ResourcesUtils.getDrawableID(this, "pc_icon_white"));
                    iv_slash.setImageResource(ResourcesUtils.getDrawableID(this, "pc_slash_white"));
                    tv_current_stamps.setTextColor(Color.WHITE);
                    tv_name.setTextColor(Color.WHITE);
                    tv_total_stamps.setTextColor(Color.WHITE);
                    tv_val_date.setTextColor(Color.WHITE);
                    tv_free_meal.setTextColor(Color.WHITE);
                    iv_free_meal.setBackgroundColor(Color.WHITE);
                    iv_free_meal2.setBackgroundColor(Color.WHITE);
                    tv_qr_stamp_top.setTextColor(Color.WHITE);
                    tv_redeem_code_top.setTextColor(Color.WHITE);

                    ((TextView) ll_qr_stamp.findViewById(android.R.id.text2)).setTextColor(Color.WHITE);
                    ((TextView) ll_qr_stamp.findViewWithTag("text3")).setTextColor(Color.WHITE);
                    ((TextView) ll_qr_stamp.findViewById(android.R.id.text1)).setTextColor(Color.WHITE);
                    ((ImageView) ll_qr_stamp.findViewWithTag("iv_free_meal")).setBackgroundColor(Color.WHITE);
                    ((TextView) ll_qr_stamp.findViewWithTag("text4")).setTextColor(Color.WHITE);
                    ((ImageView) ll_qr_stamp.findViewWithTag("iv_slash")).setImageResource(ResourcesUtils.getDrawableID(this, "pc_slash_white"));
                    ((ImageView) ll_qr_stamp.findViewById(android.R.id.icon2)).setImageResource(ResourcesUtils.getDrawableID(this, "pc_icon_white"));
                } else {
                    // The colour resource is looked up by name to get its id, and getColor turns
                    // that id into the ARGB value applied to both faces.
                    int color_33 = ResourcesUtils.getColorID(this, "colour_33");
                    iv_stamp_small.setImageResource(ResourcesUtils.getDrawableID(this, "pc_icon_black"));
                    iv_slash.setImageResource(ResourcesUtils.getDrawableID(this, "pc_slash_black"));
                    tv_current_stamps.setTextColor(getResources().getColor(color_33));
                    tv_name.setTextColor(getResources().getColor(color_33));
                    tv_total_stamps.setTextColor(getResources().getColor(color_33));
                    tv_val_date.setTextColor(getResources().getColor(color_33));
                    tv_free_meal.setTextColor(getResources().getColor(color_33));
                    iv_free_meal.setBackgroundColor(getResources().getColor(color_33));
                    iv_free_meal2.setBackgroundColor(getResources().getColor(color_33));
                    tv_qr_stamp_top.setTextColor(getResources().getColor(color_33));
                    tv_redeem_code_top.setTextColor(getResources().getColor(color_33));

                    ((TextView) ll_qr_stamp.findViewById(android.R.id.text2)).setTextColor(getResources().getColor(color_33));
                    ((TextView) ll_qr_stamp.findViewWithTag("text3")).setTextColor(getResources().getColor(color_33));
                    ((TextView) ll_qr_stamp.findViewById(android.R.id.text1)).setTextColor(getResources().getColor(color_33));
                    ((ImageView) ll_qr_stamp.findViewWithTag("iv_free_meal")).setBackgroundColor(getResources().getColor(color_33));
                    ((TextView) ll_qr_stamp.findViewWithTag("text4")).setTextColor(getResources().getColor(color_33));
                    ((ImageView) ll_qr_stamp.findViewWithTag("iv_slash")).setImageResource(ResourcesUtils.getDrawableID(this, "pc_slash_black"));
                    ((ImageView) ll_qr_stamp.findViewById(android.R.id.icon2)).setImageResource(ResourcesUtils.getDrawableID(this, "pc_icon_black"));
                }

                //GET LOGO
                String url = pc.getCardImageUrl();
                // With no image URL the title text stands in for the logo; otherwise the logo
                // downloads into iv_logo and the title is hidden.
                if (TextUtils.isEmpty(url)) {
                    tv_name.setText(pc.getTitle());
                    tv_name.setVisibility(View.VISIBLE);
                    iv_logo.setVisibility(View.GONE);
                } else {
                    tv_name.setVisibility(View.GONE);
                    iv_logo.setVisibility(View.VISIBLE);
                    MyLog.d(TAG, "CardImageUrl: " + url);
                    imageDownloader.download(url, iv_logo);
                }

                //GET STAMPS
                if (getIntent() != null && getIntent().getBooleanExtra("BONUS_MANUAL", false)) {
                    // The manual-bonus mode always shows the grid. Otherwise a card still
                    // collecting (total 10, current 3) gets the grid and a full card (10 of 10)
                    // gets the reward view. A count above the total gets neither, and a total of 0
                    // with 0 punches counts as full.
                    getStampiew();
                } else if (pc.getTotalNumberPunchesEvents() > 0 && pc.getCurrentNumberOfPunches() < pc.getTotalNumberPunchesEvents()) {
                    getStampiew();
                } else if (pc.getCurrentNumberOfPunches() == pc.getTotalNumberPunchesEvents()) {
                    getFreeMealView();
                }

                //DATE
                tv_val_date.setText(ResourcesUtils.getStringResourceByName(this, "pc_val", Utils.getDateFormatPc(pc
                        .getExpirationDate())));
                ((TextView) ll_qr_stamp.findViewById(android.R.id.text1))
                        .setText(ResourcesUtils.getStringResourceByName(this, "pc_val", Utils.getDateFormatPc(pc
                                .getExpirationDate())));

                //GET LOGO
                ll_qr_stamp.findViewWithTag("iv_free_meal").setVisibility(View.VISIBLE);
                // The back face also loads the logo from the URL through imageDownloader.
                url = pc.getCardImageUrl();
                // Repeats the logo-or-title choice for the back face, whose own icon1 and text4
                // sit inside ll_qr_stamp.
                if (TextUtils.isEmpty(url)) {
                    ((TextView) ll_qr_stamp.findViewWithTag("text4")).setText(pc.getTitle());

                    ll_qr_stamp.findViewWithTag("text4").setVisibility(View.VISIBLE);
                    ((ImageView) ll_qr_stamp.findViewById(android.R.id.icon1)).setVisibility(View.GONE);
                } else {
                    imageDownloader.download(url, (ImageView) ll_qr_stamp.findViewById(android.R.id.icon1));
                    ll_qr_stamp.findViewWithTag("text4").setVisibility(View.GONE);
                    ((ImageView) ll_qr_stamp.findViewById(android.R.id.icon1)).setVisibility(View.VISIBLE);
                }

                //GET QR
                iv_qr_stamp.setImageBitmap(Utils.encodeAsBitmap(this,
                        PayUtilsQrCodes.createPunchStampQr(pc.getCardId(), token), ErrorCorrectionLevel.
                        M));

                //LISTENERS
                this.ll_qr_stamp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Flips back to the front only while the QR face (child 1) is shown, and
                        // restores brightness. The wake lock stays held until onPause.
                        if (viewAnimator.getDisplayedChild() == 1) {
                            setScreenBrightness(false);
                            viewAnimator.startAnimation(flipAnimation);
                        }
                    }
                });

                btn_stamp.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Flips to the QR face only from the front (child 0), raising brightness
                        // so the code is easier to scan.
                        if (viewAnimator.getDisplayedChild() == 0) {
                            setScreenBrightness(true);
                            viewAnimator.startAnimation(flipAnimation);
                        }
                    }
                });

            } catch (Exception e) {
                // Logs whatever aborted the setup; the views stay as far as the try block got.
                MyLog.e(TAG, "it is not json: ", e);
            }
        }
    }

    /**
     * Clamps the total to MAX_NUMBER_OF_STAMPS, clears the old rows and adds one row per five
     * slots. For a total of 12 and current 4, rows start at 0, 5 and 10, slots 0–3 show a stamp,
     * and slots 12–14 are invisible fillers. A total of 20 still yields 15 slots.
     */
    private void addStamps(int current, int total) {
        int totalAndMax = total;
        if (totalAndMax > MAX_NUMBER_OF_STAMPS) {
            totalAndMax = MAX_NUMBER_OF_STAMPS;
        }
        ll_stamps.removeAllViews();
        for (int i = 0; i < totalAndMax; i += 5) {
            ll_stamps.addView(addLineOfStamps(i, totalAndMax, current));
        }
    }

    /**
     * start is the row's first slot index, end the clamped total and stamps the current punch
     * count. The row always holds five slots, and the last row pads itself with invisible slots.
     */
    private LinearLayout addLineOfStamps(int start, int end, int stamps) {
        LinearLayout ll = new LinearLayout(this);
        ll.setGravity(Gravity.TOP);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        for (int i = start; i < start + NUMBER_OF_STAMPS_PER_LINE; i++) {
            View v = LayoutInflater.from(this)
                    .inflate(ResourcesUtils.getLayoutID(this, "punch_card_detail_stamp"), null);
            // Zero width with weight 1.0 makes the five slots share the row width equally.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                    (int) getResources().getDimension(ResourcesUtils.getDimensionID(this, "pc_stamp_height")),
                    1.0f);

            int r = ((int) getResources().getDimension(ResourcesUtils.getDimensionID(this, "padding_size_small")));
            params.setMargins(r, r, r, r);
            params.gravity = Gravity.CENTER;
            v.setLayoutParams(params);
            // Slots past the total stay INVISIBLE rather than GONE, so they keep their space and
            // the last row lines up with full rows.
            if (i >= end) {
                v.setVisibility(View.INVISIBLE);
            } else {
                // Slot i is 0-based, so with 4 punches slots 0–3 get the stamp icon and their
                // labels read 1 to 4.
                if (i < stamps) {
                    v.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
                }
                ((TextView) v.findViewById(android.R.id.text1)).setText("" + (i + 1));
            }
            // Filler slots are stored too, so stampsMap holds a multiple of five entries keyed by
            // slot index.
            stampsMap.put(i, v);
            ll.addView(v);
        }
        return ll;
    }

    private void updateCurrentStamp() {
        // Writes the count to the front face and to the text2 copy inside the stamp-QR face, so
        // both faces agree.
        tv_current_stamps.setText("" + pc.getCurrentNumberOfPunches());
        ((TextView) parentView.findViewWithTag("ll_qr_stamp").findViewById(android.R.id.text2)).setText("" + pc.getCurrentNumberOfPunches());
    }

    private void updateTotalStamp() {
        // Writes the total to the front face and to the text3 copy on the stamp-QR face.
        tv_total_stamps.setText("" + pc.getTotalNumberPunchesEvents());
        ((TextView) parentView.findViewWithTag("ll_qr_stamp").findViewWithTag("text3")).setText("" + pc.getTotalNumberPunchesEvents());
    }

    private void getFreeMealView() {
        MyLog.d(TAG, "getFreeMealView ");
        // Without a reward code, the code is fetched in the background and setRedeemQr fills the
        // QR later. With one, the QR is encoded here as "rewardCode;" plus the code, ";" and the
        // token.
        if (TextUtils.isEmpty(pc.getRewardCode())) {
            getPunchCardRewardCode();
            // Brightness is raised only on the fetch path; the local-encode path leaves it
            // unchanged.
            setScreenBrightness(true);
        } else {
            MyLog.v(TAG, "getFreeMealView: " + pc.getRewardCode());
            try {
                iv_qr_redeem.setImageBitmap(Utils.encodeAsBitmap(this,
                        "rewardCode;" + pc.getRewardCode() + ";" + token, ErrorCorrectionLevel.M));
            } catch (WriterException e) {
                // An encoding failure is only logged, so iv_qr_redeem keeps whatever image it had.
                MyLog.e(TAG, "getFreeMealView ", e);
            }
        }
        // Swaps the stamp area for the reward area and its QR; getStampiew applies the opposite
        // visibilities.
        ll_top_pc.setVisibility(View.GONE);
        ll_free_meal.setVisibility(View.VISIBLE);
        ll_qr.setVisibility(View.VISIBLE);
        ll_stamps_all.setVisibility(View.GONE);
    }

    private void getStampiew() {
        // Rebuilds the grid and both counters from pc, then shows the stamp area and hides the
        // reward area.
        addStamps(pc.getCurrentNumberOfPunches(), pc.getTotalNumberPunchesEvents());
        updateCurrentStamp();
        updateTotalStamp();
        ll_top_pc.setVisibility(View.VISIBLE);
        ll_free_meal.setVisibility(View.GONE);
        ll_qr.setVisibility(View.GONE);
        ll_stamps_all.setVisibility(View.VISIBLE);
    }

    @UiThread
    void error(int resId) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title"))
                .setMessage(resId)
                .setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), null)
                .create()
                .show();
    }

    @UiThread
    void error(String msg) {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title"))
                .setMessage(msg)
                .setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), null)
                .create()
                .show();
    }

    @UiThread
    void error() {
        new MarshmallowAlertDialogBuilder(this)
                .setTitle(ResourcesUtils.getStringResourceByName(this, "dialog_problem_title"))
                .setMessage(ResourcesUtils.getStringResourceByName(this, "pc_qr_code_invalid"))
                .setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), null)
                .create()
                .show();
    }

    @UiThread
    void showTc(PunchCardObject.PunchCardElementObject pf) {
        // getTCDialog returns an array whose first element is used as an AlertDialog.Builder; both
        // buttons only dismiss the dialog.
        AlertDialog.Builder b = (AlertDialog.Builder) PayUtilsDialog.getTCDialog(this, pf, false)[0];
        b.setPositiveButton(ResourcesUtils.getStringResourceByName(this, "dialog_ok"), null);
        b.setNegativeButton(ResourcesUtils.getStringResourceByName(this, "dialog_cancel"), null);
        b.create().show();
    }

    @UiThread
    void updateStamps() {
        MyLog.d(TAG, "updateStamps");
        // When 0 < current < total, only the newest slot is revealed: with current 4 the slot
        // keyed 3 gets its stamp. The total counter is not rewritten on this path.
        if (pc.getTotalNumberPunchesEvents() > 0 && pc.getCurrentNumberOfPunches() > 0 && pc.getCurrentNumberOfPunches
                () < pc.getTotalNumberPunchesEvents()) {
            updateCurrentStamp();
            MyLog.v(TAG, "updateStamps: size: " + stampsMap.size());
            MyLog.v(TAG, "updateStamps: stamp: " + (pc.getCurrentNumberOfPunches() - 1));
            View stamp = stampsMap.get(pc.getCurrentNumberOfPunches() - 1);
            // The lookup can miss. For a total of 20 and current 17, key 16 is absent because the
            // grid stops at 15 slots, and it also misses after the reward view replaced the grid.
            if (stamp != null) {
                stamp.findViewById(android.R.id.icon1).setVisibility(View.VISIBLE);
            }
        } else if (pc.getCurrentNumberOfPunches() == pc.getTotalNumberPunchesEvents()) {
            getFreeMealView();
        } else if (pc.getCurrentNumberOfPunches() == 0) {
            getStampiew();
        }
    }

    @UiThread
    void publishProgress(boolean show) {
        // INVISIBLE rather than GONE keeps the bar's layout space, so content does not shift when
        // it toggles.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Background
    void getPunchCardDetail() {
        // Replaces pc with the server's copy of the current card and posts updateStamps. If the
        // call throws, pc keeps its previous value.
        MyLog.d(TAG, "getPunchCardDetail");
        publishProgress(true);
        try {
            pc = PTPay.getCardDetail(this, "" + pc.getCardId());
            MyLog.v(TAG, "getPunchCardDetail: is valid");
            updateStamps();
        } catch (InterruptedIOException e) {
            // A timeout shows a dialog, while a session-token error opens Pin_ with request code 1
            // so onActivityResult can retry. Other pay errors go to a dialog, anything else is
            // only logged, and the progress bar is always hidden in finally.
            MyLog.w(TAG, "getPunchCardDetail: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getPunchCardDetail: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1);
        } catch (ResourceNotFoundException e) {
            MyLog.w(TAG, "getPunchCardDetail: not valid: reason: resource not found");
            GeneralDialogV4.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            MyLog.w(TAG, "getPunchCardDetail: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            MyLog.e(TAG, "getPucnCardDetail: Exception: ", e);
        } finally {
            publishProgress(false);
        }
    }

    @Background
    void getTc() {
        // Looks up the terms for the card's template id and shows them in a dialog; request code
        // 18 brings the PIN flow back here.
        MyLog.d(TAG, "getTc");
        publishProgress(true);
        try {
            PunchCardObject.PunchCardElementObject obj = PTPay.getLpDetail(this, "" + pc.getTemplateId());
            MyLog.v(TAG, "getTc: is valid");
            showTc(obj);
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "getTc: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getTc: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    18);
        } catch (ResourceNotFoundException e) {
            MyLog.w(TAG, "getTc: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            MyLog.w(TAG, "getTc: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get cards list", e);
        } finally {
            publishProgress(false);
        }
    }

    @UiThread
    void setRedeemQr(Bitmap image) {
        iv_qr_redeem.setImageBitmap(image);
    }

    @Background
    void getPunchCardRewardCode() {
        // Asks the server for the reward code and builds the QR payload with createPunchBonusQr
        // and the token. The QR is encoded on the worker thread, and only the finished bitmap is
        // posted; request code 23 brings the PIN flow back here.
        MyLog.d(TAG, "getPunchCardRewardCode");
        publishProgress(true);
        try {
            String cardObject = PTPay.getPunchCardRewardCode(this, "" + pc.getCardId());
            MyLog.v(TAG, "getPunchCardRewardCode: is valid");
            setRedeemQr(Utils.encodeAsBitmap(this, PayUtilsQrCodes.createPunchBonusQr(cardObject, token),
                    ErrorCorrectionLevel
                            .M));
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "getPunchCardRewardCode: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getPunchCardRewardCode: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    23);
        } catch (ResourceNotFoundException e) {
            MyLog.w(TAG, "getPunchCardRewardCode: not valid: reason: resource not found");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (PayException e) {
            MyLog.w(TAG, "getPunchCardRewardCode: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            MyLog.e(TAG, "getPunchCardRewardCode: Exception: ", e);
        } finally {
            publishProgress(false);
        }
    }

    @Background
    void cancelSubscription() {
        // On success the activity finishes; request code 24 brings the PIN flow back to retry the
        // unsubscribe.
        MyLog.d(TAG, "cancelSubscription");
        publishProgress(true);
        try {
            PTPay.unSubscribePc(this, pc.getCardId());
            MyLog.v(TAG, "unSubscribePc: cards list is valid");
            finish();
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    24);
        } catch (PayException e) {
            MyLog.w(TAG, "unsubscribePf: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get cards list", e);
        } finally {
            publishProgress(false);
        }
    }

    @Background
    void getCards() {
        MyLog.d(TAG, "getCards");
        publishProgress(true);
        try {
            // An empty session token skips the network entirely and goes straight to the PIN
            // screen under request code 1.
            if (TextUtils.isEmpty(PayConstants.sessionToken)) {
                throw new SessionTokenException(this, ErrorObject.getDummyErrorObject());
            }
            PunchCardObject cardObject = PTPay.listOfCm(this, 5, 0);
            MyLog.v(TAG, "getCards: is valid");
            List<PunchCardObject.PunchCardElementObject> movements = Arrays.asList(cardObject.getElements());
            if (movements != null && movements.size() > 0) {
                // Only the first card becomes pc; the loop that follows just logs the other card
                // ids.
                pc = movements.get(0);
                for (PunchCardObject.PunchCardElementObject punchCardElementObject : movements) {
                    MyLog.d(TAG, "punchCardElementObject: " + punchCardElementObject.getCardId());
                }
                init();
            } else {
                MyLog.v(TAG, "getCards: no cards available");
                // Thrown inside the same try, so the PayException catch below turns an empty list
                // into a dialog.
                throw new PayException(this, ErrorObject.getDummyErrorObject());
            }
        } catch (InterruptedIOException e) {
            MyLog.w(TAG, "getCards: not valid: reason: timout");
            error(ResourcesUtils.getStringResourceByName(this, "error_timeout"));
        } catch (SessionTokenException e) {
            MyLog.w(TAG, "getCards: not valid: reason: pin");
            startActivityForResult(new Intent(this, Pin_.class).putExtra("DO_NOT_GO_TO_DASHBOARD", true),
                    1);
        } catch (PayException e) {
            MyLog.w(TAG, "getCards: not valid: reason: default");
            GeneralDialog.newInstance(e.getMessage(), e.getErrorObj()).show(getFragmentManager(), "GeneralDialog");
        } catch (Exception e) {
            MyLog.e(TAG, "Exception: trying to get cards list", e);
        } finally {
            publishProgress(false);
        }
    }

    /**
     * Public with a View parameter, the signature Android requires for a click handler named in
     * the layout's onClick attribute; it closes the screen without any server call.
     */
    public void onCancelClick(View v) {
        finish();
    }

    public void onStampClick(View v) {
    }


    public void onBonusClick(View v) {
    }
}
