/*
 * Keeps the TimeRegister timing log through the content provider and exports it for feedback. add
 * inserts one row, and deleteOldData trims rows by age and then by count. sendEmail encrypts the
 * private database file into a folder on external storage and wraps the result in a send Intent.
 * Both deleteOldData and sendEmail get that output path from getOutputFilePath, so the copy
 * deleteOldData deletes is the file sendEmail attaches.
 */
package pt.sapo.android.pay.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.io.File;
import java.io.IOException;

import pt.sapo.android.pay.ApplicationVersion;
import pt.sapo.android.pay.R;
import pt.sapo.android.pay.connect.security.SecurityUtils;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.db.PayDbUtils;
import pt.sapo.mobile.android.sapokit.common.Log;

public class MyPayDbUtils extends PayDbUtils
{

    /**
     * Age limit for rows: one day, 86,400,000 ms.
     */
    private static final long MAX_NUM_OF_TIME = DateUtils.DAY_IN_MILLIS;
    /**
     * Row cap applied after the age trim; only the newest rows by start time, up to this many,
     * stay.
     */
    private static final int MAX_NUM_OF_LINES = 10000;
    public static final String TAG_GENERAL = "DB_Register_";
    private static final String TAG = TAG_GENERAL + MyPayDbUtils.class.getSimpleName();

    /**
     * Private database location that sendEmail reads as the encryption source.
     */
    private static String DB_PATH = Environment.getDataDirectory() + "/data/"
	    + ApplicationVersion.APPLICATION_ID + "/databases/";
    /**
     * External folder for the encrypted copy; getOutputFilePath creates it on demand.
     */
    private static String DB_PATH_TO = Environment
	    .getExternalStorageDirectory()
	    + File.separator
	    + "pay";

    /**
     * Inserts through the provider; a null result Uri or any exception is only logged, so callers
     * get no sign of failure.
     */
    public static void add(Context context, ContentValues values)
    {
	ContentResolver cr = context.getContentResolver();
	try
	{
	    final Uri addRow = cr.insert(MyRegisterTable.CONTENT_ID_URI_BASE,
		    values);

	    if (addRow == null)
	    {
		MyLog.w(TAG, "could not add the time register");
	    }
	} catch (Exception e)
	{
	    MyLog.e(TAG, "could not add the time register: Exception: ", e);
	}
    }

    public static void deleteOldData(Context context)
    {
	Cursor query = null;

	try
	{
	    // Removes the exported copy first; res is false when no copy exists, and a folder that
	    // cannot be created only skips this step.
	    File file = new File(getOutputFilePath());
	    boolean res = file.delete();
	    Log.v(TAG, "deleteOldData: data base file was deleted ? : " + res);
	} catch (IOException e1)
	{
	    Log.e(TAG, "deleteOldData: delete data base file", e1);
	}

	try
	{
	    final ContentResolver cr = context.getContentResolver();
	    // 1º remove data with 24h old or more

	    String mSelectionClause = "startTimeInMillis<?";

	    // Cutoff example: at now = 1,000,000,000 ms the argument is 913,600,000, and rows that
	    // started before that are deleted.
	    final String[] sortThan24HoursOld = { ""
		    + (System.currentTimeMillis() - MAX_NUM_OF_TIME) };

	    int delete = cr.delete(MyRegisterTable.CONTENT_ID_URI_BASE,
		    mSelectionClause, sortThan24HoursOld);

	    Log.v(TAG, "deleteOldData: number of rows deleted older than 24h: "
		    + delete);

	    final String[] projection = new String[] { "_id" };
	    String selection = null;
	    String selectionArgs[] = null;
	    String sortOrder = "startTimeInMillis DESC";

	    // Ids come newest first by start time, so cursor position 9999 holds the 10,000th newest
	    // row.
	    query = cr.query(MyRegisterTable.CONTENT_ID_URI_BASE, projection,
		    selection, selectionArgs, sortOrder);

	    if (query != null && query.getCount() > MAX_NUM_OF_LINES)// delete
								     // older
	    {// rows
		Log.v(TAG, "deleteOldData: total rows: " + query.getCount());
		// Moves query by MAX_NUM_OF_LINES lines
		boolean hasMove = query.move(MAX_NUM_OF_LINES);
		if (hasMove)
		{

		    // For 10,500 rows the cursor lands on the 10,000th newest row, and every row whose _id
		    // is below that row's _id is deleted.
		    final String sel = "_id<?";
		    final String[] args = { query.getString(query
			    .getColumnIndex("_id")) };
		    delete = cr.delete(MyRegisterTable.CONTENT_ID_URI_BASE,
			    sel, args);
		    Log.v(TAG,
			    "deleteOldData: rows deleted because there were too many lines: "
				    + delete);
		} else
		{
		    Log.w(TAG, "deleteOldData: this should not happen");
		}

	    } else
	    {
		Log.v(TAG, "deleteOldData: no more rows to be deleted ");
	    }

	} catch (Exception e)
	{
	    Log.e(TAG, "deleteOldData: ", e);
	} finally
	{
	    if (query != null)
	    {
		query.close();
	    }
	}

    }

