/*
 * Drives the one-pane day preview of the meeting screen end to end. It saves two customers and a
 * meeting on another day, opens the calendar from the dashboard, picks a day and starts the
 * preview activity from the Intent that the menu item recorded. Meetings are then added through
 * the customer search dialog and checked in the event table. They are moved up and down and
 * deleted from the list's menu, and each change is awaited on the list's cursor. names and
 * awaitNames are static so the two-pane lifecycle test reuses them.
 */
package pl.com.rennemex.android.mobile.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.day;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.meeting;
import static pl.com.rennemex.android.mobile.task.MeetingCalendarTest.pickDay;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListSearchDialogFragment;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

/** The meetings of a picked day (the day preview on one pane): add, delete, move up and down. */
public class MeetingDayTest extends AppTestBase {

  /** A customer saved as the customer screen saves one (its xml carries its row id). */
  private String customer(String name, String street) {
    // The insert must come first because the row id it returns has to go into the xml; the update
    // then rewrites that same row, keyed by the id, with the xml.
    CustomerModel customer = new CustomerModel(null);
    customer.setName(name);
    customer.setAddress_1(street);
    customer.setAddress_2("Gniezno");
    customer.setPostCode("62-200");
    customer.setTelephoneNo("600 100 200");
    ContentValues values = new ContentValues();
    values.put("cust_name", name);
    values.put("cust_name_upper", name.toUpperCase());
    Uri uri = app.getContentResolver().insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, values);
    customer.setId(uri.getLastPathSegment());
    values.put("cust_xml", customer.toXML());
    app.getContentResolver().update(DatabaseContentProvider.TABLE_CUSTOMER_URI, values, "_id=?", new String[] {customer.getId()});
    return customer.getId();
  }

  /** The names in the list, in its order. */
  static String names(MeetingDetailsListFragment list) {
    StringBuilder names = new StringBuilder();
    // Reads the adapter's cursor row by row and joins the customer names, each followed by ';',
    // e.g. "Beta;Alpha;"; a null or empty cursor gives "".
    Cursor cursor = ((MeetingCursorAdapter) list.getListAdapter()).getCursor();
    for (int i = 0; cursor != null && cursor.moveToPosition(i); i++)
      names.append(cursor.getString(cursor.getColumnIndex("event_cust_name"))).append(';');
    return names.toString();
  }

  static void awaitNames(MeetingDetailsListFragment list, String expected) {
    try {
      // If the wait ends in an AssertionError, the assertEquals below replaces it so the failure
      // shows the expected and the actual names.
      waitFor(() -> expected.equals(names(list)));
    } catch (AssertionError e) {
      assertEquals(expected, names(list));
    }
  }

  /** Add meeting: picks the customer at the position in the search dialog (none for -1), types the filter
   * (if any) and presses Add. */
  private static void addMeeting(AppCompatActivity screen, int position, String filter) {
    shadowOf(screen).clickMenuItem(R.id.action_task_event_add);
    idle();
    AlertDialog dialog = (AlertDialog) ((CustomerListSearchDialogFragment) screen.getSupportFragmentManager()
        .findFragmentByTag(MeetingDetailsListFragment.TAG)).getDialog();
    ListView customers = dialog.findViewById(android.R.id.list);
    // The rows can only be clicked once the dialog has loaded both customers that the test saved.
    waitFor(() -> customers.getAdapter() != null && customers.getAdapter().getCount() == 2);
    if (position >= 0)
      customers.performItemClick(null, position, 0);
    // Typing the query narrows the list to one row; the wait makes sure the filter has run before
    // Add is pressed.
    if (filter != null) {
      ((SearchView) dialog.findViewById(R.id.search_id)).setQuery(filter, false);
      waitFor(() -> customers.getAdapter().getCount() == 1);
    }
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static void onRow(AppCompatActivity screen, MeetingDetailsListFragment list, int position, int action) {
    // The item click selects the row that the menu action then applies to, so the two calls must
    // come in this order.
    list.getListView().performItemClick(null, position, 0);
    shadowOf(screen).clickMenuItem(action);
    idle();
  }

  @Test
  public void dayPreviewAddsDeletesAndReordersTheDaysMeetings() {
    startMain();
    String alpha = customer("Alpha", "Polna 1");
    customer("Beta", "Lipowa 2");
    Calendar d = day(4);
    // A meeting on day 5 must stay out of day 4's list, which is why the list starts empty.
    meeting(day(5), "9", "Other day", "Daleka 5");
    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    pickDay(screen, d);
    shadowOf(screen).clickMenuItem(R.id.task_calendar_day_events_preview);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    // The menu item only records the start; the test starts the activity itself from that Intent,
    // with whatever the calendar put into it.
    MeetingDetailsFragmentActivity dayScreen = start(MeetingDetailsFragmentActivity.class, intent);
    MeetingDetailsListFragment list = (MeetingDetailsListFragment) dayScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
    awaitNames(list, "");

    addMeeting(dayScreen, -1, null);    // no customer picked: nothing is added
    addMeeting(dayScreen, 0, "bet");    // Alpha picked, then a filter that leaves Beta: nothing is added
    addMeeting(dayScreen, 1, null);
    awaitNames(list, "Beta;");
    // Meetings are listed in the order they were added, so Alpha comes after Beta.
    addMeeting(dayScreen, 0, null);
    awaitNames(list, "Beta;Alpha;");
    try (Cursor row = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_cust_name=?",
        new String[] {"Alpha"}, null)) {
      row.moveToFirst();
      assertEquals(alpha, row.getString(row.getColumnIndex("event_cust_id")));
      // The address joins street, city and post code with commas, and the phone is stored with its
      // spaces removed: "600 100 200" becomes "600100200".
      assertEquals("Polna 1,Gniezno,62-200", row.getString(row.getColumnIndex("event_address")));
      assertEquals("600100200", row.getString(row.getColumnIndex("event_phones")));
      // The stored month equals Calendar.MONTH, so it is zero-based: January is 0.
      assertEquals(d.get(Calendar.MONTH) + "/" + d.get(Calendar.DAY_OF_MONTH), row.getInt(row.getColumnIndex("event_month")) + "/"
          + row.getInt(row.getColumnIndex("event_day")));
      assertEquals(0, row.getInt(row.getColumnIndex("event_status")));
    }

    onRow(dayScreen, list, 0, R.id.action_task_event_up);     // the first one cannot go up
    // Moving the second row up turns Beta;Alpha into Alpha;Beta.
    onRow(dayScreen, list, 1, R.id.action_task_event_up);
    awaitNames(list, "Alpha;Beta;");
    onRow(dayScreen, list, 0, R.id.action_task_event_down);
    awaitNames(list, "Beta;Alpha;");
    // After Alpha has moved back down, the first row is Beta, so the delete removes Beta.
    onRow(dayScreen, list, 0, R.id.action_task_event_delete);
    awaitNames(list, "Alpha;");
    // turned (recreated): still one list
    assertEquals(1, Robolectric.buildActivity(MeetingDetailsFragmentActivity.class, intent).setup().recreate().get()
        .getSupportFragmentManager().getFragments().size());
  }
}
