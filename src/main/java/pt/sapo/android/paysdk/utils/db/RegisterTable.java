/*
 * Names the TimeRegister table and its column keys, which PayDbUtils also uses as JSON keys.
 * BaseColumns adds the standard _ID and _COUNT names.
 */
package pt.sapo.android.paysdk.utils.db;

import android.provider.BaseColumns;

public class RegisterTable implements BaseColumns
{
/**
 * The table name
 */
	public static final String TABLE_NAME = "TimeRegister";

	public static final String startTimeMillis = "startTimeInMillis";

	public static final String elapsedTimeInMillis = "elapsedTimeInMillis";

	public static final String url = "url";

	public static final String network = "network";

	public static final String connectionType = "connectionType";
}
