/*
 * Lists the kinds of loyalty field value and maps a name onto one of them.
 */
package pt.sapo.android.paysdk.utils;

public enum LoyaltyFieldType
{
	DATE,
	STRING,
	INT,
	LONG,
	ENUM_SINGLE,
	BOOLEAN,
	DOUBLE,
	ENUM_MULTIPLE,
	SHORT_DATE,
	ENCRYPTED,
	;

	/**
	 * Matches by constant name ignoring case and falls back to STRING; a null argument throws
	 * NullPointerException.
	 */
	public static LoyaltyFieldType getSessionStatusType(String sessionStatus){
		for(final LoyaltyFieldType e : LoyaltyFieldType.values())
			if(sessionStatus.equalsIgnoreCase(e.name()))
				return e;

		return STRING;
	}
}
