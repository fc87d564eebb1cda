/*
 * Holds card details typed by a user and serialises them to JSON with Gson. Gson writes the four
 * instance fields under their own names and skips the static TAG.
 */
package pt.sapo.android.paysdk.jsonobjects;

import com.google.gson.Gson;

public class AnonCardObject {

    private static final String TAG = AnonCardObject.class.getSimpleName();

    private String name;
    private String number;
    private String vcode;
    private String valdate;

    public AnonCardObject(String name, String number, String vcode, String month, String year) {
        this.name = name;
        this.number = number;
        this.vcode = vcode;
        // Month and year are joined as given, so "07" and "25" become "07/25". A null part appears
        // as the text "null".
        this.valdate = month + "/" + year;
    }

    public static String convertAnonCardObjectToJson(AnonCardObject anonCardObject) {
        return new Gson().toJson(anonCardObject);
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getVcode() {
        return vcode;
    }

    public String getValdate() {
        return valdate;
    }
}
