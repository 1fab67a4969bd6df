/*
 * Robolectric tests that drive the products screen and its product form through the UI, then check
 * both what the list shows and what the products table holds. Each test calls startMain() first,
 * seeds products through product(), and opens the list from the dashboard. openStore() waits until
 * the list has the expected number of rows, because the rows are filled in only after the screen
 * opens. list() lays out the ListView so that its row views exist. shown(), popup() and type()
 * then act on those row views and fields as a user would. products() reads the stored columns back
 * through the content provider, ordered by _id.
 */
package pl.com.rennemex.android.mobile.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocEditActivity;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.android.vision.camera.Cameras;

/** The products module from the dashboard: list, search, scan, add, edit, preview, delete, web page. */
public class StoreListTest extends AppTestBase {

  /** A product as an import stores it: VAT 8%, net 10, the given fiscal name and gross price. */
  private void product(String name, String barCodes, String extId, String fiscal, String gross) {
    ProductModel p = new ProductModel(null);
    p.setName(name);
    p.setBarCodes(barCodes);
    p.setExtId(extId);
    p.setUnitMeasure("kg");
    p.setVatName("8%");
    p.setVatRate("8");
    p.setVatFiscalName(fiscal);
    p.setNetPrice("10");
    p.setGrossPrice(gross);
    Product.download(app, p);
  }

  private StoreListActivity openStore(int rows) {
    // Pear is stored before apple, so Pear gets _id 1 and apple _id 2, while the list shows apple
    // first: later assertions depend on both orders.
    product("Pear", "222", "", "G", "10.81");
    product("apple", "111", "P-1", "B", "10.80");
    // rows counts every product in the table, including any a test seeded before this call. For
    // example, the banana test passes 3.
    StoreListActivity store = openFromDashboard(R.id.btn_store_dictionary, StoreListActivity.class);
    waitFor(() -> list(store).getAdapter().getCount() == rows);
    return store;
  }

