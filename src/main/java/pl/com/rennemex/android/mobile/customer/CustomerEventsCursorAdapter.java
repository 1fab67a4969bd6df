/*
 * Binds rows of a customer-events cursor to a two-line list item: a line with the date and status,
 * and a second line read from a column the caller names. newView inflates the item and keeps its
 * two text views in a holder stored as the view's tag, and bindView reuses that holder for each
 * row. The first line depends on the event's status and type, and the row's shape is set by
 * whether its cursor position matches the adapter's getPosition().
 */
package pl.com.rennemex.android.mobile.customer;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.java.LibJava;

public class CustomerEventsCursorAdapter extends CommonCursorAdapter
{
    /**
     * Column name whose text fills the second line; it has to be a column of the cursor being
     * bound.
     */
    private String extraField;

    public CustomerEventsCursorAdapter(Context context, String extraField)
    {
        super(context);
        this.extraField = extraField;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent)
    {
        View view = LayoutInflater.from(context).inflate(R.layout.customer_event_item, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.dateAndStatus = view.findViewById(R.id.task_event_date_status);
        holder.extraLine = view.findViewById(R.id.customer_event_extra);

        // Attach the view holder to the view:
        view.setTag(holder);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);
        ViewHolder holder = (ViewHolder) view.getTag();

        int type = cursor.getInt(cursor.getColumnIndex("event_type"));
        int status = cursor.getInt(cursor.getColumnIndex("event_status"));
        long eventDate = cursor.getLong(cursor.getColumnIndex("event_date"));

        // The status label is told whether the event date lies before the start of today, so it
        // can differ for past events.
        String dateCaption = "",
                statusCaption = " [ " + CrmTask.getStatusLabel(context, type, status,
                        LibJava.asCalendar(eventDate).before(LibJava.setToDayStart(Calendar.getInstance()))) + " ]";

        // Planned events show the long date, or the catch-all title when the date is
        // Long.MAX_VALUE, followed by the status. Other statuses depend on the type: meetings show
        // the date and status, phone contacts show the start date with time and then the phone
        // numbers in brackets instead of the status, and any other type leaves the line empty.
        switch (status)
        {
            case CrmTaskDatabaseRecord.crmTaskStatusPlanned:
                if (eventDate == Long.MAX_VALUE)
                    dateCaption = context.getString(R.string.task_catch_all_title);
                else
                    dateCaption = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(LibJava.asCalendar(eventDate).getTime());

                dateCaption += statusCaption;
                break;
            default:
                switch (type)
                {
                    case CrmTaskDatabaseRecord.crmTaskTypeMeeting:
                        dateCaption = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(LibJava.asCalendar(eventDate).getTime())
                                + statusCaption;
                        break;
                    case CrmTaskDatabaseRecord.crmTaskTypeContactPhone:
                        dateCaption = new SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm", Locale.getDefault()).format(LibJava.asCalendar(cursor.getLong
                                (cursor.getColumnIndex("event_start_date"))).getTime())
                                + " [ " + cursor.getString(cursor.getColumnIndex("event_phones")) + " ]";
                        break;
                }
                break;
        }
        holder.dateAndStatus.setText(dateCaption);

        // The second line is the text of the column named by extraField.
        holder.extraLine.setText(cursor.getString(cursor.getColumnIndex(extraField)));

        // The shape is set by whether this row's cursor position equals getPosition().
        LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
    }

    private class ViewHolder
    {
        TextView dateAndStatus;
        TextView extraLine;
    }

}
