/*
 * Customizes the inherited about screen so its action bar shows the title and an up button.
 */
package pt.sapo.android.pay.ui;

import pt.sapo.mobile.android.sapokit.about.AboutActivity;

public class About extends AboutActivity {

	@Override
	public void initializeCustomTitleBar() {
		getActionBar().setDisplayShowTitleEnabled(true);
		getActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
