/*
 * Exposes the app's SQLite tables through a ContentProvider. Each of six tables has a collection
 * URI and a single-row URI ending in a number, and there is also a raw-SQL selection URI. onCreate
 * registers these patterns in uriMatcher. Each call then resolves its URI through getUriTableName
 * and getUriConflict before using the database from Database.getInstance(). Writes notify the
 * content resolver on the affected URI, and query registers its cursor on its own URI, so open
 * cursors learn of later changes. Unmatched URIs make each operation return null or 0 without
 * touching the database.
 */
package pl.com.rennemex.android.mobile.main;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.annotation.NonNull;

import pl.com.rennemex.android.mobile.models.Database;

public class DatabaseContentProvider extends ContentProvider {
  private static final String CONTENT = "content://";
  /**
   * Each public URI and each pattern registered in onCreate is built from this authority, so they
   * must change together.
   */
  private static final String AUTHORITY_DATABASESERVER = "pl.com.rennemex.android.mobile.business.content";

  private static final String TABLE_PRODUCT = CONTENT + AUTHORITY_DATABASESERVER + "/products";
  private static final String TABLE_CUSTOMER = CONTENT + AUTHORITY_DATABASESERVER + "/customers";
  private static final String TABLE_DOCUMENT = CONTENT + AUTHORITY_DATABASESERVER + "/documents";
  private static final String TABLE_DOCUMENT_ITEM = CONTENT + AUTHORITY_DATABASESERVER + "/items";
  private static final String TABLE_LOG = CONTENT + AUTHORITY_DATABASESERVER + "/task_log";
  private static final String TABLE_EVENT = CONTENT + AUTHORITY_DATABASESERVER + "/task_events";
  private static final String TABLE_SQL_SELECT = CONTENT + AUTHORITY_DATABASESERVER + "/TABLE_SQL_SELECT";
  /**
   * Returned by getType for every URI, single row and collection alike.
   */
  private static final String CONTENT_TYPE_MOBILE_BUSINESS = "vnd.android.cursor.item/mobilebusiness";

  public static final Uri TABLE_PRODUCT_URI = Uri.parse(TABLE_PRODUCT);
  public static final Uri TABLE_CUSTOMER_URI = Uri.parse(TABLE_CUSTOMER);
  public static final Uri TABLE_DOCUMENT_URI = Uri.parse(TABLE_DOCUMENT);
  public static final Uri TABLE_DOCUMENT_ITEM_URI = Uri.parse(TABLE_DOCUMENT_ITEM);
  public static final Uri TABLE_LOG_URI = Uri.parse(TABLE_LOG);
  public static final Uri TABLE_EVENT_URI = Uri.parse(TABLE_EVENT);
  public static final Uri SELECTION_URI = Uri.parse(TABLE_SQL_SELECT);

  /**
   * Codes ending in 0 mark a collection path and codes ending in 1 a path with a numeric id;
   * getUriTableName and getUriConflict switch on them.
   */
  private static final int MATCH_PRODUCT_ALL = 10;
  private static final int MATCH_PRODUCT_SINGLE = 11;
  private static final int MATCH_CUSTOMER_ALL = 20;
  private static final int MATCH_CUSTOMER_SINGLE = 21;
  private static final int MATCH_DOCUMENT_ALL = 30;
  private static final int MATCH_DOCUMENT_SINGLE = 31;
  private static final int MATCH_DOCUMENT_ITEM_ALL = 40;
  private static final int MATCH_DOCUMENT_ITEM_SINGLE = 41;
  private static final int MATCH_LOG_ALL = 70;
  private static final int MATCH_LOG_SINGLE = 71;
  private static final int MATCH_EVENT_ALL = 80;
  private static final int MATCH_EVENT_SINGLE = 81;
  private static final int MATCH_SELECT = 999;

