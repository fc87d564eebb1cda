/*
 * Turns fee objects into a display string. A variable fee between zero (exclusive) and one
 * (inclusive) is shown as a percentage. Otherwise a positive fixed fee is shown with the
 * currency_eur string. Anything else falls back to the "commission_zero" resource. An instance
 * keeps a fee per payment method, filled from the wallet and card entries of a fees object. The
 * two static overloads apply the same rules to two fee object types.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import pt.sapo.android.paysdk.jsonobjects.ConfigGlobalObject;
import pt.sapo.android.paysdk.jsonobjects.QrObject;

public class FeesUtils {

    private Map<PaymentMethod, QrObject.FeeObject> fees = new HashMap<>();

    /**
     * Only entries that are present are stored, so a method without an entry later resolves to a
     * null fee and "commission_zero".
     */
    public FeesUtils(QrObject.FeesObject feesObject) {
        if (feesObject != null) {
            if (feesObject.getWALLET() != null) {
                fees.put(PaymentMethod.WALLET, feesObject.getWALLET().getFee());
            }
            if (feesObject.getCC() != null) {
                fees.put(PaymentMethod.CC, feesObject.getCC().getFee());
            }
        }
    }

    /**
     * Leaves the map empty, so every getCommision call returns "commission_zero".
     */
    public FeesUtils(){

    }

    public String getCommision(final Context context, final PaymentMethod paymentMethod) {
        if (fees != null && !fees.isEmpty()) {
            return getComission(context, fees.get(paymentMethod));
        } else {
            return ResourcesUtils.getStringResourceByName(context, "commission_zero");
        }
    }

    /**
     * Example: a variable fee of 0.015 becomes 1.5 and is shown as "1,50 %". A variable fee of
     * zero or above one falls through to the fixed fee. A null variable fee returns
     * "commission_zero" without looking at the fixed fee.
     */
    public static String getComission(final Context context, final QrObject.FeeObject qrFeesObject) {
        if (qrFeesObject == null) {
            return ResourcesUtils.getStringResourceByName(context, "commission_zero");
        } else {
            BigDecimal fee = qrFeesObject.getFee_variable();
            if (fee == null) {
                return ResourcesUtils.getStringResourceByName(context, "commission_zero");
            } else {
                if (BigDecimalUtils.greater(fee, BigDecimal.ZERO) && BigDecimalUtils.lessOrEqual(fee, BigDecimal.ONE)) {
                    return BigDecimalUtils.balanceFormat(context, (fee.multiply(new BigDecimal("100"))), "%");
                } else {
                    fee = qrFeesObject.getFee_fixed();
                    if (fee != null && BigDecimalUtils.greater(fee, BigDecimal.ZERO)) {
                        return BigDecimalUtils.balanceFormat(context, fee, ResourcesUtils.getStringResourceByName(context, "currency_eur"));
                    } else {
                        return ResourcesUtils.getStringResourceByName(context, "commission_zero");
                    }
                }
            }
        }
    }

    /**
     * Same rules and order as the QrObject overload, applied to global funds fees.
     */
    public static String getComission(final Context context, final ConfigGlobalObject.FundsFeesObject qrFeesObject) {
        if (qrFeesObject == null) {
            return ResourcesUtils.getStringResourceByName(context, "commission_zero");
        } else {
            BigDecimal fee = qrFeesObject.getFee_variable();
            if (fee == null) {
                return ResourcesUtils.getStringResourceByName(context, "commission_zero");
            } else {
                if (BigDecimalUtils.greater(fee, BigDecimal.ZERO) && BigDecimalUtils.lessOrEqual(fee, BigDecimal.ONE)) {
                    return BigDecimalUtils.balanceFormat(context, (fee.multiply(new BigDecimal("100"))), "%");
                } else {
                    fee = qrFeesObject.getFee_fixed();
                    if (fee != null && BigDecimalUtils.greater(fee, BigDecimal.ZERO)) {
                        return BigDecimalUtils.balanceFormat(context, fee, ResourcesUtils.getStringResourceByName(context, "currency_eur"));
                    } else {
                        return ResourcesUtils.getStringResourceByName(context, "commission_zero");
                    }
                }
            }
        }
    }
}
