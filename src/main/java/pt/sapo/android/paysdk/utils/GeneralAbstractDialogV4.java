/*
 * Support-library version of the same dialog. It shows a bare OK dialog without arguments. With
 * arguments, it shows a message from the "MESSAGE_ID" resource id or the "MESSAGE" text, plus an
 * error object parsed from "TID" JSON, and its OK button calls myOnClick.
 */
package pt.sapo.android.paysdk.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.views.MarshmallowAlertDialogBuilder;

public abstract class GeneralAbstractDialogV4 extends DialogFragment{

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog dialog;
        if(getArguments() == null){
            dialog= new MarshmallowAlertDialogBuilder(getActivity())
                    .setPositiveButton(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_ok"), null)
                    .create();
        }else{
            AlertDialog.Builder b = null;
            int tempId = getArguments().getInt("MESSAGE_ID", -1);
            // An id of -1 means none was stored, so the "MESSAGE" text is used.
            if(tempId == -1){
                // A missing "TID" reads as an empty string, which Gson turns into a null error
                // object.
                b = PayUtilsDialog.generalDialog(getActivity(), getArguments().getString("MESSAGE", ""), new Gson().fromJson(getArguments().getString("TID", ""), ErrorObject.class));
            }else{
                b = PayUtilsDialog.generalDialog(getActivity(), tempId, new Gson().fromJson(getArguments().getString("TID", ""), ErrorObject.class));
            }

            b.setPositiveButton(ResourcesUtils.getStringResourceByName(getActivity(), "dialog_ok"), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                    myOnClick();
                }
            });
            dialog =  b.create();
        }

        return dialog;
    }

    /**
     * Called only by the OK button built in the argument branch.
     */
    protected abstract void myOnClick();

}
