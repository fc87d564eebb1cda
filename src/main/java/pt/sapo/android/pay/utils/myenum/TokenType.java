/*
 * Token kinds whose toString returns the payload, which matches each constant's name.
 */
package pt.sapo.android.pay.utils.myenum;

import java.io.Serializable;

public enum TokenType implements Serializable {

    TRANSFER("TRANSFER"),
    PAYMENT("PAYMENT");

    private final String payload;

    TokenType(String payload) {
        this.payload = payload;
    }

    @Override
    public String toString() {
        return payload;
    }
}
