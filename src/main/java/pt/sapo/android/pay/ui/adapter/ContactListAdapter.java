/*
 * The suggestion list is built once, at construction: for each row of the contacts cursor, the
 * contacts provider is asked for that contact's email addresses, and they are gathered in cursor
 * order into the ArrayAdapter's list. The cursor must hold the _ID column.
 */
package pt.sapo.android.pay.ui.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;

import java.util.ArrayList;

/**
 * Email suggestions from the contacts. The addresses are read in the constructor, so the
 * contacts cursor, queried with CONTACT_PROJECTION, may be closed right after.
 */
public class ContactListAdapter extends ArrayAdapter<String> {

    public static final String[] CONTACT_PROJECTION = new String[] {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME
    };

    public ContactListAdapter(Context context, Cursor contacts) {
        // The list comes from a static method because nothing can run before super; it leaves the
        // contacts cursor past its last row.
        super(context, android.R.layout.simple_dropdown_item_1line, readEmails(context, contacts));
    }

    private static ArrayList<String> readEmails(Context context, Cursor contacts) {
        ArrayList<String> emails = new ArrayList<>();
        // A null cursor gives an empty list, so the field just offers no suggestions.
        if (contacts == null) {
            return emails;
        }
        ContentResolver cr = context.getContentResolver();
        // Reading starts from the cursor's current position, so rows it has already passed are
        // skipped.
        while (contacts.moveToNext()) {
            String id = contacts.getString(contacts.getColumnIndex(ContactsContract.Contacts._ID));
            // One query per contact; an address found twice is added twice.
            Cursor c = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] { ContactsContract.CommonDataKinds.Email.ADDRESS },
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { id }, null);
            if (c != null) {
                while (c.moveToNext()) {
                    // Column 0 is ADDRESS, the only projected column.
                    emails.add(c.getString(0));
                }
                c.close();
            }
        }
        return emails;
    }
}
