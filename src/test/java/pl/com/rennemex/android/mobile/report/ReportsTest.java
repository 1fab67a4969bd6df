/*
 * Tests the dashboard's report chooser and each report it opens. sales() builds the data as the
 * import stores it: two customers, two products and four VAT invoices, each stamped with an export
 * time or left unstamped. chooseReport clicks the reports button and then one chooser item.
 * Reports that need a period show a PeriodDialogFragment, whose button runPeriod presses to start
 * the report activity. tree turns an expandable report into indented text lines, and preview
 * clicks one of its documents and returns the XML handed to the preview service.
 */
package pl.com.rennemex.android.mobile.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ExpandableListActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocPreviewIntentService;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Customer;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.android.mobile.task.PhoneCallsToCrmTaskIntentService;
import pl.com.rennemex.android.stubs.telephony.CallLogProvider;
import pl.com.rennemex.android.stubs.telephony.ContactsProvider;
import pl.com.rennemex.android.stubs.telephony.MmsProvider;
import pl.com.rennemex.android.stubs.telephony.SmsProvider;
import pl.com.rennemex.java.LibJava;

/** The reports chooser of the dashboard and each report on documents the import stores. */
public class ReportsTest extends AppTestBase {
  /**
   * Row ids that sales() fills in and the tests read back.
   */
  private long alpha, beta, tea, bread;
  /**
   * Keeps each customer's model by row id, so document() can copy that customer's fields onto an
   * invoice.
   */
  private final Map<Long, CustomerModel> customers = new HashMap<>();

  private long customer(String name, String vat, String phone) {
    CustomerModel c = new CustomerModel(null);
    c.setName(name);
    c.setVatNo(vat);
    c.setMobileNo(phone);
    long id = Customer.download(app, c);
    customers.put(id, c);
    return id;
  }

  private long product(String name) {
    ProductModel p = new ProductModel(null);
    p.setName(name);
    return Product.download(app, p);
  }

  private static DocumentItemModel item(long product, String name, String net, String rate, String units) {
    DocumentItemModel item = new DocumentItemModel(null);
    item.setItemId(Long.toString(product));
    item.setItemName(name);
    item.setItemTaxName(rate + "%");
    item.setItemTaxRate(rate);
    // Gross is net × (100 + rate) / 100; for example, 10 at 23 gives 12.3. Discounted prices equal
    // list prices, so no discount applies.
    String gross = Double.toString(Double.parseDouble(net) * (100 + Integer.parseInt(rate)) / 100);
    item.setItemPriceNet(net);
    item.setItemPriceGross(gross);
    item.setItemDiscountedPriceNet(net);
    item.setItemDiscountedPriceGross(gross);
    item.setItemUnits(units);
    return item;
  }

