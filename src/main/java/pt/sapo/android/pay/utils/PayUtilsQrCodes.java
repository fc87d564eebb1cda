/*
 * Builds the semicolon-separated payloads encoded in QR codes and parses the transfer payload
 * back. A transfer payload is "transf;amount;email;img". getTransfQr splits it into four fields
 * and divides the amount by 1000. A type-1 checkout payload is an environment-specific base
 * address followed by "1;checkoutId;merchantId;encodedName;amount;currency".
 */
package pt.sapo.android.pay.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.utils.BigDecimalUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

public class PayUtilsQrCodes {

    /**
     * Shared by createTransQr and getTransfQr, so the two must agree on it.
     */
    private static final String QR_CODE_PREFIX_TRANSF = "transf";
    private static final String TAG = PayUtilsQrCodes.class.getSimpleName();

    /**
     * Fields are joined without escaping, so a value containing ';' changes the field count a
     * reader sees.
     */
    public static String createPunchBonusQr(String rewardCode,
                                            String token) {
        return "rewardCode;" + rewardCode + ";" + token;
    }

    public static String createPunchStampQr(String cardId,
                                            String token) {
        return "cardId;" + cardId + ";" + token;
    }

    /**
     * The amount is written as a raw integer. getTransfQr divides it by 1000 when reading it back.
     */
    public static String createTransQr(Context c, int ammountInTenthsOfCents, String img) {
        return QR_CODE_PREFIX_TRANSF + ";" + ammountInTenthsOfCents + ";" + SaveVariablesUtils.getUserEmail(c) + ";" + img;
    }

    /**
     * Spaces in merchantName become %20 rather than '+'. If encoding fails, the raw name is
     * appended. intValue() drops any fraction, so 1999.7 is written as 1999.
     */
    public static String createQrType1(String checkoutId,
                                       int merchantId,
                                       String merchantName,
                                       BigDecimal amountInCent,
                                       String currency) {

        StringBuilder sb = new StringBuilder();
        if (PayConstants.envType.isDev()) {
            sb.append("https://dev.checkout.example/qr/");
        } else if (PayConstants.envType.isStg()) {
            sb.append("https://staging.checkout.example/qr/");
        } else if (PayConstants.envType.isSandbox()) {
            sb.append("https://test.checkout.example/qr/");
        } else {
            sb.append("https://checkout.example/qr/");
        }


        sb.append("1");
        sb.append(";");
        sb.append(checkoutId);
        sb.append(";");
        sb.append(merchantId);
        sb.append(";");
        try {
            String encodedName = URLEncoder.encode(merchantName, "UTF-8");
            encodedName = encodedName.replace("+", "%20");
            sb.append(encodedName);
        } catch (UnsupportedEncodingException e) {
            sb.append(merchantName);
        } catch (Exception e) {
            sb.append(merchantName);
        }
        sb.append(";");
        sb.append(amountInCent.intValue());//amount
        sb.append(";");
        sb.append(currency);//currency

        return sb.toString();
    }

    /**
     * Returns null for empty input or an amount that fails to parse. It also returns null, because
     * ss stays null, when the prefix differs or the split does not give exactly four fields. A ';'
     * inside the email or img is one way to get a different count. Otherwise it returns
     * [amount/1000, email, img].
     */
    public static String[] getTransfQr(String qr) {
        if (TextUtils.isEmpty(qr)) return null;
        String[] ss = null;
        // startsWith also accepts longer prefixes such as "transfer", and the first field is not
        // checked further.
        if (qr.startsWith(QR_CODE_PREFIX_TRANSF)) {
            String[] qrSplit = qr.split(";");

            if (qrSplit != null && qrSplit.length == 4) {

                ss = new String[3];
                try {
                    Log.v(TAG, "getTransfQr: " + qrSplit[1]);
                    // Dividing by 1000 always terminates, so BigDecimal.divide without a scale
                    // cannot throw here.
                    ss[0] = BigDecimalUtils.convertStringToBigDecimal(qrSplit[1]).divide(new BigDecimal("1000")).toString();
                    Log.v(TAG, "getTransfQr: " + ss[0]);
                } catch (Exception e) {
                    Log.e(TAG, "getTransfQr: ", e);
                    return null;
                }
                ss[1] = qrSplit[2];
                ss[2] = qrSplit[3];

            }
        }
        return ss;
    }
}
