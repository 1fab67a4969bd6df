package pl.com.rennemex.android.mobile.task;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.java.LibJava;

/**
 * Customized implementation of the simple cursor adapter for meetings list.
 */
public class MeetingCursorAdapter extends CommonCursorAdapter {

    /**
     * Holder of views for elements of a list.
     */
    private class ViewHolder {
        /** The text displayed in list element. */
        TextView text;
        /** The line inside of a list element. */
        View line;
    }

    /**
     * Creates an instance of an adapter which populates the task events list.
     * @param context The parent activity context.
     */
    public MeetingCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_list_item_event, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.text = view.findViewById(R.id.task_event_item);
        holder.line = view.findViewById(R.id.task_event_item_id);
        // bindView reads the holder from the tag, so bound views must come from newView.
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        // String concatenation turns a null column into the text "null".
        String line = cursor.getString(cursor.getColumnIndex("event_cust_name")) +
                Android.lineSeparator() +
                cursor.getString(cursor.getColumnIndex("event_address"));
        holder.text.setText(line);

        // The default shape is applied first. This resets a recycled view before the status checks
        // below may override it with a style.
        LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
        int state = cursor.getInt(cursor.getColumnIndex("event_status"));
        // Status 0: event not yet done, highlighted when its date is already past
        if (state == CrmTaskDatabaseRecord.crmTaskStatusPlanned && LibJava.asCalendar(cursor.getLong(cursor.getColumnIndex("event_date"))).before(LibJava.setToDayStart(Calendar.getInstance()))) {
            LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition(), 2);
        }
        // Status 20: meeting started
        if (state == CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted) {
            LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition(), 1);
        }

    }

}
