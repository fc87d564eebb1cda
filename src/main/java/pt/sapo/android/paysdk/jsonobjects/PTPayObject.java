/*
 * Maps the PTPAY block of the global configuration, which holds an iban and a name.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class PTPayObject {
    private String iban;
    private String name;

    public String getIban() {
        return iban;
    }

    public String getName() {
        return name;
    }
}
