/*
 * Robolectric tests of the documents list opened from the dashboard. Each test seeds documents,
 * items, customers and products through the DocTestBase helpers, then opens the list and works
 * through its rows, long-press popups, action bar search, type picker and editors. It then checks
 * the stored document and item columns and the per-type next numbers. The list and editors load
 * and write off the main thread, so the tests poll with waitRows and waitFor instead of asserting
 * right away. The inherited list screen is the target of search, longPress, dialog and
 * started-activity checks.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.Authorization;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.android.mobile.models.Document.DgcsDocType;
import pl.com.rennemex.android.mobile.models.DocumentClass;

/** The documents list from the dashboard: its rows, new documents, cancel, edit, delete and the row actions. */
public class DocListTest extends DocTestBase {
  /**
   * Used with Document.getDocNextNo to read the next VAT invoice number after creating, cancelling
   * or deleting invoices.
   */
  private static final DgcsDocType INVOICE = DgcsDocType.docTypeVatInvoice;

  /**
   * The wide landscape tablet qualifier gives the list the second pane with
   * DocItemsPreviewFragment, which the item clicks below fill.
   */
  @Test
  @Config(qualifiers = "sw600dp-w1024dp-h768dp-land")
  public void listsDocumentsNotYetExportedSearchesTheirIdsFiltersImportedAndShowsTheItems() {
    startMain();
    long local = document(3, 1, "FV/1", -1, "Milk", "Bread");
    update(local, "doc_modified", "2026-01-02 10:00:00");
    // FV/2 was exported after its last change, so it stays off the list; changed was modified
    // after its export, so it stays on it.
    update(document(3, 2, "FV/2", -1), "doc_modified", "2026-01-02 10:00:00", "doc_exported", "2026-01-03 10:00:00");
    long changed = document(1998, 5, "PRO/5", -1);
    update(changed, "doc_modified", "2026-01-04 10:00:00", "doc_exported", "2026-01-03 10:00:00");
    long imported = document(456, 9, "WZ/9", -1);
    update(imported, "doc_modified", "2026-01-05 10:00:00", "doc_imported", "2026-01-05 09:00:00");
    // Forty items give the stocktaking document more item rows than the pane shows, so the scroll
    // below leaves recycled row views behind.
    String[] salt = new String[40];
    Arrays.fill(salt, "Salt");
    long stocktaking = document(500, 3, "INW/3", -1, salt);
    update(stocktaking, "doc_modified", "2026-01-01 10:00:00");
    openList();
    ListView rows = rows();
    waitRows(rows, 4);
    // Rows come newest doc_modified first: imported 01-05, changed 01-04, local 01-02, stocktaking
    // 01-01.
    assertEquals(Arrays.asList(imported, changed, local, stocktaking), Arrays.asList(rows.getItemIdAtPosition(0),
        rows.getItemIdAtPosition(1), rows.getItemIdAtPosition(2), rows.getItemIdAtPosition(3)));

    rows.performItemClick(rows.getChildAt(3), 3, stocktaking); // the second pane shows its items
    ListView pane = ((DocItemsPreviewFragment) list.getSupportFragmentManager().findFragmentById(R.id.docItemsFragment)).getListView();
    waitFor(() -> pane.getChildCount() > 0);
    // A stocktaking item row hides its third line; the invoice rows shown next must make it
    // visible again on the reused views.
    assertEquals(View.GONE, pane.getChildAt(0).findViewById(R.id.document_items_line_3).getVisibility());
    pane.setSelection(39); // scrolled down: its first rows are kept for reuse
    idle();
    rows.performItemClick(rows.getChildAt(2), 2, local);
    waitFor(() -> pane.getChildCount() == 2);
    assertEquals("Milk", ((TextView) pane.getChildAt(0).findViewById(R.id.document_items_line_1)).getText().toString());
    assertEquals(View.VISIBLE, pane.getChildAt(0).findViewById(R.id.document_items_line_3).getVisibility());

    // Only FV/1 among the listed ids holds "fv", so one row is left; "xyz" matches none; an empty
    // query brings back all four.
    search(list).setQuery("fv", false);
    waitRows(rows, 1);
    assertEquals(local, rows.getItemIdAtPosition(0));
    search(list).setQuery("xyz", false);
    waitRows(rows, 0);
    search(list).setQuery("", false);
    waitRows(rows, 4);
    // The import action narrows the list to documents with doc_imported set, which here is only
    // the WZ/9 row.
    shadowOf(list).clickMenuItem(R.id.btn_document_import);
    waitRows(rows, 1);
    assertEquals(imported, rows.getItemIdAtPosition(0));
    assertFalse(longPress(0).getMenu().findItem(R.id.btn_document_edit).isVisible()); // imported: not edited here
  }

