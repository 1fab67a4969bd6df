/*
 * Lists the stored events of one customer, newest date first, and lets the user add a meeting,
 * edit notes, start, stop, cancel or delete an event. The customer comes from an XML string held
 * in the arguments or the saved state. onActivityCreated sets the adapter and restarts the loader,
 * whose query filters the event table by that customer's id. Row actions read the row at the
 * position the adapter remembers, write through the content resolver (mostly inside a
 * SimpleAsyncTask), then restart the loader so the list reloads. A TaskLocation created with the
 * view supplies coordinates for start and stop, and it is stopped on detach.
 */
package pl.com.rennemex.android.mobile.customer;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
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
import java.util.UUID;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.main.TaskLocation;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.android.mobile.models.CrmTaskMeetingClass;
import pl.com.rennemex.android.mobile.task.MeetingDetailsDialogFragment;
import pl.com.rennemex.android.mobile.task.MeetingNextDialogFragment;
import pl.com.rennemex.android.mobile.task.MeetingTerminationDialogFragment;
import pl.com.rennemex.android.mobile.task.PhoneContactsDetailsDialogFragment;
import pl.com.rennemex.android.mobile.task.TaskEvents;
import pl.com.rennemex.java.LibJava;

public class CustomerEventsListFragment extends ListFragment
    implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

  private static final String TAG = "pl.com.rennemex.android.mobile.customer.CustomerEventsListFragment";

  public static final String TAG_BUNDLE = TAG + ".bundle";
  /**
   * Key for the customer XML in both the arguments and the saved state, so onActivityCreated reads
   * either bundle the same way.
   */
  public static final String TAG_CUSTOMER_XML = TAG + ".xml";

  /**
   * Kept from onAttach and used for the adapter, toasts and every content resolver call, including
   * those made from inBackground of the async tasks.
   */
  private Context context;
  /**
   * Created in onActivityCreated only when null, so a recreated view reuses the running instance;
   * stopped in onDetach.
   */
  private TaskLocation taskLocation;
  /**
   * Starts empty; it becomes null when a bundle is present but lacks TAG_CUSTOMER_XML, because the
   * lookup defaults to null.
   */
  private String customerXml;

  /**
   * Fields get their real values later: customerXml in onActivityCreated, taskLocation when the
   * list is first set up.
   */
  public CustomerEventsListFragment() {
    customerXml = "";
    taskLocation = null;
  }

  /**
   * With a null bundle no arguments are set, so onActivityCreated finds no customer XML and
   * customerXml stays empty.
   */
  public static CustomerEventsListFragment newInstance(Bundle bundle) {
    CustomerEventsListFragment fragment = new CustomerEventsListFragment();
    if (bundle != null)
      fragment.setArguments(bundle);
    return fragment;
  }

  /**
   * Null before taskLocation exists; callers pass the value straight on to the content builder and
   * the termination dialog.
   */
  private Location getLocation() {
    return taskLocation == null ? null : taskLocation.getLocation();
  }

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);
    this.context = context;
  }

  /**
   * Saves the customer so a recreated fragment queries the same customer; a null value is skipped
   * rather than stored.
   */
  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);
    if (customerXml != null)
      outState.putString(TAG_CUSTOMER_XML, customerXml);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.task_calendar_events_list_frame, container, false);
    TextView textView = view.findViewById(R.id.action_bar_title_id);
    textView.setText(R.string.task_events_completed);
    return view;
  }

  /**
   * Saved state wins over the arguments, and the arguments are used only when there is no saved
   * state at all; if a saved state lacks the key, customerXml becomes null.
   */
  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    setHasOptionsMenu(true);
    if (savedInstanceState == null)
      savedInstanceState = getArguments();
    if (savedInstanceState != null)
      customerXml = savedInstanceState.getString(TAG_CUSTOMER_XML, null);
    // The adapter gets its cursor later, from onLoadFinished, once the loader started below has
    // run.
    setListAdapter(new CustomerEventsCursorAdapter(context, "event_notes"));
    getListView().setOnItemClickListener(this);
    getListView().setOnItemLongClickListener(this);
    // The cast needs the layout's empty view to be a TextView.
    TextView textView = (TextView) getListView().getEmptyView();
    textView.setText(getString(R.string.task_events_list_empty));
    if (taskLocation == null)
      taskLocation = new TaskLocation(context);
    // Every write in this class ends by calling this, which is how the list shows changes.
    refreshCursor();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    if (taskLocation != null)
      taskLocation.stopTaskLocation();
  }

  /**
   * restartLoader with id 1 drops any running load and calls onCreateLoader again, so the query is
   * rebuilt from the current customerXml each time.
   */
  private void refreshCursor() {
    LoaderManager.getInstance(this).restartLoader(1, null, this);
  }

  /**
   * Records the tapped position in the adapter; onEdit, onEventStop and onDelete all read their
   * row through getPosition, so an action applies to the last tapped row.
   */
  @Override
  public void onListItemClick(@NonNull ListView listView, @NonNull View view, int position, long id) {
    super.onListItemClick(listView, view, position, id);
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null) {
      customerEventsCursorAdapter.setPosition(position);
    }
  }

  /**
   * Setting this fragment as the click listener replaces ListFragment's own handling, so the tap
   * is forwarded here to keep the position tracking.
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    onListItemClick(getListView(), view, position, id);
  }

  /**
   * Selects rows whose event_cust_id equals the customer id, sorted by event_date descending; for
   * a customer with id "17", only that customer's events load, latest first.
   */
  @Override
  @NonNull
  public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
    CustomerModel customer = new CustomerModel(customerXml);
    return new CursorLoader(context, DatabaseContentProvider.TABLE_EVENT_URI, null, "event_cust_id=?",
        new String[]{customer.getId()}, "event_date desc");
  }

  /**
   * swapCursor replaces the adapter's cursor without closing the old one, which stays owned by the
   * loader.
   */
  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null)
      customerEventsCursorAdapter.swapCursor(data);
  }

  /**
   * Drops the adapter's reference before the loader closes its cursor.
   */
  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null)
      customerEventsCursorAdapter.swapCursor(null);
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Clearing first leaves only the customer_events items in the menu.
    menu.clear();
    inflater.inflate(R.menu.customer_events, menu);
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    // The remove item acts on the row last tapped or long-pressed, not on a row chosen here.
    switch (item.getItemId()) {
      case R.id.action_customer_event_add_meeting:
        onAddEventMeeting();
        return true;
      case R.id.action_customer_task_event_remove:
        onDelete();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    onListItemClick(getListView(), view, position, id);
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null) {
      final Cursor cursor = customerEventsCursorAdapter.getCursor();
      // The popup is shown only when the cursor can be moved to the pressed row. A redraw moves
      // the cursor and a reload replaces it, so the listener below finds that row by its id in the
      // cursor shown at click time.
      if (cursor != null && cursor.moveToPosition(customerEventsCursorAdapter.getPosition()) && getFragmentManager() != null) {
        final PopupMenu popupMenu = Android.getPopupMenu(R.menu.task_meeting_item_popup, view);
        // Document and map entries are never offered in this list.
        popupMenu.getMenu().findItem(R.id.btn_task_calendar_event_document).setVisible(false);
        popupMenu.getMenu().findItem(R.id.btn_task_calendar_event_map).setVisible(false);
        // type 0 is a meeting; only meetings can be started, stopped or cancelled
        final int taskType = cursor.getInt(cursor.getColumnIndex("event_type"));
        // Saved so the listener can find the same row again after the cursor changes.
        final long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        popupMenu.getMenu().findItem(R.id.btn_task_calendar_event_start).setVisible(taskType == CrmTaskDatabaseRecord.crmTaskTypeMeeting);
        popupMenu.getMenu().findItem(R.id.btn_task_calendar_event_stop).setVisible(taskType == CrmTaskDatabaseRecord.crmTaskTypeMeeting);
        popupMenu.getMenu().findItem(R.id.btn_task_calendar_event_cancel).setVisible(taskType == CrmTaskDatabaseRecord.crmTaskTypeMeeting);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
          @Override
          public boolean onMenuItemClick(MenuItem item) {
            // Walks from the first row until the saved _id matches; if the row is gone, nothing
            // happens. Example: the row with _id 42 was at position 3, and after a reload it is at
            // position 0, so the walk stops at 0.
            Cursor cursor = customerEventsCursorAdapter.getCursor();
            if (cursor == null || !cursor.moveToFirst())
              return false;
            while (cursor.getLong(cursor.getColumnIndex("_id")) != rowId)
              if (!cursor.moveToNext())
                return false;
            // onEventStop and onEdit re-read the row through the adapter position, so it must
            // point at the row just found.
            customerEventsCursorAdapter.setPosition(cursor.getPosition());
            switch (item.getItemId()) {
              case R.id.btn_task_calendar_event_start:
                onEventStart(cursor);
                return true;
              case R.id.btn_task_calendar_event_cancel:
                onEventCancel(cursor);
                return true;
              // The two stop entries differ only in the final status passed on: ended with an
              // order or ended without one.
              case R.id.btn_task_calendar_event_stop_0:
                onEventStop(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithOrder);
                return true;
              case R.id.btn_task_calendar_event_stop_1:
                onEventStop(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithoutOrder);
                return true;
              case R.id.action_customer_task_event_edit:
                onEdit();
                return true;
              case R.id.btn_task_calendar_event_details:
                // Meetings open a details dialog built from the cursor row; every other type opens
                // the phone contact dialog keyed by the event's uuid.
                if (getFragmentManager() != null)
                  if (taskType == CrmTaskDatabaseRecord.crmTaskTypeMeeting)
                    MeetingDetailsDialogFragment.newInstance(cursor).show(getFragmentManager(), MeetingDetailsDialogFragment.TAG);
                  else
                    PhoneContactsDetailsDialogFragment.newInstance(false,
                        cursor.getString(cursor.getColumnIndex("event_uuid"))
                    ).show(getFragmentManager(), TAG);
                return true;
              default:
                return false;
            }
          }
        });
        popupMenu.show();
        return true;
      }
    }
    return false;
  }

  /**
   * A cancelled meeting, or one that already has a start date, is refused with a toast. Otherwise
   * the row gets the started status, the current time as start date, a null export date and the
   * current coordinates.
   */
  private void onEventStart(final Cursor cursor) {
    if (cursor.getInt(cursor.getColumnIndex("event_status")) == CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled)
      Toast.makeText(context, R.string.action_task_meeting_is_cancelled, Toast.LENGTH_SHORT).show();
    else if (!cursor.isNull(cursor.getColumnIndex("event_start_date")))
      Toast.makeText(context, R.string.action_task_meeting_start_invalid, Toast.LENGTH_SHORT).show();
    else {
      // The id is read on the calling thread, because the cursor may be replaced before the
      // background work runs.
      final String id = cursor.getString(cursor.getColumnIndex("_id"));
      SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

        @Override
        public String inBackground(AlertDialog dialog) {
          ContentValues values = new CrmTask.ContentBuilder()
              .setStatus(CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted)
              .setDate("event_start_date", Calendar.getInstance())
              .setDate("event_exported", null)
              .setLocation("event_start_latitude", "event_start_longitude", getLocation())
              .build();
          context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI,
              values, "_id=?", new String[]{id}
          );
          return null;
        }

        @Override
        public void onPostExecute() {
          // Runs after the update, so the reloaded list shows the new status.
          refreshCursor();
        }

        @Override
        public void onMessage(@NonNull String message) {
          Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }

      }).execute();
    }
  }

  /**
   * Unlike start and stop, this checks no current status: any row gets the cancelled status and a
   * null export date, and nothing else changes.
   */
  private void onEventCancel(final Cursor cursor) {
    final String id = cursor.getString(cursor.getColumnIndex("_id"));
    SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

      @Override
      public String inBackground(AlertDialog dialog) {
        ContentValues values = new CrmTask.ContentBuilder()
            .setStatus(CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled)
            .setDate("event_exported", null)
            .build();
        context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI,
            values, "_id=?", new String[]{id});
        return null;
      }

      @Override
      public void onPostExecute() {
        refreshCursor();
      }

      @Override
      public void onMessage(@NonNull String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
      }

    }).execute();
  }

  /**
   * The row comes from the adapter position the popup listener just set. A cancelled meeting, or
   * one not yet started, is refused with a toast; otherwise the termination dialog gets the
   * meeting, the chosen final status and the current location.
   */
  private void onEventStop(final int status) {
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null) {
      final Cursor cursor = customerEventsCursorAdapter.getCursor();
      if (cursor != null && cursor.moveToPosition(customerEventsCursorAdapter.getPosition())) {
        if (cursor.getInt(cursor.getColumnIndex("event_status")) == CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled)
          Toast.makeText(context, R.string.action_task_meeting_is_cancelled, Toast.LENGTH_SHORT).show();
        else if (cursor.isNull(cursor.getColumnIndex("event_start_date")))
          Toast.makeText(context, R.string.action_task_meeting_end_invalid, Toast.LENGTH_SHORT).show();
        else if (getFragmentManager() != null) {
          // Built from the cursor now, so the callbacks below use these values even after the
          // cursor has been swapped.
          final CrmTaskMeetingClass meeting = new CrmTaskMeetingClass(cursor);
          MeetingTerminationDialogFragment.newInstance(meeting, status, getLocation(), new MeetingTerminationDialogFragment.OnTerminationInterface() {
            @Override
            public void onSuccess() {
              refreshCursor();
            }

            @Override
            public void onFailure(String message) {
              Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onNextMeeting(Calendar nextDate) {
              String[] customerFields = new String[]{
                  meeting.getCustomerId(), meeting.getCustomerName(), meeting.getAddress(), meeting.getPhones()
              };
              ContentValues contentValue = new CrmTask.ContentBuilder(CrmTaskDatabaseRecord.crmTaskTypeMeeting)
                  .setStatus(CrmTaskDatabaseRecord.crmTaskStatusPlanned)
                  .setUuid(UUID.randomUUID().toString())
                  .setDate("event_date", nextDate)
                  .setCustomerFields(customerFields)
                  .build();
              Uri uri = context.getContentResolver().insert(DatabaseContentProvider.TABLE_EVENT_URI, contentValue);
              // A failed insert can return a null Uri; then the priority update is skipped.
              String lastPath = uri == null ? null : uri.getLastPathSegment();
              if (lastPath != null) {
                // the new row's id becomes its day priority
                contentValue.clear();
                contentValue.put("event_day_priority", lastPath);
                context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI,
                    contentValue, "_id=?", new String[]{lastPath}
                );
              }
            }
          }).show(getFragmentManager(), MeetingTerminationDialogFragment.TAG);
        }
      }
    }
  }

  /**
   * Opens a dialog with the row's notes; OK overwrites only the notes column, on the calling
   * thread, then reloads.
   */
  private void onEdit() {
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null) {
      Cursor cursor = customerEventsCursorAdapter.getCursor();
      if (cursor != null && cursor.moveToPosition(customerEventsCursorAdapter.getPosition())) {
        // Captured before the dialog opens, because the cursor can be replaced while it is shown.
        final String id = cursor.getString(cursor.getColumnIndex("_id"));
        // event_date holds milliseconds; with this pattern the title reads as weekday, day, full
        // month name and year in the device locale.
        String title = new SimpleDateFormat("EEEE, dd MMMM yyyy", Locale.getDefault()).format(
            LibJava.asCalendar(cursor.getLong(cursor.getColumnIndex("event_date"))).getTime());
        LayoutInflater inflater = LayoutInflater.from(getContext());
        final View editDialog = inflater.inflate(R.layout.edit_text, null);
        TextInputLayout textInputLayout = editDialog.findViewById(R.id.text_hint);
        textInputLayout.setHint(context.getString(R.string.task_event_notes_label));
        final EditText editTextNotes = editDialog.findViewById(R.id.text_value);
        editTextNotes.setText(cursor.getString(cursor.getColumnIndex("event_notes")));
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setIcon(R.drawable.ic_edit_black_24dp)
            .setView(editDialog)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                ContentValues values = new CrmTask.ContentBuilder()
                    .setNotes(editTextNotes.getText().toString())
                    .build();
                context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI,
                    values, "_id=?", new String[]{id});
                refreshCursor();
              }

            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
      }
    }
  }

  /**
   * Does nothing if the customer id is empty. The date dialog opens at the current time; a null
   * date from it inserts nothing. Otherwise the meeting is inserted in the background and the list
   * reloads.
   */
  private void onAddEventMeeting() {
    final CustomerModel customer = new CustomerModel(customerXml);
    if (!customer.getId().isEmpty() && getFragmentManager() != null)
      MeetingNextDialogFragment.newInstance(Calendar.getInstance(), new MeetingNextDialogFragment.OnNextDate() {
        @Override
        public void accept(final Calendar date) {
          if (date != null)
            SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

              @Override
              public String inBackground(AlertDialog dialog) {
                String[] customerFields = new String[]{
                    customer.getId(), customer.getName(), customer.getAddress(), customer.getPhones(",")
                };
                TaskEvents.insertNewMeeting(context, date, "", customerFields);
                return null;
              }

              @Override
              public void onPostExecute() {
                refreshCursor();
              }

              @Override
              public void onMessage(@NonNull String message) {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
              }

            }).execute();
        }
      }).show(getFragmentManager(), TAG);
  }

  /**
   * Asks for confirmation, showing the event's date with its time and its status label. Deletion
   * matches on event_uuid, so every log row and event row sharing that uuid is removed.
   */
  private void onDelete() {
    CustomerEventsCursorAdapter customerEventsCursorAdapter = (CustomerEventsCursorAdapter) getListAdapter();
    if (customerEventsCursorAdapter != null) {
      Cursor cursor = customerEventsCursorAdapter.getCursor();
      if (cursor != null && cursor.moveToPosition(customerEventsCursorAdapter.getPosition())) {
        // Read before the dialog, since the cursor may change before the user confirms.
        final String uuid = cursor.getString(cursor.getColumnIndex("event_uuid"));
        int type = cursor.getInt(cursor.getColumnIndex("event_type"));
        int status = cursor.getInt(cursor.getColumnIndex("event_status"));
        Calendar date = LibJava.asCalendar(cursor.getLong(cursor.getColumnIndex("event_date")));
        String dateLabel = new SimpleDateFormat("EEEE, dd MMMM yyyy, HH:mm", Locale.getDefault()).format(date.getTime());
        new AlertDialog.Builder(context)
            .setTitle(R.string.action_task_detail_remove)
            .setIcon(R.drawable.delete_black_24dp)
            .setMessage(dateLabel + Android.lineSeparator() + CrmTask.getStatusLabel(context, type, status, false))
            .setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

                  @Override
                  public String inBackground(AlertDialog dialog) {
                    // Log rows for the event are deleted first, then the event rows themselves.
                    context.getContentResolver().delete(
                        DatabaseContentProvider.TABLE_LOG_URI, "log_task_uuid=?",
                        new String[]{uuid}
                    );

                    context.getContentResolver().delete(
                        DatabaseContentProvider.TABLE_EVENT_URI, "event_uuid=?",
                        new String[]{uuid}
                    );
                    return null;
                  }

                  @Override
                  public void onPostExecute() {
                    refreshCursor();
                  }

                  @Override
                  public void onMessage(@NonNull String message) {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                  }

                }).execute();
              }

            })
            .setNegativeButton(R.string.cancel_delete, null)
            .show();
      }
    }
  }


}
