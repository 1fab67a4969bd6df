/*
 * Lists the events of one day (type null or 0, ordered by event_day_priority) and lets the user
 * change that day with a date picker before confirming. newInstance stores the caller's Calendar,
 * or now when it is null, together with the callback; setRetainInstance keeps both across
 * configuration changes. setNextDate changes that Calendar, updates the title and swaps the list
 * cursor; OK passes the Calendar to OnNextDate and Cancel passes null. onDestroyView drops the
 * cursor, so a rebuilt dialog queries again.
 */
package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

@SuppressWarnings("unused")
public class MeetingNextDialogFragment extends DialogFragment {

    private Context context;
    private ListView listView;
    private Calendar date;
    private TextView dateTitle;
    private TextView emptyView;
    private OnNextDate onNextDate;

    public MeetingNextDialogFragment() {
        // Do NOT initialize here
    }

    public static MeetingNextDialogFragment newInstance(Calendar date, OnNextDate onNextDate) {
        MeetingNextDialogFragment fragment = new MeetingNextDialogFragment();
        // The caller's Calendar object itself is kept and later changed by setNextDate, so the
        // caller sees the picked day in it.
        fragment.date = date;
        if (date == null)
            fragment.date = Calendar.getInstance();
        fragment.onNextDate = onNextDate;
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps date and onNextDate, which are not put into the Bundle,
        // across configuration changes.
        setRetainInstance(true);
    }

    /**
     * Needs listView to have its adapter already; without one, only the date and the title change.
     */
    private void setNextDate(int year, int month, int dayOfMonth) {
        date.set(year, month, dayOfMonth);
        // Full weekday name, two-digit day, full month name and four-digit year, in the default
        // locale.
        dateTitle.setText(new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(date.getTime()));
        MeetingCursorAdapter adapter = (MeetingCursorAdapter) listView.getAdapter();
        if (adapter != null) {
            String[] selectionArgs = new String[4];
            selectionArgs[0] = Integer.toString(0);
            selectionArgs[1] = Integer.toString(year);
            selectionArgs[2] = Integer.toString(month);
            selectionArgs[3] = Integer.toString(dayOfMonth);
            Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                    "((event_type is null) or (event_type=?)) and (event_year=?) and (event_month=?) and (event_day=?)",
                    selectionArgs, "event_day_priority");
            // changeCursor closes the previous day's cursor.
            adapter.changeCursor(cursor);
            // Only an empty result sets the empty view's text.
            if (adapter.getCursor().getCount() < 1)
                emptyView.setText(getString(R.string.no_day_meetings));
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt by the system after a process restore, without its date: it closes.
        if (date == null) {
            // dismissAllowingStateLoss does not throw if state has already been saved; a plain
            // Dialog is returned so the method still has a result.
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.task_calendar_events_list_frame, null);

        dateTitle = (TextView) view.findViewById(R.id.action_bar_title_id);

        emptyView = (TextView) view.findViewById(android.R.id.empty);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // NOP
            }
        });
        // The adapter must be set before setNextDate, which queries only when an adapter exists.
        listView.setAdapter(new MeetingCursorAdapter(context));

        setNextDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        Dialog dialog = builder
                .setTitle(R.string.action_task_add_next_meeting_title)
                .setIcon(R.drawable.ic_date_range_black_24dp)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .setNeutralButton(R.string.date_set, null)
                .create();

        // Click listeners are put on the shown buttons instead of through the builder, so a press
        // does not close the dialog by itself: the neutral button opens the picker while the list
        // stays visible, and OK and Cancel close the dialog explicitly after the callback.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                AlertDialog alertDialog = (AlertDialog) dialog;
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the current day and feeds its choice back through
                        // setNextDate, which requeries the list.
                        DatePickerDialog datePickerDialog = new DatePickerDialog(context,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                        setNextDate(year, month, dayOfMonth);
                                    }
                                }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
                        datePickerDialog.setTitle(R.string.action_task_add_next_meeting_title);
                        datePickerDialog.setIcon(R.drawable.ic_date_range_black_24dp);
                        datePickerDialog.show();
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With a null callback, OK only closes the dialog.
                        if (onNextDate != null)
                            onNextDate.accept(date);
                        dialog.dismiss();
                    }
                });
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onNextDate != null)
                            onNextDate.accept(null);
                        dialog.dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is closed with the dialog; a rebuilt dialog queries again.
        if (listView != null && listView.getAdapter() != null)
            ((MeetingCursorAdapter) listView.getAdapter()).changeCursor(null);
    }

    /**
     * Receives the picked Calendar on OK, or null on Cancel.
     */
    public interface OnNextDate {
        void accept(Calendar calendar);
    }
}
