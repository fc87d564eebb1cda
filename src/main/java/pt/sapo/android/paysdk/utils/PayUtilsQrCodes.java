/*
 * Builds and reads the text placed in QR codes. Punch-card and transfer codes are plain
 * semicolon-separated fields led by a marker word. Type 1 codes are a URL whose base depends on
 * PayConstants.envType. getTransfQr reads back the layout createTransQr writes.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;

import pt.sapo.android.paysdk.connectivity.EnvironmentType;
import pt.sapo.android.paysdk.constants.PayConstants;

public class PayUtilsQrCodes {

	/**
	 * Must match the literal "transf" that createTransQr writes, or getTransfQr rejects every
	 * transfer code.
	 */
	private static final String QR_CODE_PREFIX_TRANSF = "transf";
	
	private static final String TAG = PayUtilsQrCodes.class.getSimpleName();
	
	
	public static String createPunchBonusQr(String rewardCode, String token) {
		return "rewardCode" + ";" + rewardCode + ";" + token;
	}
	
	public static String createPunchStampQr(String cardId, String token) {
		return "cardId" + ";" + cardId + ";" + token;
	}

	/**
	 * Writes four fields: marker, integer amount, stored user e-mail and token. getTransfQr
	 * accepts exactly four.
	 */
	public static String createTransQr(Context context, int amount, String token) {
		return "transf" + ";" + amount + ";" + SharedPreferencesManager.getUserEmail(context) + ";" + token;
	}

	/* QR type 1:
	   <base url>1;checkoutId;merchantId;merchantName;amountInCent;currencyCode
	*/
	public static String createQrType1(String checkoutId, int merchantId, String merchantName, BigDecimal amountInCent, String currency) {
		StringBuilder sb = new StringBuilder();
		// DEV and STAGING get their own bases; every other environment, sandbox included, falls to
		// the last one.
		if(PayConstants.envType == EnvironmentType.DEV){
			sb.append("https://dev.qrpay.example/qr/");
		}else if(PayConstants.envType == EnvironmentType.STAGING){
			sb.append("https://pay.stg.mobilepay.example/qr/");
		}else{
			sb.append("https://qrpay.example/qr/");
		}
		
		sb.append("1");
		sb.append(";");
		sb.append(checkoutId);
		sb.append(";");
		sb.append(merchantId);
		sb.append(";");
		try {
			// URLEncoder writes spaces as "+", so they are swapped for "%20", giving "A B" as
			// "A%20B". If UTF-8 is unavailable, the raw name is used instead.
			sb.append(URLEncoder.encode(merchantName, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException e) {
			sb.append(merchantName);
		}
		sb.append(";");
		// intValue drops any fraction, so 1050.7 is written as 1050.
		sb.append(amountInCent.intValue());
		sb.append(";");
		sb.append(currency);
		return sb.toString();
	}
	
	/**
	 * Returns null for empty text, a wrong prefix, a field count other than four, or an amount
	 * that cannot be parsed. Otherwise it returns {amount / 1000, e-mail, token}; for example
	 * "transf;2500;<mail>;<token>" gives "2.5".
	 */
	public static String[] getTransfQr(String qr) {
		String[] split = null;
		
		if(TextUtils.isEmpty(qr)) {
			return split;
		}
		
		if(!qr.startsWith(QR_CODE_PREFIX_TRANSF)) {
			return split;
		}

		split = qr.split(";");
		if(split==null || split.length!=4) {
			return null;
		}

		String[] aux = new String[3]; 
		
		try{
			MyLog.v(TAG, "getTransfQr: " + split[1]);
			// Exact division by 1000 (2^3·5^3) always terminates, so divide cannot throw for a
			// non-terminating result.
			aux[0] = BigDecimalUtils.convertStringToBigDecimal(split[1]).divide(new BigDecimal("1000")).toString();

			MyLog.v(TAG, "getTransfQr: " + aux[0]);
		} catch(Exception e) {
			MyLog.e(TAG, "getTransfQr: ", e);
			return null;
		}
		
		aux[1] = split[2];
		aux[2] = split[3];
		
		return aux;
	}
	
}
