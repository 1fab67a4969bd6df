/*
 * Stands in for the content provider of the "mobile free" app (another program), authority
 * pl.com.rennemex.android.mobile.free.content: its tables (customers, products, documents, items,
 * task_events, settings) in an in-memory database, serving the rows a run inserts.
 */
package pl.com.rennemex.android.mobile.free;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MobileFreeProvider extends ContentProvider {

    public static final String AUTHORITY = "pl.com.rennemex.android.mobile.free.content";

    // the free app's tables with the columns the import reads
    private static final String[] TABLES = {
            "customers (_id INTEGER PRIMARY KEY,cust_xml,cust_name,cust_name_upper,cust_vat_id,cust_modified,cust_exported,contact_uri,cust_address,cust_phones)",
            "products (_id INTEGER PRIMARY KEY,prod_xml,prod_name,prod_name_upper,prod_ext_ident,prod_bar_code,prod_modified,prod_exported)",
            "documents (_id INTEGER PRIMARY KEY,doc_key,doc_id,doc_type,doc_number,doc_cust_id,doc_xml,doc_modified,doc_exported)",
            "items (_id INTEGER PRIMARY KEY,item_XML,item_doc_id,item_store_id)",
            "task_events (_id INTEGER PRIMARY KEY,event_uuid,event_ext_id,event_type,event_date,event_year,event_month,event_day,"
                    + "event_day_priority,event_status,event_notes,event_start_date,event_start_latitude,event_start_longitude,"
                    + "event_end_date,event_end_latitude,event_end_longitude,event_cust_id,event_cust_name,event_address,event_phones,event_exported)",
            "settings (_id INTEGER PRIMARY KEY,setting_key,setting_value)"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : TABLES)
            db.execSQL("CREATE TABLE " + table);
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insertOrThrow(uri.getLastPathSegment(), null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
