/*
 * Builds alert dialogs whose theme is picked from the running Android version unless the caller
 * supplies one.
 */
package pt.sapo.android.paysdk.views;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

import pt.sapo.android.paysdk.utils.Utils;

public class MarshmallowAlertDialogBuilder extends AlertDialog.Builder {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MarshmallowAlertDialogBuilder(Context context) {
        // On Lollipop and later the platform's Material light alert theme is used; older versions
        // get whatever style Utils.getDefaultStyle returns for this context.
        super(context, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? android.R.style.Theme_Material_Light_Dialog_Alert : Utils.getDefaultStyle(context));
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public MarshmallowAlertDialogBuilder(Context context, int theme) {
        super(context, theme);
    }
}
