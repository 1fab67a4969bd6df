/*
 * Runs a meeting through its long-press actions on a wide landscape screen, where the picked day's
 * list sits beside the calendar in the same activity. Before each test a GPS fix at 52.4/16.9 is
 * simulated, so started and ended meetings record that place. open fills the screen and list
 * fields and must run before act, await and shown. act long-presses a row and picks a popup item,
 * value reads one column of an event by its id, and await waits until both the stored row and the
 * list's cursor show a value. The tests check status changes, refused actions with their toasts,
 * the dialogs for ending a meeting and for its details, and the intents started for map, place and
 * document.
 */
package pl.com.rennemex.android.mobile.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.day;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.installViewer;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.meeting;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.pickDay;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.setEvent;
import static pl.com.rennemex.android.mobile.task.MeetingDayTest.awaitNames;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

/** A meeting's actions from its long-press menu, on two panes (calendar and the picked day's meetings). */
@Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
public class MeetingLifecycleTest extends AppTestBase {
  /**
   * Set by open; act, await and shown use these fields, so open must come first.
   */
  private MeetingActivity screen;
  private MeetingDetailsListFragment list;

  @Before
  public void here() {
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(52.4);
    here.setLongitude(16.9);
    here.setTime(System.currentTimeMillis());
    // These coordinates are what the start and end checks later expect, as "52.4/16.9".
    shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
  }

  private void open(Calendar d, String names) {
    screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    pickDay(screen, d);
    // On this screen size the day list is a fragment in the calendar's details container, not a
    // separate activity as on one pane.
    list = (MeetingDetailsListFragment) screen.getSupportFragmentManager().findFragmentById(R.id.task_meeting_details_container);
    awaitNames(list, names);
  }