  @Test
  public void eachTypeTakesTheNextNumberOfItsTypeAndYearAndAnIdFromItsPrefixAndTemplate() {
    // yy is the last two digits of the year. id is the default "number/month/year" form, with
    // Calendar.MONTH shifted by one because it counts from zero, for example "1/03/2026" in March
    // 2026.
    int year = Calendar.getInstance().get(Calendar.YEAR);
    String yy = Integer.toString(year).substring(2);
    String id = String.format(Locale.US, "1/%02d/%d", Calendar.getInstance().get(Calendar.MONTH) + 1, year);
    startMain();
    // The VAT invoice gets a prefix, a template and a next number of 7. The proforma's stored year
    // is last year, so its next number of 12 is dropped and numbering restarts at 1.
    prefs().edit().putString(key(R.string.doc_vat_invoice_id_prefix_key), "F")
        .putString(key(R.string.doc_vat_invoice_id_template_key), "FV/[NR]/[YY]")
        .putString(key(R.string.doc_vat_invoice_next_no_key), "7") // as set in the settings
        .putString(key(R.string.doc_proforma_next_no_key), "12").putInt(key(R.string.doc_proforma_year_key), year - 1).apply();
    openList();
    // Picker entries 0 to 4 give types 3, 1998, 1, 500 and 456; only the invoice uses its
    // template, and entry 3 opens the stocktaking editor.
    String[] expected = {"3 7 FV/7/" + yy, "1998 1 " + id, "1 1 " + id, "500 1 " + id, "456 1 " + id};
    for (int which = 0; which < 5; which++) {
      pickType(which);
      assertEquals((which == 3 ? DocEditStocktakingActivity.class : DocEditActivity.class).getName(),
          waitEditor().intent.getComponent().getClassName());
      // The editor is told which record to open through DocSettings, so the new row's type, number
      // and id are read from that record.
      long doc = DocSettings.getDocRecID(app);
      assertEquals(expected[which], doc(doc, "doc_type") + " " + doc(doc, "doc_number") + " " + doc(doc, "doc_id"));
    }
    DocEditActivity ed = newDocument(0);
    // The action bar title joins the prefix "F" and the id; the second invoice takes number 8,
    // after the 7 used in the loop.
    assertEquals("F FV/8/" + yy, ((TextView) ed.findViewById(R.id.action_bar_title_id)).getText().toString());
    // The one proforma made in the loop took number 1, so the proforma counter now stands at 2.
    assertEquals(2, Document.getDocNextNo(app, DgcsDocType.docTypeProforma));

    Authorization.setPermission(app, "0"); // sales documents only: a goods receipt is refused
    pickType(4);
    String message = ((TextView) dialog().findViewById(R.id.auth_message_id)).getText().toString();
    assertTrue(message.contains(app.getString(pl.com.rennemex.dgcs.R.string.maas_app_name_0_1)));
    assertNull(shadowOf(list).peekNextStartedActivityForResult());
    // Five documents from the loop plus the invoice from newDocument; the refused goods receipt
    // adds no row.
    assertEquals(6, column("documents", "_id", null, null).size());
  }

