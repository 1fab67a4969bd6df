/*
 * Checks the import from the free app end to end under Robolectric. The test fills a registered
 * copy of the free app's provider with customers, products, documents, items, task events and
 * settings. It then opens the import screen through the dashboard's menu and checks that the
 * screen refuses without the free app's permission. With the permission granted, it runs the
 * import and checks that rows arrive with their references remapped to new local ids, that an
 * orphan item is dropped, and which settings are converted or skipped.
 */
package pl.com.rennemex.android.mobile.integration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.free.MobileFreeProvider;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

/** The import from the free app, reached from the dashboard's menu. */
public class ImportFromMobileFreeTest extends AppTestBase {

  /** Gives the free app's table a row: column, value, column, value... */
  private void give(String table, Object... columnsAndValues) {
    ContentValues v = new ContentValues();
    // Steps through the arguments two at a time as name/value pairs, so an odd-length list throws
    // when it reads index i + 1.
    for (int i = 0; i < columnsAndValues.length; i += 2)
      v.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
    app.getContentResolver().insert(Uri.parse("content://" + MobileFreeProvider.AUTHORITY + "/" + table), v);
  }

  private Intent pressMenu() {
    // behind the licence gate: the interface button, then the import/export screen's menu
    ImportExportActivity screen = openFromDashboard(R.id.btn_interface, ImportExportActivity.class);
    // Robolectric does not launch the started activity, so the recorded intent is returned and the
    // caller builds the screen from it.
    shadowOf(screen).clickMenuItem(R.id.action_import_mobile_free);
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(ImportFromMobileFreeActivity.class.getName(), intent.getComponent().getClassName());
    return intent;
  }

  @Test
  public void customersProductsDocumentsEventsAndSettingsComeOverFromTheFreeApp() {
    // Registers the fake provider before any give call, since those inserts go through its
    // authority.
    Robolectric.setupContentProvider(MobileFreeProvider.class, MobileFreeProvider.AUTHORITY);
    // Source customer ids 5 and 6 are referred to below in crossed order, so the result shows
    // whether references follow the new local ids.
    give("customers", "_id", 5, "cust_name", "Ann", "cust_xml", "<Customer><CustomerName>Ann</CustomerName><CustomerCode>A1</CustomerCode></Customer>");
    give("customers", "_id", 6, "cust_name", "Bob", "cust_xml", "<Customer><CustomerName>Bob</CustomerName><CustomerCode>B1</CustomerCode></Customer>");
    give("products", "_id", 10, "prod_name", "Tea", "prod_xml", "<Item><ItemName>Tea</ItemName></Item>");
    give("products", "_id", 11, "prod_name", "Milk", "prod_xml", "<Item><ItemName>Milk</ItemName></Item>");
    give("documents", "_id", 20, "doc_id", "FV/7", "doc_type", 3, "doc_cust_id", 6, "doc_xml", "<Document/>");
    give("documents", "_id", 21, "doc_id", "PA/1", "doc_type", 1, "doc_cust_id", 5, "doc_xml", "<Document/>");
    // FV/7 (source id 20) gets Milk (11) and then Tea (10).
    give("items", "_id", 1, "item_doc_id", 20, "item_store_id", 11, "item_XML", "<DocumentItem>milk</DocumentItem>");
    give("items", "_id", 2, "item_doc_id", 20, "item_store_id", 10, "item_XML", "<DocumentItem>tea</DocumentItem>");
    // Points at source document 99, which does not exist, and the checks below expect only two
    // imported items.
    give("items", "_id", 3, "item_doc_id", 99, "item_store_id", 10, "item_XML", "<DocumentItem>orphan</DocumentItem>");
    give("task_events", "event_uuid", "u1", "event_cust_id", 5, "event_cust_name", "Ann", "event_type", 0, "event_notes", "visit");
    give("task_events", "event_uuid", "u2", "event_cust_id", 6, "event_cust_name", "Bob", "event_type", 1, "event_notes", "call");
    // The calculation mode "NE" is expected to come back as the boolean priceCalcTypeParam, with
    // its own key absent.
    give("settings", "setting_key", key(R.string.db_document_calc_mode_key), "setting_value", "NE");
    give("settings", "setting_key", key(R.string.interface_system_key), "setting_value", "1");
    give("settings", "setting_key", key(R.string.doc_merge_item_key), "setting_value", "true");
    give("settings", "setting_key", key(R.string.seller_name_key), "setting_value", "Shop & Co");
    // The customer id setting is given here so the test can check that it is not copied.
    give("settings", "setting_key", key(R.string.db_customerID_key), "setting_value", "44");

    startMain();
    // refused without the free app's permission
    shadowOf(app).denyPermissions(DataStreamingSettings.PERMISSION_MOBILE_FREE);
    // a screen finished in onCreate is not started
    assertTrue(Robolectric.buildActivity(ImportFromMobileFreeActivity.class, pressMenu()).create().get().isFinishing());
    // The refusal must be reported by this toast.
    assertEquals(app.getString(R.string.app_mh_no_permission), ShadowToast.getTextOfLatestToast());
    shadowOf(app).grantPermissions(DataStreamingSettings.PERMISSION_MOBILE_FREE);

    // The customer list checked below holds only Ann and Bob, so this local row is expected to be
    // gone after the import.
    ContentValues old = new ContentValues();
    old.put("cust_name", "Local");
    app.getContentResolver().insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, old);
    ActivityController<ImportFromMobileFreeActivity> screen = Robolectric.buildActivity(ImportFromMobileFreeActivity.class, pressMenu()).setup();
    screen.get().findViewById(R.id.import_mobile_free_start).performClick();
    // The import is over once the screen finishes itself.
    waitFor(screen.get()::isFinishing);
    screen.pause().stop().destroy();
    assertEquals(app.getString(R.string.import_action_done_message), ShadowToast.getTextOfLatestToast());

