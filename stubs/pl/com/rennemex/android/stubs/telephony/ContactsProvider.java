/*
 * Stands in for Android's contacts provider (authority "com.android.contacts"): a run inserts contacts
 * (display_name, number) at any URI of the authority; content://com.android.contacts/phone_lookup/<number>
 * finds those whose number is the same phone number (PhoneNumberUtils.compare), as PhoneLookup does.
 */
package pl.com.rennemex.android.stubs.telephony;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

public class ContactsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, number TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return "contacts";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!"phone_lookup".equals(uri.getPathSegments().get(0)))
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        String number = uri.getLastPathSegment();
        String[] columns = projection == null ? new String[]{"_id", "display_name", "number"} : projection;
        MatrixCursor result = new MatrixCursor(columns);
        Cursor all = db.query("contacts", null, null, null, null, null, "_id");
        while (all.moveToNext()) {
            if (!PhoneNumberUtils.compare(all.getString(all.getColumnIndex("number")), number))
                continue;
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = all.getString(all.getColumnIndex(columns[i]));
            result.addRow(row);
        }
        all.close();
        return result;
    }
}
