/*
 * Exercises the customers screen end to end. On one pane it works through the menu, the popup
 * actions and the CustomerDetailsActivity they start, then checks the stored customer, event, log
 * and document rows. Two tests use a large landscape configuration; there the list screen shows
 * the editor, preview and events in a second pane instead of starting activities, and Back leaves
 * that pane before it leaves the screen. The list is read through rows(), which joins each row's
 * name and address, and every change is awaited with waitForRows or waitFor because the list
 * reloads asynchronously.
 */
package pl.com.rennemex.android.mobile.customer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.main.DatabaseContentProvider.*;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocListActivity;

/** The customers screen: list, search, add, edit, preview, delete and a new document. */
public class CustomerListTest extends CustomerTestBase {

  @Test
  public void listIsOrderedByNameAndSearchesNameVatAndAddress() {
    // The names differ in case: 'alpha mart' still sorts before 'Beta Store', so the list ordering
    // ignores case.
    customer("Zeta Shop", "5550001111", "Oak St 1", "", "");
    customer("alpha mart", "7770002222", "Elm Rd 2", "", "");
    customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    openList(3);
    // Each entry is the name, a line break and the stored address, which for a single street reads
    // like 'Oak St 1,,'.
    assertEquals("alpha mart\nElm Rd 2,,|Beta Store\nZeta Avenue 3,,|Zeta Shop\nOak St 1,,|", rows(list()));

    SearchView search = (SearchView) shadowOf(list).getOptionsMenu().findItem(R.id.btn_search).getActionView();
    // 'zeta' matches Beta Store by its address and Zeta Shop by its name.
    search.setQuery("zeta", false);
    waitForRows(list(), 2);
    assertEquals("Beta Store\nZeta Avenue 3,,|Zeta Shop\nOak St 1,,|", rows(list()));
    // '777000' matches part of Alpha's VAT number.
    search.setQuery("777000", false);
    waitForRows(list(), 1);
    assertTrue(rows(list()).startsWith("alpha mart"));
    // With no match, the list shows the no_contacts empty text.
    search.setQuery("nobody", false);
    waitForRows(list(), 0);
    assertEquals(key(R.string.no_contacts), ((TextView) list().getEmptyView()).getText().toString());
  }

  /**
   * Fills the editor's fields and presses save; callers then either wait for isFinishing, because
   * saving finishes asynchronously, or check that the screen stayed open.
   */
  private static CustomerDetailsActivity save(CustomerDetailsActivity details, String name, String vat, String street,
      String phone, String mobile) {
    ((TextView) details.findViewById(R.id.customer_name_id)).setText(name);
    ((TextView) details.findViewById(R.id.customer_vatNo_id)).setText(vat);
    ((TextView) details.findViewById(R.id.customer_address_1_id)).setText(street);
    ((TextView) details.findViewById(R.id.customer_phoneNo_id)).setText(phone);
    ((TextView) details.findViewById(R.id.customer_mobileNo_id)).setText(mobile);
    shadowOf(details).clickMenuItem(R.id.btn_save_id);
    idle();
    return details;
  }

  private CustomerDetailsActivity details() {
    // Builds the CustomerDetailsActivity that the list just requested, so it must follow an action
    // that launched one.
    return start(CustomerDetailsActivity.class, started(list, CustomerDetailsActivity.class));
  }

