/*
 * Same factories as GeneralDialog, packing message and error JSON into arguments. The class
 * extends the framework-fragment base GeneralAbstractDialog, and its OK click does nothing beyond
 * closing.
 */
package pt.sapo.android.paysdk.utils;

import android.os.Bundle;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class GeneralDialogV4 extends GeneralAbstractDialog {

    public static GeneralDialogV4 newInstance(String msg, ErrorObject e) {
        GeneralDialogV4 frag = new GeneralDialogV4();
        Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        // Without an error, "TID" stays unset and is later parsed to null.
        if (e != null) {
            args.putString("TID", new Gson().toJson(e));
        }
        frag.setArguments(args);
        return frag;
    }

    /**
     * Storing "MESSAGE_ID" makes the base class use the resource-id message.
     */
    public static GeneralDialogV4 newInstance(int msg, ErrorObject e) {
        GeneralDialogV4 frag = new GeneralDialogV4();
        Bundle args = new Bundle();
        args.putInt("MESSAGE_ID", msg);
        if (e != null) {
            args.putString("TID", new Gson().toJson(e));
        }
        frag.setArguments(args);
        return frag;
    }

    @Override
    protected void myOnClick() {

    }
}
