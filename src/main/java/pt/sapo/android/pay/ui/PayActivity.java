/*
 * Base activity for the app's screens. Each time one becomes visible, it opens the Pin screen when
 * no session token is held, unless the saved mode is USER_MERCHANT_TPA_MODE.
 */
package pt.sapo.android.pay.ui;

import android.content.Intent;
import android.support.v7.app.ActionBarActivity;

import pt.sapo.android.pay.PayApp;
import pt.sapo.android.pay.ui.register.Pin;
import pt.sapo.android.pay.utils.SaveVariablesUtils;
import pt.sapo.android.pay.utils.myenum.Modes;
import pt.sapo.mobile.android.sapokit.common.Log;

/**
 * Superclasse das actividades desta App: verifica se o sessionToken é válido.
 */
public class PayActivity extends ActionBarActivity {

    private static final String TAG = PayActivity.class.getSimpleName();

    @Override
    protected void onStart() {
        super.onStart();

        if (PayApp.INSTANCE.isEmptySessionToken() && (SaveVariablesUtils.getModeValue(this) != Modes.USER_MERCHANT_TPA_MODE)) {
            Log.w(TAG, "onStart: no session token: going to pin");
            // Pin is started with the FINISH extra; this activity is not finished and stays
            // beneath it.
            startActivity(new Intent(this, Pin.class).putExtra("FINISH", true));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
