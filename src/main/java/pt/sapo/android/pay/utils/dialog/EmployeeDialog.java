/*
 * The host activity becomes the listener in onAttach. onCreateDialog builds an AlertDialog around
 * an inflated name field. OK trims the text and calls back only if something is left, and Cancel
 * just dismisses.
 */
package pt.sapo.android.pay.utils.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import pt.sapo.android.pay.R;
import pt.sapo.mobile.android.sapokit.ui.widget.MarshmallowAlertDialogBuilder;

/**
 * Asks for an employee's name and hands a non-empty, trimmed one to the host activity.
 */
public class EmployeeDialog extends DialogFragment {

    /**
     * Set in onAttach, and read by the OK handler when the button is pressed.
     */
    NoticeDialogListener mListener;

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(String name);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException right away if the host activity doesn't implement
        // NoticeDialogListener.
        mListener = (NoticeDialogListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.edit_name_mobile, null);
        // The layout must hold an EditText with id android.R.id.edit; otherwise et is null and
        // pressing OK throws.
        final EditText et = (EditText) v.findViewById(android.R.id.edit);

        AlertDialog.Builder b = new MarshmallowAlertDialogBuilder(getActivity());
        b.setTitle(R.string.name);
        b.setView(v);
        b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String name = et.getText().toString().trim();
                // Whitespace-only input, for example "  " trimmed to "", closes the dialog with no
                // callback.
                if (!TextUtils.isEmpty(name)) {
                    mListener.onDialogPositiveClick(name);
                }
            }
        });
        // A null listener means Cancel only dismisses.
        b.setNegativeButton(R.string.dialog_cancel, null);

        AlertDialog dialog = b.create();
        // Asks for the soft keyboard to open when the dialog shows, so the name can be typed at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        return dialog;
    }
}
