/*
 * Holds one row of the payment-method list shown by Step3Adapter, which is an action type, a
 * header title, or payment method info. Rows built from a name and a card reference resolve the
 * card's drawable and fall back to resource 0 on any exception. Constructors that set no type
 * leave DEFAULT, which the adapter draws as a payment method row.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;

public class Step3Utils {
    /**
     * DEFAULT marks payment method rows; the other values mark action rows or header rows.
     */
    public static final int DEFAULT = -1;
    public static final int LOADING = 0;
    public static final int REFRESH = 1;
    public static final int ADD = 2;
    public static final int HEADER = 3;

    private String name = "";
    private int itemType = DEFAULT;
    private PaymentMethodInfo paymentMethodInfo;

    public Step3Utils(int _itemType) {
        itemType = _itemType;
    }

    public Step3Utils(Context c, String name, String ref, String token, String last4) {
        try {
            paymentMethodInfo = new PaymentMethodInfo(name, token,
                    ResourcesUtils.getDrawableID(c, CardsImages.get(ref).getResName()), last4);
        } catch(Exception e) {
            paymentMethodInfo = new PaymentMethodInfo(name, token, 0, last4);
        }
    }

    public Step3Utils(Context c, String title, PaymentMethod paymentMethod) {
        paymentMethodInfo = new PaymentMethodInfo(title, paymentMethod);
    }

    public Step3Utils(String title) {
        itemType = HEADER;
        name = title;
    }

    public String getName() {
        return name;
    }

    public PaymentMethodInfo getPaymentMethodInfo() {
        return paymentMethodInfo;
    }

    public boolean isHeader() {
        return (itemType == HEADER);
    }

    public int getItemType() {
        return itemType;
    }
}