  /** A document as the import stores it, then stamped as the export stamps it (null: not exported). */
  private long document(String ident, long customer, String exported, DocumentItemModel... items) {
    DocumentClass dc = new DocumentClass(app, null);
    dc.setDhDocumentType(Document.DgcsDocType.docTypeVatInvoice.toString());
    dc.setDhDocumentIdent(ident);
    // A customer id of zero or less leaves the invoice without a customer, which is how sales()
    // makes one.
    if (customer > 0) {
      dc.setCustomerFields(customers.get(customer));
      dc.setCustomerId(Long.toString(customer));
    }
    long id = Document.download(app, dc.toXML(app, true, false), Arrays.asList(items));
    // The export stamp is written straight through the content provider after the download; a null
    // stamp leaves the document unexported.
    ContentValues cv = new ContentValues();
    cv.put("doc_exported", exported);
    app.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI, cv, "_id=?", new String[]{Long.toString(id)});
    return id;
  }

  /** Three invoices of March 2026, one of April, one not exported. */
  private void sales() {
    // Only the exported March invoices fall in March sale totals: 1/03 (Tea 2 × 10 = 20 net at
    // 23%, Bread 3 × 5 = 15 at 8%) and 2/03 (Tea 1 × 10). That gives 45 net, 8.1 VAT and 53.1
    // gross; 3/03 is unexported and 1/04 was exported in April.
    startMain();
    alpha = customer("Alpha Shop", "1111111111", "600100200");
    beta = customer("Beta Store", "2222222222", "600300400");
    tea = product("Tea");
    bread = product("Bread");
    document("1/03/2026", alpha, "2026-03-05 10:00:00", item(tea, "Tea", "10", "23", "2"), item(bread, "Bread", "5", "8", "3"));
    document("2/03/2026", beta, "2026-03-31 18:00:00", item(tea, "Tea", "10", "23", "1"));
    document("1/04/2026", alpha, "2026-04-01 08:00:00", item(tea, "Tea", "100", "23", "1"));
    document("3/03/2026", -1, null, item(bread, "Bread", "100", "8", "1"));
  }

  /** Picks a report in the dashboard's chooser. */
  private void chooseReport(int which) {
    // Starts the dashboard only if no test step has started it yet.
    if (main == null)
      startMain();
    main.findViewById(R.id.btn_reports).performClick();
    idle();
    // The chooser is the latest alert dialog, and its items are picked by position.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
    idle();
  }

  private <T extends Activity> T openReport(int which, Class<T> screen) {
    chooseReport(which);
    // Checks that the chooser started the expected screen before launching it.
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return start(screen, intent);
  }

  private AlertDialog periodDialog() {
    // Found by its tag, because the fragment is rebuilt when shown again.
    DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PeriodDialogFragment.TAG);
    return (AlertDialog) f.getDialog();
  }

  /** Presses the period dialog's button and returns the report it starts. */
  private <T extends Activity> T runPeriod(Class<T> screen) {
    // The positive button saves the period and starts the report; idle lets that happen before the
    // intent is read.
    periodDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent intent = shadowOf(main).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return start(screen, intent);
  }

  private static String text(Activity a, int id) {
    return text(a.getWindow().getDecorView(), id);
  }

  private static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  private static String n(double value) {
    // Expected amounts go through the same LibJava.asNumber formatting, so they compare as text
    // with what the screen shows.
    return LibJava.asNumber(value);
  }

  /** Each group's texts and, under it, its children's texts. */
  private static List<String> tree(ExpandableListActivity report, int groupText, int childText) {
    ExpandableListView list = report.getExpandableListView();
    // The adapter is set some time after the activity starts, so the walk waits for it.
    waitFor(() -> report.getExpandableListAdapter() != null);
    ExpandableListAdapter a = report.getExpandableListAdapter();
    List<String> rows = new ArrayList<>();
    for (int g = 0; g < a.getGroupCount(); g++) {
      // Groups are listed as they come, and each child is indented by two spaces, so one flat list
      // shows the nesting.
      rows.add(((TextView) a.getGroupView(g, false, null, list).findViewById(groupText)).getText().toString());
      for (int c = 0; c < a.getChildrenCount(g); c++)
        rows.add("  " + ((TextView) a.getChildView(g, c, false, null, list).findViewById(childText)).getText().toString());
    }
    return rows;
  }

  /** Clicks a document under a group and returns the XML the preview service is started with. */
  private String preview(ExpandableListActivity report, int group, int child) {
    ExpandableListView list = report.getExpandableListView();
    // A child only has a flat list position once its group is expanded.
    list.expandGroup(group);
    // Cleared so the service read below is the one this click started.
    shadowOf(app).clearStartedServices();
    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
    idle();
    Intent service = shadowOf(report).getNextStartedService();
    assertEquals(DocPreviewIntentService.class.getName(), service.getComponent().getClassName());
    // The preview service's document comes back through DocSettings, and the test reads its
    // identifier from that XML.
    return DocSettings.getDocXml(app);
  }

  private String doc(String ident) {
    // A space joins the invoice prefix and the identifier, as in the list rows.
    return Document.getDocIdPrefix(app, Document.DgcsDocType.docTypeVatInvoice) + " " + ident;
  }

  @Test
  public void saleTotalsOfAWholeMonthInAllAndPerTaxName() {
    sales();
    chooseReport(0);
    EditText from = periodDialog().findViewById(R.id.period_date_from_id);
    periodDialog().findViewById(R.id.btn_date_month_year_id).performClick();
    idle();
    DatePickerDialog month = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager()
        .findFragmentByTag(PeriodDialogFragment.DialogMonth.TAG + "01")).getDialog();
    // The month is zero-based, so 2 is March; the day is ignored and the whole month, 01 to 31, is
    // filled in.
    month.updateDate(2026, 2, 17);
    month.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals("2026-03-01", from.getText().toString());
    assertEquals("2026-03-31", ((EditText) periodDialog().findViewById(R.id.period_date_to_id)).getText().toString());

    ReportSaleTotals report = runPeriod(ReportSaleTotals.class);
    // Running the report stores the period start in the preferences.
    assertEquals("2026-03-01", prefs().getString(key(R.string.rep_period_start_key), null));
    // The totals are filled in after start, so the test waits for the net total before checking
    // the rest.
    waitFor(() -> text(report, R.id.net_total_id).equals(n(45)));
    assertEquals(n(8.1), text(report, R.id.vat_total_id));
    assertEquals(n(53.1), text(report, R.id.gross_total_id));
    ListView list = report.findViewById(R.id.report_sale_totals_list_id);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      rows.add(text(row, R.id.item_vat_name_total_id) + " " + text(row, R.id.item_net_total_id) + " "
          + text(row, R.id.item_vat_total_id) + " " + text(row, R.id.item_gross_total_id));
    }
    // Sorted so the check does not depend on the order of the tax rows.
    rows.sort(null);
    assertEquals(Arrays.asList("23% " + n(30) + " " + n(6.9) + " " + n(36.9), "8% " + n(15) + " " + n(1.2) + " " + n(16.2)), rows);
  }

  @Test
  public void aDateInAWrongFormIsMarked() {
    chooseReport(1);
    EditText from = periodDialog().findViewById(R.id.period_date_from_id);
    // Dots instead of dashes, a day that does not exist (30 February) and an incomplete date are
    // all marked; a valid date clears the mark.
    from.setText("01.03.2026");
    assertEquals(key(R.string.date_format_error), from.getError().toString());
    from.setText("2026-02-30");
    assertEquals(key(R.string.date_format_error), from.getError().toString());
    from.setText("2026-03-01");
    assertNull(from.getError());
    EditText to = periodDialog().findViewById(R.id.period_date_to_id);
    to.setText("2026-3");
    assertEquals(key(R.string.date_format_error), to.getError().toString());
  }

  @Test
  public void salesByProductOfATypedPeriodWithTheirDocuments() {
    sales();
    chooseReport(1);
    DialogFragment period = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(PeriodDialogFragment.TAG);
    period.dismiss();                   // the same dialog shown again is built anew
    idle();
    period.show(main.getSupportFragmentManager(), PeriodDialogFragment.TAG);
    idle();
    ((EditText) periodDialog().findViewById(R.id.period_date_from_id)).setText("2026-03-01");
    ((EditText) periodDialog().findViewById(R.id.period_date_to_id)).setText("2026-03-31");
    ReportSalesByProduct report = runPeriod(ReportSalesByProduct.class);
    assertEquals("2026-03-01 2026-03-31", prefs().getString(key(R.string.rep_period_start_key), null) + " "
        + prefs().getString(key(R.string.rep_period_end_key), null));
    waitFor(() -> text(report, R.id.item_net_total_id).equals(n(45)));
    assertEquals(n(8.1), text(report, R.id.item_vat_total_id));
    assertEquals(n(53.1), text(report, R.id.item_gross_total_id));
    // Only exported March invoices are grouped under their products: Tea in 1/03 and 2/03, Bread
    // only in 1/03.
    assertEquals(Arrays.asList("Tea", "  " + doc("1/03/2026"), "  " + doc("2/03/2026"), "Bread", "  " + doc("1/03/2026")),
        tree(report, R.id.item_name_id, android.R.id.text1));
    View tea = report.getExpandableListAdapter().getGroupView(0, false, null, report.getExpandableListView());
    // Tea's group sums its March lines: 20 + 10 = 30 net, 6.9 VAT and 36.9 gross.
    assertEquals(n(30) + " " + n(6.9) + " " + n(36.9), text(tea, R.id.item_net_id) + " " + text(tea, R.id.item_vat_id) + " " + text(tea, R.id.item_gross_id));
    // Child 1 of group 0 is Tea's second document, 2/03.
    assertEquals("2/03/2026", new DocumentClass(app, preview(report, 0, 1)).getDhDocumentIdent());
  }

  @Test
  public void documentsByProductAndByCustomer() {
    sales();
    // An invoice with no lines appears under no product, but does appear under its customer.
    document("4/03/2026", beta, null); // no items: under no product
    ReportDocumentsByProduct byProduct = openReport(2, ReportDocumentsByProduct.class);
    // This report lists every document, whatever its export state or date, so Tea has three
    // documents and Bread also has the unexported 3/03.
    assertEquals(Arrays.asList("Tea", "  " + doc("1/03/2026"), "  " + doc("2/03/2026"), "  " + doc("1/04/2026"),
        "Bread", "  " + doc("1/03/2026"), "  " + doc("3/03/2026")),
        tree(byProduct, R.id.report_documents_line_1_1, R.id.report_document_id));
    // Child 1 of group 1 is Bread's second document, 3/03.
    assertEquals("3/03/2026", new DocumentClass(app, preview(byProduct, 1, 1)).getDhDocumentIdent());

    ReportDocumentsByCustomer byCustomer = openReport(3, ReportDocumentsByCustomer.class);
    List<String> rows = tree(byCustomer, R.id.report_documents_line_1_2, R.id.report_document_id);
    // Documents without a customer come first, then customers by name; Beta Store now also holds
    // the item-less 4/03.
    assertEquals(Arrays.asList(key(R.string.documents_without_customer), "  " + doc("3/03/2026"),
        "Alpha Shop", "  " + doc("1/03/2026"), "  " + doc("1/04/2026"), "Beta Store", "  " + doc("2/03/2026"), "  " + doc("4/03/2026")), rows);
    // Child 1 of group 2 is Beta's second document, 4/03.
    assertEquals("4/03/2026", new DocumentClass(app, preview(byCustomer, 2, 1)).getDhDocumentIdent());
  }

  @Test
  public void phoneTasksByCustomerWithTheCatchAllCount() throws Exception {
    Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
    Robolectric.setupContentProvider(SmsProvider.class, "sms");
    Robolectric.setupContentProvider(MmsProvider.class, "mms");
    Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
    // With the switch on, startMain starts the phone scan service, which the test then takes from
    // the started services.
    prefs().edit().putBoolean(key(R.string.crm_phone_contact_switcher_key), true).commit();
    startMain();
    customer("Alpha Shop", "1111111111", "600100200");
    customer("Beta Store", "2222222222", "600300400");
    long now = System.currentTimeMillis();
    // Call types follow CallLog.Calls: 1 incoming, 2 outgoing, 3 missed.
    call("600100200", 1, now - 300000, 90);
    call("600100200", 2, now - 200000, 15);
    // A missed call makes no task, so Beta Store gets no group and the list has 6 rows: two groups
    // plus four calls.
    call("600300400", 3, now - 150000, 0); // missed: not a contact
    call("700000001", 1, now - 100000, 30);
    call("700000002", 2, now - 50000, 40);
    Intent service = shadowOf(app).getNextStartedService();
    // run as Android runs the started service (onHandleIntent is protected)
    java.lang.reflect.Method handle = PhoneCallsToCrmTaskIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
    handle.setAccessible(true);
    // The service instance is created by Robolectric, and its intent handler is called directly
    // with the recorded intent.
    handle.invoke(Robolectric.buildIntentService(PhoneCallsToCrmTaskIntentService.class, service).create().get(), service);
    idle();

    ReportTaskPhoneByCustomer report = openReport(4, ReportTaskPhoneByCustomer.class);
    List<String> rows = tree(report, R.id.report_documents_line_1_2, R.id.task_list_detail_item);
    assertEquals(6, rows.size());
    // The two numbers matching no customer are counted under one catch-all group with 2 calls.
    assertEquals("[ 2 ] Unknown callers - " + key(R.string.task_catch_all_title), rows.get(0));
    // Calls are listed newest first: 700000002, 40 seconds, before 700000001, 30 seconds.
    assertTrue(rows.get(1), rows.get(1).contains("700000002") && rows.get(1).contains(": 40"));
    assertTrue(rows.get(2), rows.get(2).contains("700000001") && rows.get(2).contains(": 30"));
    assertEquals("[ 2 ] Alpha Shop", rows.get(3));
    // Alpha's newer outgoing call shows its time and comes before the older 90-second one.
    assertTrue(rows.get(4), rows.get(4).contains("600100200") && rows.get(4).contains(LibJava.getTimeAsString(now - 200000)));
    assertTrue(rows.get(5), rows.get(5).contains("600100200") && rows.get(5).contains(": 90"));
  }

  private void call(String number, int type, long date, int duration) {
    ContentValues cv = new ContentValues();
    cv.put("number", number);
    cv.put("type", type);
    cv.put("date", date);
    cv.put("duration", duration);
    // Inserted into the stub call log under the standard call log URI.
    app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
  }

  @Test
  public void aReportClosedBeforeItsListIsBuiltClosesCleanly() {
    startMain();
    for (Class<? extends Activity> screen : Arrays.asList(ReportDocumentsByProduct.class, ReportDocumentsByCustomer.class,
        ReportSalesByProduct.class)) {
      // The end date carries a time of day, so the last day of the period is included in full.
      Intent intent = new Intent(main, screen).putExtra("date_from", "2026-03-01").putExtra("date_to", "2026-03-31 23:59:59");
      // Each report is taken through its whole lifecycle at once, so it is destroyed before its
      // list can be built; the test passes if nothing throws.
      Robolectric.buildActivity(screen, intent).create().start().resume().pause().stop().destroy();
    }
  }
}
