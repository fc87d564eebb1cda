/*
 * Describes one row of a list. itemType marks the row as default, loading, refresh, add or header;
 * header rows carry a name and payment rows carry a PaymentMethodInfo. The card constructor maps
 * the type text to an icon resource through CardsImages and falls back to 0 when no icon matches.
 */
package pt.sapo.android.pay.utils;

import java.util.Locale;

import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.paysdk.utils.PaymentMethod;

public class Step3Utils {

    private String name = "";

    private PaymentMethodInfo paymentMethodInfo;

    public static final int DEFAULT = -1;
    public static final int LOADING = 0;
    public static final int REFRESH = 1;
    public static final int ADD = 2;
    public static final int HEADER = 3;
    /**
     * The payment constructors leave this at DEFAULT, so only the int and header constructors set
     * another type.
     */
    private int itemType = DEFAULT;

    public Step3Utils(int itemType) {
        this.itemType = itemType;
    }

    public Step3Utils(String name) {//Header
        this.itemType = HEADER;
        this.name = name;
    }

    public Step3Utils(String shop, String type, String id, String info) {
        //Cards com icon
        try {
            // valueOf needs the exact upper-case constant name; Locale.ROOT keeps the conversion
            // independent of the device language. An unknown or null type throws, and the catch
            // then uses icon 0.
            this.paymentMethodInfo = new PaymentMethodInfo(shop, id, CardsImages.valueOf(type.toUpperCase(Locale.ROOT)).getResId(), info);
        } catch (Exception ex) {
            this.paymentMethodInfo = new PaymentMethodInfo(shop, id, 0, info);
        }

    }

    public Step3Utils(String shopType, PaymentMethod paymentMethod) {
        //SDK Payment method
        this.paymentMethodInfo = new PaymentMethodInfo(shopType, paymentMethod);
    }

    public String getName() {
        return name;
    }

    public PaymentMethodInfo getPaymentMethodInfo() {
        return paymentMethodInfo;
    }


    public boolean isHeader() {
        return itemType == HEADER;
    }

    public int getItemType() {
        return itemType;
    }

}
