/*
 * Cursor adapter base that remembers one selected position and inflates each row from the layout a
 * subclass gives. A value of -1 means no selection, and clearing the cursor resets the selection
 * to it.
 */
package pl.com.rennemex.android;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

public abstract class KeepSelectionCursorAdapter extends CursorAdapter {
    private int selected = -1;

    public KeepSelectionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }


    public void setSelected(int selected) {
        // Setting the same position again skips the redraw.
        if (this.selected != selected) {
            this.selected = selected;
            notifyDataSetChanged();
        }
    }

    public int getSelected() {
        return selected;
    }

    public abstract int getLayout();

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // A new non-null cursor keeps the old index, which may now point at a different row.
        if (cursor == null)
            selected = -1;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(parent.getContext()).inflate(getLayout(), parent, false);
    }
}
