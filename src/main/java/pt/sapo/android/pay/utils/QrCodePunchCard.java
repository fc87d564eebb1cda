/*
 * Parses a semicolon-separated QR payload into a token plus either a card id or a reward code,
 * chosen by the first field. The last field is always taken as the token, and the middle fields
 * are kept with their separators. isBonus and isStamp classify the result by which of the two
 * values was filled.
 */
package pt.sapo.android.pay.utils;

import android.text.TextUtils;

public class QrCodePunchCard {

    String cardId;
    String rewardCode; // Só se for bonus
    String token;


    public QrCodePunchCard(String qrdata) {
        String[] splittedData = qrdata.split(";");

        // With fewer than three fields, every value stays null, so both isBonus and isStamp return
        // false.
        if (splittedData != null && splittedData.length >= 3) {
            token = splittedData[splittedData.length - 1];

            if ("rewardCode".equals(splittedData[0])) {
                // Strips the leading label, then removes the token. For example,
                // "rewardCode;A;B;tok" becomes "A;B;tok" and then "A;B".
                rewardCode = qrdata.replaceFirst(splittedData[0] + ";", "");

                //Remover token
                rewardCode = removeLast(rewardCode, ";" + token);

            } else if ("cardId".equals(splittedData[0])) {
                cardId = qrdata.replaceFirst(splittedData[0] + ";", "");

                //Remover token
                cardId = removeLast(cardId, ";" + token);

            }
        }
    }

    /**
     * Drops only the last occurrence of part, so an earlier identical substring inside the value
     * is kept. If part is absent, the value is returned unchanged.
     */
    private static String removeLast(String value, String part) {
        int index = value.lastIndexOf(part);
        if (index < 0) {
            return value;
        }
        return value.substring(0, index) + value.substring(index + part.length());
    }

    public String getToken() {
        return token;
    }

    public String getRewardCode() {
        return rewardCode;
    }

    public String getCardId() {
        return cardId;
    }

    public boolean isBonus() {
        return TextUtils.isEmpty(cardId) && !TextUtils.isEmpty(rewardCode);
    }

    public boolean isStamp() {
        return !TextUtils.isEmpty(cardId) && TextUtils.isEmpty(rewardCode);
    }
}
