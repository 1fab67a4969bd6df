/*
 * Drives one customer's event list on a single pane. The list's events action on Alpha Mart opens
 * PhoneContactsFragmentActivity, whose CustomerEventsListFragment lists that customer's meetings.
 * The tests add, start, cancel, end, edit, preview and remove meetings through the popup and
 * options menu, then check the rows in the event and log tables. Setup also stores a meeting for
 * Beta Store, so counts filtered by Alpha's id show that only Alpha's rows change. The list
 * reloads asynchronously, so every check waits on a row count or a value instead of reading at
 * once.
 */
package pl.com.rennemex.android.mobile.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.main.DatabaseContentProvider.*;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.android.mobile.task.MeetingDetailsDialogFragment;
import pl.com.rennemex.android.mobile.task.PhoneContactsFragmentActivity;

/** A customer's events, opened from the customers screen on one pane. */
public class CustomerEventsTest extends CustomerTestBase {
  private PhoneContactsFragmentActivity screen;
  private ListView events;
  private String alpha;

  @Before
  public void customersAndPosition() {
    // Beta is added first, yet Alpha Mart still sorts to position 0 of the customer list, which
    // openEvents relies on.
    String beta = customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    alpha = customer("Alpha Mart", "7770002222", "Elm Rd 2", "22 333 44", "");
    meeting(beta, 2030, 4, 20);
    // GPS is enabled and given one fix stamped with the current time; starting and ending a
    // meeting record this 52.4, 16.9 position, and the asserts compare against it within 1e-9.
    LocationManager gps = app.getSystemService(LocationManager.class);
    shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(52.4);
    here.setLongitude(16.9);
    here.setTime(System.currentTimeMillis());
    shadowOf(gps).simulateLocation(here);
  }

  /** Alpha Mart's events from the list's events action. */
  private void openEvents(int rows) {
    openList(2);
    popup(list(), 0, R.id.btn_customer_events);
    screen = start(PhoneContactsFragmentActivity.class, started(list, PhoneContactsFragmentActivity.class));
    // The screen's title is the customer's name, which confirms that these are Alpha's events.
    assertEquals("Alpha Mart", screen.getTitle().toString());
    events = ((CustomerEventsListFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content))
        .getListView();
    // Waits for the fragment's cursor to reach the expected row count; reading the adapter earlier
    // could see an empty or stale list.
    waitForRows(events, rows);
  }

  /**
   * Reads a column from the cursor the adapter holds at a position, so it follows the list's
   * display order, not the table's _id order.
   */
  private String shown(int position, String column) {
    Cursor c = (Cursor) events.getAdapter().getItem(position);
    return c.getString(c.getColumnIndexOrThrow(column));
  }

  private void waitShown(int position, String column, String value) {
    waitFor(() -> value.equals(shown(position, column)));
  }

