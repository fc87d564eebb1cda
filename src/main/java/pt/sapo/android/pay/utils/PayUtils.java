/*
 * Static helpers for a payment app, grouped into independent families that share only the
 * constants below. One family formats text for display or for typing: money amounts, reference and
 * SMS codes, account numbers, card numbers and tax numbers. Date helpers parse server timestamps
 * and format them with a pt-PT locale, and getUserTime and getServerTime convert between a local
 * display form and a UTC form. Logout helpers tear down the session on PayApp.INSTANCE and
 * SaveVariablesUtils, then return to Launcher. The rest draw QR codes and other barcodes with
 * ZXing, convert hex colours, and size punch card artwork, where getPunchCardSize must compute the
 * background height before the logo sizes.
 */
package pt.sapo.android.pay.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import pt.sapo.android.pay.Launcher;
import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.ui.BuyNfc;
import pt.sapo.android.pay.ui.BuyQr;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.pay.walletpt.sdk.MyPtPay;
import pt.sapo.android.paysdk.bocalls.PTPay;
import pt.sapo.android.paysdk.security.CryptoException;
import pt.sapo.android.paysdk.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

public class PayUtils {

    private static final String TAG = PayUtils.class.getSimpleName();

    /**
     * One day in milliseconds, used by refreshConfig as the minimum age before a stored timestamp
     * counts as stale; the product fits easily in an int.
     */
    private static final int TIME_FOR_OTHER_SERVICES = 24 * 60 * 60 * (1000);//86400000

    /**
     * 'Z' makes SimpleDateFormat expect a numeric offset such as +0100 after the seconds, so
     * strings without an offset fail to parse here.
     */
    private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";

    private static final String YYYY_MM_DD_T_HH_MM = "yyyy-MM-dd'T'HH:mm";

    /**
     * The quoted word is copied literally between the date and the time; getUserTime writes this
     * form and getServerTime reads it back, so both must keep the same pattern.
     */
    private static final String YYYY_MM_DD_AS_HH_MM = "yyyy-MM-dd 'às' HH:mm";

    /**
     * Builds a debug dump with one line per extra, showing key, value and value class; extras
     * whose value is null are skipped, and a null intent or one without extras returns a fixed
     * message instead of an empty string.
     */
    public static String printIntent(Intent data) {
        if (null == data) {
            return "printIntent: is null";
        } else {
            final Bundle bundle = data.getExtras();
            if (bundle != null) {
                final StringBuilder sb = new StringBuilder();
                for (String key : bundle.keySet()) {
                    Object value = bundle.get(key);
                    if (value != null) {
                        sb.append(String.format("printIntent: %s %s (%s)\n", key, value.toString(),
                                value.getClass().getName()));
                    }
                }
                return sb.toString();
            } else {
                return "printIntent: empty";
            }
        }
    }

    /**
     * Tells whether the stored timestamp is missing or at least a day old.
     */
    public static boolean refreshConfig(Context c) {
        // Returns true when no timestamp is stored or the stored one is 86400000 ms or more in the
        // past; a timestamp 10 hours old gives diff 36000000, below the limit, so false; a
        // timestamp in the future gives a negative diff and also false.
        Long now = System.currentTimeMillis();
        boolean downloaNecessary = true;
        Long timestampValue = pt.sapo.mobile.android.sapokit.notification.Utils.retrieveTimestamp(c);
        if (timestampValue != null) {
            final long diff = now - timestampValue;
            Log.d(TAG, "refreshconfig: Difference in seconds between timestamps=" + diff / 1000);
            if (diff < TIME_FOR_OTHER_SERVICES) {
                downloaNecessary = false;
            } // 24 * 60 * 60 * (1000) = 86400000
        }
        return downloaNecessary;
    }

    /**
     * Picks a smaller text dimension as the amount string grows: size 8 or less uses the biggest
     * size, 12 falls in the 11..14 band (text_size_xhuge), and anything above 18 uses
     * text_size_large.
     */
    public static float getBalanceAmountTextSize(Context c, int size) {
        float fontSize;
        if (size <= 8) {
            fontSize = c.getResources().getDimension(R.dimen.text_size_xxgargantuane);
        } else if (size <= 10) {
            fontSize = c.getResources().getDimension(R.dimen.text_size_gargantuane);
        } else if (size <= 14) {
            fontSize = c.getResources().getDimension(R.dimen.text_size_xhuge);
        } else if (size <= 18) {
            fontSize = c.getResources().getDimension(R.dimen.text_size_xxxlarge);
        } else {
            fontSize = c.getResources().getDimension(R.dimen.text_size_large);
        }
        Log.v(TAG, "getAmountTextSize: size set to " + fontSize);
        return fontSize;
    }

    /**
     * Splits the first nine characters into three groups, so "123456789" becomes "123 456 789";
     * characters after the ninth are dropped, and a null or shorter string throws inside the try
     * and yields "".
     */
    public static String refMbCodeFormat(String string) {
        String returnValue = "";

        try {
            returnValue = string.substring(0, 3) + " " + string.substring(3, 6) + " " + string.substring(6, 9);
        } catch (Exception e) {
        }

        return returnValue;
    }

