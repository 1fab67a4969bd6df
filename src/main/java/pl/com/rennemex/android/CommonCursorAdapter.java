package pl.com.rennemex.android;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

/**
 * Base of the list adapters: starts without a cursor (loaders swap it in) and keeps the selected
 * row position, which subclasses draw as highlighted.
 */
public abstract class CommonCursorAdapter extends CursorAdapter {
    private int position = ListView.INVALID_POSITION;

    public CommonCursorAdapter(Context context) {
        super(context, null, 0);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Redraws the rows when the selection changes. A cursor swap keeps the position.
     */
    public void setPosition(int position) {
        if (this.position != position) {
            this.position = position;
            notifyDataSetChanged();
        }
    }

    /**
     * Nothing common to bind; subclasses fill their own views.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
    }
}
