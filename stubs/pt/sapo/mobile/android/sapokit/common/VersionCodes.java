// Replacement of the maker's toolkit, written from its callers: what the running platform supports.
package pt.sapo.mobile.android.sapokit.common;

import android.os.Build;

public final class VersionCodes {

	public static final boolean SUPPORTS_JELLY_BEAN = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	public static final boolean SUPPORTS_LOLLIPOP = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

	private VersionCodes() {
	}
}