  /**
   * Looks up the stored row behind a list position by the _id the list shows, so asserts see the
   * database and not the possibly stale cursor.
   */
  private ContentValues event(int position) {
    return row(TABLE_EVENT_URI, "_id=?", shown(position, "_id"));
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  /** The next-meeting dialog: a day from its date picker, then OK. */
  private static void nextMeeting(int year, int month, int day) {
    // Reads the latest dialog, so it must run right after the action that opened the next-meeting
    // dialog.
    idle();
    AlertDialog next = dialog();
    // The neutral button opens a DatePickerDialog whose month is 0-based: (2030, 4, 10) picks 10
    // May 2030.
    next.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(year, month, day);
    picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    idle();
    // Positive confirms the next meeting with the picked day.
    next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  /**
   * Marks an event as started straight in the table, with the current time and status 20 (the
   * value the start action leaves), so the end actions can be tried without going through the
   * popup.
   */
  private void startedNow(String id) {
    ContentValues start = new ContentValues();
    start.put("event_start_date", System.currentTimeMillis());
    start.put("event_status", 20);
    app.getContentResolver().update(TABLE_EVENT_URI, start, "_id=?", new String[]{id});
  }

  @Test
  public void addStartAndCancelMeetings() {
    // Alpha starts with no events, because setup's meeting belongs to Beta.
    openEvents(0);
    assertEquals(key(R.string.task_events_list_empty), ((TextView) events.getEmptyView()).getText().toString());
    shadowOf(screen).clickMenuItem(R.id.action_customer_event_add_meeting);
    idle();
    // Dismissing the add dialog with Negative must write no event.
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(0, count(TABLE_EVENT_URI, "event_cust_id=?", alpha));

    shadowOf(screen).clickMenuItem(R.id.action_customer_event_add_meeting);
    nextMeeting(2030, 4, 10);
    shadowOf(screen).clickMenuItem(R.id.action_customer_event_add_meeting);
    nextMeeting(2030, 4, 17);
    // The later day is listed first: 17 May sits at position 0 and 10 May at position 1.
    waitForRows(events, 2);
    shadowOf(events).populateItems();
    // A row shows the long date followed by the label of status 0, the status of a new meeting.
    assertEquals("Friday, 17 May 2030 [ " + CrmTask.getStatusLabel(app, 0) + " ]",
        ((TextView) events.getChildAt(0).findViewById(R.id.task_event_date_status)).getText().toString());
    ContentValues may17 = event(0);
    // The stored month stays 0-based, so the 17 May meeting has event_month 4.
    assertEquals("2030/4/17", may17.getAsString("event_year") + "/" + may17.getAsString("event_month") + "/"
        + may17.getAsString("event_day"));
    // The event copies the customer's name, address and phones, with '22 333 44' stored without
    // spaces as 2233344; its type and status both start at 0.
    assertEquals("Alpha Mart|Elm Rd 2,,|2233344|0|0", may17.getAsString("event_cust_name") + "|"
        + may17.getAsString("event_address") + "|" + may17.getAsString("event_phones") + "|"
        + may17.getAsString("event_type") + "|" + may17.getAsString("event_status"));

    // Starting row 0 sets status 20 and stores the start time and the GPS fix; a second start on
    // the same row is refused with a toast.
    popup(events, 0, R.id.btn_task_calendar_event_start);
    waitShown(0, "event_status", "20");
    may17 = event(0);
    assertNotNull(may17.get("event_start_date"));
    assertEquals(52.4, may17.getAsDouble("event_start_latitude"), 1e-9);
    assertEquals(16.9, may17.getAsDouble("event_start_longitude"), 1e-9);
    popup(events, 0, R.id.btn_task_calendar_event_start);
    assertEquals(key(R.string.action_task_meeting_start_invalid), ShadowToast.getTextOfLatestToast());

    // Cancelling the 10 May row sets status 10; a cancelled meeting cannot be started, so its
    // start date stays null.
    popup(events, 1, R.id.btn_task_calendar_event_cancel);
    waitShown(1, "event_status", "10");
    popup(events, 1, R.id.btn_task_calendar_event_start);
    assertEquals(key(R.string.action_task_meeting_is_cancelled), ShadowToast.getTextOfLatestToast());
    assertNull(event(1).get("event_start_date"));

    // a meeting added while the popup is open reloads the list: the pick still cancels the pressed row
    String may17id = shown(0, "_id");
    shadowOf(events).populateItems();
    // Long-pressing row 0 opens its popup without picking an item yet.
    events.getOnItemLongClickListener().onItemLongClick(events, events.getChildAt(0), 0, events.getItemIdAtPosition(0));
    // A 24 May meeting sorts above 17 May, so after the reload the pressed meeting has moved from
    // position 0 to position 1.
    meeting(alpha, 2030, 4, 24);
    waitForRows(events, 3);
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    // The cancel is picked only after the reload; the check uses the saved _id, and row 0, now 24
    // May, must keep status 0.
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.btn_task_calendar_event_cancel));
    waitFor(() -> "10".equals(row(TABLE_EVENT_URI, "_id=?", may17id).getAsString("event_status")));
    assertEquals("0", event(0).getAsString("event_status"));
  }

