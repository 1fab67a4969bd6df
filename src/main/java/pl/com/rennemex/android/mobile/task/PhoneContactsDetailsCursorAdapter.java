/*
 * Renders phone-contact event rows, as written by PhoneCallsToCrmTaskIntentService, through
 * TaskEvents.phoneDetails. The event's phone, contact name, date, box, carrier and call duration
 * are passed in a fixed order. A row takes five text lines when a duration is stored and four
 * otherwise. The row at the adapter's current position is shown in the selected colour.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;

public class PhoneContactsDetailsCursorAdapter extends CommonCursorAdapter {
    public PhoneContactsDetailsCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_list_item_details, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.text = (TextView) view.findViewById(R.id.task_list_detail_item);
        holder.line = view.findViewById(R.id.task_list_detail_item_id);
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        String duration;
        // event_end_latitude holds the call duration, which is null for SMS and MMS rows, so only
        // calls get the fifth line.
        if (cursor.isNull(cursor.getColumnIndex("event_end_latitude"))) {
            holder.text.setLines(4);
            duration = "";
        } else {
            holder.text.setLines(5);
            duration = cursor.getString(cursor.getColumnIndex("event_end_latitude"));
        }
        // The order matters to phoneDetails. event_address carries the contact name,
        // event_start_longitude the message box and event_start_latitude the carrier; the duration
        // comes last and is an empty string when absent.
        String text = TaskEvents.phoneDetails(context, new String[]{
                cursor.getString(cursor.getColumnIndex("event_phones")),
                cursor.getString(cursor.getColumnIndex("event_address")),
                cursor.getString(cursor.getColumnIndex("event_date")),
                cursor.getString(cursor.getColumnIndex("event_start_longitude")),
                cursor.getString(cursor.getColumnIndex("event_start_latitude")),
                duration,
        });
        holder.text.setText(text);
        // Colours a row as selected only when its cursor position equals the position the adapter
        // has stored.
        LibAndroid.setListItemColor(holder.line, cursor.getPosition() == getPosition());
    }

    private class ViewHolder {
        public TextView text;
        public View line;
    }
}