  @Test
  public void addRefusesAnEmptyNameThenSavesAndEditsCustomers() {
    openList(0);
    shadowOf(list).clickMenuItem(R.id.btn_customer_add);
    // A name of only spaces counts as empty: the screen stays open and the name field carries the
    // error.
    CustomerDetailsActivity details = save(details(), "  ", "1230004567", "Mill St 9", "", "");
    assertFalse(details.isFinishing());
    assertEquals(key(R.string.error_empty_value), ((TextView) details.findViewById(R.id.customer_name_id)).getError());
    // The same activity, now given a valid name, saves and finishes.
    waitFor(save(details, "Kowalski Trade", "1230004567", "Mill St 9", "61 222 333", "600 100 200")::isFinishing);
    shadowOf(list).clickMenuItem(R.id.btn_customer_add);
    waitFor(save(details(), "Anna Nowak", "9870001234", "Lake Rd 4", "", "501501501")::isFinishing);
    waitForRows(list(), 2);
    assertEquals("Anna Nowak\nLake Rd 4,,|Kowalski Trade\nMill St 9,,|", rows(list()));

    ContentValues c = row(TABLE_CUSTOMER_URI, "cust_name=?", "Kowalski Trade");
    String id = c.getAsString("_id");
    // Saving derives an upper-case name and joins the phone and the mobile, spaces removed, into
    // one comma-separated field: '61 222 333' and '600 100 200' give '61222333,600100200'.
    assertEquals("KOWALSKI TRADE", c.getAsString("cust_name_upper"));
    assertEquals("1230004567", c.getAsString("cust_vat_id"));
    assertEquals("Mill St 9,,", c.getAsString("cust_address"));
    assertEquals("61222333,600100200", c.getAsString("cust_phones"));
    // The XML copy carries the row's _id as CustomerId, followed by the name.
    assertTrue(c.getAsString("cust_xml").contains("<CustomerId>" + id + "</CustomerId><CustomerName>Kowalski Trade<"));

    popup(list(), 1, R.id.btn_customer_edit);
    details = details();
    assertEquals("Kowalski Trade", details.getTitle().toString());
    assertEquals("1230004567", ((TextView) details.findViewById(R.id.customer_vatNo_id)).getText().toString());
    // Editing keeps the _id and rewrites the derived columns; empty phones give an empty
    // cust_phones.
    waitFor(save(details, "Kowalski Trade Sp", "1230004999", "New St 1", "", "")::isFinishing);
    c = row(TABLE_CUSTOMER_URI, "_id=?", id);
    assertEquals("1230004999", c.getAsString("cust_vat_id"));
    assertEquals("New St 1,,", c.getAsString("cust_address"));
    assertEquals("", c.getAsString("cust_phones"));
    assertTrue(c.getAsString("cust_xml").contains("<CustomerId>" + id + "</CustomerId><CustomerName>Kowalski Trade Sp<"));
    // Still two rows, so the edit updated the customer instead of inserting a new one.
    assertEquals(2, count(TABLE_CUSTOMER_URI, null));

    // the details screen has closed: Back leaves the list
    list.onBackPressed();
    assertTrue(list.isFinishing());
  }

  @Test
  public void editKeepsNotesThatHoldTheInfoOnSeveralLines() {
    String id = customer("Alpha Mart", "7770002222", "Elm Rd 2", "", "");
    // The customer's XML is loaded into CustomerModel, given an info line, and written back before
    // each round.
    CustomerModel c = new CustomerModel(row(TABLE_CUSTOMER_URI, "_id=?", id).getAsString("cust_xml"));
    c.setCustomerInfo("VIP");
    // notes that already end with the info are shown and kept as they are; others show the info
    // under them, and it is taken off again on saving
    for (String notes : new String[]{"Call first\nVIP", "Call first"}) {
      c.setNotes(notes);
      ContentValues v = new ContentValues();
      v.put("cust_xml", c.toXML());
      app.getContentResolver().update(TABLE_CUSTOMER_URI, v, "_id=?", new String[]{id});
      // Reopening the list each round makes the editor load the notes just stored.
      openList(1);
      popup(list(), 0, R.id.btn_customer_edit);
      waitFor(save(details(), "Alpha Mart", "7770002222", "Elm Rd 2", "", "")::isFinishing);
      // Saving without touching the notes must give back exactly what was stored, in both cases.
      assertEquals(notes, new CustomerModel(row(TABLE_CUSTOMER_URI, "_id=?", id).getAsString("cust_xml")).getNotes());
    }
  }

  private static void handler(ShadowPackageManager pm, String name, IntentFilter filter) {
    // Registers an activity in the package 'host.<name>' that answers the given filter; the
    // default category is added because implicit intents resolve only to activities that declare
    // it.
    ComponentName app = new ComponentName("host." + name, "host." + name + ".Main");
    pm.addActivityIfNotPresent(app);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForActivity(app, filter);
  }