  @Test
  public void endMeetingsDoneEitherWayWithNotesAndANextMeeting() {
    // With Beta's meeting as _id 1, the 17 May meeting becomes _id 2 and 10 May becomes _id 3,
    // which the _id lookups below rely on.
    meeting(alpha, 2030, 4, 17);
    meeting(alpha, 2030, 4, 10);
    startedNow("2");
    openEvents(2);
    // Row 1, the 10 May meeting, was never started, so ending it is refused with a toast.
    popup(events, 1, R.id.btn_task_calendar_event_stop_1);
    assertEquals(key(R.string.action_task_meeting_end_invalid), ShadowToast.getTextOfLatestToast());

    // The first stop action on the started 17 May row opens a dialog; its note is typed with
    // surrounding spaces, which are trimmed on save.
    popup(events, 0, R.id.btn_task_calendar_event_stop_0);
    AlertDialog done = dialog();
    ((TextView) done.findViewById(R.id.text_value)).setText(" Ordered 5 boxes ");
    // The neutral button schedules a next meeting on 1 June 2030 (month 5), and the dialog title
    // gains ' (+)' to show that one is set.
    done.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    nextMeeting(2030, 5, 1);
    assertEquals(key(R.string.action_task_meeting_done) + " (+)", shadowOf(done).getTitle().toString());
    done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitForRows(events, 3);
    ContentValues ended = row(TABLE_EVENT_URI, "_id=2");
    // This stop action leaves status 34 and the trimmed note, and also stores the end time and
    // latitude.
    assertEquals("34|Ordered 5 boxes", ended.getAsString("event_status") + "|" + ended.getAsString("event_notes"));
    assertNotNull(ended.get("event_end_date"));
    assertEquals(52.4, ended.getAsDouble("event_end_latitude"), 1e-9);
    // The next meeting is a new Alpha event with month 5, day 1 and status 0, giving three rows.
    ContentValues next = row(TABLE_EVENT_URI, "event_month=5");
    assertEquals(alpha + "|Alpha Mart|2030|1|0", next.getAsString("event_cust_id") + "|"
        + next.getAsString("event_cust_name") + "|" + next.getAsString("event_year") + "|"
        + next.getAsString("event_day") + "|" + next.getAsString("event_status"));

    startedNow("3");
    // 10 May has moved to position 2, below 1 June and 17 May; the wait lasts until the list
    // reflects the direct update.
    waitShown(2, "event_status", "20");
    popup(events, 2, R.id.btn_task_calendar_event_stop_1);
    done = dialog();
    ((TextView) done.findViewById(R.id.text_value)).setText("No order");
    // The second stop action, with no next meeting chosen, leaves status 35 and adds no event, so
    // Alpha keeps three rows.
    done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitShown(2, "event_status", "35");
    assertEquals("No order", row(TABLE_EVENT_URI, "_id=3").getAsString("event_notes"));
    assertEquals(3, count(TABLE_EVENT_URI, "event_cust_id=?", alpha));
  }

  @Test
  public void editNotesShowDetailsAndRemoveAMeeting() {
    meeting(alpha, 2030, 4, 17);
    meeting(alpha, 2030, 4, 10);
    // One log row per event, keyed by the event's uuid, lets the removal below be checked against
    // the log table.
    log(row(TABLE_EVENT_URI, "_id=2").getAsString("event_uuid"));
    log(row(TABLE_EVENT_URI, "_id=3").getAsString("event_uuid"));
    openEvents(2);

    // Editing the notes of row 0 changes only the 17 May meeting, _id 2; _id 3 keeps an empty
    // note.
    popup(events, 0, R.id.action_customer_task_event_edit);
    AlertDialog notes = dialog();
    ((TextView) notes.findViewById(R.id.text_value)).setText("Bring the catalogue");
    notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitShown(0, "event_notes", "Bring the catalogue");
    assertEquals("", row(TABLE_EVENT_URI, "_id=3").getAsString("event_notes"));

    // The details action shows MeetingDetailsDialogFragment, found by its tag, with the customer
    // and the note just saved.
    popup(events, 0, R.id.btn_task_calendar_event_details);
    DialogFragment details = (DialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag(MeetingDetailsDialogFragment.TAG);
    assertEquals("Alpha Mart", ((TextView) details.getDialog().findViewById(R.id.task_event_customer)).getText().toString());
    assertEquals("Bring the catalogue", ((TextView) details.getDialog().findViewById(R.id.task_event_notes)).getText().toString());

    // The uuid is read before removal, because the row is gone afterwards; the removed event is
    // expected to be the one at row 0.
    String uuid = shown(0, "event_uuid");
    shadowOf(screen).clickMenuItem(R.id.action_customer_task_event_remove);
    dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    // Negative on the confirmation keeps both of Alpha's events.
    assertEquals(2, count(TABLE_EVENT_URI, "event_cust_id=?", alpha));
    shadowOf(screen).clickMenuItem(R.id.action_customer_task_event_remove);
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    waitForRows(events, 1);
    // Confirmed removal deletes the event and its log row; Beta's meeting and Alpha's 10 May
    // meeting remain, with only the 10 May log row left.
    assertEquals(0, count(TABLE_EVENT_URI, "event_uuid=?", uuid));
    assertEquals(0, count(TABLE_LOG_URI, "log_task_uuid=?", uuid));
    assertEquals(1, count(TABLE_LOG_URI, null));
    assertEquals(2, count(TABLE_EVENT_URI, null));
  }
}
