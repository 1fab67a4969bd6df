package pl.com.rennemex.android.sqlite;

import android.database.Cursor;

public final class LibDatabase {

    /**
     * True when no row can be read: the cursor is null, closed, empty, or before the first or
     * after the last row.
     */
    public static boolean invalidPosition(Cursor cursor) {
        return cursor == null || cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast();
    }
}