  @Test
  public void cancellingANewDocumentDropsItsRowAndItemsAndStepsTheNumberBack() {
    startMain();
    product(1, "Bread", "BRD", "10", "12.30", "|5902|");
    product(2, "Milk", "MLK", "100", "123", "|5901|");
    // With the item edit request turned off, a long click on a source row adds the product at
    // once, without a quantity dialog.
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), false).apply();
    openList();
    DocEditActivity ed = newDocument(0);
    long id = DocSettings.getDocRecID(app);
    ListView source = ed.findViewById(R.id.doc_source_list_id);
    waitRows(source, 2);
    longClick(source, 0);
    longClick(source, 1);
    waitFor(() -> items(id, "_id").size() == 2);
    // The new invoice took number 1, so the next number has moved to 2 while the document is open.
    assertEquals(2, Document.getDocNextNo(app, INVOICE));

    shadowOf(ed).clickMenuItem(R.id.btn_scan); // the items page's own action does not confirm the document
    pressBack(ed);
    returnToList(ed);
    // Backing out of a new, unconfirmed document deletes its row and both item rows and gives
    // number 1 back to the counter.
    waitFor(() -> doc(id, "_id") == null);
    assertTrue(items(id, "_id").isEmpty());
    assertEquals(1, Document.getDocNextNo(app, INVOICE));
  }

  @Test
  public void cancellingAnEditLeavesTheDocumentAsBefore() {
    startMain();
    long id = document(3, 1, "FV/1", customer("Kowalski", "1111111111", ""), "Milk", "Bread");
    // The document XML, item XML and item store ids are kept so the state after the cancelled edit
    // can be compared with them.
    String before = doc(id, "doc_xml");
    List<String> items = items(id, "item_XML");
    List<String> storeIds = items(id, "item_store_id");
    openList();
    choose(longPress(0), R.id.btn_document_edit);
    DocEditActivity ed = start(DocEditActivity.class, waitEditor().intent);
    ListView rows = ed.findViewById(R.id.doc_store_items_id);
    waitRows(rows, 2);
    // Long-pressing a stored item removes it from the editor, and the header date and notes are
    // then changed.
    longClick(rows, 0);
    waitRows(rows, 1);
    DocEditHeaderFragment header = page(ed, 1);
    ((EditText) header.getView().findViewById(R.id.doc_header_delivery_date_id)).setText("2027-03-01");
    ((EditText) header.getView().findViewById(R.id.doc_header_notes_id)).setText("changed");

    pressBack(ed);
    returnToList(ed);
    waitFor(() -> items(id, "item_XML").equals(items));
    assertEquals(storeIds, items(id, "item_store_id"));
    // The stored XML, parsed and written out again, must equal the XML from before the edit, so
    // none of the header changes were kept.
    assertEquals(before, new DocumentClass(app, doc(id, "doc_xml")).toXML(app, true, true));
  }

  @Test
  public void anEditedDocumentIsStoredUnderItsIdWithItsChangesAndACancelledEditKeepsItsItemsUnderTheirProducts() {
    startMain();
    long milk = DocJobs.product(app, "MLK", "Milk", "|5901|"); // imported: its XML came without an id
    ProductModel again = new ProductModel(""); // imported again, with the back office's ItemId
    again.setId("502");
    again.setExtId("MLK");
    again.setName("Milk");
    // The second import finds the product stored by the first one through its code MLK and returns
    // the same record id.
    assertEquals(milk, Product.download(app, again));
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), false).apply();
    long id = document(3, 1, "FV/1", customer("Kowalski", "1111111111", ""), "Salt");
    openList();
    choose(longPress(0), R.id.btn_document_edit);
    DocEditActivity ed = start(DocEditActivity.class, waitEditor().intent);
    ListView source = ed.findViewById(R.id.doc_source_list_id);
    waitRows(source, 1);
    longClick(source, 0);
    // The Salt line plus the Milk product picked from the source list make two item rows.
    waitFor(() -> items(id, "_id").size() == 2);
    DocEditHeaderFragment header = page(ed, 1);
    ((EditText) header.getView().findViewById(R.id.doc_header_issue_date_id)).setText("2027-02-10");
    ((EditText) header.getView().findViewById(R.id.doc_header_notes_id)).setText("Edited");

    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    returnToList(ed);
    waitFor(() -> doc(id, "doc_xml").contains("Edited"));
    DocumentClass stored = new DocumentClass(app, doc(id, "doc_xml"));
    // an existing document keeps its id when its date changes
    assertEquals("2027-02-10 FV/1 FV/1", stored.getDhDocumentDate() + " " + stored.getDhDocumentIdent() + " " + doc(id, "doc_id"));

    // Opening the edit again and backing out must leave Salt at store id "1" and Milk at its
    // product record id, not at the back office id 502.
    choose(longPress(0), R.id.btn_document_edit);
    ed = start(DocEditActivity.class, waitEditor().intent);
    pressBack(ed);
    returnToList(ed);
    waitFor(() -> items(id, "item_store_id").equals(List.of("1", Long.toString(milk))));
  }

  @Test
  public void aDocumentIsDeletedOnlyAfterTheConfirmation() {
    startMain();
    // With the counter at 3, the invoice numbered 2 holds the last number given out and the one
    // numbered 1 does not.
    prefs().edit().putString(key(R.string.doc_vat_invoice_next_no_key), "3").apply();
    long first = document(3, 1, "1/01/2026", -1, "Milk");
    long last = document(3, 2, "2/01/2026", -1, "Bread", "Salt");
    // The later modification puts the second invoice in row 0, so row 1 is the first invoice.
    update(last, "doc_modified", "2030-01-01 10:00:00");
    openList();
    choose(longPress(1), R.id.btn_document_delete);
    AlertDialog confirm = dialog();
    // The confirmation names the type and the id; the negative button leaves both documents in
    // place.
    assertEquals("INV 1/01/2026", shadowOf(confirm).getMessage().toString());
    click(confirm, AlertDialog.BUTTON_NEGATIVE);
    assertEquals(2, column("documents", "_id", null, null).size());
    choose(longPress(1), R.id.btn_document_delete);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    waitRows(rows(), 1);
    assertTrue(items(first, "_id").isEmpty());
    assertEquals(3, Document.getDocNextNo(app, INVOICE)); // not the last number: the count stays

    choose(longPress(0), R.id.btn_document_delete);
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    waitRows(rows(), 0);
    assertTrue(items(last, "_id").isEmpty());
    // Deleting the invoice that holds number 2, one below the counter, steps the counter back from
    // 3 to 2.
    assertEquals(2, Document.getDocNextNo(app, INVOICE));
  }

  @Test
  public void previewStartsThePreviewServiceOnTheSelectedDocument() {
    startMain();
    long id = document(1998, 3, "3/01/2026", -1, "Milk", "Bread");
    openList();
    // Services started earlier are cleared so that the next started service is the one from the
    // preview action.
    shadowOf(app).clearStartedServices();
    choose(longPress(0), R.id.btn_document_preview);
    assertEquals(DocPreviewIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertEquals(id, DocSettings.getDocRecID(app));
    // The preview service is given the chosen document through DocSettings: its record id and its
    // stored XML.
    assertEquals(doc(id, "doc_xml"), DocSettings.getDocXml(app));
  }

  @Test
  public void aProformaIsMailedAsPdfToTheSellersAddress() throws Exception {
    startMain();
    long customer = customer("Kowalski", "1111111111", "");
    document(3, 1, "1/01/2026", customer, "Salt");
    // The proforma is modified later, so it sits in row 0 and the invoice in row 1.
    update(document(1998, 4, "4/01/2026", customer, "Milk", "Bread"), "doc_modified", "2030-01-01 10:00:00");
    openList();
    assertFalse(longPress(1).getMenu().findItem(R.id.btn_document_email).isVisible()); // an invoice
    PopupMenu popup = longPress(0);
    assertTrue(popup.getMenu().findItem(R.id.btn_document_email).isVisible());
    choose(popup, R.id.btn_document_email);
    // With no seller address set, the mail action only shows a toast and starts no activity.
    assertEquals(app.getString(R.string.seller_email_missing), ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(list).getNextStartedActivity());

    prefs().edit().putString(key(R.string.seller_email_key), "sales@example.com").apply();
    choose(longPress(0), R.id.btn_document_email);
    // The started activity wraps the send intent in EXTRA_INTENT, and the wrapped intent carries
    // the address, the subject and the PDF.
    Intent mail = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertArrayEquals(new String[]{"sales@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("PRO 4/01/2026"));
    Uri pdf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("/external/dgcs.mobile.pdf", pdf.getPath());
    byte[] file = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), pdf.getLastPathSegment()).toPath());
    assertEquals("%PDF", new String(file, 0, 4, "US-ASCII"));
  }

  @Test
  public void exportOfOneDocumentRunsTheExportTaskUnlessAnImportedOneIsUnverified() {
    startMain();
    document(3, 1, "1/01/2026", -1, "Milk");
    // The imported document is modified later, so it is row 0 and the local invoice is row 1.
    update(document(456, 2, "2/01/2026", -1, "Bread"), "doc_imported", "2026-01-01 10:00:00", "doc_modified", "2030-01-01 10:00:00");
    openList();
    choose(longPress(0), R.id.btn_document_export);
    String unverified = app.getString(R.string.export_action_unverified_message);
    assertEquals(unverified, ShadowToast.getTextOfLatestToast());
    choose(longPress(1), R.id.btn_document_export);
    // the task's end comes back to the list as a broadcast, shown as a message
    waitFor(() -> !unverified.equals(ShadowToast.getTextOfLatestToast()));
  }
}
