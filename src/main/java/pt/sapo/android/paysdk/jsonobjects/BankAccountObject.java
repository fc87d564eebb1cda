/*
 * Maps a list of bank accounts: a total and an array of account entries. Static Gson helpers turn
 * one entry, or an array of entries, into JSON and back, so accounts can be kept or passed as
 * strings. Each helper builds a fresh Gson with default settings, so JSON keys must match the
 * field names exactly.
 */
package pt.sapo.android.paysdk.jsonobjects;

import com.google.gson.Gson;

public class BankAccountObject {

    private int total;

    private BankAccountElementObject[] elements;

    public int getTotal() {
        return total;
    }

    public BankAccountElementObject[] getElements() {
        return elements;
    }

    public static String convertBankAccountElementsToJson(BankAccountElementObject[] bankAccountElements) {
        return new Gson().toJson(bankAccountElements);
    }

    /**
     * A JSON array holding one object yields a one-element array. Any field missing from that
     * object stays null.
     */
    public static BankAccountElementObject[] convertJsonToBankAccountElements(String jsonObject) {
        return new Gson().fromJson(jsonObject, BankAccountElementObject[].class);
    }

    public static String convertBankAccountElementToJson(BankAccountElementObject bankAccountElement) {
        return new Gson().toJson(bankAccountElement);
    }

    public static BankAccountElementObject convertJsonToBankAccountElement(String jsonObject) {
        return new Gson().fromJson(jsonObject, BankAccountElementObject.class);
    }

    public class BankAccountElementObject {

        private String id;
        private String country;
        private String name;
        private String local;
        private String bic;
        private String number;

        public String getId() {
            return id;
        }

        public String getCountry() {
            return country;
        }

        public String getName() {
            return name;
        }

        public String getLocal() {
            return local;
        }

        public String getBic() {
            return bic;
        }

        public String getNumber() {
            return number;
        }

    }
}
