/*
 * Stands in for Android's MMS provider (authority "mms"): messages at content://mms/ (dates in seconds, as
 * Android keeps them) and each message's addresses at content://mms/<id>/addr (type 137 from, 151 to).
 */
package pl.com.rennemex.android.stubs.telephony;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

public class MmsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[]{
                "CREATE TABLE pdu (_id INTEGER PRIMARY KEY, m_id TEXT, msg_box INTEGER, date INTEGER, date_sent INTEGER)",
                "CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, type INTEGER, address TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return isAddr(uri) ? "addr" : "pdu";
    }

    private static boolean isAddr(Uri uri) {
        List<String> path = uri.getPathSegments();
        return path.size() == 2 && "addr".equals(path.get(1));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isAddr(uri))
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        // the addresses of the message named in the URI only
        String where = "msg_id=" + Long.parseLong(uri.getPathSegments().get(0));
        return db.query("addr", projection, selection == null ? where : where + " AND (" + selection + ")",
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (isAddr(uri)) {
            values = new ContentValues(values);
            values.put("msg_id", uri.getPathSegments().get(0));
        }
        return super.insert(uri, values);
    }
}
