/*
 * Shows one calendar day's meetings in a list loaded from the event table through a content
 * provider, and lets the user add, reorder, edit, start, stop, cancel, delete and inspect them.
 * The day comes from saved state or arguments into the year, month and day fields, which drive
 * both the title and the loader query. A click stores the row position in the adapter. Each
 * per-row action then goes through onSelectedEvent, which moves the adapter's cursor back to that
 * position and hands the row's _id and cursor to the action. Most writes run as SimpleAsyncTask
 * background work and end in refreshCursor, which restarts the loader so the list reloads. A
 * TaskLocation, created once the view is ready, supplies the position saved when a meeting starts
 * or stops.
 */
package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListSearchDialogFragment;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.main.TaskLocation;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.android.mobile.models.CrmTaskMeetingClass;

/**
 * The fragment is its own click, long-click and loader callback target, so all list events and
 * cursor loads are handled in this one class.
 */
public class MeetingDetailsListFragment extends ListFragment
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Used as the prefix of the bundle keys below, as the tag of the customer search dialog and as
     * the log tag.
     */
    public static final String TAG =
            "pl.com.rennemex.android.mobile.task.MeetingDetailsListFragment";
    /**
     * Keys shared by onSaveInstanceState and by the arguments a caller passes to newInstance;
     * onActivityCreated reads the same three keys from whichever bundle it uses.
     */
    public static final String TAG_YEAR =
            TAG + ".year";
    public static final String TAG_MONTH =
            TAG + ".month";
    public static final String TAG_DAY_OF_MONTH =
            TAG + ".day";

    /**
     * Set in onAttach and used later from dialog, loader and background-task callbacks for toasts,
     * dialogs and the content resolver.
     */
    private Context context;
    private TextView dateTitle;

    /**
     * The selected day stays at -1 until onActivityCreated reads a bundle. Bundle.getInt returns 0
     * for an absent key, so a bundle without these keys yields 0, not -1. The month is passed both
     * to Calendar.set, where January is 0, and to the event_month filter, so both must use the
     * same numbering.
     */
    private int year = -1;
    private int month = -1;
    private int day = -1;
    /**
     * Stays null until onActivityCreated; until then getLocation returns null.
     */
    private TaskLocation taskLocation = null;

    /**
     * The arguments are only read in onActivityCreated, and only when there is no saved state.
     */
    public static MeetingDetailsListFragment newInstance(Bundle args) {
        MeetingDetailsListFragment fragment =
                new MeetingDetailsListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The fragment framework recreates fragments through a public no-argument constructor, so
     * state must travel in the arguments and not through constructor parameters.
     */
    public MeetingDetailsListFragment() {}

    /**
     * Yields null either when no TaskLocation exists yet or when TaskLocation itself returns null.
     */
    private Location getLocation() {
        return taskLocation == null ? null : taskLocation.getLocation();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved so that a recreated fragment shows the same day; on restore, these values take
        // precedence over the original arguments.
        outState.putInt(TAG_YEAR, year);
        outState.putInt(TAG_MONTH, month);
        outState.putInt(TAG_DAY_OF_MONTH, day);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.task_calendar_events_list_frame, container, false);
        // Kept in a field because its text is set only later, in onActivityCreated, once the day
        // is known.
        dateTitle = view.findViewById(R.id.action_bar_title_id);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected would not be called for this
        // fragment.
        setHasOptionsMenu(true);

        // Saved state takes precedence; the arguments are used only on first creation.
        if (savedInstanceState == null) {
            savedInstanceState = getArguments();
        }
        if (savedInstanceState != null) {
            this.year = savedInstanceState.getInt(TAG_YEAR);
            this.month = savedInstanceState.getInt(TAG_MONTH);
            this.day = savedInstanceState.getInt(TAG_DAY_OF_MONTH);
        }

        // Calendar.set changes only the date fields, so the time of day stays at the current time.
        // That is harmless here because the format shows only the date.
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, day);

        // Gives the full weekday name, the two-digit day, the full month name and the four-digit
        // year, in the device's default locale.
        SimpleDateFormat formatter =
                new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault());
        dateTitle.setText(formatter.format(calendar.getTime()));

        // The adapter must be in place before the loader starts, because onLoadFinished hands the
        // cursor to whatever adapter getListAdapter returns.
        setListAdapter(new MeetingCursorAdapter(context));

        // Empty view
        TextView empty = (TextView) getListView().getEmptyView();
        // The layout must supply an empty view that is a TextView; the cast and setText depend on
        // it.
        empty.setText(R.string.task_calendar_list_empty);

        // Setting this listener replaces the ListView's own click handling, so onItemClick
        // forwards to onListItemClick to keep the selection logic running.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // Starts the first query for the chosen day.
        refreshCursor();

        // Created only when absent, so a repeated call on the same instance does not create a
        // second one.
        if (this.taskLocation == null) {
            this.taskLocation = new TaskLocation(this.context);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Ends location tracking when the fragment leaves its context; this pairs with its
        // creation in onActivityCreated.
        if (this.taskLocation != null) {
            this.taskLocation.stopTaskLocation();
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The stored position is what every menu and popup action later acts on, through
        // onSelectedEvent.
        MeetingCursorAdapter adapter = (MeetingCursorAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setPosition(position);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        onListItemClick(getListView(), view, position, id);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // In single-pane mode, items already in the menu are cleared so that only this day's menu
        // shows. In dual-pane mode, the day menu is added to the existing items.
        if (!LibAndroid.isDualPane(this.context)) {
            menu.clear();
        }

        inflater.inflate(R.menu.task_meeting_day_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Each action reads the current selection through onSelectedEvent, except add, which needs
        // no row. Unknown ids fall through to the superclass.
        switch (item.getItemId()) {
            case R.id.action_task_event_add:
                onEventAdd();
                return true;
            case R.id.action_task_event_delete:
                onEventDelete();
                return true;
            case R.id.action_task_event_up:
                onEventMove(true);
                return true;
            case R.id.action_task_event_down:
                onEventMove(false);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent,
                                   View view, int position, long id) {
        // The pressed row is selected first, so every popup action below acts on the row that was
        // long-pressed rather than an earlier selection.
        onListItemClick(getListView(), view, position, id);
        PopupMenu popup = Android.getPopupMenu(R.menu.task_meeting_item_popup, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.btn_task_calendar_event_details:
                        onEventDetails();
                        return true;
                    case R.id.btn_task_calendar_event_map:
                        onAddressShowOnMap();
                        return true;
                    case R.id.btn_task_calendar_event_document:
                        onEventDocument();
                        return true;
                    case R.id.btn_task_calendar_event_start:
                        onEventStart();
                        return true;
                    case R.id.btn_task_calendar_event_stop_0:
                        // Both stop items go through the same path and differ only in the final
                        // status handed to the termination dialog.
                        onEventStop(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithOrder);
                        return true;
                    case R.id.btn_task_calendar_event_stop_1:
                        onEventStop(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithoutOrder);
                        return true;
                    case R.id.btn_task_calendar_event_cancel:
                        onEventCancel();
                        return true;
                    case R.id.action_customer_task_event_edit:
                        onEventEdit();
                        return true;
                    default:
                        return false;
                }
            }
        });
        popup.show();

        return true;
    }

    /**
     * restartLoader with the fixed id 1 drops the previous query and runs a new one with the
     * current year, month and day. It is called after every change to show fresh data.
     */
    private void refreshCursor() { LoaderManager.getInstance(this).restartLoader(1, null, this); }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Matches events whose event_type is null or equal to the first argument, on the given
        // year, month and day. Sorting by event_day_priority makes list order equal priority
        // order, which onEventMove relies on.
        String selection =
                "(" +
                "(event_type is null) or (event_type=?)" +
                ") and (" +
                "event_year=?) and (" +
                "event_month=?) and (" +
                "event_day=?)";

        // The arguments fill the four placeholders in order: type "0", then year, month and day.
        // For example, month 3 and day 7 become "3" and "7".
        String[] selectionArgs = new String[] {
                Integer.toString(0),
                Integer.toString(this.year),
                Integer.toString(this.month),
                Integer.toString(this.day)
        };

        // A null projection returns every column. The actions read columns by name, including _id,
        // event_status, event_start_date, event_notes, event_address and event_cust_id.
        return new CursorLoader(this.context,
                DatabaseContentProvider.TABLE_EVENT_URI,
                null, // Projection
                selection, // selection
                selectionArgs, // selectionArgs
                "event_day_priority"); // sortOrder
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        MeetingCursorAdapter adapter =
                (MeetingCursorAdapter) getListAdapter();
        if (adapter != null) {
            // The adapter may be gone if the fragment's list was torn down; in that case the
            // cursor is not used.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        MeetingCursorAdapter adapter =
                (MeetingCursorAdapter) getListAdapter();
        if (adapter != null) {
            // Releases the adapter's reference to the cursor the loader is about to invalidate.
            adapter.swapCursor(null);
        }
    }

    private void onEventAdd() {
        // The customer search dialog needs a fragment manager. When the user picks a customer, a
        // meeting for that customer on this fragment's day is inserted in the background, and then
        // the list reloads.
        if (getFragmentManager() == null) { return; }

        CustomerListSearchDialogFragment.newInstance(
                new CustomerListSearchDialogFragment.OnCustomerSelectedInterface() {
                    public void addTaskMeeting(final CustomerModel customer) {
                        SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                            public String inBackground(AlertDialog dialog) {
                                // The date is built when the task runs, from the current year,
                                // month and day fields.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, month, day);

                                // Customer data is passed as an array in a fixed order: id, name,
                                // address, and phones joined with commas.
                                TaskEvents.insertNewMeeting(context, calendar, null, new String[] {
                                        customer.getId(),
                                        customer.getName(),
                                        customer.getAddress(),
                                        customer.getPhones(",")
                                });

                                return null;
                            }

                            public void onPostExecute() {
                                refreshCursor();
                            }

                            public void onMessage(String message) {
                                // A toast needs the fragment attached, so after detaching the
                                // message is only logged.
                                if (isAdded()) {
                                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                                } else {
                                    Log.e(TAG, message);
                                }
                            }
                        }).execute();
                    }
                }).show(getFragmentManager(), TAG);
    }

    /**
     * Receives the selected row's _id as a string and the adapter's cursor, already positioned on
     * that row.
     */
    private interface OnEventAction {
        void execute(String id, Cursor cursor);
    }
    /**
     * Does nothing if there is no adapter, no action, no cursor, or a stored position outside the
     * cursor. The cursor is the list's own cursor, so any move an action makes also moves it for
     * the list.
     */
    private void onSelectedEvent(OnEventAction action) {
        MeetingCursorAdapter adapter =
                (MeetingCursorAdapter) getListAdapter();
        if (adapter == null || action == null) { return; }

        Cursor cursor = adapter.getCursor();
        // moveToPosition returns false for an out-of-range position. For example, position 5 on a
        // cursor of 3 rows after a delete aborts the action silently.
        if (cursor == null || !cursor.moveToPosition(adapter.getPosition())) {
            return;
        }

        action.execute(cursor.getString(cursor.getColumnIndex("_id")),
                cursor);
    }

    private void onEventDocument() {
        onSelectedEvent(new OnEventAction() {
            public void execute(String id, Cursor cursor) {
                // Opens the document list filtered by the meeting's customer, read from
                // event_cust_id as a long.
                startActivity(new Intent(context, DocListActivity.class)
                        .putExtra(DocListActivity.TAG_CUSTOMER_ID,
                                cursor.getLong(cursor.getColumnIndex(
                                        "event_cust_id")
                                )));
            }
        });
    }

    private void onEventEdit() {
        onSelectedEvent(new OnEventAction() {
            public void execute(String id, Cursor cursor) {
                // Inflated with no parent because the view becomes the dialog's content.
                View view = LayoutInflater.
                        from(getContext()).
                        inflate(R.layout.edit_text, null);

                TextInputLayout hint =
                        view.findViewById(R.id.text_hint);
                hint.setHint(context.
                        getString(R.string.task_event_notes_label));

                final EditText editTextNotes =
                        view.findViewById(R.id.text_value);
                // The field is prefilled with the stored notes, so OK with no changes writes the
                // same text back.
                editTextNotes.setText(cursor.getString(cursor.getColumnIndex(
                        "event_notes")));

                // The dialog title is the meeting's customer name.
                new AlertDialog.Builder(context).
                        setTitle(cursor.getString(cursor.getColumnIndex(
                                "event_cust_name"))).
                        setIcon(R.drawable.ic_edit_black_24dp).
                        setView(view).
                        setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Unlike the other writes, this update runs on the main
                                        // thread inside the click handler. The id is the one
                                        // captured when the dialog opened.
                                        ContentValues values = new CrmTask.ContentBuilder().
                                                setNotes(editTextNotes.getText().toString()).
                                                build();
                                        context.getContentResolver().update(
                                                DatabaseContentProvider.TABLE_EVENT_URI,
                                                values,
                                                "_id=?",
                                                new String[] { id });
                                        refreshCursor();
                                    }
                                }).
                        setNegativeButton(android.R.string.cancel, null).
                        show();
            }
        });
    }

    private void onEventDelete() {
        onSelectedEvent(new OnEventAction() {
            // Deletes the row by _id in the background, with no confirmation step, and then
            // reloads.
            public void execute(final String id, Cursor cursor) {
                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                    public String inBackground(AlertDialog dialog) {
                        context.getContentResolver().delete(
                                DatabaseContentProvider.TABLE_EVENT_URI,
                                "_id=?",
                                new String[] { id });
                        return null;
                    }

                    public void onPostExecute() {
                        refreshCursor();
                    }

                    public void onMessage(@NonNull String message) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
    }

    /**
     * Reorders a meeting by swapping its event_day_priority with the previous or next row in the
     * priority-sorted list.
     */
    private void onEventMove(final boolean up) {
        onSelectedEvent(new OnEventAction() {
            public void execute(final String id, final Cursor cursor) {
                // The list's cursor is read here, on the main thread the list binds it on.
                final int priority = cursor.getInt(cursor.getColumnIndex(
                        "event_day_priority"));
                // When the selected row is already first (up) or last (down), the move fails,
                // moved is false, nothing is written and the list just reloads.
                final boolean moved = up ? cursor.moveToPrevious() : cursor.moveToNext();
                final String neighbourId = moved ? cursor.getString(cursor.getColumnIndex("_id")) : null;
                // For example, moving up a row with priority 3 whose previous row has priority 1
                // gives the selected row 1 and the neighbour 3, so their order swaps.
                final int neighbourPriority = moved ? cursor.getInt(cursor.getColumnIndex("event_day_priority")) : 0;
                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                    public String inBackground(AlertDialog dialog) {

                        // Swap day priorities with the neighbouring event
                        if (moved) {
                            ContentValues values;

                            values = new CrmTask.ContentBuilder().
                                    setDayPriority(neighbourPriority).
                                    build();
                            context.getContentResolver().update(
                                    DatabaseContentProvider.TABLE_EVENT_URI,
                                    values,
                                    "_id=?",
                                    new String[]{ id });

                            values = new CrmTask.ContentBuilder().
                                    setDayPriority(priority).
                                    build();
                            context.getContentResolver().update(
                                    DatabaseContentProvider.TABLE_EVENT_URI,
                                    values,
                                    "_id=?",
                                    new String[]{ neighbourId });
                        }

                        return null;
                    }

                    public void onPostExecute() {
                        refreshCursor();
                    }

                    public void onMessage(String message) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
    }

    private void onEventStart() {
        onSelectedEvent(new OnEventAction() {
            public void execute(final String id, final Cursor cursor) {
                // A cancelled meeting cannot be started, and neither can one that already has a
                // start date.
                int status = cursor.getInt(cursor.getColumnIndex(
                        "event_status"));
                if (status == CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled) {
                    Toast.makeText(context, R.string.action_task_meeting_is_cancelled,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!cursor.isNull(cursor.getColumnIndex(
                        "event_start_date"))) {
                    Toast.makeText(context, R.string.action_task_meeting_start_invalid,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                    public String inBackground(AlertDialog dialog) {
                        // Marks the meeting as started and records the current time as
                        // event_start_date. It clears event_exported and stores start coordinates
                        // from getLocation, which may be null when no location is available.
                        ContentValues values = new CrmTask.ContentBuilder().
                                setStatus(CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted).
                                setDate("event_start_date",
                                        Calendar.getInstance()).
                                setDate("event_exported", null).
                                setLocation("event_start_latitude",
                                        "event_start_longitude",
                                        getLocation()).
                                build();
                        context.getContentResolver().update(
                                DatabaseContentProvider.TABLE_EVENT_URI,
                                values,
                                "_id=?",
                                new String[]{ id });
                        return null;
                    }

                    public void onPostExecute() {
                        refreshCursor();
                    }

                    public void onMessage(@NonNull String message) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
    }

    /**
     * Stopping needs a meeting that is not cancelled and has a start date. stopStatus records
     * whether it ended with or without an order.
     */
    private void onEventStop(final int stopStatus) {
        onSelectedEvent(new OnEventAction() {
            public void execute(final String id, final Cursor cursor) {
                int status = cursor.getInt(cursor.getColumnIndex(
                        "event_status"));
                if (status == CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled) {
                    Toast.makeText(context, R.string.action_task_meeting_is_cancelled,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (cursor.isNull(cursor.getColumnIndex(
                        "event_start_date"))) {
                    Toast.makeText(context, R.string.action_task_meeting_end_invalid,
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // The row is copied into a CrmTaskMeetingClass before the dialog opens. The dialog
                // and its callbacks use this copy, not the shared cursor, which a later reload may
                // swap.
                final CrmTaskMeetingClass meeting = new CrmTaskMeetingClass(cursor);
                MeetingTerminationDialogFragment.newInstance(
                        meeting,
                        stopStatus,
                        getLocation(),
                        new MeetingTerminationDialogFragment.OnTerminationInterface() {
                            public void onSuccess() {
                                // The list is reloaded only when the dialog reports success.
                                refreshCursor();
                            }

                            public void onFailure(String message) {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }

                            public void onNextMeeting(Calendar start) {
                                // A follow-up meeting uses the same customer, address and phones
                                // at the start time the dialog chose. This callback does not
                                // reload the list itself.
                                TaskEvents.insertNewMeeting(context, start, null, new String[] {
                                        meeting.getCustomerId(),
                                        meeting.getCustomerName(),
                                        meeting.getAddress(),
                                        meeting.getPhones()
                                });
                            }
                        }
                ).show(requireFragmentManager(), MeetingTerminationDialogFragment.TAG);
            }
        });
    }

    private void onEventCancel() {
        onSelectedEvent(new OnEventAction() {
            // Cancelling has no status check: any selected meeting is set to cancelled and its
            // event_exported value is cleared.
            public void execute(final String id, Cursor cursor) {
                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                    public String inBackground(AlertDialog dialog) {
                        ContentValues values = new CrmTask.ContentBuilder().
                                setStatus(CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled).
                                setDate("event_exported", null).
                                build();
                        context.getContentResolver().update(
                                DatabaseContentProvider.TABLE_EVENT_URI,
                                values,
                                "_id=?",
                                new String[]{ id });
                        return null;
                    }

                    public void onPostExecute() {
                        refreshCursor();
                    }

                    public void onMessage(@NonNull String message) {
                        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    }
                }).execute();
            }
        });
    }

    private void onEventDetails() {
        onSelectedEvent(new OnEventAction() {
            public void execute(String id, Cursor cursor) {
                // The details dialog is built from the positioned cursor while it still points at
                // the selected row.
                if (getFragmentManager() == null) { return; }
                MeetingDetailsDialogFragment.
                        newInstance(cursor).
                        show(getFragmentManager(), MeetingDetailsDialogFragment.TAG);
            }
        });
    }

    private void onAddressShowOnMap() {
        onSelectedEvent(new OnEventAction() {
            public void execute(String id, Cursor cursor) {
                String address = cursor.getString(cursor.getColumnIndex(
                        "event_address"
                ));
                // A null or empty address opens nothing and shows no message.
                if (address == null || address.isEmpty()) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        new Uri.Builder().
                                scheme("https").
                                authority("www.google.com").
                                appendPath("maps").
                                appendPath("search").
                                appendPath("").
                                appendQueryParameter("api", "1").
                                appendQueryParameter("query", address).
                                build()
                );
                // Checking resolveActivity first avoids the ActivityNotFoundException that
                // startActivity throws when no app handles the URL; in that case a toast is shown.
                if (context.getPackageManager().resolveActivity(intent,
                        PackageManager.MATCH_DEFAULT_ONLY) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.no_intent_found,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