    // Local ids are read back instead of assumed, because the import assigns new ones.
    List<String> customerIds = column(DatabaseContentProvider.TABLE_CUSTOMER_URI, "_id");
    assertEquals(List.of("Ann", "Bob"), column(DatabaseContentProvider.TABLE_CUSTOMER_URI, "cust_name"));
    assertEquals(List.of("A1", "B1"), column(DatabaseContentProvider.TABLE_CUSTOMER_URI, "cust_ext_ident"));
    List<String> productIds = column(DatabaseContentProvider.TABLE_PRODUCT_URI, "_id");
    assertEquals(List.of("Tea", "Milk"), column(DatabaseContentProvider.TABLE_PRODUCT_URI, "prod_name"));
    assertEquals(List.of("FV/7", "PA/1"), column(DatabaseContentProvider.TABLE_DOCUMENT_URI, "doc_id"));
    // FV/7 pointed at source customer 6 (Bob) and PA/1 at 5 (Ann), so the expected order is Bob's
    // new id, then Ann's.
    assertEquals(List.of(customerIds.get(1), customerIds.get(0)), column(DatabaseContentProvider.TABLE_DOCUMENT_URI, "doc_cust_id"));
    String fv7 = column(DatabaseContentProvider.TABLE_DOCUMENT_URI, "_id").get(0);
    // Both kept items point at FV/7's new id, and the orphan is not among them.
    assertEquals(List.of(fv7, fv7), column(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_doc_id"));
    // Item 1 had product 11 (Milk), which is productIds[1], and item 2 had 10 (Tea), which is
    // productIds[0].
    assertEquals(List.of(productIds.get(1), productIds.get(0)), column(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_store_id"));
    assertEquals(List.of("visit", "call"), column(DatabaseContentProvider.TABLE_EVENT_URI, "event_notes"));
    assertEquals(List.of(customerIds.get(0), customerIds.get(1)), column(DatabaseContentProvider.TABLE_EVENT_URI, "event_cust_id"));

    // The settings arrive as text but are read back typed: "1" as an int and "true" as a boolean.
    assertTrue(prefs().getBoolean(key(R.string.priceCalcTypeParam_key), false));
    assertEquals(1, prefs().getInt(key(R.string.interface_system_key), 0));
    assertTrue(prefs().getBoolean(key(R.string.doc_merge_item_key), false));
    assertEquals("Shop & Co", prefs().getString(key(R.string.seller_name_key), null));
    assertFalse(prefs().contains(key(R.string.db_customerID_key)));
    assertFalse(prefs().contains(key(R.string.db_document_calc_mode_key)));
  }
}
