/*
 * Maps session status strings to constants. Each constant carries the status text, which lookups
 * match against and which getURL uses as a string resource name.
 */
package pt.sapo.android.paysdk.utils;

import android.content.Context;

public enum SessionStatusType {
	CHECKED("checked"), CONFIRMED("confirmed"), UNKNOW("unknown"), NULL("");
	
	private String status;
	
	SessionStatusType(String _status) {
		status = _status;
	}

	public boolean isChecked() {
		return this == CHECKED;
	}

	public boolean isConfirmed() {
		return this == CONFIRMED;
	}
	
	public boolean isUnknow() {
		return this == UNKNOW;
	}

	public String getURL(Context c) {
		return ResourcesUtils.getStringResourceByName(c, status);
	}
	
	public static SessionStatusType getSessionStatusType(String documentStatus) {
		for (SessionStatusType type : SessionStatusType.values()) {
			// The match ignores case; a string that matches no status gives NULL, and a null
			// argument throws.
			if (documentStatus.equalsIgnoreCase(type.status)) {
				return type;
			}
		}
		
		return NULL;
	}
}
