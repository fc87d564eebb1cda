/*
 * Normalises scanned QR text before it is parsed. convertQr removes the URL prefix that belongs to
 * the current environment and leaves type-1 codes as they are. Other codes that contain a
 * semicolon are turned into a single URL-encoded form. convertQrToType7 builds a type-7 code from
 * a checkout id.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.InvalidObjectException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import pt.sapo.android.paysdk.constants.PayConstants;
import pt.sapo.android.paysdk.jsonobjects.exceptions.QrNotSupportedException;

public class QrCodeUtils {

    private static final String TAG = QrCodeUtils.class.getSimpleName();

    public static final String QR_PREFIX = "https://pay.example/qr/";
    public static final String QR_PREFIX_SANDBOX = "https://sandbox.pay.example/qr/";
    public static final String QR_PREFIX_STG = "https://stg.pay.example/qr/";
    public static final String QR_PREFIX_DEV = "https://dev.pay.example/qr/";

    /**
     * TYPE_1 is the leading number that QrCodeType1.isQrCodeType1 looks for.
     */
    public static class QR_CODE_TYPE {
        public final static int TYPE_1 = 1;
    }

    public static String convertQr(Context c, String qr)
            throws QrNotSupportedException {
        String oldQr = qr;
        // Empty or null input is reported as a NullPointerException, not as a
        // QrNotSupportedException.
        if (TextUtils.isEmpty(qr))
            throw new NullPointerException();

        // Strip the environment's URL prefix, if present
        if (PayConstants.envType.isProduction()) {
            // Only the active environment's prefix is removed, so a sandbox URL scanned while in
            // production keeps its prefix.
            if (qr.startsWith(QR_PREFIX))
                oldQr = qr.replaceFirst(QR_PREFIX, "");
        } else if (PayConstants.envType.isStg()) {
            if (qr.startsWith(QR_PREFIX_STG))
                oldQr = qr.replaceFirst(QR_PREFIX_STG, "");
        } else if (PayConstants.envType.isSandbox()) {
            if (qr.startsWith(QR_PREFIX_SANDBOX))
                oldQr = qr.replaceFirst(QR_PREFIX_SANDBOX, "");
        } else if (PayConstants.envType.isDev()) {
            if (qr.startsWith(QR_PREFIX_DEV))
                oldQr = qr.replaceFirst(QR_PREFIX_DEV, "");
        }

        // Type-1 codes and codes without a semicolon are returned with only the prefix removed.
        if (!QrCodeType1.isQrCodeType1(oldQr) && oldQr.contains(";")) {
            try {
                String decodeString = URLDecoder.decode(oldQr, "UTF-8");

                // Decode until stable, then encode exactly once
                while(!decodeString.equals(oldQr)) {
                    // Decoding repeats until the result stops changing, so multiply-encoded input
                    // collapses: "2;a%2520b" becomes "2;a%20b", then "2;a b", which stays the same
                    // on the next pass.
                    oldQr = decodeString;
                    decodeString = URLDecoder.decode(oldQr, "UTF-8");
                }

                // The stable text is encoded exactly once, which gives "2%3Ba+b" for the example
                // above.
                oldQr = URLEncoder.encode(decodeString, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new QrNotSupportedException(c, e);
            }
        }

        return oldQr;
    }

    public static String convertQrToType7(String externalCheckoutId)
            throws InvalidObjectException, NullPointerException {
        if (TextUtils.isEmpty(externalCheckoutId)) {
            throw new NullPointerException();
        }

        // For example, "abc" becomes "7;abc".
        return ("7;" + externalCheckoutId);
    }
}
