/*
 * Maps a balance response: a total plus an array of per-currency entries, each with an id, a
 * currency code and a BigDecimal balance. The outer toString walks the entries and uses each
 * entry's own toString.
 */
package pt.sapo.android.paysdk.jsonobjects;

import java.math.BigDecimal;

public class BalanceObject {

    private int total;
    private BalanceElementObject[] elements;

    public int getTotal() {
        return total;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // No newline follows the total, so the first entry's "id: ..." line starts on the same
        // line, as in "total: 2id: 7".
        sb.append("total: " + total);

        // A response without elements leaves the array null. This check stops toString from
        // failing and makes it print only the total.
        if (elements != null) {
            for (BalanceElementObject v : elements) {
                sb.append(v.toString());
                sb.append("\n-----------\n");
            }
        }
        return sb.toString();
    }

    public BalanceElementObject[] getElements() {
        return this.elements;
    }


    /**
     * Defines JSON Object BALANCE
     */
    public class BalanceElementObject{

        private int id;
        private String currency;
        private BigDecimal balance;

        public int getId() {
            return id;
        }

        public String getCurrency() {
            return currency;
        }

        public BigDecimal getBalance() {
            return balance;
        }

        @Override
        public String toString() {
            String id = "id: " + this.id + "\n";
            String currency = "currency: " + this.currency + "\n";
            String balance = "balance: " + this.balance + "\n";

            return id + currency + balance;
        }
    }
}
