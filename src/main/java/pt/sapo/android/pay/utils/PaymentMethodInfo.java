/*
 * Describes one payment option: display name, payment method, card or SEPA token, card image and
 * last four digits. The context-based constructor sorts raw values into a method, and the other
 * constructors set a card, a given method or an add-card entry. The two static helpers round-trip
 * the object through JSON with Gson, which maps fields by reflection.
 */
package pt.sapo.android.pay.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.myenum.CardsImages;
import pt.sapo.android.paysdk.utils.PaymentMethod;
import pt.sapo.android.paysdk.utils.Utils;

import java.util.Locale;

public class PaymentMethodInfo {

    private String name = "";
    private int resId = 0;
    private String cardToken = "";
    private String sepaToken = "";
    private String last4 = "";

    private PaymentMethod paymentMethod = PaymentMethod.WALLET;

    private boolean addCc = false;

    /**
     * Sorting rules: m equal to the transf_bank or mb string selects that method. Otherwise a
     * non-empty id with empty last4 is SEPA, and with last4 it is CC. Empty m or empty id stays
     * WALLET.
     */
    public PaymentMethodInfo(Context c, String m, String id, String type, String last4) {
        this.name = m;
        paymentMethod = PaymentMethod.WALLET;
        if (!TextUtils.isEmpty(m)) {

            if (c.getString(R.string.transf_bank).equals(m)) {
                paymentMethod = PaymentMethod.TRANSF_BANK;
            } else if (c.getString(R.string.mb).equals(m)) {
                paymentMethod = PaymentMethod.MB;
            } else if (!TextUtils.isEmpty(id)) {
                if (TextUtils.isEmpty(last4)) {
                    this.sepaToken = id;
                    paymentMethod = PaymentMethod.SEPA;
                } else {
                    this.cardToken = id;
                    paymentMethod = PaymentMethod.CC;
                    try {
                        // The type is matched by upper-cased enum name, e.g. "visa" against a VISA
                        // constant. A null or unmatched type leaves resId at 0.
                        this.resId = CardsImages.valueOf(type.toUpperCase(Locale.ROOT)).getResId();
                    } catch (Exception e) {
                        resId = 0;
                    }
                    this.last4 = last4;
                }
            }
        }
    }

    /**
     * Card entry with the drawable given directly, skipping the CardsImages lookup.
     */
    public PaymentMethodInfo(String m, String id, int drawableId, String last4) {
        this.name = m;
        this.cardToken = id;
        this.resId = drawableId;
        this.last4 = last4;
        paymentMethod = PaymentMethod.CC;
    }

    public PaymentMethodInfo(String m, PaymentMethod prod) {
        this.name = m;
        this.paymentMethod = prod;
    }

    /**
     * Only the name and addCc flag are set; the method keeps its WALLET default.
     */
    public PaymentMethodInfo(String string) {
        this.name = string;
        addCc = true;
    }

    public void setPaymentMethod(PaymentMethod paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public void clearCardToken() {
        // Sets null rather than "", so readers of getCardToken must allow null.
        this.cardToken = null;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public String getCardToken() {
        return cardToken;
    }

    public String getSepaToken() {
        return sepaToken;
    }


    public String getLast4() {
        return last4;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public boolean isAddCc() {
        return addCc;
    }


    public static String convertMethodTypeDataToJson(PaymentMethodInfo obj) {
        Gson gson = new Gson();
        return gson.toJson(obj);
    }

    /**
     * With no no-argument constructor, Gson may create the instance without running field
     * initializers. Fields missing from the JSON can then be null instead of their defaults.
     */
    public static PaymentMethodInfo convertJsonToMethodTypeData(String obj) {
        Gson gson = new Gson();
        return gson.fromJson(obj, PaymentMethodInfo.class);
    }


    @Override
    public String toString() {
        // paymentMethod must be non-null here.
        return Utils.join("  ", new String[]{name, cardToken, last4, sepaToken, paymentMethod.toString()});
    }
}