  private final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  @Override
  public boolean onCreate() {
    // The # wildcard in the single-row patterns matches only a numeric segment, so "products/abc"
    // gets no match.
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "products", MATCH_PRODUCT_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "products/#", MATCH_PRODUCT_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "customers", MATCH_CUSTOMER_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "customers/#", MATCH_CUSTOMER_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "documents", MATCH_DOCUMENT_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "documents/#", MATCH_DOCUMENT_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "items", MATCH_DOCUMENT_ITEM_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "items/#", MATCH_DOCUMENT_ITEM_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "task_log", MATCH_LOG_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "task_log/#", MATCH_LOG_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "task_events", MATCH_EVENT_ALL);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "task_events/#", MATCH_EVENT_SINGLE);
    uriMatcher.addURI(AUTHORITY_DATABASESERVER, "TABLE_SQL_SELECT", MATCH_SELECT);
    return true;
  }

  @Override
  public String getType(@NonNull Uri uri)
    {return CONTENT_TYPE_MOBILE_BUSINESS;}

  /**
   * Both forms of a path map to one table name; the selection URI and unmatched URIs return null,
   * which insert, delete and update treat as nothing to do.
   */
  private String getUriTableName(Uri uri) {
    switch(uriMatcher.match(uri)) {
      case MATCH_PRODUCT_ALL:
      case MATCH_PRODUCT_SINGLE:
        return "products";
      case MATCH_CUSTOMER_ALL:
      case MATCH_CUSTOMER_SINGLE:
        return "customers";
      case MATCH_DOCUMENT_ALL:
      case MATCH_DOCUMENT_SINGLE:
        return "documents";
      case MATCH_DOCUMENT_ITEM_ALL:
      case MATCH_DOCUMENT_ITEM_SINGLE:
        return "items";
      case MATCH_LOG_ALL:
      case MATCH_LOG_SINGLE:
        return "task_log";
      case MATCH_EVENT_ALL:
      case MATCH_EVENT_SINGLE:
        return "task_events";
    }
    return null;
  }

  /**
   * Collection URIs use CONFLICT_FAIL, so a constraint clash aborts the statement. Single-row URIs
   * use CONFLICT_REPLACE, so inserting through e.g. products/5 a row whose key already exists
   * replaces the old row. The id in the path is not added to any where clause.
   */
  private int getUriConflict(Uri uri) {
    switch(uriMatcher.match(uri)) {
      case MATCH_PRODUCT_ALL:
      case MATCH_CUSTOMER_ALL:
      case MATCH_DOCUMENT_ALL:
      case MATCH_DOCUMENT_ITEM_ALL:
      case MATCH_LOG_ALL:
      case MATCH_EVENT_ALL:
        return SQLiteDatabase.CONFLICT_FAIL;
    }
    return SQLiteDatabase.CONFLICT_REPLACE;
  }

  @Override
  public Uri insert(@NonNull Uri uri, ContentValues values) {
    Uri rowUri = null;
    if(getUriTableName(uri) != null) {
      // The new row id is appended to the request URI, so an insert into products that yields id
      // 12 returns products/12, and observers are notified on that row URI.
      long id = Database.getInstance().getWritableDatabase().insertWithOnConflict(getUriTableName(uri), null, values, getUriConflict(uri));
      rowUri = ContentUris.withAppendedId(uri, id);
      if(getContext() != null)
        getContext().getContentResolver().notifyChange(rowUri, null);
    }
    return rowUri;
  }

  @Override
  public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
    int result = 0;
    if(getUriTableName(uri) != null) {
      // Observers are notified on the request URI even when no row was deleted.
      result = Database.getInstance().getWritableDatabase().delete(getUriTableName(uri), where, whereArgs);
      if(getContext() != null)
        getContext().getContentResolver().notifyChange(uri, null);
    }
    return result;
  }

  @Override
  public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
    int result = 0;
    if(getUriTableName(uri) != null) {
      // Uses the same conflict mode as insert for this URI, and notifies even when zero rows
      // change.
      result = Database.getInstance().getWritableDatabase().updateWithOnConflict(getUriTableName(uri), values, where, whereArgs, getUriConflict(uri));
      if(getContext() != null)
        getContext().getContentResolver().notifyChange(uri, null);
    }
    return result;
  }

  @Override
  public Cursor query(@NonNull Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
    Cursor cursor = null;
    // For the selection URI, where carries a whole SQL statement and whereArgs its ? bindings,
    // e.g. "SELECT COUNT(*) FROM items"; projection and sortOrder are ignored.
    if(uriMatcher.match(uri) == MATCH_SELECT)
      cursor = Database.getInstance().getReadableDatabase().rawQuery(where, whereArgs);
    else
      if(getUriTableName(uri) != null)
        cursor = Database.getInstance().getReadableDatabase().query(getUriTableName(uri), projection, where, whereArgs, null, null, sortOrder);
    // Registering the cursor on the request URI lets the notifyChange calls in insert, delete and
    // update reach it; a null cursor from an unmatched URI is returned as is.
    if((cursor != null) && (getContext() != null))
      cursor.setNotificationUri(getContext().getContentResolver(), uri);
    return cursor;
  }
}
