/*
 * Each call runs straight on MyRegisterTable.TABLE_NAME through the helper made in onCreate; the
 * Uri passed in selects nothing, so the selection and its arguments alone choose the rows.
 */
package pt.sapo.android.pay.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * The TimeRegister table of pay.db behind the content authority ApplicationVersion.PROVIDER, where
 * MyPayDbUtils writes and prunes the request timing lines.
 */
public class RegisterProvider extends ContentProvider {

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 when the row can't be written, so a negative id yields
		// null instead of a row uri.
		long id = helper.getWritableDatabase().insert(MyRegisterTable.TABLE_NAME, null, values);
		return id < 0 ? null : MyRegisterTable.getURI(id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// No grouping or having clause; the returned cursor is open and the caller must close it.
		return helper.getReadableDatabase().query(MyRegisterTable.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Returns how many rows were removed; a null selection removes every row of the table.
		return helper.getWritableDatabase().delete(MyRegisterTable.TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return helper.getWritableDatabase().update(MyRegisterTable.TABLE_NAME, values, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// One MIME type for any uri, since every uri maps to the same table.
		return MyRegisterTable.CONTENT_TYPE;
	}
}
