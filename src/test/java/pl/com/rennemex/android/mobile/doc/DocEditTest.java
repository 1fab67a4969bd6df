/*
 * Tests the document editor against the app's database and preferences. Each test stores products,
 * customers or documents, opens a new document of a chosen type, works through its pages, then
 * checks the items and XML the editor stores. The helpers share the ed, source and rows fields
 * that open sets, so open must run first. stored and units read the items of the document that
 * DocSettings names as being edited, sorted by name, which is why expected strings list Bread
 * before Milk.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DialogFragmentDate;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.vision.camera.Cameras;

/** The document editor's pages (items, header, customer, history) and its save. */
public class DocEditTest extends DocTestBase {
  private DocEditActivity ed;
  private ListView source;
  private ListView rows;

  /** A new document of the picker's type, with the products a test made as its item source. */
  private void open(int which) {
    // Item editing is off, so a long press on a source row adds the item at once without the
    // amendment dialog. Tests turn it back on when they need the dialog.
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), false).apply();
    openList();
    ed = newDocument(which);
    source = ed.findViewById(R.id.doc_source_list_id);
    rows = ed.findViewById(R.id.doc_store_items_id);
    // The source list is ready once it shows one row per stored product, counted directly from the
    // products table.
    waitRows(source, column("products", "_id", null, null).size());
  }

  private void products() {
    product(1, "Bread", "BRD", "10", "12.30", "|5902|");
    product(2, "Milk", "MLK", "100", "123", "|5901|");
  }

  /** The edited document's items, by name. */
  private List<DocumentItemClass> stored() {
    List<DocumentItemClass> items = new ArrayList<>();
    // Each item row keeps its data as XML. Parsing it back checks what was stored rather than what
    // the screen shows.
    for (String xml : items(DocSettings.getDocRecID(app), "item_XML"))
      items.add(new DocumentItemClass(xml));
    items.sort((a, b) -> a.getItemName().compareTo(b.getItemName()));
    return items;
  }

  /** "name quantity;" for each item. */
  private String units() {
    StringBuilder s = new StringBuilder();
    for (DocumentItemClass item : stored())
      s.append(item.getItemName()).append(' ').append(item.getItemUnits()).append(';');
    return s.toString();
  }

  private AlertDialog dialog(String tag) {
    // Idling first lets a pending fragment transaction finish, so the tagged fragment can be
    // found.
    idle();
    return (AlertDialog) ((DialogFragment) ed.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
  }

  private View dialogForm(String tag) {
    return dialog(tag).getWindow().getDecorView();
  }

  private void ok(String tag) {
    click(dialog(tag), AlertDialog.BUTTON_POSITIVE);
  }

  private static EditText type(View parent, int id, String text) {
    EditText field = parent.findViewById(id);
    field.requestFocus();
    field.setText(text);
    return field;
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private View clickRow(int position) {
    rows.performItemClick(rows.getChildAt(position), position, rows.getItemIdAtPosition(position));
    return dialogForm(DocItemAmendmentDialogFragment.TAG);
  }

  /** Scans a code with the camera on the items page. */
  private void scan(String code) {
    // Cameras.show receives the code before the capture screen starts. The capture activity's
    // result code and intent are then delivered to the editor as its activity result.
    Cameras.show(code);
    shadowOf(ed).clickMenuItem(R.id.btn_scan);
    Intent capture = shadowOf(ed).getNextStartedActivity();
    BarcodeCaptureActivity camera = start(BarcodeCaptureActivity.class, capture);
    shadowOf(ed).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
  }

  /** Types into a customer field and takes the first suggestion. */
  private void pick(AutoCompleteTextView field, String typed) {
    field.requestFocus();
    field.setText(typed);
    // Suggestions load after the text changes, so it waits for at least one before opening the
    // drop-down and choosing row 0 through the field's own click listener.
    waitFor(() -> field.getAdapter().getCount() > 0);
    field.showDropDown();
    idle();
    ListView suggestions = shadowOf(app).getLatestListPopupWindow().getListView();
    field.getOnItemClickListener().onItemClick(suggestions, suggestions.getChildAt(0), 0, suggestions.getItemIdAtPosition(0));
    idle();
  }

  @Test
  public void productsAreAddedDirectlyThroughTheItemDialogAndMergedWithTheCustomersDiscount() {
    startMain();
    product(1, "Bread", "*BRD", "10", "12.30", "|5902|"); // "*": not discountable
    product(2, "Milk", "MLK", "100", "123", "|5901|");
    // the customer the last saved document kept
    prefs().edit().putLong(key(R.string.db_customerID_key), customer("Kowalski", "1111111111", "10")).apply();
    open(0);
    // Milk's net 100 less the customer's 10% is 90.00, and its gross 123 becomes 110.70. Bread has
    // no discount line because it is not discountable.
    assertEquals("-10%: 90.00 (110.70)", text(source.getAdapter().getView(1, null, source), R.id.document_items_source_line_3));
    assertEquals(View.GONE, source.getAdapter().getView(0, null, source).findViewById(R.id.document_items_source_line_3).getVisibility());
    longClick(source, 0);
    waitRows(rows, 1);
    longClick(source, 1);
    waitRows(rows, 2);
    // Sorted by name, Bread comes first with an empty discount and net 10, hence the leading
    // space. Milk follows with 10 and 90.0.
    assertEquals(" 10 10 90.0", stored().get(0).getItemDiscount() + " " + stored().get(0).getItemDiscountedPriceNet() + " "
        + stored().get(1).getItemDiscount() + " " + stored().get(1).getItemDiscountedPriceNet());

    // With merging on, adding Milk again raises its existing row to 2.0000 instead of adding a new
    // row.
    prefs().edit().putBoolean(key(R.string.doc_merge_item_key), true).apply();
    longClick(source, 1);
    waitFor(() -> units().equals("Bread 1;Milk 2.0000;"));
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), true).apply();
    // With item editing now on, the long press opens the amendment dialog, which refuses a
    // quantity that is not a number.
    longClick(source, 0);
    View form = dialogForm(DocItemAmendmentDialogFragment.TAG);
    EditText quantity = type(form, R.id.item_edit_quantity_id, "x");
    assertEquals(app.getString(R.string.number_error), quantity.getError().toString());
    quantity.setText("3");
    ok(DocItemAmendmentDialogFragment.TAG);
    waitFor(() -> units().equals("Bread 3;Milk 2.0000;"));
    // The total is gross: Bread 3 × 12.30 = 36.90 plus Milk 2 × 110.70 = 221.40 gives 258.30.
    waitFor(() -> text(ed.getWindow().getDecorView(), R.id.item_summary_id).equals("258.30"));
  }

  @Test
  public void anItemIsAmendedInItsDialog() {
    startMain();
    products();
    prefs().edit().putBoolean(key(R.string.priceCalcTypeParam_key), false).apply(); // prices from gross
    open(4);
    longClick(source, 1);
    waitRows(rows, 1);
    longClick(source, 0);
    waitRows(rows, 2);

    View form = clickRow(1); // Milk: the newest row is the first
    assertEquals(View.VISIBLE, form.findViewById(R.id.item_edit_batch_data_layout).getVisibility());
    // The form uses a comma as the decimal separator, so "2,5" is stored as 2.5.
    type(form, R.id.item_edit_quantity_id, "2,5");
    EditText discount = type(form, R.id.item_edit_discount_id, "150");
    // A discount over 100 is refused, and the gross price stays at the list price of 123,00.
    assertEquals(app.getString(R.string.discount_error), discount.getError().toString());
    assertEquals("123,00", text(form, R.id.item_edit_gross_price_id));
    discount.setText("10");
    // 10% off gives a gross of 123 × 0.9 = 110,70 and a net of 90,00.
    assertEquals("110,70 90,00", text(form, R.id.item_edit_gross_price_id) + " " + text(form, R.id.item_noedit_net_price_id));
    String nl = Android.lineSeparator();
    type(form, R.id.item_edit_batch_no, "B-7");
    // Lines typed into the package and bar code fields are stored joined by |, as the expected
    // P1|P2 and 5901|777 show.
    type(form, R.id.item_edit_package_codes, "P1" + nl + "P2");
    type(form, R.id.item_edit_barcode_id, "5901" + nl + "777");
    form.findViewById(R.id.item_edit_expiration_date_picker_id).performClick();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Picker months count from 0, so month 5 is June, giving 2027-06-30.
    picker.updateDate(2027, 5, 30);
    click(picker, DatePickerDialog.BUTTON_POSITIVE);
    ok(DocItemAmendmentDialogFragment.TAG);
    waitFor(() -> units().equals("Bread 1;Milk 2.5;"));
    DocumentItemClass milk = stored().get(1);
    assertEquals("10 110.7 90.0 B-7 P1|P2 2027-06-30 5901|777", String.join(" ", milk.getItemDiscount(),
        milk.getItemDiscountedPriceGross(), milk.getItemDiscountedPriceNet(), milk.getItemBatchNumber(),
        milk.getItemPackagingCodes(), milk.getItemExpirationDate(), milk.getItemExtraBarcode()));

    form = clickRow(0); // Bread: a gross price gives the discount and the net price
    type(form, R.id.item_edit_gross_price_id, "10,5");
    // A gross of 10,5 against 12,30 is a discount of 1.80 / 12.30 = 14.63%. The net is 10.5 / 1.23
    // = 8.54, using Bread's gross-to-net ratio.
    assertEquals("14,63 8,54", text(form, R.id.item_edit_discount_id) + " " + text(form, R.id.item_noedit_net_price_id));
    ok(DocItemAmendmentDialogFragment.TAG);
    waitFor(() -> "10.5".equals(stored().get(0).getItemDiscountedPriceGross()));
  }

  @Test
  public void theItemsPageSearchesScansAndDeletesAnItem() {
    startMain();
    products();
    open(0);
    // Typing a name part filters the source list down to Milk.
    search(ed).setQuery("mil", false);
    waitRows(source, 1);
    assertEquals("Milk", text(source.getAdapter().getView(0, null, source), R.id.document_items_source_line_1));
    search(ed).setQuery("5902", false); // a typed bar code adds its product
    waitFor(() -> units().equals("Bread 1;"));

    // 5901 adds Milk. 999 matches no product, so the units stay the same after both scans.
    for (String code : new String[]{"5901", "999"}) {
      scan(code);
      waitFor(() -> units().equals("Bread 1;Milk 1;"));
    }
    // the code of no product: the phone vibrates
    assertEquals(400, shadowOf((Vibrator) ed.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

    waitRows(rows, 2);
    // Row 0 of the items is Milk, the newest, so the long press removes it and Bread remains.
    longClick(rows, 0);
    waitFor(() -> units().equals("Bread 1;"));
  }

  @Test
  public void anInvoiceTakesTheItemsOfAnExportedProforma() {
    startMain();
    long customer = customer("Kowalski", "1111111111", "");
    // A proforma of Milk and Bread. With doc_exported set on the next line, it is the only row the
    // stored-documents source lists.
    long proforma = document(1998, 4, "4/01/2026", customer, "Milk", "Bread");
    update(proforma, "doc_modified", "2026-01-02 10:00:00", "doc_exported", "2026-01-03 10:00:00");
    document(1998, 5, "5/01/2026", customer, "Salt"); // not exported: no source
    products();
    open(0);
    ((ToggleButton) ed.findViewById(R.id.doc_header_store_list_toggle_id)).setChecked(true);
    waitRows(source, 1);
    scan("5901"); // a scanned code still adds its product
    waitFor(() -> units().equals("Milk 1;"));
    longClick(source, 0); // no item editing: copied at once
    waitFor(() -> units().equals("Bread 1;Milk 1;Milk 1;"));
    assertEquals("1", doc(proforma, "doc_key")); // marked as copied
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), true).apply();
    // With item editing on, copying first asks for confirmation and names the proforma in its
    // message. Confirming adds Bread and Milk once more.
    longClick(source, 0);
    AlertDialog confirm = dialog();
    assertTrue(shadowOf(confirm).getMessage().toString().contains("PRO 4/01/2026"));
    click(confirm, AlertDialog.BUTTON_POSITIVE);
    waitFor(() -> units().equals("Bread 1;Bread 1;Milk 1;Milk 1;Milk 1;"));
  }

  @Test
  public void theHeaderPageSetsDatesPaymentAndNotesWithKeywords() {
    startMain();
    open(2);
    View header = page(ed, 1).getView();
    // An impossible month and day are refused with the date format error.
    EditText issue = type(header, R.id.doc_header_issue_date_id, "2027-13-45");
    assertEquals(app.getString(R.string.date_format_error), issue.getError().toString());
    // the issue-date picker sets the three dates, and a new document's id follows its date
    header.findViewById(R.id.issue_date_picker_id).performClick();
    DatePickerDialog picker = (DatePickerDialog) dialog(DialogFragmentDate.TAG + "_" + R.id.doc_header_issue_date_id);
    // Month 0 is January.
    picker.updateDate(2027, 0, 5);
    click(picker, DatePickerDialog.BUTTON_POSITIVE);
    assertEquals("2027-01-05 2027-01-05 2027-01-05", text(header, R.id.doc_header_issue_date_id) + " "
        + text(header, R.id.doc_header_delivery_date_id) + " " + text(header, R.id.doc_header_payment_date_id));
    assertEquals("BOS 1/01/2027", text(ed.getWindow().getDecorView(), R.id.action_bar_title_id));
    ((Spinner) header.findViewById(R.id.payment_date_offset_spinner_id)).setSelection(2); // in 14 days
    idle();
    // 2027-01-05 plus 14 days is 2027-01-19.
    assertEquals("2027-01-19", text(header, R.id.doc_header_payment_date_id));

    header.findViewById(R.id.payment_type_id).performClick();
    // Entry 1 of the payment type list is Bank transfer.
    dialog().getListView().performItemClick(null, 1, 1);
    assertEquals("Bank transfer", text(header, R.id.doc_header_payment_type_id));
    EditText paid = type(header, R.id.doc_header_already_paid_id, "12x");
    assertEquals(app.getString(R.string.number_error), paid.getError().toString());
    // The field is left empty, so the stored already-paid value is empty and produces the double
    // space in the expected string below.
    paid.setText("");

    Spinner keywords = header.findViewById(R.id.doc_header_notes_spinner_id);
    keywords.setSelection(1); // add a keyword
    // The surrounding spaces are trimmed before the keyword is kept in the preferences.
    type(dialogForm(DocNotesKeywordsDialogFragment.TAG), R.id.dialog_keyword_new, " Paid in cash ");
    ok(DocNotesKeywordsDialogFragment.TAG);
    assertEquals("Paid in cash", prefs().getString(key(R.string.notes_keywords_key), null));
    type(header, R.id.doc_header_notes_id, "deliver by noon");
    keywords.setSelection(2); // use it
    // Confirming puts the keyword in front of the notes already typed.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    assertEquals("Paid in cash deliver by noon", text(header, R.id.doc_header_notes_id));
    keywords.setSelection(2); // delete it
    // The negative button removes the keyword, leaving an empty preference string.
    click(dialog(), AlertDialog.BUTTON_NEGATIVE);
    assertEquals("", prefs().getString(key(R.string.notes_keywords_key), null));

    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    returnToList(ed);
    long id = DocSettings.getDocRecID(app);
    waitFor(() -> doc(id, "doc_xml").contains("noon"));
    DocumentClass doc = new DocumentClass(app, doc(id, "doc_xml"));
    // Both the document ident and doc_id are expected to be 1/01/2027, the number the issue date
    // gave.
    assertEquals("2027-01-05 2027-01-05 2027-01-19 Bank transfer  Paid in cash deliver by noon 1/01/2027 1/01/2027",
        String.join(" ", doc.getDhDocumentDate(), doc.getDhDeliveryDate(), doc.getDhPaymentDate(), doc.getDhPaymentType(),
            doc.getDhAlreadyPaid(), doc.getDhNotes(), doc.getDhDocumentIdent(), doc(id, "doc_id")));
  }

  @Test
  public void aProformaTakesItsCustomerByVatNumberAndShowsTheCustomersOtherProformas() {
    startMain();
    long kowalski = customer("Kowalski", "1111111111", "");
    long older = document(1998, 1, "1/01/2026", kowalski, "Milk", "Bread");
    document(1998, 2, "2/01/2026", kowalski, "Salt");
    document(1998, 3, "3/01/2026", customer("Nowak", "2222222222", ""), "Sugar");
    document(3, 4, "4/01/2026", kowalski, "Tea"); // an invoice
    open(1);
    View page = page(ed, 2).getView();
    AutoCompleteTextView vat = page.findViewById(R.id.doc_customer_vatNo_id);
    vat.requestFocus();
    vat.setText("999");
    page.findViewById(R.id.doc_customer_name_id).requestFocus();
    // A VAT number that matches no customer gets an error once focus moves to another field.
    assertEquals(app.getString(R.string.contact_no_name), vat.getError().toString());
    pick(vat, "1111");
    assertEquals("Kowalski 1111111111 Main St 1", text(page, R.id.doc_customer_name_id) + " "
        + text(page, R.id.doc_customer_vatNo_id) + " " + text(page, R.id.doc_customer_address_1_id));
    // Choosing the suggestion fills name, VAT number and address, and records the customer's id in
    // the document XML.
    assertEquals(Long.toString(kowalski), new DocumentClass(app, DocSettings.getDocXml(app)).getCustomerId());

    ListView others = ((DocEditHistoryFragment) page(ed, 3)).getListView();
    // Only Kowalski's two other proformas are listed. Nowak's proforma and Kowalski's invoice are
    // left out.
    waitRows(others, 2);
    // The order of the two rows is not fixed, so the older proforma's position is found by its id.
    int position = others.getItemIdAtPosition(0) == older ? 0 : 1;
    others.performItemClick(others.getChildAt(position), position, older);
    shadowOf(ed).clickMenuItem(R.id.btn_document_history_switcher);
    // The dialog lists the older proforma's two items, Milk and Bread.
    assertEquals(2, dialog(DocEditHistoryItemsDialogFragment.TAG).getListView().getAdapter().getCount());

    // the process is killed in the background: Android rebuilds the editor, its pages and the dialog
    Bundle state = new Bundle();
    InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(ed, state);
    // The activity is rebuilt from the saved bundle with the editor's own intent. The restored
    // dialog must still list both items.
    ed = Robolectric.buildActivity(DocEditActivity.class, editor.intent).setup(state).get();
    assertEquals(2, dialog(DocEditHistoryItemsDialogFragment.TAG).getListView().getAdapter().getCount());
    type(ed.getWindow().getDecorView(), R.id.doc_customer_eMail_id, "shop@example.com"); // on the restored customer page
    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    assertEquals("shop@example.com", new DocumentClass(app, DocSettings.getDocXml(app)).getCustomerEmail());
  }

  @Test
  public void exitAnywayStoresTheDocumentWithoutTheCustomerItLacks() {
    startMain();
    open(0);
    type(page(ed, 2).getView(), R.id.doc_customer_name_id, "Nowak"); // typed, not chosen
    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    // The warning's positive button saves anyway, storing customer id -1 and an empty name.
    click(dialog(), AlertDialog.BUTTON_POSITIVE);
    returnToList(ed);
    DocumentClass doc = new DocumentClass(app, doc(DocSettings.getDocRecID(app), "doc_xml"));
    assertEquals("-1 ", doc.getCustomerId() + " " + doc.getCustomerName());
  }

  @Test
  public void saveIsRefusedWithoutACustomerOrWithMorePaidThanTheTotalAndOtherwiseStoresTheDocument() {
    startMain();
    products();
    long kowalski = customer("Kowalski", "1111111111", "");
    open(0);
    longClick(source, 0);
    waitRows(rows, 1);
    longClick(source, 1);
    waitRows(rows, 2);
    // Row 0 is Milk, the newest. A quantity of 10 gives 10 × 123 + 12.30 = 1,242.30.
    type(clickRow(0), R.id.item_edit_quantity_id, "10"); // ten of milk: a total over 1,000
    ok(DocItemAmendmentDialogFragment.TAG);
    waitFor(() -> text(ed.getWindow().getDecorView(), R.id.item_summary_id).equals("1,242.30"));

    EditText paid = page(ed, 1).getView().findViewById(R.id.doc_header_already_paid_id);
    // With cash payment, the paid field holds the full total.
    assertEquals("1242,30", paid.getText().toString()); // cash: paid in full
    paid.setText("2000");
    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    AlertDialog refused = dialog();
    // Both reasons appear together, joined by a line separator: 2000 exceeds 1,242.30, and no
    // customer was chosen.
    assertEquals(app.getString(R.string.already_paid_error) + Android.lineSeparator() + app.getString(R.string.invoice_customer_error),
        shadowOf(refused).getMessage().toString());
    click(refused, AlertDialog.BUTTON_NEGATIVE);
    assertFalse(ed.isFinishing());

    // Emptying the field leads to the full 1242.30 being stored as paid, as asserted below.
    paid.setText("");
    pick(page(ed, 2).getView().findViewById(R.id.doc_customer_name_id), "kow");
    shadowOf(ed).clickMenuItem(R.id.btn_document_create_ok);
    returnToList(ed);
    long id = DocSettings.getDocRecID(app);
    // The saved row's customer is polled for, since doc_cust_id is checked only after the editor
    // returns to the list.
    waitFor(() -> Long.toString(kowalski).equals(doc(id, "doc_cust_id")));
    DocumentClass doc = new DocumentClass(app, doc(id, "doc_xml"));
    assertEquals("Kowalski 1242.30 " + doc.getDhDocumentIdent(), doc.getCustomerName() + " " + doc.getDhAlreadyPaid() + " " + doc(id, "doc_id"));
    assertEquals("Bread 1;Milk 10;", units());
  }
}
