/*
 * Checks that the service the dashboard starts copies the phone's calls, SMS and MMS into the
 * app's task log and into phone tasks of the matching customers, and that the contacts screens
 * list these tasks. Content providers from the stubs package are registered under the call log,
 * SMS, MMS and contacts authorities, and phoneData fills them along with two customers. phoneTasks
 * sets the copy setting, opens the main screen and runs the service it started. rows then reads
 * the results with raw SQL through the selection URI, and texts reads what list rows show. The
 * tests cover the copied rows and sync times, an incremental second run, counts and call details
 * on the contacts screens, and runs where the setting is off or permission is missing.
 */
package pl.com.rennemex.android.mobile.task;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.widget.PopupMenu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerListActivity;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.CrmTaskPhoneClass;
import pl.com.rennemex.android.stubs.telephony.CallLogProvider;
import pl.com.rennemex.android.stubs.telephony.ContactsProvider;
import pl.com.rennemex.android.stubs.telephony.MmsProvider;
import pl.com.rennemex.android.stubs.telephony.SmsProvider;
import pl.com.rennemex.java.LibJava;

/** Calls, SMS and MMS of the phone become CRM phone tasks, listed on the phone contacts screens. */
public class PhoneTasksTest extends AppTestBase {
  /**
   * NOW is fixed once, so every date the tests put and expect is an offset from the same instant;
   * MIN is one minute in milliseconds.
   */
  private static final long NOW = System.currentTimeMillis(), MIN = 60000L;
  private static final String ALPHA = "600100200", BETA = "600300400", STRANGER = "700000001";

  @Before
  public void phoneProviders() {
    Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
    Robolectric.setupContentProvider(SmsProvider.class, "sms");
    Robolectric.setupContentProvider(MmsProvider.class, "mms");
    Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
  }

  private void put(Uri uri, Object... pairs) {
    ContentValues cv = new ContentValues();
    // pairs alternates column name and value, so its length must be even; every value is stored as
    // its String.valueOf text.
    for (int i = 0; i < pairs.length; i += 2)
      cv.put((String) pairs[i], String.valueOf(pairs[i + 1]));
    app.getContentResolver().insert(uri, cv);
  }

  private void customer(String name, String telephone, String mobile) {
    CustomerModel c = new CustomerModel("");
    c.setName(name);
    c.setTelephoneNo(telephone);
    c.setMobileNo(mobile);
    // cust_phones holds both of a customer's numbers joined by ','; Beta Store's tasks match on
    // its mobile number, as the expected event rows show.
    put(DatabaseContentProvider.TABLE_CUSTOMER_URI, "cust_name", name, "cust_name_upper", name.toUpperCase(),
        "cust_xml", c.toXML(), "cust_phones", c.getPhones(","));
  }

  /** Two customers, a contact name, and on the phone: two calls (and a missed one), an SMS and an MMS. */
  private void phoneData() {
    customer("Alpha Shop", ALPHA, "");
    customer("Beta Store", "221234567", BETA);
    // Only ALPHA has a contact name, which is why its log rows and tasks carry that name and the
    // other numbers carry none.
    put(Uri.withAppendedPath(ContactsContract.AUTHORITY_URI, "contacts"), "display_name", "Anna Alpha", "number", ALPHA);
    put(CallLog.Calls.CONTENT_URI, "number", ALPHA, "type", 1, "date", NOW - 180 * MIN, "duration", 90);
    put(CallLog.Calls.CONTENT_URI, "number", STRANGER, "type", 2, "date", NOW - 120 * MIN, "duration", 30);
    // Call dates are in milliseconds; the row marked missed is the one the service leaves out.
    put(CallLog.Calls.CONTENT_URI, "number", BETA, "type", 3, "date", NOW - 100 * MIN, "duration", 0); // missed
    put(Uri.parse("content://sms/"), "address", BETA, "type", 2, "date", NOW - 90 * MIN);
    // The MMS date is given in seconds, unlike the calls and the SMS. Both address rows belong to
    // message 1, and the expected rows show ALPHA, not 500999999, as the message's number.
    put(Uri.parse("content://mms/"), "msg_box", 1, "date", (NOW - 30 * MIN) / 1000);
    put(Uri.parse("content://mms/1/addr"), "type", 151, "address", "500999999");
    put(Uri.parse("content://mms/1/addr"), "type", 137, "address", ALPHA);
  }