    /**
     * Inserts one space after the third character only when the code is longer than three, so
     * "123456" becomes "123 456" and "123" is returned unchanged; null or empty becomes "".
     */
    public static String smsCodeFormat(String string) {
        if (TextUtils.isEmpty(string)) {
            string = "";
        } else {
            if (string.length() > 3) {
                string = string.substring(0, 3) + " " + string.substring(3, string.length());
            }
        }
        return string;

    }

    /**
     * Shifts the decimal point as digits are typed or deleted: a single digit "5" is read as 0.05,
     * a longer value is multiplied by 10 when a digit is added, and divided by 10 when one is
     * removed, then passed to BigDecimalUtils.balanceFormat. The empty check applies only to the
     * increase branch.
     */
    public static String getMoneyFormatWhileTyping(Context c, String str, boolean increase) {
        String result;
        if (increase) {
            if (TextUtils.isEmpty(str)) {
                result = "";
            } else {
                if (str.length() == 1) {
                    result = BigDecimalUtils.balanceFormat(c, "0.0" + str);
                } else {
                    BigDecimal b = BigDecimalUtils.convertStringToBigDecimal(str);
                    result = BigDecimalUtils.balanceFormat(c, b.multiply(new BigDecimal("10")));
                }
            }
        } else {
            BigDecimal b = BigDecimalUtils.convertStringToBigDecimal(str);
            result = BigDecimalUtils.balanceFormat(c, b.divide(new BigDecimal("10")));
        }
        return result;
    }