  @Test
  public void previewShowsTheCustomerAndStartsMapsMailAndDialer() throws Exception {
    customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    customer("Alpha Mart", "7770002222", "Elm Rd 2", "22 333 44", "alpha@mart.test");
    openList(2);
    // Position 1 is Beta Store, which has neither an e-mail address nor a phone.
    popup(list(), 1, R.id.btn_customer_preview);
    CustomerDetailsActivity preview = details();
    assertEquals("Beta Store", ((TextView) preview.findViewById(R.id.customer_name_id)).getText().toString());
    assertEquals("8880003333", ((TextView) preview.findViewById(R.id.customer_vatNo_id)).getText().toString());

    // no e-mail and no phone: nothing starts; no maps app yet: a message
    preview.findViewById(R.id.customer_button_mail).performClick();
    preview.findViewById(R.id.customer_button_phone).performClick();
    preview.findViewById(R.id.customer_button_address).performClick();
    // None of the three buttons started an activity, and the address button left the
    // no_intent_found toast.
    assertNull(shadowOf(preview).getNextStartedActivity());
    assertEquals(key(R.string.no_intent_found), ShadowToast.getTextOfLatestToast());

    // Adds handlers for https views, message/rfc822 sends and tel dials, so each button's Intent
    // now resolves.
    ShadowPackageManager pm = shadowOf(app.getPackageManager());
    IntentFilter maps = new IntentFilter(Intent.ACTION_VIEW);
    maps.addDataScheme("https");
    handler(pm, "maps", maps);
    handler(pm, "mail", new IntentFilter(Intent.ACTION_SEND, "message/rfc822"));
    IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
    dial.addDataScheme("tel");
    handler(pm, "dialer", dial);

    popup(list(), 0, R.id.btn_customer_preview);
    preview = details();
    preview.findViewById(R.id.customer_button_address).performClick();
    // For Alpha Mart the maps link searches the percent-encoded address text.
    assertEquals("https://www.google.com/maps/search/?api=1&query=Elm%20Rd%202%2C%20",
        shadowOf(preview).getNextStartedActivity().getDataString());
    preview.findViewById(R.id.customer_button_mail).performClick();
    Intent mail = shadowOf(preview).getNextStartedActivity();
    // The e-mail goes out as a one-element EXTRA_EMAIL array, and the phone keeps its spaces in
    // the tel: URI.
    assertArrayEquals(new String[]{"alpha@mart.test"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    preview.findViewById(R.id.customer_button_phone).performClick();
    assertEquals("tel:22 333 44", shadowOf(preview).getNextStartedActivity().getDataString());
  }

  @Test
  public void deleteAfterConfirmationTakesTheCustomersEventsAndCallLog() {
    String keep = customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    String gone = customer("Alpha Mart", "7770002222", "Elm Rd 2", "22 333 44", "");
    // Events 1 to 3 are split as one for the kept customer and two for the deleted one, and each
    // gets a log row by its uuid.
    meeting(keep, 2030, 1, 1);
    meeting(gone, 2030, 1, 2);
    meeting(gone, 2030, 1, 3);
    for (int id = 1; id <= 3; id++)
      log(row(TABLE_EVENT_URI, "_id=?", "" + id).getAsString("event_uuid"));
    openList(2);

    // Row 0 is Alpha Mart; the confirmation shows the customer's name, and Negative deletes
    // nothing.
    popup(list(), 0, R.id.btn_customer_delete);
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("Alpha Mart", shadowOf(confirm).getMessage().toString());
    confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals(2, count(TABLE_CUSTOMER_URI, null));

    popup(list(), 0, R.id.btn_customer_delete);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Deleting the customer also removes its two events and their log rows, leaving only Beta's
    // event and that event's log row.
    waitForRows(list(), 1);
    assertTrue(rows(list()).startsWith("Beta Store"));
    assertEquals(0, count(TABLE_CUSTOMER_URI, "_id=?", gone));
    ContentValues event = row(TABLE_EVENT_URI, null);
    assertEquals(1, count(TABLE_EVENT_URI, null));
    assertEquals(keep, event.getAsString("event_cust_id"));
    assertEquals(1, count(TABLE_LOG_URI, null));
    assertEquals(1, count(TABLE_LOG_URI, "log_task_uuid=?", event.getAsString("event_uuid")));
  }

  @Test
  public void documentActionStartsADocumentForThatCustomer() {
    customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    String alpha = customer("Alpha Mart", "7770002222", "Elm Rd 2", "22 333 44", "");
    openList(2);
    popup(list(), 0, R.id.btn_customer_document);
    // DocListActivity receives the customer id as a long extra, the same id that customer()
    // returned.
    Intent intent = started(list, DocListActivity.class);
    assertEquals(Long.parseLong(alpha), intent.getLongExtra(DocListActivity.TAG_CUSTOMER_ID, -1));
    DocListActivity docs = start(DocListActivity.class, intent);
    // Picking the first entry of the dialog DocListActivity shows creates a document; the wait
    // ends once that screen starts its next activity.
    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    waitFor(() -> shadowOf(docs).peekNextStartedActivity() != null);
    ContentValues doc = row(TABLE_DOCUMENT_URI, null);
    // Exactly one document exists, tied to Alpha, with the customer's name in its XML.
    assertEquals(1, count(TABLE_DOCUMENT_URI, null));
    assertEquals(alpha, doc.getAsString("doc_cust_id"));
    assertTrue(doc.getAsString("doc_xml").contains("Alpha Mart"));
  }

  /**
   * These qualifiers give the two-pane layout, where the editor's views are found on the list
   * activity itself.
   */
  @Test
  @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
  public void secondPaneAddsACustomerAndBackLeaves() {
    customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    customer("Alpha Mart", "7770002222", "Elm Rd 2", "", "");
    openList(2);
    shadowOf(list).clickMenuItem(R.id.btn_customer_add);
    idle();
    TextView name = list.findViewById(R.id.customer_name_id);
    // Saving with the name still empty sets the error and stores nothing.
    shadowOf(list).clickMenuItem(R.id.btn_save_id);
    assertEquals(key(R.string.error_empty_value), name.getError());
    name.setText("Gamma Co");
    shadowOf(list).clickMenuItem(R.id.btn_save_id);
    // The save adds a third row without starting an activity, and the pane then previews the new
    // customer.
    waitForRows(list(), 3);
    assertEquals(1, count(TABLE_CUSTOMER_URI, "cust_name=?", "Gamma Co"));
    assertNull(shadowOf(list).getNextStartedActivity());
    // the pane previews the new customer
    assertNotNull(list.findViewById(R.id.customer_button_address));
    assertEquals("Gamma Co", ((TextView) list.findViewById(R.id.customer_name_id)).getText().toString());
    // Back leaves an add given up, then the screen
    shadowOf(list).clickMenuItem(R.id.btn_customer_add);
    idle();
    // The first Back closes the add form that was left unsaved; the second leaves the screen, with
    // no extra customer saved.
    list.onBackPressed();
    assertFalse(list.isFinishing());
    list.onBackPressed();
    assertTrue(list.isFinishing());
    assertEquals(3, count(TABLE_CUSTOMER_URI, null));
  }

  @Test
  @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
  public void secondPaneShowsThePreviewEditorAndEvents() {
    customer("Beta Store", "8880003333", "Zeta Avenue 3", "", "");
    customer("Alpha Mart", "7770002222", "Elm Rd 2", "", "");
    openList(2);
    shadowOf(list()).populateItems();
    // A plain item click on row 1 previews Beta Store in the pane.
    list().performItemClick(list().getChildAt(1), 1, list().getItemIdAtPosition(1));
    idle();
    assertEquals("Beta Store", ((TextView) list.findViewById(R.id.customer_name_id)).getText().toString());
    // The edit popup on row 0 puts Alpha Mart's editor in the pane; the editor has no address
    // button, unlike the preview.
    popup(list(), 0, R.id.btn_customer_edit);
    assertEquals("7770002222", ((TextView) list.findViewById(R.id.customer_vatNo_id)).getText().toString());
    assertNull(list.findViewById(R.id.customer_button_address));
    // Back from the editor goes to the preview, then leaves
    list.onBackPressed();
    idle();
    assertFalse(list.isFinishing());
    assertNotNull(list.findViewById(R.id.customer_button_address));
    // Saving from the pane brings back the preview with the new VAT number, which is also stored.
    popup(list(), 0, R.id.btn_customer_edit);
    ((TextView) list.findViewById(R.id.customer_vatNo_id)).setText("7770009999");
    shadowOf(list).clickMenuItem(R.id.btn_save_id);
    waitFor(() -> list.findViewById(R.id.customer_button_address) != null);
    assertEquals("7770009999", ((TextView) list.findViewById(R.id.customer_vatNo_id)).getText().toString());
    assertEquals("7770009999", row(TABLE_CUSTOMER_URI, "cust_name=?", "Alpha Mart").getAsString("cust_vat_id"));

    // The events action puts CustomerEventsListFragment into the details pane instead of starting
    // an activity, and a single Back then leaves the screen.
    popup(list(), 0, R.id.btn_customer_events);
    assertTrue(list.getSupportFragmentManager().findFragmentById(R.id.customer_details_fragment)
        instanceof CustomerEventsListFragment);
    assertNull(shadowOf(list).getNextStartedActivity());
    list.onBackPressed();
    assertTrue(list.isFinishing());
  }
}
