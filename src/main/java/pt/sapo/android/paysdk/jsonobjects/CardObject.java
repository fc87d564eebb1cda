/*
 * Maps a saved-card list: a total and an array of card entries. Static Gson helpers convert one
 * entry, or an array of entries, to JSON and back. Each entry carries a token, the last four
 * digits, expiry text, an expired flag, a verification status and a redirect URL, all read only
 * through getters.
 */
package pt.sapo.android.paysdk.jsonobjects;

import com.google.gson.Gson;

public class CardObject {

    private int total;
    private CardElementObject[] elements;

    public int getTotal() {
        return total;
    }

    public CardElementObject[] getElements() {
        return elements;
    }

    public static String convertCardElementsToJson(CardElementObject[] cardElements) {
        return new Gson().toJson(cardElements);
    }

    public static CardElementObject[] convertJsonToCardElements(String jsonObject) {
        return new Gson().fromJson(jsonObject, CardElementObject[].class);
    }

    public static String convertCardElementToJson(CardElementObject cardElement) {
        return new Gson().toJson(cardElement);
    }

    public static CardElementObject convertJsonToCardElement(String jsonObject) {
        return new Gson().fromJson(jsonObject, CardElementObject.class);
    }

    public class CardElementObject {

        private String token;
        private String last4;
        private String name;
        private String type;
        private String valdate;
        /**
         * This is a primitive boolean, so a response that leaves out the key parses as false.
         */
        private boolean expired;
        /**
         * Gson matches keys by field name, so this field and cardsecure_url_redirect bind to those
         * exact snake_case keys. Renaming either field breaks parsing.
         */
        private String verification_status;
        private String cardsecure_url_redirect;

        public String getToken() {
            return token;
        }

        public String getLast4() {
            return last4;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        public String getValdate() {
            return this.valdate;
        }

        public boolean isExpired() {
            return this.expired;
        }

        public String getVerification_status() {
            return this.verification_status;
        }

        public String getCardSecureRedirectUrl() {
            return this.cardsecure_url_redirect;
        }
    }
}