    /**
     * Logout dialog.
     *
     * @param c the context
     */
    public static void logoutDialog(final Context c) {
        // Not cancelable, so the dialog closes only through its buttons; OK runs the full logout
        // before dismissing, Cancel just dismisses.
        final AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(c).setTitle(R.string.dialog_are_you_sure_exit);
        builder.setMessage(R.string.dialog_message_logout);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, final int id) {
                logout(c);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Logout.
     *
     * @param c the context
     */
    public static void logout(Context c) {
        // A failure deleting the session on the server is logged and ignored so the local token,
        // cached balance and saved variables are still cleared and the user still reaches
        // Launcher.
        try {
            PTPay.deleteSession(c);
        } catch (Exception e) {
            Log.w(TAG, "logout: Exception", e);
        }
        PayApp.INSTANCE.clearSessionToken();
        PayApp.INSTANCE.setBalanceValueLast(BigDecimal.ZERO);
        SaveVariablesUtils.clear(c);
        // FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing Launcher in the task,
        // so the logged-in screens are not left on the back stack.
        c.startActivity(new Intent(c, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /**
     * Leaves the terminal account rather than the whole app: after MyPtPay.logoutOnTpa, whose
     * failure is only logged, it clears the session token and switches the stored mode to
     * USER_MERCHANT_NO_TPA_MODE, but keeps saved variables and the cached balance, unlike logout.
     */
    public static void logoutTpaDialog(final Context c) {
        Log.v(TAG, "logoutTpaDialog");
        final AlertDialog.Builder builder = new MarshmallowAlertDialogBuilder(c).setTitle(R.string.dialog_are_you_sure_exit_tpa);
        builder.setMessage(R.string.dialog_message_logout_tpa);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(final DialogInterface dialog, final int id) {
                try {
                    MyPtPay.logoutOnTpa(c);
                    Log.v(TAG, "logoutTpaDialog: is valid");
                } catch (Exception e) {
                    Log.w(TAG, "logoutTpaDialog: Exception", e);
                }
                PayApp.INSTANCE.clearSessionToken();
                SaveVariablesUtils.storeModeValue(c, Modes.USER_MERCHANT_NO_TPA_MODE);
                c.startActivity(new Intent(c, Launcher.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, final int id) {
                dialog.dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Confirmation is needed only when the amount is strictly above the stored no-confirmation
     * limit; an amount equal to the limit returns false.
     */
    public static boolean hasToConfirmPaymentValue(Context c, BigDecimal value) {
        int comp = value.compareTo(new BigDecimal(SaveVariablesUtils.getNoConfirmationValue()));
        return comp > 0;
    }


//    Date Utilities

    public static long getTime(String s) {
        // A new SimpleDateFormat is built per call, so this method keeps no shared formatter state
        // between threads; null, empty or unparseable input returns -1, which getDateFormatList
        // treats as "no date".
        final SimpleDateFormat sdf_in = new SimpleDateFormat(ISO_8601_FORMAT_STRING);
        try {
            if (!TextUtils.isEmpty(s)) {
                return sdf_in.parse(s).getTime();
            }
        } catch (ParseException ignored) {
        }
        return -1;
    }

    /**
     * Reads a timestamp and shows it as dd/MM/yyyy; formatPcDateToMillis yields 0 when both of its
     * parsers fail, so that case formats the epoch day rather than returning "".
     */
    public static String getDateFormatPc(String s) {
        String result = "";
        try {
            result = getDateStringUrl2(formatPcDateToMillis(s));
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Same input handling as getDateFormatPc, but shows the day with the full pt-PT month name.
     */
    public static String getDateFormatPcForTC(String s) {
        String result = "";
        try {
            result = getDateStringDetailDateLong(formatPcDateToMillis(s));
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Tries the RFC 3339 parser of android.text.format.Time first and falls back to
     * ISO_8601_FORMAT_STRING when it throws; the result stays 0 when both fail.
     */
    public static long formatPcDateToMillis(String s) {
        long result = 0;
        try {
            Time time = new Time();
            time.parse3339(s);
            result = time.toMillis(false);
        } catch (Exception e) {
            final SimpleDateFormat sdf_in = new SimpleDateFormat(ISO_8601_FORMAT_STRING);
            try {
                result = sdf_in.parse(s).getTime();
            } catch (ParseException ignored) {
            }
        }
        return result;
    }

    /**
     * Negative values from getTime mean the string could not be read, so an empty label is
     * returned instead of a formatted date.
     */
    public static String getDateFormatList(Context c, String s) {
        long miliseconds = getTime(s);
        return miliseconds < 0 ? "" : getDateFormatList(c, miliseconds);
    }

    /**
     * Replaces the date with the localized today or yesterday label when it applies, keeping only
     * ", HH:mm" after it; yesterday is detected by adding one day and checking whether that lands
     * on today. Any other day prints as day, short pt-PT month, year and time.
     */
    public static String getDateFormatList(Context c, long miliseconds) {
        StringBuilder displayDate = new StringBuilder();
        SimpleDateFormat sdf_out;
        sdf_out = new SimpleDateFormat("dd MMM yyyy, HH:mm", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        long dateInMili = date.getTime();
        if (DateUtils.isToday(dateInMili)) {
            sdf_out = new SimpleDateFormat(", HH:mm", new Locale("pt", "PT"));
            displayDate.append(c.getString(R.string.today));
        } else if (DateUtils.isToday(dateInMili + DateUtils.DAY_IN_MILLIS)) {
            sdf_out = new SimpleDateFormat(", HH:mm", new Locale("pt", "PT"));
            displayDate.append(c.getString(R.string.yesterday));
        }
        return displayDate.toString() + sdf_out.format(date);
    }

    /**
     * Day-only form used in request URLs, in the device's default time zone.
     */
    public static String getDateStringUrl(long miliseconds) {
        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        return sdf_out.format(date);
    }

    public static String getDateStringUrl2(long miliseconds) {
        SimpleDateFormat sdf_out = new SimpleDateFormat("dd/MM/yyyy", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        return sdf_out.format(date);
    }

    public static String getDateStringDetailDateShort(long miliseconds) {
        SimpleDateFormat sdf_out = new SimpleDateFormat("dd MMM yyyy", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        return sdf_out.format(date);
    }

    public static String getDateStringDetailDateLong(long miliseconds) {
        SimpleDateFormat sdf_out = new SimpleDateFormat("dd MMMM yyyy", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        return sdf_out.format(date);
    }

    public static String getDateStringDetailTime(long miliseconds) {
        SimpleDateFormat sdf_out = new SimpleDateFormat("HH:mm", new Locale("pt", "PT"));
        Date date = new Date(miliseconds);
        return sdf_out.format(date);
    }

    /**
     * "01" has no pattern letters, so it is printed literally after the current year and month.
     */
    public static String getDateStringFirstDayThisMonth() throws ParseException {
        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-01", new Locale("pt", "PT"));
        return sdf_out.format(new Date(System.currentTimeMillis()));
    }

    /**
     * The day is set to 1 before the month is subtracted, so the subtraction starts from the first
     * of the month and the printed month is always the previous one; the printed day comes from
     * the literal "01" in the pattern.
     */
    public static String getDateStringFirstDayLastMonth() throws ParseException {
        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-01", new Locale("pt", "PT"));
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        return sdf_out.format(cal.getTime());
    }

    /**
     * Digits are not pattern letters, so the current year and month are printed followed by the
     * literal "-00".
     */
    public static String getDateStringLastDayLastMonth() throws ParseException {
        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-00", new Locale("pt", "PT"));
        return sdf_out.format(new Date(System.currentTimeMillis()));
    }

    /**
     * month is zero-based as in GregorianCalendar, so 0 means January; the date is built in the
     * default time zone and any failure returns "".
     */
    public static String getUserTime(int year, int month, int day, int hour, int minute) {
        String result = "";
        try {
            final SimpleDateFormat sdf_out = new SimpleDateFormat(YYYY_MM_DD_AS_HH_MM, new Locale("pt", "PT"));
            GregorianCalendar cal = new GregorianCalendar(year, month, day, hour, minute);
            Date d = new Date(cal.getTimeInMillis());
            result = sdf_out.format(d);
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Parses the display form written by getUserTime in the default time zone and rewrites it in
     * UTC without seconds or offset; in a zone one hour ahead of UTC, a time of 10:30 becomes
     * 09:30 after the 'T'. Unparseable input returns "".
     */
    public static String getServerTime(String date) {
        String result = "";
        try {
            final SimpleDateFormat sdf_in = new SimpleDateFormat(YYYY_MM_DD_AS_HH_MM, new Locale("pt", "PT"));
            final Date d = sdf_in.parse(date);
            final SimpleDateFormat sdf_out = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM, new Locale("pt", "PT"));
            sdf_out.setTimeZone(TimeZone.getTimeZone("UTC"));
            result = sdf_out.format(d);
        } catch (Exception e) {
        }
        return result;
    }

    public static String getThisWeekInitDate() {
        SimpleDateFormat sdf_out = new SimpleDateFormat("yyyy-MM-dd", new Locale("pt", "PT"));
        Date date = new Date(getThisWeekInitDateInMillis());
        Log.d(TAG, "getThisWeekInitDate - date: " + sdf_out.format(date));
        return sdf_out.format(date);
    }

    /**
     * Moves today back to the locale's first day of the week, keeping the current time of day.
     * With Monday first (2) on a Wednesday (4), startDay is -2; on a Sunday, counted as 8, it is
     * -6, giving the Monday before. With Sunday first (1), a Sunday gives -7, the previous Sunday.
     */
    public static long getThisWeekInitDateInMillis() {
        GregorianCalendar cal = new GregorianCalendar();
        int firstDateOfWeek = cal.getFirstDayOfWeek();
        int currentDayOfWeek;
        // Sunday counts as the last day of the week
        if (cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            currentDayOfWeek = 8;
        } else {
            currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        }
        Log.d(TAG, "getThisWeekInitDateInMillis - firstDateOfWeek: " + firstDateOfWeek);
        Log.d(TAG, "getThisWeekInitDateInMillis - currentDayOfWeek: " + currentDayOfWeek);
        final int startDay = firstDateOfWeek - currentDayOfWeek;
        cal.add(Calendar.DATE, startDay);
        return cal.getTimeInMillis();
    }

    /**
     * Chooses the buy screen from the stored payment technology; any value other than QR code or
     * NFC returns null, so callers must check before starting it.
     */
    public static Intent getBuyIntent(Context c, boolean hasNfc) {
        PaymentTechnology payment = SaveVariablesUtils.getPayment(c);

        if (PaymentTechnology.QR_CODE == payment) {
            return goToQr(c);
        } else if (PaymentTechnology.NFC == payment) {
            return goToNfc(c);
        }
        return null;
    }

    /**
     * Float dimensions are truncated to int for the scan size extras; the vibrate extra carries
     * the stored sounds setting.
     */
    public static Intent goToQr(Context c) {
        Intent it = new Intent(c, BuyQr.class)
                .setAction("PAY.SCAN")
                .putExtra("preferences_vibrate", SaveVariablesUtils.getSounds(c))
                .putExtra("SCAN_WIDTH", (int)c.getResources().getDimension(R.dimen.camera_width))
                .putExtra("SCAN_HEIGHT", (int)c.getResources().getDimension(R.dimen.camera_height))
                .putExtra("PROMPT_MESSAGE", c.getString(R.string.qr_msg));
        return it;
    }

    private static Intent goToNfc(Context c) {
        Intent it = new Intent(c, BuyNfc.class);
        return it;
    }


    /**
     * Only a case-insensitive "eur" is replaced by the localized currency string; every other
     * value, null included, is returned as given.
     */
    public static String getCurrency(Context c, String currency) {
        String c1 = currency;
        if ("eur".equalsIgnoreCase(currency)) {
            c1 = c.getString(R.string.currency_eur);
        }
        return c1;
    }

    /**
     * Every occurrence of "PT50" is removed, then getNibFormat groups the rest only if exactly 21
     * characters remain; otherwise that string is returned ungrouped.
     */
    public static String getNibFormatFromIban(String s) {
        return TextUtils.isEmpty(s) ? s : getNibFormat(s.replace("PT50", ""));
    }

    /**
     * Groups as 3, 3 and 6 characters, adding a space after each full group. Five characters give
     * "123 45"; fifteen give "123 456 789012 " with a trailing space and nothing after the twelfth
     * character. Null or shorter than three is returned unchanged.
     */
    public static String getTransfCodeFormat(String s) {
        StringBuilder resultBuilder = new StringBuilder();
        String result = s;
        if (!TextUtils.isEmpty(result) && result.length() >= 3) {
            resultBuilder.append(result.substring(0, 3));
            resultBuilder.append(" ");
            if (result.length() < 6) {
                resultBuilder.append(result.substring(3, result.length()));
            } else {
                resultBuilder.append(result.substring(3, 6));
                resultBuilder.append(" ");
                if (result.length() < 12) {
                    resultBuilder.append(result.substring(6, result.length()));
                } else {
                    resultBuilder.append(result.substring(6, 12));
                    resultBuilder.append(" ");
                }
            }
            result = resultBuilder.toString();
        }
        return result;
    }

    /**
     * Only a 21-character string is grouped, as 4, 4, 11 and 2: "123456789012345678901" becomes
     * "1234 5678 90123456789 01"; any other length is returned as given.
     */
    public static String getNibFormat(String s) {
        StringBuilder resultBuilder = new StringBuilder();
        String result = s;
        if (!TextUtils.isEmpty(result) && result.length() == 21) {
            resultBuilder.append(result.substring(0, 4));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(4, 8));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(8, 19));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(19, 21));
            result = resultBuilder.toString();
        }
        return result;
    }

    /**
     * Only a 25-character string is grouped, as 4, 4, 4, 11 and 2, which puts the last 21
     * characters in the same grouping as getNibFormat; other lengths are returned as given.
     */
    public static String getIbanFormat(String s) {
        StringBuilder resultBuilder = new StringBuilder();
        String result = s;
        if (!TextUtils.isEmpty(result) && result.length() == 25) {
            resultBuilder.append(result.substring(0, 4));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(4, 8));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(8, 12));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(12, 23));
            resultBuilder.append(" ");
            resultBuilder.append(result.substring(23, 25));
            result = resultBuilder.toString();
        }
        return result;
    }

    /**
     * Removes existing spaces and regroups as 4, 4, 11 and the rest, so the field can be
     * reformatted after every keystroke. A space is appended when a group is exactly complete, at
     * 4, 8 or 19 characters, so the next digit appears after the separator: "12345" becomes "1234
     * 5", and 19 characters end with a space.
     */
    public static String getNibFormatWhileTyping(String s) {
        String result = s;
        if (!TextUtils.isEmpty(result)) {
            result = s.replaceAll(" ", "");
            StringBuilder resultBuilder = new StringBuilder();
            if (result.length() < 4) {
                resultBuilder.append(result.substring(0, result.length()));
            } else {
                if (result.length() == 4) {
                    resultBuilder.append(result.substring(0, 4));
                    resultBuilder.append(" ");
                } else {
                    if (result.length() < 8) {
                        resultBuilder.append(result.substring(0, 4));
                        resultBuilder.append(" ");
                        resultBuilder.append(result.substring(4, result.length()));
                    } else {
                        if (result.length() == 8) {
                            resultBuilder.append(result.substring(0, 4));
                            resultBuilder.append(" ");
                            resultBuilder.append(result.substring(4, 8));
                            resultBuilder.append(" ");
                        } else {
                            if (result.length() < 19) {
                                resultBuilder.append(result.substring(0, 4));
                                resultBuilder.append(" ");
                                resultBuilder.append(result.substring(4, 8));
                                resultBuilder.append(" ");
                                resultBuilder.append(result.substring(8, result.length()));
                            } else {
                                if (result.length() == 19) {
                                    resultBuilder.append(result.substring(0, 4));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(4, 8));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(8, 19));
                                    resultBuilder.append(" ");
                                } else {
                                    resultBuilder.append(result.substring(0, 4));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(4, 8));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(8, 19));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(19, result.length()));
                                }
                            }
                        }
                    }
                }
                result = resultBuilder.toString();
            }
        }
        return result;
    }

    /**
     * Same keystroke regrouping as getNibFormatWhileTyping but with groups 4, 4, 4 and the rest:
     * "1234567890123456" becomes "1234 5678 9012 3456", and everything after the twelfth character
     * stays in one final group.
     */
    public static String getCcNumberFormatWhileTyping(String s) {
        String result = s;
        if (!TextUtils.isEmpty(result)) {
            result = s.replaceAll(" ", "");
            StringBuilder resultBuilder = new StringBuilder();
            if (result.length() < 4) {
                resultBuilder.append(result.substring(0, result.length()));
            } else {
                if (result.length() == 4) {
                    resultBuilder.append(result.substring(0, 4));
                    resultBuilder.append(" ");
                } else {
                    if (result.length() < 8) {
                        resultBuilder.append(result.substring(0, 4));
                        resultBuilder.append(" ");
                        resultBuilder.append(result.substring(4, result.length()));
                    } else {
                        if (result.length() == 8) {
                            resultBuilder.append(result.substring(0, 4));
                            resultBuilder.append(" ");
                            resultBuilder.append(result.substring(4, 8));
                            resultBuilder.append(" ");
                        } else {
                            if (result.length() < 12) {
                                resultBuilder.append(result.substring(0, 4));
                                resultBuilder.append(" ");
                                resultBuilder.append(result.substring(4, 8));
                                resultBuilder.append(" ");
                                resultBuilder.append(result.substring(8, result.length()));
                            } else {
                                if (result.length() == 12) {
                                    resultBuilder.append(result.substring(0, 4));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(4, 8));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(8, 12));
                                    resultBuilder.append(" ");
                                } else {
                                    resultBuilder.append(result.substring(0, 4));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(4, 8));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(8, 12));
                                    resultBuilder.append(" ");
                                    resultBuilder.append(result.substring(12, result.length()));
                                }
                            }
                        }
                    }
                }
                result = resultBuilder.toString();
            }
        }
        return result;
    }

    /**
     * Groups a tax number with the pt-PT grouping separator and no decimals; at most nine integer
     * digits are printed, so higher digits are dropped. Non-numeric input makes Double.parseDouble
     * throw, which is logged and gives "".
     */
    public static String getNifFormat(String s) {
        final NumberFormat nf = NumberFormat.getInstance(new Locale("pt", "PT"));
        nf.setGroupingUsed(true);
        nf.setMaximumIntegerDigits(9);
        nf.setMaximumFractionDigits(0);
        nf.setParseIntegerOnly(true);

        try {
            if (!TextUtils.isEmpty(s)) {
                // setParseIntegerOnly only affects parsing, so formatting here depends on the
                // digit limits set above.
                return nf.format(Double.parseDouble(s));
            }
        } catch (Exception e) {
            Log.e(TAG, "getNifFormat: problem ", e);
        }

        return "";
    }

    /**
     * Returns {hue in degrees 0..360, saturation 0..1, brightness 0..1}, or null unless six
     * characters remain after removing '#'; non-hex characters make Integer.parseInt throw.
     */
    public static float[] RgbToHsb(String s) {
        float[] returnValues = null;
        if (!TextUtils.isEmpty(s)) {
            String input = s.replace("#", "");
            if (input.length() == 6) {
                returnValues = new float[3];
                int rgb = Integer.parseInt(input, 16);
                float red = (rgb >> 16) & 0xFF;
                float green = (rgb >> 8) & 0xFF;
                float blue = (rgb >> 0) & 0xFF;

                float r = red / 255;
                float g = green / 255;
                float b = blue / 255;
                float h = 0, v = 0;
                float cmax = Math.max(r, Math.max(g, b));
                float cmin = Math.min(r, Math.min(g, b));
                v = cmax;

                float d = cmax - cmin;
                if (d != 0) {
                    // Hue is chosen by which channel is largest. "#FF0000" gives (0-0)/1 = 0,
                    // hence 0 degrees; "#00FF00" gives 2, hence 120; "#FF00FF" gives -1, hence
                    // -60, which the next lines wrap to 300.
                    h = r == cmax ? (g - b) / d : g == cmax ? 2 + (b - r) / d : 4 + (r - g) / d;
                    h *= 60;
                    if (h < 0) h += 360;

                    returnValues[0] = h;
                } else {
                    // Grey colours have no hue, so 0 is used; for "#808080" saturation is 0 and
                    // brightness about 0.502.
                    returnValues[0] = 0f;
                }
                if (cmax == 0) {
                    returnValues[1] = 0;
                } else {
                    returnValues[1] = (cmax - cmin) / cmax;
                }
                returnValues[2] = v;
            }
        }
        return returnValues;
    }

    /**
     * Weighted sum with the Rec. 601 luma weights on channels scaled to 0..1, so "#FFFFFF" gives
     * about 1 and "#000000" gives 0; input that is empty or not six characters after removing '#'
     * also gives 0.
     */
    public static float luminanceOption1(String hexColor) {
        float result = 0;
        if (!TextUtils.isEmpty(hexColor)) {
            String input = hexColor.replace("#", "");
            if (input.length() == 6) {
                int rgb = Integer.parseInt(input, 16);
                float red = (rgb >> 16) & 0xFF;
                float green = (rgb >> 8) & 0xFF;
                float blue = (rgb >> 0) & 0xFF;

                float r = red / 255;
                float g = green / 255;
                float b = blue / 255;
                result = (0.299f * r + 0.587f * g + 0.114f * b);
            }
        }
        return result;
    }

    /**
     * Adds a leading '#' when missing and maps null or empty to black; the content is not
     * validated as hex.
     */
    public static String getColour(String inputColour) {
        String resultColour;
        if (TextUtils.isEmpty(inputColour)) {
            resultColour = "#000000";
        } else {
            if (inputColour.substring(0, 1).equals("#")) {
                resultColour = inputColour;
            } else {
                resultColour = "#" + inputColour;
            }
        }
        return resultColour;
    }

    /**
     * Draws a square QR code sized to the shorter side of the display, falling back to 1360 when
     * reading the metrics throws or yields a negative size. Empty content returns null; encoding
     * failures surface as WriterException.
     */
    public static Bitmap encodeAsBitmap(Activity c, String contentsToEncode, ErrorCorrectionLevel errorLevel)
            throws WriterException {
        if (!TextUtils.isEmpty(contentsToEncode)) {

            // Fallback size when reading the display metrics throws or gives a negative size.
            int dimension = 1360;
            try {
                final DisplayMetrics dm = new DisplayMetrics();
                c.getWindowManager().getDefaultDisplay().getMetrics(dm);

                if (dm.widthPixels < dm.heightPixels) {
                    dimension = dm.widthPixels;
                } else {
                    dimension = dm.heightPixels;
                }

                if (dimension < 0) {
                    dimension = 1360;
                }
            } catch (Exception e) {
            }

            Log.v(TAG, "encodeAsBitmap: dimension: " + dimension);

            final BarcodeFormat format = BarcodeFormat.QR_CODE;
            final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            final String encoding = "UTF-8";
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
            hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
            // A zero margin removes the quiet zone around the code, so the bitmap edge is the code
            // edge.
            hints.put(EncodeHintType.MARGIN, 0);
            if (Log.isVerbose()) {
                Log.v(TAG, "encodeAsBitmap: ERROR_CORRECTION: " + errorLevel.name());
            }
            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix result = writer.encode(contentsToEncode, format, dimension, dimension, hints);
            // The matrix size is read back rather than assumed, because the writer may return a
            // different size than requested.
            int width = result.getWidth();
            int height = result.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Pixels are stored row by row, so row y starts at y * width; set modules become
                // opaque black and the rest opaque white.
                int offset = y * width;
                for (int x = 0; x < width; x++) {
                    pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            if (Log.isVerbose()) {
                Log.v(TAG, "encodeAsBitmap: size: " + width + "x" + height);
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            if (Log.isVerbose()) {
                Log.v(TAG, "encodeAsBitmap: size: " + bitmap.getWidth() + "x"
                        + bitmap.getHeight());
            }
            return bitmap;
        }
        return null;
    }

    /**
     * Draws any ZXing format with a fixed medium error correction level; a dimension of zero or
     * less becomes 320, and empty content or a null format returns null.
     */
    public static Bitmap encodeAsBitmap(Activity c, String contentsToEncode, BarcodeFormat format, int dimension)
            throws WriterException {
        if (!TextUtils.isEmpty(contentsToEncode)) {
            if (format != null) {

                if (dimension <= 0) {
                    dimension = 320;
                }

                ErrorCorrectionLevel errorLevel = ErrorCorrectionLevel.M;

                Log.v(TAG, "encodeAsBitmap: dimension: " + dimension);

                final Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
                final String encoding = "UTF-8";
                hints.put(EncodeHintType.CHARACTER_SET, encoding);
                hints.put(EncodeHintType.ERROR_CORRECTION, errorLevel);
                hints.put(EncodeHintType.MARGIN, 0);
                if (Log.isVerbose()) {
                    Log.v(TAG, "encodeAsBitmap: ERROR_CORRECTION: " + errorLevel.name());
                }
                MultiFormatWriter writer = new MultiFormatWriter();

                BitMatrix result = writer.encode(contentsToEncode, format, dimension, dimension, hints);
                int width = result.getWidth();
                int height = result.getHeight();
                int[] pixels = new int[width * height];
                for (int y = 0; y < height; y++) {
                    int offset = y * width;
                    for (int x = 0; x < width; x++) {
                        pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                    }
                }
                if (Log.isVerbose()) {
                    Log.v(TAG, "encodeAsBitmap: size: " + width + "x" + height);
                }
                Bitmap bitmap = Bitmap.createBitmap(width, height,
                        Bitmap.Config.ARGB_8888);
                bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                if (Log.isVerbose()) {
                    Log.v(TAG, "encodeAsBitmap: size: " + bitmap.getWidth() + "x"
                            + bitmap.getHeight());
                }
                return bitmap;
            }
        }
        return null;
    }

    /**
     * Rounds down to a multiple of 8: 1365 gives 170 * 8 = 1360; values below 8 give dev 0 and are
     * returned unchanged.
     */
    public static int getDimensionBarcode(int i) {
        int dimensionBarcode = i;
        int dev = dimensionBarcode / 8;
        if (dev != 0) dimensionBarcode = dev * 8;
        return dimensionBarcode;
    }

    /**
     * Hashes the key from PayApp with SecurityUtils.sha256 and lower-cases the result; any failure
     * is logged and gives "".
     */
    public static String getToken(Context c) {
        String TOKEN_AUTHORIZATION_PART = PayApp.INSTANCE.generateKey(c);
        try {
            return SecurityUtils.sha256(TOKEN_AUTHORIZATION_PART).toLowerCase();
        } catch (CryptoException e) {
            Log.w(TAG, "getToken: could not generate ");
        } catch (Exception e) {
            Log.w(TAG, "getToken: could not generate ");
        }
        return "";
    }

    public static boolean validateEmail(String email) {
        // matches() tests the whole string. The domain needs at least one dot, and its last label
        // is at least two word characters because of the final [\w]+[\w]. Passing null throws
        // NullPointerException.
        String EMAIL_REGEX = "^[\\w-_\\.+]*[\\w-_\\.]\\@([\\w]+\\.)+[\\w]+[\\w]$";
        return email.matches(EMAIL_REGEX);
    }

    /**
     * Overrides brightness for this window only; per WindowManager.LayoutParams, 0..1 sets a level
     * and a negative value returns to the user's setting.
     */
    public static void setBrightness(Activity context, float brightness) {
        final WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
        layoutParams.screenBrightness = brightness;
        context.getWindow().setAttributes(layoutParams);
    }


    /**
     * The background height must be stored before the logo sizes are computed, because both logo
     * calls read result.cardImageHeight together with the card image width held by result.
     */
    public static PunchCardSize getPunchCardSize(final int width, final float density, final int cardImageWidth,final int cardImageHeight, final int logoImageWidth,final int logoImageHeight) {
        PunchCardSize result = new PunchCardSize(width);

        result.cardImageHeight = PayUtils.getPunchCardBackgroundHeight(width, cardImageWidth, cardImageHeight);

        result.cardLogoWidth = PayUtils.getPunchCardLogoWidth(result.cardImageWidth, result.cardImageHeight,density,logoImageWidth,logoImageHeight);
        result.cardLogoHeight = PayUtils.getPunchCardLogoHeight(result.cardImageWidth, result.cardImageHeight, density,logoImageWidth,logoImageHeight);

        return result;
    }

    /**
     * Get Size of PunchCard Background
     *
     * @param width           width of device
     * @param cardImageWidth  Image Width of PunchCard
     * @param cardImageHeight Image Height of PunchCard
     * @return Height of punchCardImageBackground
     */
    private static int getPunchCardBackgroundHeight(int width, int cardImageWidth, int cardImageHeight) {
        // 305 is used only when the device width is not positive. A square image gives a square
        // card; any other shape, or unknown image dimensions, divides the width by 1.5857725, so
        // 1080 becomes 681.
        int height = 305;
        if (width > 0 && cardImageWidth > 0 && cardImageHeight > 0) {
            if (cardImageWidth == cardImageHeight) {
                height = width;
            } else {
                height = (int) (width / 1.5857725F);
            }
        } else if (width > 0) {
            // DEFAULT!
            height = (int) (width / 1.5857725F);
        } else {
            Log.w(TAG, "getPunchCardBackgroundHeight: something wrong");
        }
        Log.v(TAG, "getPunchCardBackgroundHeight: height: " + height);
        return height;
    }

    /**
     * Get Size of PunchCard Logo
     *
     * @param cardWidth       width of get Background
     * @param cardHeight      Height of get Background
     * @param density         DisplayMetrics.density
     * @param logoImageWidth  Image Width of PunchCard logo
     * @param logoImageHeight Image Height of PunchCard logo
     * @return width of punchCardImageLogo
     */
    private static int getPunchCardLogoWidth(int cardWidth, int cardHeight, float density, int logoImageWidth, int logoImageHeight) {
        // The base is the card width minus 10 density-scaled units on each side: 1080 at density 3
        // gives 1020. A wide card halves it to 510, as do square or tall logos on a card that is
        // not wider than tall; only a wide logo on such a card keeps the full 1020.
        int width = (int) (cardWidth - 10.0F * 2 * density);
        if (density > 0 && logoImageWidth > 0 && logoImageHeight > 0) {
            if (cardWidth > 0 && cardHeight > 0) {
                if (cardWidth > cardHeight) {
                    width = width / 2;
                } else if (logoImageWidth == logoImageHeight) {
                    width = width / 2;
                } else if (logoImageWidth > logoImageHeight) {
                    width = (int) (cardWidth - 10.0F * 2 * density);
                } else if (logoImageWidth < logoImageHeight) {
                    width = width / 2;
                }
            }

        } else {
            // Non-positive density or logo dimensions give 0, so the logo takes no width.
            width = 0;
            Log.w(TAG, "getPunchCardLogoWidth: something wrong");
        }
        Log.v(TAG, "getPunchCardLogoWidth: width: " + width);
        return width;
    }

    /**
     * Get Size of PunchCard Logo
     *
     * @param cardWidth       width of get Background
     * @param cardHeight      Height of get Background
     * @param density         DisplayMetrics.density
     * @param logoImageWidth  Image Width of PunchCard logo
     * @param logoImageHeight Image Height of PunchCard logo
     * @return Height of punchCardImageLogo
     */
    private static int getPunchCardLogoHeight(int cardWidth, int cardHeight, float density, int logoImageWidth, int logoImageHeight) {
        // Mirrors getPunchCardLogoWidth: from the same base, only a tall logo on a card that is
        // not wider than tall keeps the full value, and every other valid case is halved; invalid
        // density or logo dimensions give 0.
        int height = (int) (cardWidth - 10.0F * 2 * density);
        if (density > 0 && logoImageWidth > 0 && logoImageHeight > 0) {
            if (cardWidth > cardHeight) {
                height = height / 2;
            } else if (logoImageWidth == logoImageHeight) {
                height = height / 2;
            } else if (logoImageWidth > logoImageHeight) {
                height = height / 2;
            } else if (logoImageWidth < logoImageHeight) {
                height = (int) (cardWidth - 10.0F * 2 * density);
            }
        } else {
            height = 0;
            Log.w(TAG, "getPunchCardLogoHeightScale: something wrong");
        }
        Log.v(TAG, "getPunchCardLogoHeightScale: height: " + height);
        return height;
    }
}
