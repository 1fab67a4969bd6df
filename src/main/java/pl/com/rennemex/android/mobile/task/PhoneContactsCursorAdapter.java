/*
 * Binds grouped contact rows into single-line list items. Each item shows the row's "contacts"
 * count in brackets, then the customer name, with the catch-all title added for the event whose
 * uuid matches the stored unknown-customer uuid. The row at the adapter's current position is
 * shown in the selected colour.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;

public class PhoneContactsCursorAdapter extends CommonCursorAdapter {
    public PhoneContactsCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_list_item, parent, false);
        // Holds the row's views in its tag, so bindView avoids repeated findViewById calls.
        ViewHolder holder = new ViewHolder();
        holder.row = view.findViewById(R.id.task_list_item_id);
        holder.title = (TextView) view.findViewById(R.id.task_event_title);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        int count = cursor.getInt(cursor.getColumnIndex("contacts"));
        String uuid = cursor.getString(cursor.getColumnIndex("event_uuid"));
        String value = cursor.getString(cursor.getColumnIndex("event_cust_name"));
        // The catch-all uuid is read from shared preferences each time a row is bound.
        if (uuid.equals(Android.storage(context).getString(context.getString(R.string.unknown_customer_uuid_key), null))) {
            value += " - " + context.getString(R.string.task_catch_all_title);
        }
        // A count below 1 shows as "0", so a row with a count of 3 and name "Name" displays "[ 3 ]
        // Name".
        value = "[ " + ((count < 1) ? "0" : Integer.toString(count)) + " ] " + value;
        holder.title.setText(value);
        // Colours a row as selected only when its cursor position equals the position the adapter
        // has stored.
        LibAndroid.setListItemColor(holder.row, cursor.getPosition() == getPosition());
    }

    private class ViewHolder {
        public TextView title;
        public View row;
    }
}