    /**
     * Builds but does not start the Intent; returns null when encryption yields an empty IV or any
     * step throws. The IV returned by encryptFiles is written into the body text next to the
     * device details.
     */
    public static Intent sendEmail(Context context)
    {
	final Intent i = new Intent(Intent.ACTION_SEND);
	// FLAG_ACTIVITY_NEW_TASK lets a caller holding a non-Activity context start it.
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	try
	{
	    // Get encrypted file path
	    String output = getOutputFilePath();

	    // encrypt file function here
	    String iv = SecurityUtils.encryptFiles(SecurityUtils
		    .convertKeyHexToSecretKey(context.getString(R.string.db_hex)),
		    DB_PATH + DatabaseHelper.DATABASE_NAME, output);

	    if (!TextUtils.isEmpty(iv))
	    {
		final String filePathString = "file://" + output;
		Log.v(TAG, "sendEmail: " + filePathString);
		final Uri pathAux = Uri.parse(filePathString);
		i.putExtra(Intent.EXTRA_STREAM, pathAux);
		// Some dim information that can help up if someone sends a mail
		// to us.
		String mobileVersion = "Error";
		String appVersion = "";
		String appId = "";

		// Each detail is read in its own try, so a failure leaves only that field at its default:
		// Error for the device string, empty for the others.
		try
		{
		    appVersion = context.getPackageManager().getPackageInfo(
			    context.getPackageName(), 0).versionName;
		} catch (Exception e)
		{
		}

		try
		{
		    mobileVersion = Build.MANUFACTURER + "/" + Build.MODEL
			    + "/" + Build.VERSION.RELEASE + "/"
			    + Build.VERSION.SDK_INT;
		} catch (Exception e)
		{
		}

		try
		{
		    appId = context.getPackageName();
		} catch (Exception e)
		{
		}

		i.setType("message/rfc822");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { context
			.getString(R.string.feedback_email) });
		i.putExtra(Intent.EXTRA_SUBJECT,
			context.getString(R.string.feedback_time_subject));
		i.putExtra(
			Intent.EXTRA_TEXT,
			context.getString(R.string.feedback_time_text,
				mobileVersion, appVersion, appId, iv));

		return i;

	    } else
	    {
		Log.e(TAG, "sendEmail: could not get encrypt file");
	    }

	} catch (IOException e)
	{
	    Log.e(TAG, "sendEmail: ", e);
	} catch (Exception e)
	{
	    Log.e(TAG, "sendEmail: ", e);
	}

	return null;
    }

    /**
     * Creates the single folder level if it is missing and returns the pay.db path inside it;
     * throws IOException when the folder still is not a directory, for example when external
     * storage is unavailable.
     */
    private static String getOutputFilePath() throws IOException
    {
	File f = new File(DB_PATH_TO);
	if (!f.isDirectory())
	{
	    f.mkdir();
	}
	if (f.isDirectory())
	{
	    return f.getPath() + File.separator + DatabaseHelper.DATABASE_NAME;
	}
	throw new IOException("Unable to create directory " + DB_PATH_TO
		+ ". Maybe the SD card is mounted?");
    }

}
