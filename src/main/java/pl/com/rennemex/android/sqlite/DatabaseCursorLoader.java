package pl.com.rennemex.android.sqlite;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

/**
 * A CursorLoader that runs a direct database query given by the caller instead of a content
 * provider query. CursorLoader keeps the cursor handling (delivery, closing old cursors, reset).
 */
public class DatabaseCursorLoader extends CursorLoader {
    private final DatabaseCursorInterface cursorInterface;

    private DatabaseCursorLoader(Context context, DatabaseCursorInterface cursorInterface) {
        super(context);
        this.cursorInterface = cursorInterface;
    }

    public static DatabaseCursorLoader getInstance(Context context, DatabaseCursorInterface cursorInterface) {
        return new DatabaseCursorLoader(context, cursorInterface);
    }

    @Override
    public Cursor loadInBackground() {
        Cursor cursor = cursorInterface.getCursor();
        if (cursor != null) {
            // Fills the cursor window here, off the main thread.
            cursor.getCount();
        }
        return cursor;
    }
}
