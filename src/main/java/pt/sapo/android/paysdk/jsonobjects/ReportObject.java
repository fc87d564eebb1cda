/*
 * Holds a report total, read from JSON as a string.
 */
package pt.sapo.android.paysdk.jsonobjects;

public class ReportObject {

    private String total;

    public String getTotal() {
        return total;
    }

}
