/*
 * Opens one shared SQLite database for the app and defines its schema: six tables that store XML
 * for items, documents, products and customers, with searchable copy columns, plus task events and
 * call logs. getInstance(Context) must run once before the no-argument getInstance, which only
 * returns an instance that already exists, or null. A fresh install creates the tables and then
 * runs the same version 2 step as an upgrade from version 1, so both paths end with the same
 * schema.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import pl.com.rennemex.android.mobile.CustomerModel;

public class Database extends SQLiteOpenHelper {

    private static Database database = null;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building a helper.
     */
    public static Database getInstance(Context context) {
        if(database == null) {
            synchronized (Database.class) {
                if(database == null) {
                    database = new Database(context);
                }
            }
        }
        return database;
    }

    public static Database getInstance() {
        return database;
    }

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the old stored version, so onUpgrade
     * needs a matching case for it.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "business.db";

    private Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS items (_id INTEGER PRIMARY KEY,item_XML TEXT,item_doc_id INTEGER,item_store_id INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS documents (_id INTEGER PRIMARY KEY AUTOINCREMENT,doc_key INTEGER DEFAULT -1,doc_id TEXT,doc_type INTEGER,doc_number INTEGER,doc_cust_id INTEGER, doc_xml TEXT,doc_modified TEXT,doc_exported TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS products (_id INTEGER PRIMARY KEY AUTOINCREMENT,prod_xml TEXT,prod_xml_promo TEXT,prod_name TEXT,prod_name_upper TEXT,prod_ext_ident TEXT,prod_bar_code TEXT,prod_modified TEXT,prod_exported TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS customers (_id INTEGER PRIMARY KEY AUTOINCREMENT,cust_xml TEXT,cust_name TEXT,cust_name_upper TEXT,cust_vat_id TEXT,cust_modified TEXT,cust_exported TEXT,contact_uri TEXT,cust_address TEXT,cust_phones TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_events (_id INTEGER PRIMARY KEY,event_uuid TEXT,event_ext_id TEXT,event_type INTEGER,event_date INTEGER,event_year INTEGER,event_month INTEGER,event_day INTEGER,event_day_priority INTEGER,event_status INTEGER,event_notes TEXT,event_start_date INTEGER,event_start_latitude REAL,event_start_longitude REAL,event_end_date INTEGER,event_end_latitude REAL,event_end_longitude REAL,event_cust_id INTEGER,event_cust_name TEXT,event_address TEXT,event_phones TEXT,event_exported TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS task_log (_id INTEGER PRIMARY KEY,log_task_record_id INTEGER,log_uploaded INTEGER,log_box INTEGER,log_carrier INTEGER,log_phone_number TEXT,log_date INTEGER,log_duration INTEGER,log_notes TEXT,log_task_uuid TEXT)");

        // The tables above are created without doc_imported and cust_ext_ident, so adding them
        // here cannot clash, and the customers table is still empty, so the backfill loop does
        // nothing.
        updateToVersion2(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only a version 1 database is migrated; any other old version is left as it is.
        switch (oldVersion) {
            case 1:
                updateToVersion2(db);
                break;

            default:
                break;
        }
    }

    /**
     * An empty body keeps the stored data and schema when an older build opens the file, instead
     * of the base class throwing.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void updateToVersion2(SQLiteDatabase db) {
        db.execSQL("alter table documents add column doc_imported TEXT");
        db.execSQL("alter table customers add column cust_ext_ident TEXT");

        // Backfills the new column by parsing each customer's stored XML and copying its external
        // id into cust_ext_ident, one row at a time keyed on _id.
        Cursor custCursor = db.rawQuery("select * from customers", null);
        if (custCursor != null) {
            if (custCursor.moveToFirst()) {
                do {
                    CustomerModel customerModel = new CustomerModel(custCursor.getString(custCursor.getColumnIndex("cust_xml")));
                    ContentValues cValues = new ContentValues();
                    cValues.put("cust_ext_ident", customerModel.getExtId());
                    db.update("customers", cValues, "_id=?", new String[]{custCursor.getString(custCursor.getColumnIndex("_id"))});
                } while (custCursor.moveToNext());
            }

            custCursor.close();
        }
    }
}
