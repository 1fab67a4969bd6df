/*
 * Robolectric tests of the meeting calendar opened from the dashboard. They check the count of
 * meetings ahead after a day is picked, the dialog that lists those meetings, the route Intent
 * built for a day, and the CSV events report. Meetings are created with
 * TaskEvents.insertNewMeeting and then changed column by column through the events content
 * provider. pickDay() taps a day through the month view's accessibility provider, and awaitText()
 * waits for the counting text to update. The route test also feeds a location fix and geocoder
 * places, and registers a viewer for https so that the route Intent resolves.
 */
package pl.com.rennemex.android.mobile.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Database;
import pl.com.rennemex.android.shadows.ShadowPlacesGeocoder;

/** The CRM calendar from the dashboard: counts of meetings ahead, the day's route, the events report. */
public class MeetingCalendarTest extends AppTestBase {

  /** Noon of a day counted from today (a later hour where given). */
  static Calendar day(int fromToday, int... hour) {
    // Only the hour is set, so minutes and seconds stay those of now. day(0, 0) is today between
    // midnight and one o'clock.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, fromToday);
    c.set(Calendar.HOUR_OF_DAY, hour.length > 0 ? hour[0] : 12);
    return c;
  }

  /** A meeting for a customer on the day; returns its id. */
  static String meeting(Calendar day, String custId, String name, String address) {
    // The fourth array element is a phone number.
    TaskEvents.insertNewMeeting(RuntimeEnvironment.getApplication(), day, null, new String[] {custId, name, address, "600100200"});
    try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI,
        null, null, null, "_id desc")) {
      c.moveToFirst();
      return c.getString(c.getColumnIndex("_id"));
    }
  }

  static void setEvent(String id, String column, Object value) {
    ContentValues v = new ContentValues();
    // Every value is stored as its String.valueOf text, for example 52.5 as "52.5" or a time in
    // milliseconds as its digits.
    v.put(column, String.valueOf(value));
    RuntimeEnvironment.getApplication().getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI, v, "_id=?", new String[] {id});
  }

  /** Taps the day on the calendar, as a user does (through the month view's click action). */
  static void pickDay(Activity activity, Calendar day) {
    // The text is compared with the content description of the day's virtual view, so a
    // same-numbered day of another month does not match.
    String want = DateFormat.format("dd MMMM yyyy", day).toString();
    if (!tapDay(activity.findViewById(R.id.task_calendar_fragment), day.get(Calendar.DAY_OF_MONTH), want))
      fail("no calendar day " + want);
    idle();
  }

  /**
   * Searches depth first for a view whose accessibility provider has a virtual view numbered
   * dayOfMonth with that description, then clicks it. It returns false if no view has one.
   */
  private static boolean tapDay(View view, int dayOfMonth, String want) {
    AccessibilityNodeProvider provider = view.getAccessibilityNodeProvider();
    if (provider != null) {
      AccessibilityNodeInfo node = provider.createAccessibilityNodeInfo(dayOfMonth);
      if (node != null && want.contentEquals(node.getContentDescription()))
        return provider.performAction(dayOfMonth, AccessibilityNodeInfo.ACTION_CLICK, null);
    }
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
        if (tapDay(((ViewGroup) view).getChildAt(i), dayOfMonth, want))
          return true;
    return false;
  }

  static void awaitText(TextView view, String expected) {
    try {
      // On a timeout the waitFor error is replaced by an assertEquals failure that shows the
      // expected and the actual text.
      waitFor(() -> expected.equals(view.getText().toString()));
    } catch (AssertionError e) {
      assertEquals(expected, view.getText().toString());
    }
  }

  /** A maps app on the device: the started Intent is the result. */
  static void installViewer(String scheme) {
    ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.View");
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    // Registers an activity that accepts ACTION_VIEW for the scheme, so the app finds a handler
    // and the test reads the started Intent.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(maps);
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(maps, filter);
  }

  @Test
  public void pickedDayCountsMeetingsAheadAndTheDialogListsThem() {
    startMain();
    Calendar d = day(3);
    meeting(d, "1", "Alpha", "Polna 1");
    meeting(day(3, 14), "2", "Beta", "Lipowa 2");
    meeting(day(0, 0), "3", "Gamma", "Krotka 3");
    // The meetings on the picked day and on today count as ahead, and the one from yesterday does
    // not.
    meeting(day(-1), "4", "Past", "Stara 4"); // before today: not ahead
    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    TextView awaiting = screen.findViewById(R.id.btn_meeting_awaiting);

    pickDay(screen, d);
    // "3" counts all meetings ahead, and "[2]" counts those on the picked day.
    awaitText(awaiting, "Meetings ahead - 3 [2]");
    pickDay(screen, day(-1));
    awaitText(awaiting, "Meetings ahead - 3 [1]");

    awaiting.performClick();
    idle();
    AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment) screen.getSupportFragmentManager()
        .findFragmentById(R.id.task_meeting_fragment).getChildFragmentManager().getFragments().get(0)).getDialog();
    ListView list = dialog.findViewById(android.R.id.list);
    assertEquals(3, list.getAdapter().getCount());
    StringBuilder names = new StringBuilder();
    for (int i = 0; i < 3; i++)
      names.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.customer_event_extra)).getText()).append(';');
    // The dialog lists the three meetings ahead by date and time: today's first, then the picked
    // day's 12:00 and 14:00 meetings.
    assertEquals("Gamma;Alpha;Beta;", names.toString());
  }

  @Test
  public void noMeetingsAheadIsToldInsteadOfTheDialog() throws Exception {
    startMain();
    meeting(day(-2), "4", "Past", "Stara 4");
    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    TextView awaiting = screen.findViewById(R.id.btn_meeting_awaiting);
    pickDay(screen, day(-2));
    // With no meetings ahead, the text has no count before the brackets.
    awaitText(awaiting, "Meetings ahead [1]");
    awaiting.performClick();
    idle();
    assertEquals(app.getString(R.string.no_awaiting_meetings), ShadowToast.getTextOfLatestToast());

    // left before the counts are in
    SQLiteDatabase db = Database.getInstance(app).getWritableDatabase();
    db.beginTransaction();                      // holds the counting thread
    // A second screen is opened and destroyed while the open transaction holds its count. Then the
    // transaction ends, and the sleep and idle() let the late result arrive at the destroyed
    // screen, which must not throw.
    Robolectric.buildActivity(MeetingActivity.class, screen.getIntent()).setup().pause().stop().destroy();
    db.endTransaction();
    Thread.sleep(500);
    idle();
  }

  private static void place(double latitude, double longitude, String street, String town, String postCode) {
    Address address = new Address(Locale.getDefault());
    address.setLatitude(latitude);
    address.setLongitude(longitude);
    address.setAddressLine(0, street);
    address.setLocality(town);
    address.setPostalCode(postCode);
    // The country name is added after street, town and postcode when the address is written out.
    address.setCountryName("Poland");
    ShadowPlacesGeocoder.places.add(address);
  }

  @Test
  @Config(shadows = ShadowPlacesGeocoder.class)
  public void routeOfTheDayRunsFromTheCurrentPlaceThroughPlannedMeetingsInOrder() {
    startMain();
    Calendar d = day(2);
    String a = meeting(d, "1", "Alpha", "Polna 1,Gniezno,62-200");
    meeting(d, "2", "Beta", "Lipowa 2,Poznan,60-001");
    String c = meeting(d, "3", "Gamma", "Krotka 3,Polska");
    String x = meeting(d, "4", "Cancelled", "Zla 9,Leszno");
    // Priority 0 puts Gamma first among the day's meetings, and status 10 leaves Cancelled out of
    // the route.
    setEvent(c, "event_day_priority", 0);     // moved to the top of the day
    setEvent(x, "event_status", 10);
    meeting(day(5), "5", "Other day", "Daleka 5,Kalisz");

    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(52.4);
    here.setLongitude(16.9);
    here.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(here);
    // Clears the places left by earlier tests before adding this test's two places.
    ShadowPlacesGeocoder.places.clear();
    // This place lies next to the simulated fix and becomes the route's origin. The Krakow place
    // does not appear in the route.
    place(52.41, 16.91, "Rynek 1", "Swarzedz", "62-020");
    place(50.06, 19.94, "Rynek Glowny 1", "Krakow", "31-042");
    installViewer("https");

    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    pickDay(screen, d);
    shadowOf(screen).clickMenuItem(R.id.task_calendar_events_map);
    Uri route = shadowOf(screen).getNextStartedActivity().getData();
    assertEquals("Rynek 1,Swarzedz,62-020,Poland", route.getQueryParameter("origin"));
    // Gamma comes first because of its priority, then Alpha. Beta, the last meeting, is the
    // destination. Gamma's address is passed as stored, and the others get ", Poland" after their
    // postcode.
    assertEquals("Krotka 3,Polska|Polna 1,Gniezno,62-200,Poland", route.getQueryParameter("waypoints"));
    assertEquals("Lipowa 2,Poznan,60-001,Poland", route.getQueryParameter("destination"));

    setEvent(a, "event_status", 20);            // started meetings are no longer planned
    // The picked day has no meetings, so there is no route and a toast says so.
    pickDay(screen, day(3));
    shadowOf(screen).clickMenuItem(R.id.task_calendar_events_map);
    assertEquals(app.getString(R.string.no_planned_tasks), ShadowToast.getTextOfLatestToast());
  }

  private static DatePicker openReportDialog(MeetingActivity screen) {
    // Storage must be mounted before the report item is clicked.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(screen).clickMenuItem(R.id.task_calendar_events_report);
    idle();
    // Start and end share one date picker inside the dialog. The end button switches it to editing
    // the end date.
    return ((DateRangeDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DateRangeDialogFragment.TAG))
        .getDialog().findViewById(R.id.task_events_report_date);
  }

  private static void pressOk(MeetingActivity screen) {
    ((AlertDialog) ((DateRangeDialogFragment) screen.getSupportFragmentManager().findFragmentByTag(DateRangeDialogFragment.TAG))
        .getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idle();
  }

  private static void set(DatePicker picker, Calendar c) {
    picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
  }

  private static File[] reports() {
    // Reports are written as ter_*.csv in the external storage root. listFiles() returns null for
    // a missing directory, which becomes an empty array.
    File[] files = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.startsWith("ter_") && name.endsWith(".csv"));
    return files == null ? new File[0] : files;
  }

  @Test
  public void eventsReportOfThePickedPeriodIsWrittenAsCsv() throws Exception {
    startMain();
    String a = meeting(day(1), "1", "Alpha", "Polna 1");
    setEvent(a, "event_status", 20);
    setEvent(a, "event_start_date", day(1).getTimeInMillis());
    setEvent(a, "event_start_latitude", 52.5);
    setEvent(a, "event_start_longitude", 16.5);
    setEvent(a, "event_notes", "order; two\nboxes");
    meeting(day(2), "2", "Beta", "Lipowa 2");
    meeting(day(9), "3", "Outside", "Daleka 3");
    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);

    DatePicker picker = openReportDialog(screen);
    set(picker, day(-1));
    picker.getRootView().findViewById(R.id.task_events_report_button_end).performClick();
    set(picker, day(-2));                                   // an end before the start is refused
    assertEquals(app.getString(R.string.task_events_report_date_invalid), ShadowToast.getTextOfLatestToast());
    set(picker, day(3));
    pressOk(screen);
    assertEquals(app.getString(R.string.task_report_saved), ShadowToast.getTextOfLatestToast());

    File[] files = reports();
    assertEquals(1, files.length);
    for (File fd : new File("/proc/self/fd").listFiles())   // the file is closed once written
      assertFalse(fd.getCanonicalPath().equals(files[0].getCanonicalPath()));
    String csv = new String(Files.readAllBytes(files[0].toPath()));
    assertTrue(csv, csv.contains("1;" + DateFormat.format("dd.MM.yyyy", day(1)) + ";"));
    // The ';' and the newline in the notes each become a space ("order  two boxes"), so they
    // cannot break the CSV fields.
    assertTrue(csv, csv.contains(";Alpha;Polna 1;" + app.getString(R.string.task_event_started) + ";order  two boxes;"));
    // Beta was never started, so the two fields before its name stay empty.
    assertTrue(csv, csv.contains("2;" + DateFormat.format("dd.MM.yyyy", day(2)) + ";;;Beta;Lipowa 2;"));
    assertFalse(csv, csv.contains("Outside"));
  }

  @Test
  public void eventsReportIsRefusedWhereItCannotBeSaved() {
    startMain();
    meeting(day(0), "1", "Alpha", "Polna 1");
    MeetingActivity screen = openFromDashboard(R.id.btn_crm, MeetingActivity.class);

    // With offline reporting off, the report is not written locally and a toast says so.
    prefs().edit().putBoolean(key(R.string.ws_crm_reporting_offline_key), false).commit();
    openReportDialog(screen);
    pressOk(screen);
    assertEquals(app.getString(R.string.task_report_sent_under_construction), ShadowToast.getTextOfLatestToast());

    // The period is set in preferences, and write permission is denied, so the save is refused
    // with the storage toast and no ter_ file appears.
    prefs().edit().putBoolean(key(R.string.ws_crm_reporting_offline_key), true)
        .putLong(key(R.string.task_events_report_period_start_key), day(-1).getTimeInMillis())
        .putLong(key(R.string.task_events_report_period_end_key), day(1).getTimeInMillis()).commit();
    shadowOf(app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    openReportDialog(screen);
    pressOk(screen);
    assertEquals(app.getString(R.string.ext_storage_unavailable), ShadowToast.getTextOfLatestToast());
    assertEquals(0, reports().length);
  }
}
