/*
 * Payment technologies with int codes 0 to 6, found by code through a map filled in the static
 * block.
 */
package pt.sapo.android.pay.utils.myenum;

import java.util.HashMap;
import java.util.Map;

public enum PaymentTechnology {

    NFC(0),
    QR_CODE(1),
    SMS(2),
    PAYWORKS(3),
    MIURA(4),
    VERIFONE(5),
    UNKNOWN(6);

    private static final Map<Integer, PaymentTechnology> lookup = new HashMap<>();

    static
    {
        for (PaymentTechnology pt : PaymentTechnology.values())
        {
            lookup.put(pt.getTech(), pt);
        }
    }

    int tech;

    PaymentTechnology(int tech) {
        this.tech = tech;
    }

    public int getTech() {
        return tech;
    }

    /**
     * Codes not in the map fall back to QR_CODE, not UNKNOWN: getPaymentTechnology(9) returns
     * QR_CODE, while getPaymentTechnology(6) returns UNKNOWN.
     */
    public static PaymentTechnology getPaymentTechnology(int tech) {
        PaymentTechnology toReturn = lookup.get(tech);
        if(toReturn == null){
            toReturn = QR_CODE;
        }
        return toReturn;
    }
}