  /** Runs the phone-task service the way Android does with the Intent the app started it with. */
  private Intent runStartedService() {
    Intent intent = shadowOf(app).getNextStartedService();
    // Fails unless the started service is PhoneCallsToCrmTaskIntentService, so each run also
    // checks what the app started.
    assertEquals(PhoneCallsToCrmTaskIntentService.class.getName(), intent.getComponent().getClassName());
    return run(intent);
  }

  private static Intent run(Intent intent) {
    // onHandleIntent is called directly on the test thread after create, so the copying has
    // finished when idle returns and the checks run.
    Robolectric.buildIntentService(PhoneCallsToCrmTaskIntentService.class, intent).create().get().onHandleIntent(intent);
    idle();
    return intent;
  }

  private List<String> rows(String sql, String... args) {
    List<String> rows = new ArrayList<>();
    // Raw SQL through SELECTION_URI; each row becomes its columns joined by '|', and a null column
    // is written as "null" by StringBuilder.
    Cursor c = app.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null, sql, args, null);
    while (c.moveToNext()) {
      StringBuilder row = new StringBuilder();
      for (int i = 0; i < c.getColumnCount(); i++)
        row.append(i == 0 ? "" : "|").append(c.getString(i));
      rows.add(row.toString());
    }
    c.close();
    return rows;
  }

  private static List<String> texts(ListAdapter adapter, ListView parent, int viewId) {
    List<String> texts = new ArrayList<>();
    for (int i = 0; i < adapter.getCount(); i++)
      texts.add(((TextView) adapter.getView(i, null, parent).findViewById(viewId)).getText().toString());
    return texts;
  }

  /** The phone data as tasks: the setting on, and the service the dashboard starts run once. */
  private Intent phoneTasks(boolean on) {
    // The setting is written before startMain starts the service, and phoneData runs before that
    // service is run, so the data is in place when the service reads it.
    prefs().edit().putBoolean(key(R.string.crm_phone_contact_switcher_key), on).commit();
    startMain();
    phoneData();
    return runStartedService();
  }

  private String detail(String name, String number, String status, long date, String duration) {
    String nl = System.lineSeparator();
    // One line per field; the date line always ends with a separator, and the Duration line is
    // left out when duration is null.
    return "Name: " + name + nl + "Phone number: " + number + nl + "Direction: " + status + nl + "Date: "
        + LibJava.getTimeAsString(date) + nl + (duration == null ? "" : "Duration: " + duration);
  }

  private static <T> T dialogFragment(FragmentActivity screen, Class<T> cls) {
    for (Fragment f : screen.getSupportFragmentManager().getFragments())
      if (cls.isInstance(f))
        return cls.cast(f);
    // Returns null when no such fragment is shown, so a test can assert that a dialog did not
    // open.
    return null;
  }

  @Test
  public void dashboardCopiesNewCallsAndMessagesIntoCustomerTasks() {
    phoneTasks(true);

    // the missed call is refused by the service's selection; numbers of customers become their tasks
    assertEquals(List.of("0|1|" + ALPHA + "|Anna Alpha|" + (NOW - 180 * MIN) + "|90",
        "0|2|" + STRANGER + "||" + (NOW - 120 * MIN) + "|30",
        "1|2|" + BETA + "||" + (NOW - 90 * MIN) + "|null",
        "2|1|" + ALPHA + "|Anna Alpha|" + (NOW - 30 * MIN) / 1000 * 1000 + "|null"),
        rows("select log_carrier, log_box, log_phone_number, log_notes, log_date, log_duration from task_log order by _id"));
    // The uuid of the unknown-callers task is kept in the preferences; log rows of numbers that
    // match no customer point to it.
    String catchAll = prefs().getString(key(R.string.unknown_customer_uuid_key), null);
    // Tasks sorted by date: Alpha's call, Beta's SMS, then Alpha's MMS, whose seconds come back as
    // milliseconds with the part below a second dropped. For example, 1234567 ms is put as 1234 s
    // and read back as 1234000 ms. The unknown-callers task has customer -1 and date
    // Long.MAX_VALUE, so it sorts last.
    assertEquals(List.of("1|Alpha Shop|" + ALPHA + "|Anna Alpha|" + (NOW - 180 * MIN),
        "2|Beta Store|" + BETA + "||" + (NOW - 90 * MIN),
        "1|Alpha Shop|" + ALPHA + "|Anna Alpha|" + (NOW - 30 * MIN) / 1000 * 1000,
        "-1|Unknown callers|null|null|" + Long.MAX_VALUE),
        rows("select event_cust_id, event_cust_name, event_phones, event_address, event_date from task_events"
            + " where event_type=1 and event_status=99 order by event_date"));
    // The stranger's log row points to record -1 under the catch-all uuid, not to a customer.
    assertEquals(List.of("-1|" + STRANGER), rows("select log_task_record_id, log_phone_number from task_log where log_task_uuid=?", catchAll));
    // Each sync time is the latest date copied from its source. For calls that is the stranger's
    // call at -120 minutes, because the later missed call at -100 was not copied; the MMS time
    // stays in seconds.
    assertEquals(NOW - 120 * MIN, prefs().getLong(key(R.string.sync_time_phone_key), 0));
    assertEquals(NOW - 90 * MIN, prefs().getLong(key(R.string.sync_time_sms_key), 0));
    assertEquals((NOW - 30 * MIN) / 1000, prefs().getLong(key(R.string.sync_time_mms_key), 0));

    // the next run copies only what came after the sync times
    put(CallLog.Calls.CONTENT_URI, "number", BETA, "type", 1, "date", NOW - MIN, "duration", 5);
    startMain();
    runStartedService();
    // The first run wrote four log rows, so _id>4 selects only this run's row, linked to record 2,
    // the customer id of Beta Store's tasks.
    assertEquals(List.of("2|" + BETA + "|" + (NOW - MIN)),
        rows("select log_task_record_id, log_phone_number, log_date from task_log where _id>4"));
  }

  @Test
  public void crmMenuOpensPhoneContactsWithCountsAndCallDetails() {
    phoneTasks(true);
    MeetingActivity crm = openFromDashboard(R.id.btn_crm, MeetingActivity.class);
    shadowOf(crm).clickMenuItem(R.id.task_phone_contacts);
    PhoneContactsFragmentActivity screen = start(PhoneContactsFragmentActivity.class, shadowOf(crm).getNextStartedActivity());
    // The contacts screen starts the service again, and the test runs it as Android would.
    runStartedService();
    ListView list = screen.findViewById(android.R.id.list);
    // Three rows: one for each customer with tasks plus the unknown callers, each title carrying
    // its count in brackets; the titles are sorted because the list order is not checked.
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
    List<String> titles = texts(list.getAdapter(), list, R.id.task_event_title);
    assertEquals(List.of("[ 1 ] Beta Store", "[ 1 ] Unknown callers - unknown callers", "[ 2 ] Alpha Shop"),
        titles.stream().sorted().collect(Collectors.toList()));

    // no customer picked: no call log
    shadowOf(screen).clickMenuItem(R.id.btn_task_details);
    idle();
    assertNull(dialogFragment(screen, PhoneContactsDetailsDialogFragment.class));

    // The row is looked up by its title, since the test does not fix the list order.
    int alpha = titles.indexOf("[ 2 ] Alpha Shop");
    list.performItemClick(null, alpha, alpha);
    shadowOf(screen).clickMenuItem(R.id.btn_task_details);
    idle();
    ListView calls = dialogFragment(screen, PhoneContactsDetailsDialogFragment.class).getDialog().findViewById(android.R.id.list);
    // Alpha's details list the MMS before the earlier call; the MMS has no duration and the call's
    // is 90.
    assertEquals(List.of(detail("Anna Alpha", ALPHA, "Incoming (MMS)", (NOW - 30 * MIN) / 1000 * 1000, null),
        detail("Anna Alpha", ALPHA, "Incoming (phone call)", NOW - 180 * MIN, "90")),
        texts(calls.getAdapter(), calls, R.id.task_list_detail_item));
  }

  @Test
  public void customerEventsOnOnePaneGoThroughThePhoneContactsScreen() {
    phoneTasks(true);
    CustomerListActivity customers = openFromDashboard(R.id.btn_customer_dictionary, CustomerListActivity.class);
    ListView list = customers.findViewById(android.R.id.list);
    waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
    // populateItems lays out the rows so getChildAt returns a view for the long-press; position 1
    // with id 2 is Beta Store.
    shadowOf(list).populateItems();
    list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 2); // Beta Store
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btn_customer_events));
    Intent intent = shadowOf(customers).getNextStartedActivity();
    // On one pane the customer's events open in the phone contacts activity.
    assertEquals(PhoneContactsFragmentActivity.class.getName(), intent.getComponent().getClassName());

    PhoneContactsFragmentActivity screen = start(PhoneContactsFragmentActivity.class, intent);
    runStartedService();
    // turned (recreated): still one events list
    assertEquals(1, Robolectric.buildActivity(PhoneContactsFragmentActivity.class, intent).setup().recreate().get()
        .getSupportFragmentManager().getFragments().size());
    // The screen is titled with the customer's name.
    assertEquals("Beta Store", screen.getTitle().toString());
    ListView events = screen.findViewById(android.R.id.list);
    waitFor(() -> events.getAdapter() != null && events.getAdapter().getCount() == 1);
    shadowOf(events).populateItems();
    events.getOnItemLongClickListener().onItemLongClick(events, events.getChildAt(0), 0, 0);
    popup = ShadowPopupMenu.getLatestPopupMenu();
    // A phone task's popup menu hides the start action.
    assertFalse(popup.getMenu().findItem(R.id.btn_task_calendar_event_start).isVisible());
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btn_task_calendar_event_details));
    idle();
    ListView calls = dialogFragment(screen, PhoneContactsDetailsDialogFragment.class).getDialog().findViewById(android.R.id.list);
    // Beta has no contact, so the name is empty; its only entry is the outgoing SMS, because the
    // missed call was not copied.
    assertEquals(List.of(detail("", BETA, "Outgoing (SMS)", NOW - 90 * MIN, null)),
        texts(calls.getAdapter(), calls, R.id.task_list_detail_item));
    Bundle saved = new Bundle();                // restored after the process was killed: the dialog closes
    InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, saved);
    // Setting up from the saved state must not throw; nothing after it is checked.
    Robolectric.buildActivity(PhoneContactsFragmentActivity.class, intent).setup(saved);
    idle();
  }

  @Test
  public void settingOffOrNoPermissionCopiesNothingAndExportCarriesTheNumber() {
    // With the setting off the service copies nothing and saves no sync time; its Intent is kept
    // so it can be run again.
    Intent service = phoneTasks(false);
    assertEquals(List.of("0|0"), rows("select (select count(*) from task_log), (select count(*) from task_events)"));
    assertEquals(0, prefs().getLong(key(R.string.sync_time_phone_key), 0));

    prefs().edit().putBoolean(key(R.string.crm_phone_contact_switcher_key), true).commit();
    // With the setting on but call log and SMS permission denied, the run only shows a toast and
    // the log stays empty.
    shadowOf(app).denyPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_SMS");
    run(service);
    assertEquals(app.getString(R.string.no_read_call_log_permission), ShadowToast.getTextOfLatestToast());
    assertEquals(List.of("0"), rows("select count(*) from task_log"));

    shadowOf(app).grantPermissions("android.permission.READ_CALL_LOG", "android.permission.READ_SMS");
    // Once permissions are granted, the same Intent copies the data.
    run(service);
    ContentValues status = new ContentValues();
    status.put("event_status", 210);            // a status as the free edition's import stores it
    // Status 210 is written to Beta's task so the export can be seen to carry the stored status.
    app.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI, status, "event_cust_id=2", null);
    Cursor beta = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_cust_id=2", null, null);
    beta.moveToFirst();
    // The export of the task row includes the phone number and the stored status.
    String xml = new CrmTaskPhoneClass(beta).toXml("seller");
    beta.close();
    assertTrue(xml, xml.contains("<PhoneNumber>" + BETA + "</PhoneNumber>") && xml.contains("<TaskStatus>210</TaskStatus>"));
    status.putNull("event_status");             // a row without a status goes out as planned (99)
    app.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI, status, "event_cust_id=2", null);
    beta = app.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_cust_id=2", null, null);
    beta.moveToFirst();
    xml = new CrmTaskPhoneClass(beta).toXml("seller");
    beta.close();
    assertTrue(xml, xml.contains("<TaskStatus>99</TaskStatus>"));
  }
}
