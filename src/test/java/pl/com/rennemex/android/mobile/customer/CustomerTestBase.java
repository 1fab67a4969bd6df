package pl.com.rennemex.android.mobile.customer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.Calendar;

import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.task.TaskEvents;

/** The customers screen from the dashboard, with customers the test makes. */
abstract class CustomerTestBase extends AppTestBase {
  protected CustomerListActivity list;

  /** Stores a customer as the details screen does: the columns and its XML. */
  protected String customer(String name, String vat, String street, String phone, String email) {
    if (main == null)
      startMain();
    CustomerModel c = new CustomerModel("");
    c.setName(name);
    c.setVatNo(vat);
    c.setAddress_1(street);
    c.setTelephoneNo(phone);
    c.setEMail(email);
    ContentValues v = new ContentValues();
    v.put("cust_name", name);
    v.put("cust_name_upper", name.toUpperCase());
    v.put("cust_vat_id", vat);
    v.put("cust_address", c.getAddress());
    v.put("cust_phones", c.getPhones(","));
    Uri uri = app.getContentResolver().insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, v);
    c.setId(uri.getLastPathSegment());
    v.put("cust_xml", c.toXML());
    app.getContentResolver().update(uri, v, "_id=?", new String[]{c.getId()});
    return c.getId();
  }

  protected CustomerListActivity openList(int rows) {
    list = openFromDashboard(R.id.btn_customer_dictionary, CustomerListActivity.class);
    waitForRows(list(), rows);
    return list;
  }

  protected ListView list() {
    return list.findViewById(android.R.id.list);
  }

  protected static void waitForRows(ListView view, int rows) {
    waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() == rows);
  }

  /** The text each row shows. */
  protected static String rows(ListView view) {
    shadowOf(view).populateItems();
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < view.getChildCount(); i++)
      text.append(((TextView) view.getChildAt(i).findViewById(R.id.content_text)).getText()).append('|');
    return text.toString();
  }

  /** Long-presses a row and picks an entry of the popup menu it opens. */
  protected static void popup(ListView view, int position, int itemId) {
    shadowOf(view).populateItems();
    view.getOnItemLongClickListener().onItemLongClick(view, view.getChildAt(position), position,
        view.getItemIdAtPosition(position));
    shadowOf(view).populateItems(); // the list redraws (the pressed row highlighted) before the pick
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
    idle();
  }

  /** The Intent the last action started, checked for its screen. */
  protected Intent started(android.app.Activity from, Class<?> screen) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** A meeting of the customer on the given day, stored as the app stores one. */
  protected void meeting(String customerId, int year, int month, int day) {
    Calendar date = Calendar.getInstance();
    date.set(year, month, day, 10, 0);
    TaskEvents.insertNewMeeting(app, date, "", new String[]{customerId,
        row(DatabaseContentProvider.TABLE_CUSTOMER_URI, "_id=?", customerId).getAsString("cust_name"), "a", "p"});
  }

  /** A call log row of the event. */
  protected void log(String eventUuid) {
    ContentValues log = new ContentValues();
    log.put("log_task_uuid", eventUuid);
    app.getContentResolver().insert(DatabaseContentProvider.TABLE_LOG_URI, log);
  }

  /** The first row (by _id) that matches, or null. */
  protected ContentValues row(Uri uri, String where, String... args) {
    try (Cursor c = app.getContentResolver().query(uri, null, where, args, "_id")) {
      ContentValues v = new ContentValues();
      if (!c.moveToFirst())
        return null;
      DatabaseUtils.cursorRowToContentValues(c, v);
      return v;
    }
  }

  protected int count(Uri uri, String where, String... args) {
    try (Cursor c = app.getContentResolver().query(uri, null, where, args, null)) {
      return c.getCount();
    }
  }
}