  private static ListView list(Activity store) {
    // A fixed 1000x4000 layout makes the ListView build a child view for each row, so
    // getChildAt(i) matches adapter position i for the few rows these tests use. Without a layout
    // there are no children, and getChildCount() is 0.
    ListView list = store.findViewById(android.R.id.list);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 4000);
    return list;
  }

  /** The names the list shows, in its order. */
  private static String shown(Activity store) {
    // Joins the first text line of each row view with single spaces. trim() drops the trailing
    // space, and an empty list gives "".
    StringBuilder rows = new StringBuilder();
    ListView list = list(store);
    for (int i = 0; i < list.getChildCount(); i++)
      rows.append(((TextView) list.getChildAt(i).findViewById(R.id.store_list_line_1)).getText()).append(" ");
    return rows.toString().trim();
  }

  /** Long-presses a row and picks an entry of its popup menu. */
  private static PopupMenu popup(Activity store, int row, int itemId) {
    list(store).getChildAt(row).performLongClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // An itemId of 0 only opens the menu, so a test can inspect its items without picking one.
    if (itemId != 0)
      shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    // Lets the action started by the menu item run before the caller checks its effects.
    idle();
    return popup;
  }

  /** Opens the screen, then recreates it as a rotation does. */
  private static <T extends Activity> T rotated(Class<T> screen, Intent intent) {
    // setup() runs the screen up to resumed, and recreate() rebuilds it from its saved state. The
    // caller must use the returned instance, not the one from before the recreation.
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    idle();
    controller.recreate();
    idle();
    return controller.get();
  }

  private static void type(Activity screen, int id, String text) {
    EditText field = screen.findViewById(id);
    // Focus is taken before the text is set, so typing into a second field moves focus away from
    // the first. The tests rely on that focus change to trigger recomputation, for example of the
    // gross price after the net price is typed.
    field.requestFocus();
    field.setText(text);
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  /** Columns of the products table, one row a line, in row order. */
  private String products(String columns) {
    StringBuilder rows = new StringBuilder();
    // columns is split on commas, so it must contain no spaces. Rows come back sorted by _id.
    try (Cursor c = app.getContentResolver().query(DatabaseContentProvider.TABLE_PRODUCT_URI,
        columns.split(","), null, null, "_id")) {
      while (c.moveToNext()) {
        for (int i = 0; i < c.getColumnCount(); i++)
          rows.append(i == 0 ? "" : " ").append(c.getString(i));
        rows.append("\n");
      }
    }
    return rows.toString();
  }

  private static String dialogText() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
  }

  private static SearchView search(Activity store) {
    // The search item is expanded before its SearchView is read, as a tap on it would do. Calling
    // this again on an open screen also reads back the current query.
    shadowOf(store).getOptionsMenu().findItem(R.id.btn_search).expandActionView();
    return (SearchView) shadowOf(store).getOptionsMenu().findItem(R.id.btn_search).getActionView();
  }

  @Test
  public void listIsOrderedByNameAndFiltersAsOneTypes() {
    startMain();
    // banana is stored before openStore adds Pear and apple, which gives three rows. The order
    // "apple banana Pear" shows that sorting ignores case.
    product("banana", "333", "", "B", "10.80");
    StoreListActivity store = openStore(3);
    assertEquals("apple banana Pear", shown(store));
    View pear = list(store).getChildAt(2);
    // Pear's second and third lines: the barcode, then the units label, the net price 10 with two
    // decimals, the VAT name and the gross price as imported.
    assertEquals("222 " + key(R.string.no_units) + ": 10.00 (8%) 10.81",
        ((TextView) pear.findViewById(R.id.store_list_line_2)).getText() + " "
        + ((TextView) pear.findViewById(R.id.store_list_line_3)).getText());

    SearchView search = search(store);
    // "EAR" matches Pear regardless of case, and "111" then matches apple by its barcode rather
    // than its name.
    search.setQuery("EAR", false);
    waitFor(() -> list(store).getAdapter().getCount() == 1);
    assertEquals("Pear", shown(store));
    search.setQuery("111", false);
    waitFor(() -> "apple".equals(shown(store)));
    // a text no product has: nothing is listed and the empty text says so
    search.setQuery("kiwi", false);
    waitFor(() -> list(store).getAdapter().getCount() == 0);
    assertEquals(key(R.string.storelist_empty), text(store, android.R.id.empty));
  }

  @Test
  public void withTheSubmitSettingOnlySubmitFilters() {
    startMain();
    prefs().edit().putBoolean(key(R.string.doc_stocktaking_search_button_key), true).apply();
    StoreListActivity store = openStore(2);
    SearchView search = search(store);
    // With the submit setting on, typing alone leaves both rows, even after idle(). Only the query
    // submitted with true filters the list.
    search.setQuery("pe", false);
    idle();
    assertEquals("apple Pear", shown(store));
    search.setQuery("pe", true);
    waitFor(() -> "Pear".equals(shown(store)));
  }

  @Test
  public void aScannedBarcodeGoesIntoTheSearch() {
    startMain();
    StoreListActivity noCamera = openStore(2);
    // Without a camera feature on the device, the scan item is hidden.
    assertFalse(shadowOf(noCamera).getOptionsMenu().findItem(R.id.btn_scan).isVisible());

    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    // A new screen is opened after the feature is set, so its options menu is built with a camera
    // present.
    StoreListActivity store = openFromDashboard(R.id.btn_store_dictionary, StoreListActivity.class);
    waitFor(() -> list(store).getAdapter().getCount() == 2);
    assertTrue(shadowOf(store).getOptionsMenu().findItem(R.id.btn_scan).isVisible());
    // the camera sees nothing and the user goes back: no barcode, the list stays whole
    scan(store, null);
    assertEquals(key(R.string.scan_failed), ShadowToast.getTextOfLatestToast());
    assertEquals("apple Pear", shown(store));

    scan(store, "222");
    waitFor(() -> "Pear".equals(shown(store)));
    assertEquals("222", search(store).getQuery().toString());
  }

  private void scan(StoreListActivity store, String code) {
    shadowOf(store).clickMenuItem(R.id.btn_scan);
    Intent capture = shadowOf(store).getNextStartedActivityForResult().intent;
    assertEquals(BarcodeCaptureActivity.class.getName(), capture.getComponent().getClassName());
    // The code is set before the capture screen is built from the intent the store screen started.
    Cameras.show(code);
    BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
    // A null code stands for the user leaving the camera screen: it finishes without a barcode.
    if (code == null)
      camera.finish();
    // Passes the camera screen's result code and intent back to the store screen, as the system
    // does for startActivityForResult.
    shadowOf(store).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    idle();
  }

  @Test
  public void addsAProductAfterRefusingBadInput() {
    startMain();
    StoreListActivity store = openStore(2);
    shadowOf(store).clickMenuItem(R.id.btn_store_item_insert);
    StoreItemActivity form = start(StoreItemActivity.class, shadowOf(store).getNextStartedActivity());
    // a new product starts with the first VAT name's rate and fiscal name
    assertEquals("23,00", text(form, R.id.store_vat_rate_id));
    assertEquals("A", text(form, R.id.store_vat_fiscal_id));

    // no name and an external id another product has: refused, each with its message
    type(form, R.id.store_ext_id, "P-1");
    // Both errors come in one dialog: the empty name and the external id P-1 that apple already
    // has. The form stays open.
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertTrue(dialogText().contains(key(R.string.store_name_empty_error)));
    assertTrue(dialogText().contains(key(R.string.store_ext_id_error)));
    assertFalse(form.isFinishing());

    type(form, R.id.store_name_id, "Cherry");
    type(form, R.id.store_ext_id, "C-7");
    type(form, R.id.store_net_price_id, "20");
    // leaving the net price recomputes the gross one
    type(form, R.id.store_barCodes_id, "444|555");
    // Net 20 at the 23% rate: 20 × 1.23 = 24.60, shown as "24,60". The gross is recomputed when
    // typing the barcodes moves focus off the net price.
    assertEquals("24,60", text(form, R.id.store_gross_price_id));
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertTrue(form.isFinishing());
    waitFor(() -> products("prod_name").contains("Cherry"));
    // The bar code column holds the external id first, then each barcode from the "|"-separated
    // input, with a "|" on both ends: "|C-7|444|555|". Cherry is the third row, with _id 3.
    assertTrue(products("_id,prod_name,prod_ext_ident,prod_bar_code").endsWith("3 Cherry C-7 |C-7|444|555|\n"));
    // Row index 2 of the _id-ordered table is Cherry.
    ProductModel saved = new ProductModel(products("prod_xml").split("\n")[2]);
    assertEquals("3 23.00 A 20.00 24.60", saved.getId() + " " + saved.getVatRate() + " "
        + saved.getVatFiscalName() + " " + saved.getNetPrice() + " " + saved.getGrossPrice());
    waitFor(() -> "apple Cherry Pear".equals(shown(store)));
  }

  @Test
  public void rulesRefuseEmptyRateAndPrices() {
    startMain();
    StoreListActivity store = openStore(2);
    shadowOf(store).clickMenuItem(R.id.btn_store_item_insert);
    StoreItemActivity form = start(StoreItemActivity.class, shadowOf(store).getNextStartedActivity());
    type(form, R.id.store_name_id, "Plum");
    // the rate shown with a comma takes an edit of its decimals
    EditText rate = form.findViewById(R.id.store_vat_rate_id);
    // Replaces the last character of "23,00", the second decimal, with 5.
    rate.getText().replace(4, 5, "5");
    assertEquals("23,05", rate.getText().toString());
    // a field left empty while it still has the focus (leaving it fills in 0,00)
    type(form, R.id.store_vat_rate_id, "");
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertEquals(key(R.string.store_vat_rate_error), dialogText());
    // Typing into the net price takes the focus off the rate, which fills in 0,00. After that the
    // only error left is the empty price.
    type(form, R.id.store_net_price_id, "");
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertEquals(key(R.string.store_price_error), dialogText());
    assertFalse(form.isFinishing());
    // Still only the two seeded products: nothing was saved.
    assertEquals(2, products("_id").split("\n").length);
  }

  @Test
  public void editsAProductKeepingWhatWasLoaded() {
    startMain();
    StoreListActivity store = openStore(2);
    // Pear: VAT 8% with the fiscal name G and a gross price of 10.81 from the import
    popup(store, 1, R.id.btn_store_item_edit);
    // the form is recreated (a rotation) before the edit: the save still updates Pear
    StoreItemActivity form = rotated(StoreItemActivity.class, shadowOf(store).getNextStartedActivity());
    // Imported values are shown as stored ("8", "10.81" with a dot), not in the form's comma
    // format, and they survive the recreation.
    assertEquals("G 8 10.81", text(form, R.id.store_vat_fiscal_id) + " "
        + text(form, R.id.store_vat_rate_id) + " " + text(form, R.id.store_gross_price_id));

    type(form, R.id.store_name_id, "Pear Conference");
    type(form, R.id.store_gross_price_id, "21.6");
    type(form, R.id.store_notes_id, "sweet");
    // leaving the gross price recomputes the net one
    assertEquals("20,00", text(form, R.id.store_net_price_id));
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    waitFor(() -> products("prod_name").contains("Pear Conference"));
    // The edit updates row 1 in place, including its upper-case name column, and adds no row.
    assertEquals("1 Pear Conference PEAR CONFERENCE\n2 apple APPLE\n", products("_id,prod_name,prod_name_upper"));
    ProductModel saved = new ProductModel(products("prod_xml").split("\n")[0]);
    assertEquals("1 G 8 20.00 21.60 sweet 222", saved.getId() + " " + saved.getVatFiscalName() + " "
        + saved.getVatRate() + " " + saved.getNetPrice() + " " + saved.getGrossPrice() + " " + saved.getNotes()
        + " " + saved.getBarCodes());

    // apple has an external id: it is fixed, and its own id does not count as taken
    popup(store, 0, R.id.btn_store_item_edit);
    StoreItemActivity apple = start(StoreItemActivity.class, shadowOf(store).getNextStartedActivity());
    assertEquals(View.GONE, apple.findViewById(R.id.store_ext_id).getVisibility());
    // picking another VAT name takes its rate and fiscal name and recomputes the gross price
    ((Spinner) apple.findViewById(R.id.store_vatName_spinner_id)).setSelection(0, false);
    idle();
    assertEquals("A 23,00 12,30", text(apple, R.id.store_vat_fiscal_id) + " "
        + text(apple, R.id.store_vat_rate_id) + " " + text(apple, R.id.store_gross_price_id));
    type(apple, R.id.store_symbol_id, "AP");
    shadowOf(apple).clickMenuItem(R.id.btn_store_item_amend_ok);
    // The symbol AP goes into the bar code column after the fixed external id and before the
    // barcode 111.
    waitFor(() -> products("prod_bar_code").contains("|P-1|AP|111|"));
    assertEquals("23%", new ProductModel(products("prod_xml").split("\n")[1]).getVatName());
  }

  @Test
  public void previewsAProduct() {
    startMain();
    StoreListActivity store = openStore(2);
    popup(store, 1, R.id.btn_store_item_preview);
    StoreItemActivity preview = start(StoreItemActivity.class, shadowOf(store).getNextStartedActivity());
    // The preview shows Pear's imported values, including the unit kg set by product().
    assertEquals("Pear 10.81 G 222 kg", text(preview, R.id.dialog_title_product_id) + " "
        + text(preview, R.id.store_gross_price_preview_id) + " " + text(preview, R.id.store_vat_fiscal_preview_id)
        + " " + text(preview, R.id.store_barCodes_preview_id) + " " + text(preview, R.id.store_unitMeasure_preview_id));
  }

  @Test
  public void deletesAProductOnlyAfterConfirmation() {
    startMain();
    StoreListActivity store = openStore(2);
    popup(store, 1, R.id.btn_store_item_delete);
    AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // The confirmation asks about the product by its name only.
    assertEquals("Pear", shadowOf(confirm).getMessage().toString());
    // The negative button leaves both rows.
    confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertEquals("apple Pear", shown(store));

    popup(store, 1, R.id.btn_store_item_delete);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> "apple".equals(shown(store)));
    // After confirmation the row is gone from the table, not only from the list.
    assertEquals("apple\n", products("prod_name"));
  }

  @Test
  public void aRowImageOpensTheStoreWebPage() {
    startMain();
    StoreListActivity store = openStore(2);
    // no address set: nothing opens
    list(store).getChildAt(0).findViewById(R.id.store_list_item_preview).performClick();
    // With no web address set, tapping the row image starts no activity.
    assertNull(shadowOf(store).getNextStartedActivity());

    prefs().edit().putString(key(R.string.main_store_web_key), "shop.example/offer").apply();
    list(store).getChildAt(0).findViewById(R.id.store_list_item_preview).performClick();
    Intent web = shadowOf(store).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, web.getAction());
    assertEquals("http://shop.example/offer", web.getDataString());
  }

  @Test
  @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
  public void secondPaneShowsAddsAndEditsProducts() {
    startMain();
    StoreListActivity store = openStore(2);
    // With this large landscape configuration, a detail pane sits beside the list, showing its
    // empty view until a product is chosen.
    assertEquals(View.VISIBLE, store.findViewById(R.id.storelist_detail).findViewById(android.R.id.empty).getVisibility());
    list(store).performItemClick(list(store).getChildAt(1), 1, 0);
    idle();
    assertEquals("Pear", text(store, R.id.dialog_title_product_id));
    // The row menu hides preview here, since clicking the row already shows the product in the
    // pane.
    assertFalse(popup(store, 1, 0).getMenu().findItem(R.id.btn_store_item_preview).isVisible());

    shadowOf(store).clickMenuItem(R.id.btn_store_item_insert);
    idle();
    // Adding a product opens its form in the pane rather than starting another activity.
    assertNull(shadowOf(store).getNextStartedActivity());
    type(store, R.id.store_name_id, "Cherry");
    type(store, R.id.store_net_price_id, "5");
    // Net 5 and gross 6.15 agree at 23%: 5 × 1.23 = 6.15.
    type(store, R.id.store_gross_price_id, "6.15");
    shadowOf(store).clickMenuItem(R.id.btn_store_item_amend_ok);
    idle();
    assertEquals("Cherry", text(store, R.id.dialog_title_product_id));
    waitFor(() -> "apple Cherry Pear".equals(shown(store)));

    // Row 2 is Pear in the list order apple, Cherry, Pear.
    popup(store, 2, R.id.btn_store_item_edit);
    assertEquals("Pear", text(store, R.id.store_name_id));
    type(store, R.id.store_name_id, "Pear Williams");
    shadowOf(store).clickMenuItem(R.id.btn_store_item_amend_ok);
    waitFor(() -> "apple Cherry Pear Williams".equals(shown(store)));
    // In _id order the renamed Pear is still row 1, followed by apple and then Cherry.
    assertEquals("Pear Williams\napple\nCherry\n", products("prod_name"));
  }

  @Test
  @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
  public void secondPaneKeepsTheChosenProductOnARotation() {
    startMain();
    product("Pear", "222", "", "G", "10.81");
    // A controller is kept here, rather than using openFromDashboard, so that the same screen can
    // be recreated after a row is chosen.
    ActivityController<StoreListActivity> store = Robolectric.buildActivity(StoreListActivity.class,
        pressDashboard(R.id.btn_store_dictionary)).setup();
    waitFor(() -> list(store.get()).getAdapter().getCount() == 1);
    list(store.get()).performItemClick(list(store.get()).getChildAt(0), 0, 0);
    idle();
    store.recreate();
    idle();
    assertEquals("Pear", text(store.get(), R.id.dialog_title_product_id));
  }

  @Test
  public void aNewProductFromADocumentBecomesItsItem() {
    startMain();
    product("Pear", "222", "", "G", "10.81");
    DocListActivity docs = openFromDashboard(R.id.btn_documents, DocListActivity.class);
    shadowOf(docs).clickMenuItem(R.id.btn_document_insert);
    // Picks the first entry of the new-document dialog. The editor is then started for a result,
    // possibly after a delay, hence the wait.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    waitFor(() -> shadowOf(docs).peekNextStartedActivityForResult() != null);
    DocEditActivity editor = start(DocEditActivity.class, shadowOf(docs).getNextStartedActivityForResult().intent);
    // The id of the document being edited, checked later against the new item row.
    long docId = DocSettings.getDocRecID(app);
    assertTrue(docId > 0);

    shadowOf(editor).clickMenuItem(R.id.btn_document_new_product);
    // recreated (a rotation): still the document's form
    StoreItemActivity form = rotated(StoreItemActivity.class, shadowOf(editor).getNextStartedActivity());
    // Opened from a document, the form carries the document dictionary title, even after
    // recreation.
    assertEquals(key(R.string.document_dictionary), form.getTitle().toString());
    // no name: refused, nothing saved
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertEquals(key(R.string.store_name_empty_error), dialogText());
    type(form, R.id.store_name_id, "Cherry");
    type(form, R.id.store_net_price_id, "20");
    type(form, R.id.store_barCodes_id, "444");
    shadowOf(form).clickMenuItem(R.id.btn_store_item_amend_ok);
    assertTrue(form.isFinishing());
    waitFor(() -> products("prod_name").contains("Cherry"));
    // The new product gets _id 2, after Pear.
    assertEquals("1 Pear\n2 Cherry\n", products("_id,prod_name"));
    try (Cursor item = app.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, null, null, null)) {
      assertEquals(1, item.getCount());
      item.moveToFirst();
      assertEquals(docId, item.getLong(item.getColumnIndex("item_doc_id")));
      // The single document item belongs to the open document and points at the new product's _id.
      assertEquals(2, item.getLong(item.getColumnIndex("item_store_id")));
      DocumentItemClass saved = new DocumentItemClass(item.getString(item.getColumnIndex("item_XML")));
      // The item copies the product: id 2, its name, the barcode as extra barcode, 1 unit, net
      // 20.00 and gross 20 × 1.23 = 24.60.
      assertEquals("2 Cherry 444 1 20.00 24.60", saved.getItemId() + " " + saved.getItemName() + " "
          + saved.getItemExtraBarcode() + " " + saved.getItemUnits() + " " + saved.getItemPriceNet() + " "
          + saved.getItemPriceGross());
    }
  }
}
