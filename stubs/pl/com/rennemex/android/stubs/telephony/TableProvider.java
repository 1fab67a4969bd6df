/*
 * Base of the stand-ins for Android's call log, SMS, MMS and contacts providers, which Robolectric lacks:
 * an in-memory SQLite table per URI that serves the rows a run inserts, honouring projection, selection and order.
 */
package pl.com.rennemex.android.stubs.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class TableProvider extends ContentProvider {

    protected SQLiteDatabase db;

    /** CREATE TABLE statements of the provider's tables. */
    protected abstract String[] schema();

    /** The table a URI addresses. */
    protected abstract String table(Uri uri);

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String sql : schema())
            db.execSQL(sql);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
