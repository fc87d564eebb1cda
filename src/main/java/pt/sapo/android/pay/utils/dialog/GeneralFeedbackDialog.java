package pt.sapo.android.pay.utils.dialog;

import android.app.Activity;
import android.os.Bundle;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;
import pt.sapo.android.paysdk.utils.GeneralAbstractDialog;

/**
 * Dialog that forwards its positive click to the host activity. The message and the optional error
 * travel in the arguments bundle, so they survive fragment recreation.
 */
public class GeneralFeedbackDialog extends GeneralAbstractDialog {

    NoticeDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        void onDialogPositiveClick();
    }

    /**
     * Casting here makes a host without the listener fail when the dialog attaches, not on the
     * first click.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    /**
     * The ErrorObject is stored as JSON under "TID" only when it is non-null, so readers must
     * treat "TID" as optional.
     */
    public static GeneralFeedbackDialog newInstance(String msg, ErrorObject e) {
        GeneralFeedbackDialog frag = new GeneralFeedbackDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        if (e!=null)
            args.putString("TID", new Gson().toJson(e));
        frag.setArguments(args);

        return frag;
    }

    /**
     * This overload stores a string resource id under "MESSAGE_ID" instead of literal text under
     * "MESSAGE". Each instance sets only one of the two keys.
     */
    public static GeneralFeedbackDialog newInstance(int msg, ErrorObject e) {
        GeneralFeedbackDialog frag = new GeneralFeedbackDialog();
        Bundle args = new Bundle();
        args.putInt("MESSAGE_ID", msg);
        if (e!=null)
            args.putString("TID", new Gson().toJson(e));
        frag.setArguments(args);

        return frag;
    }

    @Override
    protected void myOnClick() {
        try {
            mListener.onDialogPositiveClick();
        } catch (NumberFormatException e) {/*handled*/ }


    }
}
