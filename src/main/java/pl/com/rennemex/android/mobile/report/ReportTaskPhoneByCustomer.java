/*
 * Lists phone contacts grouped by customer: each group is an event_cust_id from task_events with
 * event_type bound to 1, labelled with its event count and customer name, and its children are the
 * log rows whose log_task_record_id equals that customer id. The catch-all customer, identified by
 * a UUID kept in Android.storage, is labelled instead with a count, taken in onCreate, of log rows
 * carrying that UUID. The adapter is built directly in onCreate and its group cursor is released
 * in onDestroy; child taps are consumed without action.
 */
package pl.com.rennemex.android.mobile.report;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.task.TaskEvents;

public class ReportTaskPhoneByCustomer extends ExpandableListActivity {

    /**
     * Zero unless a catch-all UUID is stored; bindGroupView shows it in place of the catch-all
     * group's event count.
     */
    private int countOfUnknown;

    /** selects all groups*/
    public Cursor selectGroups() {
        final String [] selectionArgs = new String[]{ Integer.toString(1) };

        // count(*) per event_cust_id becomes the contacts column; the other columns come from one
        // row of each group, and groups are ordered by that row's event_date, newest first.
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select count(*) as contacts,* from task_events where " +
                        "event_type=? group by " +
                        "event_cust_id" +
                        " order by event_date desc",
                selectionArgs, null);
    }

    /** selects children for a given group, the log entries of a given customer
     * @param customerId id of the customer whose log entries should be selected
     */
    public Cursor selectChildren(final String customerId) {
        final String [] parms = new String[] { customerId };

        // Children are matched on log_task_record_id using the customer id, and listed newest
        // log_date first.
        return getContentResolver().query(
                DatabaseContentProvider.TABLE_LOG_URI, null, "log_task_record_id=?", parms,
                       "log_date desc");
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        countOfUnknown = 0;
        // Counting must happen before the adapter is built, since bindGroupView reads
        // countOfUnknown while binding.
        final String unknown_task_uuid = Android.storage(this).getString(getString(R.string.unknown_customer_uuid_key), null);
        if (unknown_task_uuid != null) {
            Cursor uuid_cursor = getContentResolver().query(DatabaseContentProvider.TABLE_LOG_URI, null,
                    "log_task_uuid=?", new String[] { unknown_task_uuid }, null);
            if (uuid_cursor != null) {
                countOfUnknown = uuid_cursor.getCount();
                uuid_cursor.close();
            }
        }
        setContentView(R.layout.report_documents_master_layout);

        final TextView actionTitleView = findViewById(R.id.action_bar_title_id);
        actionTitleView.setText(getString(R.string.report_task_phone_title));

        setListAdapter(new MyExpandableListAdapter(this, selectGroups()));
    }

    /**
     * Releases the adapter's group cursor through changeCursor(null), which closes the cursor it
     * replaces, before the superclass call.
     */
    @Override protected void onDestroy() {
        ((SimpleCursorTreeAdapter) getExpandableListAdapter()).changeCursor(null);
        super.onDestroy();
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override public boolean onChildClick(ExpandableListView exp_list_view,
                                          View view, int group_position, int child_position, long l) {
        // Returning true marks every child click as handled, so tapping a log entry does nothing.
        return true;
    }

    /** helper class to supply data to list view */
    private class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

        /**
         * Initialize the adapter with the group cursor.
         *
         */
        private MyExpandableListAdapter(final Context context, final Cursor cursor) {

            // No column mappings are given; the overridden bind methods fill every view
            // themselves.
            super(context, cursor, R.layout.report_master_2_rows, null, null, R.layout.report_task_phone_details, null, null);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Given the group, we return a cursor for all the children within that group

            if (groupCursor == null) return null;

            return selectChildren(groupCursor.getString(groupCursor.getColumnIndex("event_cust_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, final Context context, @NonNull final Cursor cursor,
                                     final boolean isExpanded) {

            TextView textView = view.findViewById(R.id.report_documents_line_1_2);
            // The layout's second line is hidden, so each group shows a single line.
            view.findViewById(R.id.report_documents_line_2_2).setVisibility(View.GONE);

            int contact_count = cursor.getInt(cursor.getColumnIndex("contacts"));

            final String uuid = cursor.getString(cursor.getColumnIndex("event_uuid"));
            String cust_name = cursor.getString(cursor.getColumnIndex("event_cust_name"));

            // The catch-all UUID is read again on each bind and compared with the group row's
            // event_uuid.
            final String unknown_task_uuid = Android.storage(context).getString(context.getString(R.string.unknown_customer_uuid_key), null);
            if (uuid.equals(unknown_task_uuid)) {
                cust_name += " - " + context.getString(R.string.task_catch_all_title);
                contact_count = countOfUnknown;
            }

            // With a count of 3 and customer name X this gives "[ 3 ] X"; counts below 1 show as
            // 0.
            final String combo_1_2 = "[ " + ((contact_count < 1) ? "0" : Integer.toString(contact_count)) + " ] " + cust_name;

            textView.setText(combo_1_2);
        }

        @Override
        protected void bindChildView(final View view, final Context context, final Cursor cursor, final boolean isLastChild) {

            final TextView detailText = view.findViewById(R.id.task_list_detail_item);
            String logCustDuration;
            // An entry without a duration passes an empty string and gets four text lines; one
            // with a duration gets five.
            if (cursor.isNull(cursor.getColumnIndex("log_duration"))) {
                logCustDuration = "";
                detailText.setLines(4);
            }
            else {
                detailText.setLines(5);
                logCustDuration = cursor.getString(cursor.getColumnIndex("log_duration"));
            }
            // The six values go in a fixed order of phone number, notes, date, box, carrier and
            // duration, which phoneDetails receives as one array.
            detailText.setText(TaskEvents.phoneDetails(context, new String[] {
                    cursor.getString(cursor.getColumnIndex("log_phone_number")),
                    cursor.getString(cursor.getColumnIndex("log_notes")),
                    cursor.getString(cursor.getColumnIndex("log_date")),
                    cursor.getString(cursor.getColumnIndex("log_box")),
                    cursor.getString(cursor.getColumnIndex("log_carrier")),
                    logCustDuration
            }));
        }
    }
}
