// Replacement of the maker's toolkit, written from its callers: the Application base class of
// pt.sapo.android.pay.PayApplication; it sets the toolkit's log level from the resources.
package pt.sapo.mobile.android.sapokit.sapoApplication;

import android.app.Application;

import pt.sapo.mobile.android.sapokit.common.Log;

public class SapoApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Log.configFromContext(this);
	}
}
