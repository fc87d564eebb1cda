/*
 * Builds the dialog builders and views used by the payment screens: a punch-card terms dialog, a
 * value/commission/total breakdown view, an update-required dialog, a general message dialog, a
 * PIN-change dialog and an amount-entry dialog. Most methods cast the Context to Activity to get a
 * LayoutInflater, so callers must pass an Activity. The punch-card and amount-entry methods return
 * a two-element Object array holding the builder and the view the caller reads once the dialog is
 * answered. Both public breakdown methods turn amounts into display strings and hand them to one
 * private method, which inflates the layout and sizes each text by its length.
 */
package pt.sapo.android.pay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.math.BigDecimal;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.topLevel.TopLevelActivity;
import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.jsonobjects.PunchCardObject;
import pt.sapo.android.paysdk.jsonobjects.SuccessfulTransactionObject;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class PayUtilsDialog {

    private static final String TAG = PayUtilsDialog.class.getSimpleName();

    /**
     * Keeps the authorization checkbox visible.
     */
    public static Object[] getTCDialog(final Context c, final PunchCardObject.PunchCardElementObject pf) {
        return getTCDialog(c, pf, true);
    }

    /**
     * Returns {builder, checkbox}. When pf is null the array still has two elements, both null, so
     * callers that index [0] and [1] must check for null. A non-Activity Context fails at the cast
     * with a ClassCastException.
     */
    public static Object[] getTCDialog(final Context c, final PunchCardObject.PunchCardElementObject pf, boolean showAuthorization) {
        Object[] os;
        if (pf == null) {
            os = new Object[2];
        } else {

            LayoutInflater factory = ((Activity) c).getLayoutInflater();
            View v = factory.inflate(R.layout.edit_t_c_mobile, null);

            ((TextView) v.findViewById(android.R.id.text1)).setText(pf.getTitle());
            ((TextView) v.findViewById(android.R.id.text2)).setText(pf.getMerchantName());
            ((TextView) v.findViewById(R.id.text3)).setText(pf.getTotalNumberPunchesEvents() + "");
            ((TextView) v.findViewById(R.id.text4)).setText(BigDecimalUtils.balanceFormat(c, pf.getRequiredValueToPunch(), c.getString(R.string.currency_eur)));
            ((TextView) v.findViewById(R.id.text5)).setText(pf.getRewardDescription());
            ((TextView) v.findViewById(R.id.text6)).setText(pf.getTermsAndConditions());
            ((TextView) v.findViewById(R.id.text7)).setText(PayUtils.getDateFormatPcForTC(pf.getExpirationDate()));

            // The hidden checkbox is still returned in the array, so callers always get a view at
            // index 1.
            if (!showAuthorization) {
                v.findViewById(android.R.id.checkbox).setVisibility(View.GONE);
            }


            AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(c);
            b.setTitle(R.string.pushCard);
            b.setView(v);
            os = new Object[]{b, v.findViewById(android.R.id.checkbox)};
        }
        return os;
    }

    /**
     * Chooses commission and total from commissionOnScreen. If it is empty, both show the
     * balance_default placeholder. If it contains "%", percentageOf gives the commission, which is
     * added to the value. If it is text found inside the commission_zero string, the total equals
     * the value. Otherwise the text is parsed and added to the value.
     */
    public static View fillMathView(Context c, int layout, BigDecimal valueBd, String commissionOnScreen) {
        String value = BigDecimalUtils.balanceFormat(c, valueBd, c.getString(R.string.currency_eur));
        String commission = c.getString(R.string.balance_default);
        String total = c.getString(R.string.balance_default);

        if (!TextUtils.isEmpty(commissionOnScreen)) {
            if (commissionOnScreen.contains("%")) {
                BigDecimal commissionBd = BigDecimalUtils.percentageOf(valueBd, commissionOnScreen);
                commission = BigDecimalUtils.balanceFormat(c, commissionBd, c.getString(R.string.currency_eur));
                total = BigDecimalUtils.balanceFormat(c, valueBd.add(commissionBd), c.getString(R.string.currency_eur));
            } else {
                // The check runs in this direction: any substring of the commission_zero text, not
                // only the whole text, counts as a zero commission.
                if (c.getString(R.string.commission_zero).contains(commissionOnScreen)) {
                    commission = commissionOnScreen;
                    total = value;
                } else {
                    commission = commissionOnScreen;
                    total = BigDecimalUtils.balanceFormat(c, valueBd.add(BigDecimalUtils.convertStringToBigDecimal(commissionOnScreen)), c.getString(R.string.currency_eur));
                }
            }

        }

        return fillMathView(c, layout, value, commission, total);

    }

    /**
     * For a completed payment the net amount is the value and the gross amount is the total, taken
     * as given rather than summed. The fee is shown as its absolute value.
     */
    public static View fillMathView(Context c, int layout, SuccessfulTransactionObject.Payment pay) {
        String value = BigDecimalUtils.balanceFormat(c, pay.getAmount_net(), c.getString(R.string.currency_eur));
        String commission = c.getString(R.string.balance_default);
        // Any exception while reading or formatting the fee, such as a null fee reaching abs(),
        // leaves the placeholder in place.
        try {
            commission = BigDecimalUtils.balanceFormat(c, pay.getFee().abs(), c.getString(R.string.currency_eur));
        } catch (Exception e) {
        }
        String total = BigDecimalUtils.balanceFormat(c, pay.getAmount(), c.getString(R.string.currency_eur));
        return fillMathView(c, layout, value, commission, total);
    }

    /**
     * Precondition: c must be an Activity (or TopLevelActivity). Otherwise factory stays null and
     * inflate throws a NullPointerException. Each text size is set before its text. An empty
     * string keeps the layout's own size.
     */
    private static View fillMathView(Context c, int layout, String value, String commission, String total) {

        LayoutInflater factory = null;
        if (c instanceof TopLevelActivity) {
            factory = ((TopLevelActivity) c).getLayoutInflater();
        } else if (c instanceof Activity) {
            factory = ((Activity) c).getLayoutInflater();
        }

        View v = factory.inflate(layout, null);

        if (!TextUtils.isEmpty(value)) {
            ((TextView) v.findViewById(R.id.tv_value)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PayUtilsDialog.getMathDialogAmountTextSize(c, value.length()));
        }
        ((TextView) v.findViewById(R.id.tv_value)).setText(value);
        if (!TextUtils.isEmpty(commission)) {
            ((TextView) v.findViewById(R.id.tv_commission)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PayUtilsDialog.getMathDialogCommissionTextSize(c, commission.length()));
        }
        ((TextView) v.findViewById(R.id.tv_commission)).setText(commission);
        if (!TextUtils.isEmpty(total)) {
            ((TextView) v.findViewById(R.id.tv_total)).setTextSize(TypedValue.COMPLEX_UNIT_PX, PayUtilsDialog.getMathDialogTotalAmountTextSize(c, total.length()));
        }
        ((TextView) v.findViewById(R.id.tv_total)).setText(total);
        return v;
    }

    /**
     * Size depends only on string length. With up to 8 characters it uses text_size_xhuge. A
     * 10-character value string such as "1234567,89" gets text_size_huge.
     */
    private static float getMathDialogAmountTextSize(Context c, int size) {
        float sizeInPx = c.getResources().getDimension(R.dimen.text_size_xhuge);
        if (size > 8) {
            sizeInPx = c.getResources().getDimension(R.dimen.text_size_huge);
        }
        Log.v(TAG, "getMathDialogAmountTextSize: size set to " + sizeInPx);
        return sizeInPx;
    }

    /**
     * Same rule as the amount: more than 8 characters switches text_size_huge to text_size_large.
     */
    private static float getMathDialogCommissionTextSize(Context c, int size) {
        float sizeInPx = c.getResources().getDimension(R.dimen.text_size_huge);
        if (size > 8) {
            sizeInPx = c.getResources().getDimension(R.dimen.text_size_large);
        }
        Log.v(TAG, "getMathDialogCommissionTextSize: size set to " + sizeInPx);
        return sizeInPx;
    }

    /**
     * More than 8 characters switches text_size_huge to text_size_xxxlarge.
     */
    private static float getMathDialogTotalAmountTextSize(Context c, int size) {
        float sizeInPx = c.getResources().getDimension(R.dimen.text_size_huge);
        if (size > 8) {
            sizeInPx = c.getResources().getDimension(R.dimen.text_size_xxxlarge);
        }
        Log.v(TAG, "getMathDialogTotalAmountTextSize: size set to " + sizeInPx);
        return sizeInPx;
    }

    /**
     * The dialog has only a positive button. Pressing it opens a view intent on a URI built from
     * the google_play format string and this app's package name.
     */
    public static AlertDialog busErrorDialog(final Context c) {
        AlertDialog d = new MarshmallowAlertDialogBuilder(c)
                .setTitle(R.string.dialog_problem_title)
                .setMessage(R.string.error_2610)
                .setPositiveButton(R.string.dialog_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The application context's package name fills the format argument, so the
                        // link points at the running app.
                        Uri uri = Uri.parse(c.getString(R.string.google_play,
                                c.getApplicationContext().getPackageName()));
                        Log.v(TAG, "busErrorDialog: uri: " + uri);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        c.startActivity(goToMarket);
                    }
                }).create();
        return d;
    }

    /**
     * Resolves the text first so the long-press mail body can include it. setMessage(int) then
     * sets the same message again by resource id.
     */
    public static AlertDialog.Builder generalDialog(final Context c, int message, final ErrorObject e) {
        return generalDialog(c, c.getString(message), e).setMessage(message);
    }

    public static AlertDialog.Builder generalDialog(final Context c, final String message, final ErrorObject e) {
        // The custom title view takes the long-click listener. The cast requires an Activity.
        View v = ((Activity) c).getLayoutInflater().inflate(R.layout.dialog_title, null);
        v.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // The values start empty, so any lookup that fails leaves a blank field in the
                // mail body.
                String appId = "";
                String appVersion = "";
                String mobileVersion = "";

                try {
                    appId = c.getPackageName();
                    // Adds an environment marker unless the package name already contains it. For
                    // example, "com.x.app" in dev becomes "com.x.app_dev". In staging the check is
                    // for "stg" but the suffix added is "_devstg".
                    if (PayConstants.envType.isDev()) {
                        appId = appId + (appId.contains("dev") ? "" : "_dev");
                    } else if (PayConstants.envType.isStg()) {
                        appId = appId + (appId.contains("stg") ? "" : "_devstg");
                    } else if (PayConstants.envType.isSandbox()) {
                        appId = appId + (appId.contains("sandbox") ? "" : "_sandbox");
                    }

                } catch (Exception e) {
                    appId = "";
                }

                try {
                    // Reads versionName for this package. If the lookup fails, the version stays
                    // "".
                    appVersion = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
                } catch (Exception e) {

                }

                try {
                    // Produces text like manufacturer/model/release/SDK level, for example
                    // "Maker/Model/13/33".
                    mobileVersion = android.os.Build.MANUFACTURER + "/" + android.os.Build.MODEL + "/" + android.os.Build.VERSION.RELEASE + "/" + android.os.Build.VERSION.SDK_INT;
                } catch (Exception e) {

                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type steers the share chooser toward mail apps.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{
                        c.getString(R.string.feedback_email)});
                intent.putExtra(Intent.EXTRA_SUBJECT, c.getString(R.string.feedback_dialog_subject));
                // Without an error, the tid, status and code slots are empty, and the user's email
                // is followed by blank lines and the dialog message. With an error, those slots
                // hold the error fields and the message text is left out.
                if (e == null) {
                    intent.putExtra(Intent.EXTRA_TEXT, c.getString(R.string.feedback_dialog_text, mobileVersion, appId, appVersion, "", "", "",
                            SaveVariablesUtils.getUserEmail(c) + "\n\n\n" + message));
                } else {
                    intent.putExtra(Intent.EXTRA_TEXT, c.getString(R.string.feedback_dialog_text, mobileVersion, appId, appVersion, e.getTid(), "" + e.getStatusCode(), "" + e.getCode(), SaveVariablesUtils.getUserEmail(c)));
                }

                c.startActivity(intent);
                // Returning false leaves the long click unconsumed.
                return false;
            }

        });
        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(c);
        b.setCustomTitle(v);
        // A null listener means OK just dismisses the dialog.
        b.setPositiveButton(R.string.dialog_ok, null);
        b.setMessage(message);
        return b;
    }

    /**
     * Sets only a title and message; the caller adds the buttons.
     */
    public static AlertDialog.Builder pinChangeDialog(Context c) {
        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(c);
        b.setTitle(R.string.options_change_pin);
        b.setMessage(R.string.pin_dialog_message);
        return b;
    }

    /**
     * Delegates with no price, so the field starts empty.
     */
    public static Object[] priceDialog(final Context c, int title, final int messageId, boolean withMaxValues) {
        return priceDialog(c, title, messageId, null, withMaxValues);
    }

    /**
     * Returns {builder, amount field}. A non-null price pre-fills the field, formatted, with the
     * cursor at the end. Every later edit is reformatted by the watcher below.
     */
    public static Object[] priceDialog(final Context c, int title, final int messageId, BigDecimal price, final boolean withMaxValues) {


        LayoutInflater factory = ((Activity) c).getLayoutInflater();
        View v = factory.inflate(R.layout.edit_price, null);

        // An id of 0 or below keeps the layout's default text.
        if (messageId > 0) {
            ((TextView) v.findViewById(android.R.id.text1)).setText(messageId);
        }

        final EditText et_ammount = (EditText) v.findViewById(android.R.id.edit);

        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(c);
        b.setTitle(title);

        b.setView(v);


        // The cursor stays hidden until the first edit, which turns it on.
        et_ammount.setCursorVisible(false);

        if (price != null) {
            String value = BigDecimalUtils.balanceFormat(c, price);
            et_ammount.setText(value);
            et_ammount.setSelection(value.length());
        }

        et_ammount.addTextChangedListener(new TextWatcher() {

            // Holds the last formatted text, so the watcher can tell a real length change from its
            // own update.
            private String lastInput = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                et_ammount.setCursorVisible(true);
                // Reformats only when the length differs from the last formatted text. The watcher
                // is removed around setText because the update would otherwise call onTextChanged
                // again.
                if (lastInput.length() != s.length()) {
                    et_ammount.removeTextChangedListener(this);

                    // The flag is true when the text grew (a character typed) and false when it
                    // shrank (a deletion).
                    String formated = PayUtils.getMoneyFormatWhileTyping(c, s.toString(), s.toString().length() > lastInput.length() ? true : false);

                    lastInput = formated;

                    et_ammount.setText(formated);
                    et_ammount.setSelection(formated.length());
                    et_ammount.addTextChangedListener(this);

                    try {
                        // With withMaxValues, an amount above getTransfMaxValue is coloured
                        // colour_30 and anything else black. Without it, the colour is left alone.
                        // A parse failure falls back to black.
                        if (withMaxValues) {
                            if (BigDecimalUtils.greater(BigDecimalUtils.convertStringToBigDecimal(formated), BigDecimalUtils.convertStringToBigDecimal(SaveVariablesUtils.getTransfMaxValue()))) {
                                et_ammount.setTextColor(c.getResources().getColor(R.color.colour_30));
                            } else {
                                et_ammount.setTextColor(c.getResources().getColor(android.R.color.black));
                            }
                        }

                    } catch (Exception e) {
                        et_ammount.setTextColor(c.getResources().getColor(android.R.color.black));
                    }
                } else {
                    // A same-length change, such as a replacement, is only recorded and not
                    // reformatted.
                    lastInput = s.toString();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return new Object[]{b, et_ammount};
    }

}
