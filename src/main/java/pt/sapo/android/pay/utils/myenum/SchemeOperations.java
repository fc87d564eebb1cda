/*
 * Maps operation names to constants without regard to case, using a lowercase-keyed map filled in
 * the static block.
 */
package pt.sapo.android.pay.utils.myenum;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public enum SchemeOperations {

    CHECKOUT("checkout"),
    TOPUP("topup"),
    CHECKOUT_AND_TOPUP("checkoutAndTopup"),
    CARD("card"),
    ANONYMOUS("anonymous");

    private static final Map<String, SchemeOperations> lookup = new HashMap<>();

    static
    {
        for (SchemeOperations op : SchemeOperations.values())
        {
            lookup.put(op.operationName().toLowerCase(), op);
        }
    }

    String operation;

    SchemeOperations(String operation) {
        this.operation = operation;
    }

    public String operationName() {
        return operation;
    }

    /**
     * Returns false for a null or empty name instead of throwing.
     */
    public boolean isEqualTo(String operationName) {
        return (!TextUtils.isEmpty(operationName) && operationName.equalsIgnoreCase(operation));
    }

    /**
     * "CHECKOUTANDTOPUP" gives CHECKOUT_AND_TOPUP, an unknown name gives null, and a null name
     * throws NullPointerException.
     */
    public static SchemeOperations getSchemeOperation(String operationName) {
        return lookup.get(operationName.toLowerCase());
    }
}
