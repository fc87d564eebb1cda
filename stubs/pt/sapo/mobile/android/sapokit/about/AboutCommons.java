// Replacement of the maker's toolkit, written from its callers.
package pt.sapo.mobile.android.sapokit.about;

import android.content.Context;
import android.content.res.Configuration;

public final class AboutCommons {

	private AboutCommons() {
	}

	/** Whether the screen is large or bigger. */
	public static boolean isTabletDevice(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
