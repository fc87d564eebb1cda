/*
 * Shows a single checkbox as the whole screen. It starts from the stored boot value, and every
 * change is stored at once through SaveVariablesUtils, so there is no save step and leaving the
 * screen keeps the last state.
 */
package pt.sapo.android.pay.ui.topLevel;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import pt.sapo.android.pay.R;
import pt.sapo.android.pay.utils.SaveVariablesUtils;

/**
 * The boot setting of Options, reachable in every mode, also where Options hides its row.
 */
public class BootMode extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CheckBox boot = new CheckBox(this);
        boot.setText(R.string.boot_mode);
        // The checked state is set before the listener is attached, so the initial value isn't
        // written back.
        boot.setChecked(SaveVariablesUtils.getBootValue(this));
        boot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SaveVariablesUtils.storeBootValue(BootMode.this, isChecked);
            }
        });
        setContentView(boot);
    }
}
