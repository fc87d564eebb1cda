/*
 * Opens the app's SQLite file pay.db at schema version 1 and, when the file is first created, runs
 * the TimeRegister table definition held in MyRegisterTable.
 */
package pt.sapo.android.pay.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pt.sapo.mobile.android.sapokit.common.Log;

public class DatabaseHelper extends SQLiteOpenHelper{
	
	private static final String TAG = "DB_Register_" + DatabaseHelper.class.getSimpleName();	
	public static final String DATABASE_NAME = "pay.db";
	private static final int DATABASE_VERSION = 1;
	
	DatabaseHelper (Context context){		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.v(TAG, MyRegisterTable.create);
		db.execSQL(MyRegisterTable.create);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs on a version change; the existing table and its rows are left as they are.
		Log.w(TAG, "onUpgrade: Upgrading database from version " + oldVersion + 
			    " to " + newVersion);
	}

}
