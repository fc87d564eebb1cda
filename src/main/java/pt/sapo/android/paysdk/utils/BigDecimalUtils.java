/*
 * Parses and formats money amounts. The format uses a space as thousands separator, a comma as
 * decimal separator and exactly two fraction digits, and can append a currency string. Every
 * public formatting overload ends in the private balanceFormat(BigDecimal). Any parse failure,
 * format failure or empty currency returns a placeholder string resource instead:
 * "balance_default" on the currency paths and "balance_default_2" on the plain paths. Comparison
 * helpers and a percentage calculation sit beside the formatters. The typing helper shifts the
 * amount one decimal place per digit added or removed.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class BigDecimalUtils {

    /**
     * With add, the amount is multiplied by ten, so "1,23" with a digit appended arrives as
     * "1,233", becomes 12.33 and is shown as "12,33". A single character is read as hundredths:
     * "5" becomes "0,05". Without add, the amount is divided by ten: "12,33" becomes 1.233 and is
     * shown as "1,23". In that branch balance must be parseable.
     */
    public static String getMoneyFormatWhileTyping(Context context, String balance, boolean add) {
        String resultingBalance;

        if (add) {
            if (TextUtils.isEmpty(balance)) {
                resultingBalance = "";
            } else if (balance.length() == 1) {
                resultingBalance = BigDecimalUtils.balanceFormat(context, "0.0" + balance);
            } else {
                BigDecimal conv = BigDecimalUtils.convertStringToBigDecimal(balance);
                BigDecimal multi = new BigDecimal("10");
                BigDecimal res = conv.multiply(multi);
                resultingBalance = BigDecimalUtils.balanceFormat(context, res);
            }
        }
        else {
            BigDecimal conv = BigDecimalUtils.convertStringToBigDecimal(balance);
            BigDecimal div = new BigDecimal("10");
            // Dividing by ten always gives a terminating decimal, so this divide without a scale
            // cannot throw ArithmeticException.
            BigDecimal res = conv.divide(div);
            resultingBalance = BigDecimalUtils.balanceFormat(context, res );
        }
        return resultingBalance;

    }

    public static BigDecimal convertStringToBigDecimal(String value) throws NumberFormatException {
        // Undoes the output format, so "1 234,56 €" parses back as 1234.56. A null value throws
        // NullPointerException, and any other stray character throws NumberFormatException.
        return new BigDecimal(value.replace(",", ".").replace(" ", "").replace("\u20ac", ""));
    }

    public static String balanceFormatWithDefaultCurrency(Context context, String value) {
        try {
            String cur =  ResourcesUtils.getStringResourceByName(context, "currency_eur");
            return balanceFormat(context, value, cur);
        } catch (Exception e) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default");
        }
    }

    public static String balanceFormatWithDefaultCurrency(Context context, BigDecimal value) {
        try {
            String cur =  ResourcesUtils.getStringResourceByName(context, "currency_eur");
            return balanceFormat(context, value, cur);
        } catch (Exception e) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default");
        }
    }

    public static String balanceFormat(Context context, String value, String currency) {
        try {
            return balanceFormat(context, convertStringToBigDecimal(value), currency);
        } catch (Exception e) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default");
        }
    }

    public static String balanceFormat(Context context,  String value) {
        try {
            return balanceFormat(context, convertStringToBigDecimal(value));
        } catch (Exception e) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default_2");
        }
    }

    /**
     * An empty currency yields the placeholder before any formatting is tried.
     */
    public static String balanceFormat(Context context, BigDecimal bigDecimal, String currency) {
        if (TextUtils.isEmpty(currency)) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default");
        } else {
            String result = balanceFormat(bigDecimal);
            if (TextUtils.isEmpty(result)) {
                return ResourcesUtils.getStringResourceByName(context, "balance_default");
            } else {
                return result + " " + currency;
            }
        }
    }

    public static String balanceFormat(Context context,  BigDecimal bigDecimal) {
        String result = balanceFormat(bigDecimal);
        if (TextUtils.isEmpty(result)) {
            return ResourcesUtils.getStringResourceByName(context, "balance_default_2");
        } else {
            return result;
        }
    }

    /**
     * Example: 1234.5 becomes "1 234,50". Returns null when format throws, for instance on a null
     * value, and callers turn that null into a placeholder.
     */
    private static String balanceFormat(BigDecimal bigDecimal) {
        DecimalFormat decimalFormat = new DecimalFormat();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(' ');
        dfs.setDecimalSeparator(',');

        decimalFormat.setGroupingSize(3);
        decimalFormat.setGroupingUsed(true);
        decimalFormat.setDecimalSeparatorAlwaysShown(true);
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setDecimalFormatSymbols(dfs);

        String formattedValue = null;

        try {
            formattedValue = decimalFormat.format(bigDecimal);
        } catch (Exception e) {

        }

        return formattedValue;
    }

    /**
     * Only "eur", in any case, is swapped for the currency_eur resource; every other code is
     * returned unchanged.
     */
    public static String getCurrency(final Context context, final String currency) {
        if ("eur".equalsIgnoreCase(currency)) {
            return ResourcesUtils.getStringResourceByName(context, "currency_eur");
        } else {
            return currency;
        }
    }

    /**
     * BigDecimal.compareTo returns only -1, 0 or 1, so the exact checks here and in greater work.
     * Scale is ignored, so 2.0 equals 2.00.
     */
    public static boolean less(BigDecimal val1, BigDecimal val2) throws NullPointerException { // val1 < val2
        return val1.compareTo(val2) == -1;
    }

    public static boolean lessOrEqual(BigDecimal val1, BigDecimal val2) throws NullPointerException { // val1 <= val2
        return val1.compareTo(val2) <= 0;
    }

    public static boolean equal(BigDecimal val1, BigDecimal val2) throws NullPointerException { // val1 == val2
        return val1.compareTo(val2) == 0;
    }

    public static boolean greater(BigDecimal val1, BigDecimal val2) throws NullPointerException { // val1 > val2
        return val1.compareTo(val2) == 1;
    }

    public static boolean greaterOrEqual(BigDecimal val1, BigDecimal val2) throws NullPointerException { // val1 >= val2
        return val1.compareTo(val2) >= 0;
    }

    /**
     * "15%" becomes 0.15, so 10 gives 1.50. A result above zero but below one cent is raised to
     * 0.01: 0.5% of 1 is 0.005, which returns 0.01. Anything else is rounded HALF_UP to two
     * places.
     */
    public static BigDecimal percentageOf(BigDecimal bd, String percent) throws NumberFormatException, IllegalArgumentException, ArithmeticException, NullPointerException {
        BigDecimal perc = convertStringToBigDecimal(percent.replace("%", "")); // May throw NumberFormatException
        perc = perc.divide(new BigDecimal("100"));
        BigDecimal total = bd.multiply(perc); // May throw NullPointerException
        if (greater(total, BigDecimal.ZERO) && less(total, new BigDecimal("0.01"))) {
            return new BigDecimal("0.01");
        } else {
            return total.setScale(2, RoundingMode.HALF_UP);
        }
    }
}
