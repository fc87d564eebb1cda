/*
 * Holds one page of loyalty punch-card movements and a total count, with static Gson helpers that
 * convert single elements or arrays to JSON text and back. The element type is an inner class that
 * holds operation, value, card, event, date and template data.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.Gson;

import java.math.BigDecimal;

public class PunchCardMovementObject {

    /**
     * Read from "total"; 0 when absent.
     */
    private int total;
    private PunchCardMovementElementObject[] elements;

    public int getTotal() {
        return total;
    }

    public PunchCardMovementElementObject[] getElements() {
        return elements;
    }

    public static String convertMovementElementsToJson(PunchCardMovementElementObject[] movementObject) {
        return new Gson().toJson(movementObject);
    }

    /**
     * Expects a JSON array, the form written by convertMovementElementsToJson. Null or empty input
     * gives null.
     */
    public static PunchCardMovementElementObject[] convertJsonToMovementElements(String json) {
        return new Gson().fromJson(json, PunchCardMovementElementObject[].class);
    }

    public static String convertMovementElementToJson(PunchCardMovementElementObject movementElementObject) {
        return new Gson().toJson(movementElementObject);
    }

    /**
     * Expects one JSON object, as written by convertMovementElementToJson.
     */
    public static PunchCardMovementElementObject convertJsonToMovementElement(String json) {
        return new Gson().fromJson(json, PunchCardMovementElementObject.class);
    }

    /**
     * Field names equal the JSON keys, in camelCase here, unlike the snake_case keys of
     * MovementElementObject.
     */
    public class PunchCardMovementElementObject {
        private String operationId;
        private BigDecimal transactionValue;
        private String cardNumber;
        private String eventType;
        private String date;
        /**
         * false when the key is absent.
         */
        private boolean anonymous;
        private String templateTitle;

        /**
         * Returns transactionValue, the same value as getTransactionValue, under the getAmount
         * name that MovementElementObject also uses.
         */
        public BigDecimal getAmount()
        {
            return transactionValue;
        }
        public BigDecimal getTransactionValue() {
            return transactionValue;
        }

        public boolean isAnonymous() {
            return anonymous;
        }

        public String getOperationId() {
            return operationId;
        }

        public String getCardNumber() {
            return cardNumber;
        }

        public String getDate() {
            return date;
        }

        public String getTemplateTitle() {
            return templateTitle;
        }

        public String getEventType() {
            return eventType;
        }
    }
}