  /** Long-presses the row and picks the item of its popup menu. */
  private void act(int position, int item) {
    ListView view = list.getListView();
    // The listener is called directly with the row's child view, so the popup the app builds
    // becomes the latest one the shadow tracks.
    view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position, 0);
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // The popup's click listener is invoked with the item looked up by id, which is how a tap on
    // that item reaches the app.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    idle();
  }

  private String value(String id, String column) {
    // Reads straight from the provider, so it shows what is stored whether or not the list has
    // reloaded; a null column gives null.
    try (Cursor c = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null, "_id=?", new String[] {id}, null)) {
      c.moveToFirst();
      return c.getString(c.getColumnIndex(column));
    }
  }

  /** Waits until the stored value and the list's row both show it. */
  private void await(String id, int position, String column, String expected) {
    // The stored value is awaited first, then the list: the list's cursor is reloaded after the
    // change, so its row can lag behind the stored value.
    waitFor(() -> expected.equals(value(id, column)));
    waitFor(() -> {
      Cursor c = ((MeetingCursorAdapter) list.getListAdapter()).getCursor();
      return c.moveToPosition(position) && expected.equals(c.getString(c.getColumnIndex(column)));
    });
  }

  private <T extends Fragment> T shown(Class<T> type) {
    for (Fragment f : screen.getSupportFragmentManager().getFragments())
      if (type.isInstance(f))
        return type.cast(f);
    // The AssertionError names the missing fragment type instead of leaving a null for a later
    // step to trip on.
    throw new AssertionError("not shown: " + type.getSimpleName());
  }

  private static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void meetingStartsEndsAndIsCancelledWherePermitted() {
    startMain();
    // Three meetings on one day: Alpha is started and then ended with an order and a follow-up,
    // Beta is cancelled, and Gamma is ended without one.
    Calendar d = day(1);
    String a = meeting(d, "11", "Alpha", "Polna 1");
    String b = meeting(d, "12", "Beta", "Lipowa 2");
    String c = meeting(d, "13", "Gamma", "Krotka 3");
    open(d, "Alpha;Beta;Gamma;");

    // Ending a meeting that was never started is refused with a toast, and the start that follows
    // still works.
    act(0, R.id.btn_task_calendar_event_stop_0);
    assertEquals(app.getString(R.string.action_task_meeting_end_invalid), toast());
    act(0, R.id.btn_task_calendar_event_start);
    // Starting sets status 20 and records the simulated place and the current time; the time is
    // checked to fall within the last minute.
    await(a, 0, "event_status", "20");
    assertEquals("52.4/16.9", value(a, "event_start_latitude") + "/" + value(a, "event_start_longitude"));
    assertTrue(Long.parseLong(value(a, "event_start_date")) > System.currentTimeMillis() - 60000);
    // A second start of the same meeting is refused.
    act(0, R.id.btn_task_calendar_event_start);
    assertEquals(app.getString(R.string.action_task_meeting_start_invalid), toast());

    // Cancelling sets status 10; a cancelled meeting cannot be started and keeps no start date.
    act(1, R.id.btn_task_calendar_event_cancel);
    await(b, 1, "event_status", "10");
    act(1, R.id.btn_task_calendar_event_start);
    assertEquals(app.getString(R.string.action_task_meeting_is_cancelled), toast());
    assertNull(value(b, "event_start_date"));

    // done with an order, with notes and a next meeting a week on
    act(0, R.id.btn_task_calendar_event_stop_0);
    // The closing dialog takes the notes, and its neutral button opens the next-meeting dialog,
    // whose own neutral button opens a date picker set to day 8. The picker, then the next-meeting
    // dialog, then the closing dialog are confirmed in that order.
    AlertDialog end = (AlertDialog) shown(MeetingTerminationDialogFragment.class).getDialog();
    ((EditText) end.findViewById(R.id.text_value)).setText("Ordered 5 boxes");
    end.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    idle();
    AlertDialog next = (AlertDialog) shown(MeetingNextDialogFragment.class).getDialog();
    next.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    Calendar nextDay = day(8);
    picker.updateDate(nextDay.get(Calendar.YEAR), nextDay.get(Calendar.MONTH), nextDay.get(Calendar.DAY_OF_MONTH));
    picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
    next.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
    end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Ending through stop_0 gives status 34, with the notes, the simulated end place and an end
    // time not before the start.
    await(a, 0, "event_status", "34");
    assertEquals("Ordered 5 boxes", value(a, "event_notes"));
    assertEquals("52.4/16.9", value(a, "event_end_latitude") + "/" + value(a, "event_end_longitude"));
    assertTrue(Long.parseLong(value(a, "event_end_date")) >= Long.parseLong(value(a, "event_start_date")));
    // The follow-up is a new event for the same customer id 11 with status 0, on the day picked in
    // the date picker and with Alpha's address.
    try (Cursor follow = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
        "event_cust_id=? and event_status=0", new String[] {"11"}, null)) {
      assertEquals(1, follow.getCount());
      follow.moveToFirst();
      assertEquals(nextDay.get(Calendar.DAY_OF_MONTH), follow.getInt(follow.getColumnIndex("event_day")));
      assertEquals("Polna 1", follow.getString(follow.getColumnIndex("event_address")));
    }

    // done without an order and no next meeting
    act(2, R.id.btn_task_calendar_event_start);
    await(c, 2, "event_status", "20");
    // Ending through stop_1 with no notes and no follow-up gives status 35.
    act(2, R.id.btn_task_calendar_event_stop_1);
    ((AlertDialog) shown(MeetingTerminationDialogFragment.class).getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(c, 2, "event_status", "35");
    // Customer 13 has only the meeting itself, so no follow-up was made.
    try (Cursor follow = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_cust_id=?",
        new String[] {"13"}, null)) {
      assertEquals(1, follow.getCount());
    }
    act(2, R.id.btn_task_calendar_event_stop_1);      // turned while the closing dialog is open
    // Recreating the screen while the dialog is shown must not throw; nothing else is checked
    // after it.
    screen.recreate();
    idle();
  }

  @Test
  public void meetingShowsDetailsPlaceAndDocumentAndTakesNotes() {
    startMain();
    Calendar d = day(0);
    String a = meeting(d, "7", "Alpha", "Polna 1,Gniezno");
    // Alpha is seeded as already ended: status 34, a start and an end place, an end one hour
    // (3600000 ms) after the start, and notes.
    setEvent(a, "event_status", 34);
    setEvent(a, "event_start_date", d.getTimeInMillis());
    setEvent(a, "event_start_latitude", 52.5);
    setEvent(a, "event_start_longitude", 16.5);
    setEvent(a, "event_end_date", d.getTimeInMillis() + 3600000);
    setEvent(a, "event_end_latitude", 52.6);
    setEvent(a, "event_end_longitude", 16.6);
    setEvent(a, "event_notes", "first talk");
    // Beta has an empty address and is never started.
    String b = meeting(d, "8", "Beta", "");
    installViewer("https");
    installViewer("geo");
    open(d, "Alpha;Beta;");

    act(0, R.id.btn_task_calendar_event_details);
    AlertDialog details = (AlertDialog) shown(MeetingDetailsDialogFragment.class).getDialog();
    assertEquals("Alpha", ((EditText) details.findViewById(R.id.task_event_customer)).getText().toString());
    assertEquals("Polna 1,Gniezno", ((EditText) details.findViewById(R.id.task_event_address)).getText().toString());
    // Status 34 is shown as the task_event_done_0 text, and the end place row is visible because
    // an end was stored.
    assertEquals(app.getString(R.string.task_event_done_0), ((EditText) details.findViewById(R.id.task_event_status)).getText().toString());
    assertEquals(View.VISIBLE, details.findViewById(R.id.task_event_end_view).getVisibility());
    details.findViewById(R.id.task_event_end_button).performClick();
    // The end place button opens a geo URI with the stored end coordinates and the customer name
    // as its label.
    assertEquals("geo:0,0?q=52.6,16.6(Alpha)", shadowOf(screen).getNextStartedActivity().getDataString());
    act(1, R.id.btn_task_calendar_event_details);     // not started: no start or end place
    details = (AlertDialog) shown(MeetingDetailsDialogFragment.class).getDialog();
    assertEquals(View.GONE, details.findViewById(R.id.task_event_start_view).getVisibility());
    assertEquals(View.GONE, details.findViewById(R.id.task_event_end_view).getVisibility());
    details.dismiss();

    act(0, R.id.btn_task_calendar_event_map);
    // The map action searches for the address, which is passed as the query parameter of the
    // started Intent's data.
    assertEquals("Polna 1,Gniezno", shadowOf(screen).getNextStartedActivity().getData().getQueryParameter("query"));
    act(1, R.id.btn_task_calendar_event_map);         // no address: no map
    assertNull(shadowOf(screen).getNextStartedActivity());

    act(0, R.id.btn_task_calendar_event_document);
    Intent document = shadowOf(screen).getNextStartedActivity();
    // The document action opens the document list; starting it keeps the meeting's customer, id 7,
    // as given to meeting.
    assertEquals(DocListActivity.class.getName(), document.getComponent().getClassName());
    start(DocListActivity.class, document);           // a new document, its customer kept
    assertEquals(7L, DocSettings.getKeptCustomerID(app));

    // The notes editor saves into Beta's row only; Alpha's earlier notes stay as they were.
    act(1, R.id.action_customer_task_event_edit);
    AlertDialog notes = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) notes.findViewById(R.id.text_value)).setText("call back in May");
    notes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(b, 1, "event_notes", "call back in May");
    assertEquals("first talk", value(a, "event_notes"));
  }
}
