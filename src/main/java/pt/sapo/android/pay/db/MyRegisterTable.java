/*
 * Declares the provider URIs, MIME types, default sort order and CREATE TABLE statement for the
 * TimeRegister timing table.
 */
package pt.sapo.android.pay.db;

import android.net.Uri;

import pt.sapo.android.pay.ApplicationVersion;
import pt.sapo.android.paysdk.utils.db.RegisterTable;

public class MyRegisterTable extends RegisterTable
{
    /**
     * Base with a trailing slash, used by every insert, delete and query in MyPayDbUtils;
     * getURI(42) gives this base plus 42.
     */
    public static Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + ApplicationVersion.PROVIDER + "/TimeRegister/");
    public static final Uri CONTENT_URI = Uri.parse("content://" + ApplicationVersion.PROVIDER +"/TimeRegister");
    public static Uri getURI(long id)
    {
        return Uri.parse("content://" + ApplicationVersion.PROVIDER +"/TimeRegister/" + id);
    }
    
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/TimeRegister";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/TimeRegister";
    public static final String DEFAULT_SORT_ORDER = "_id DESC";
	
    /**
     * startTimeInMillis is unique and not null, so a row repeating a start time, or lacking one,
     * is rejected.
     */
    public static final String create = "CREATE TABLE TimeRegister (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
	    + "startTimeInMillis REAL unique not null, "
	    + "elapsedTimeInMillis INTEGER , " + "url"
	    + " TEXT, " + "network" + " TEXT, " + "connectionType" + " TEXT);";
}
