package pl.com.rennemex.android.sqlite;

import android.database.Cursor;

/**
 * The query a DatabaseCursorLoader runs; it is called on the loader's background thread.
 */
public interface DatabaseCursorInterface {
    Cursor getCursor();
}
