/*
 * Drives the interface screen through real transfers. An embedded Apache FtpServer on loopback
 * serves a temporary home folder, and an external-storage folder serves the folder mode. Each job
 * starts from the dashboard's intent with a table radio button and a start button. run waits until
 * the screen finishes, ends its lifecycle and returns the last toast. An ftplet reads the volatile
 * refused, gate and reached fields, which the test thread sets, to refuse one command or hold
 * transfers until the test releases them. Exported files are renamed to import names by sendBack
 * and imported again, and table columns are compared to check each round trip.
 */
package pl.com.rennemex.android.mobile.integration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Customer;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.Product;

/** The interface screen's jobs: import and export with the back office over FTP or a folder. */
public class ImportExportTest extends AppTestBase {
  /**
   * Provider URIs of the four tables the jobs read and write.
   */
  private static final Uri CUSTOMERS = DatabaseContentProvider.TABLE_CUSTOMER_URI;
  private static final Uri PRODUCTS = DatabaseContentProvider.TABLE_PRODUCT_URI;
  private static final Uri DOCUMENTS = DatabaseContentProvider.TABLE_DOCUMENT_URI;
  private static final Uri EVENTS = DatabaseContentProvider.TABLE_EVENT_URI;

  private FtpServer server;
  private File home;
  /**
   * Command the ftplet answers with 550 instead of running it; null refuses nothing. It is
   * volatile because the server's threads read it.
   */
  private volatile String refused;
  /**
   * gate holds RETR and STOR until it is counted down, and reached tells the test a transfer has
   * arrived at the gate. Both are replaced for each run, and gate is cleared afterward.
   */
  private volatile CountDownLatch gate, reached;
  /**
   * Controller of the screen begin built last, so run and the cancel test can end its lifecycle.
   */
  private ActivityController<ImportExportActivity> screen;

  @Before
  public void startFtp() throws Exception {
    // A fresh home folder for each test. Imported files are moved into zaimportowane, and removing
    // that folder makes an import fail with ftp_adm_error.
    home = Files.createTempDirectory("ftp").toFile();
    new File(home, "zaimportowane").mkdir();
    new File(home, "niezaimportowane").mkdir();
    FtpServerFactory factory = new FtpServerFactory();
    ListenerFactory listener = new ListenerFactory();
    listener.setServerAddress("127.0.0.1");
    listener.setPort(21);
    factory.addListener("default", listener.createListener());
    // refuses one command, or holds transfers until the test opens the gate
    factory.setFtplets(new HashMap<>(Collections.singletonMap("gate", new DefaultFtplet() {
      @Override
      public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
        String command = request.getCommand();
        // Returning SKIP after writing the 550 reply means the server never carries out the
        // command, so the client sees the refusal text.
        if (command.equals(refused)) {
          session.write(new DefaultFtpReply(550, "refused"));
          return FtpletResult.SKIP;
        }
        // Only data transfers are held. reached is counted down first so the test knows a transfer
        // is in progress, then the FTP thread blocks until gate opens; an interrupt also lets it
        // continue.
        if (gate != null && (command.equals("RETR") || command.equals("STOR"))) {
          reached.countDown();
          try {
            gate.await();
          } catch (InterruptedException ignored) {
          }
        }
        return FtpletResult.DEFAULT;
      }
    })));
    // The single user's name and password match the FTP preferences written below, and it has
    // write permission with the temporary folder as home.
    BaseUser user = new BaseUser();
    user.setName("shop");
    user.setPassword("secret");
    user.setHomeDirectory(home.getAbsolutePath());
    user.setAuthorities(Collections.singletonList(new WritePermission()));
    factory.getUserManager().save(user);
    server = factory.createServer();
    server.start();
    // The app starts after the server so the host, user, password and salesman preferences can be
    // written. The salesman login appears in exported names such as EK_jan_.
    startMain();
    prefs().edit().putString(key(R.string.ftp_host_key), "127.0.0.1").putString(key(R.string.ftp_user_key), "shop")
        .putString(key(R.string.ftp_password_key), "secret").putString(key(R.string.salesman_login_key), "jan").apply();
  }

  @After
  public void stopFtp() {
    // Stops the server so its port is free for the next test.
    server.stop();
  }

  // ---- helpers

  private ImportExportActivity begin(int table, int button) {
    // The screen is built from the intent that the dashboard's interface button sends. The radio
    // button picks the table and the button starts the job.
    screen = Robolectric.buildActivity(ImportExportActivity.class, pressDashboard(R.id.btn_interface)).setup();
    idle();
    ((RadioButton) screen.get().findViewById(table)).setChecked(true);
    screen.get().findViewById(button).performClick();
    return screen.get();
  }

  /** Runs one import or export from the dashboard and returns the message it ends with. */
  private String run(int table, int button) {
    // Polls until the screen finishes itself. Its lifecycle is then ended before the next run, and
    // the last toast is the job's final message.
    waitFor(begin(table, button)::isFinishing);
    screen.pause().stop().destroy();
    return ShadowToast.getTextOfLatestToast();
  }

  private String done(boolean export) {
    // The message a successful export or import ends with.
    return app.getString(export ? R.string.export_action_done_message : R.string.import_action_done_message);
  }

  /**
   * Returns the first file whose name starts with prefix, or null. listFiles gives no fixed order,
   * so when two files match, either may come back.
   */
  private static File find(File dir, String prefix) {
    for (File f : dir.listFiles())
      if (f.getName().startsWith(prefix))
        return f;
    return null;
  }

  private static String read(File file) throws IOException {
    return Files.readString(file.toPath());
  }

  private static void write(File dir, String name, String content) throws IOException {
    Files.writeString(new File(dir, name).toPath(), content);
  }

  /** The back office sends an exported file back under the import prefix. */
  private static File sendBack(File dir, String exportPrefix, String importPrefix) {
    File exported = find(dir, exportPrefix);
    // Keeps the rest of the name, so EK_jan_X.xml becomes IK_jan_X.xml, and moves the file within
    // the same folder. The assert fails if the rename does.
    File back = new File(dir, importPrefix + exported.getName().substring(exportPrefix.length()));
    assertTrue(exported.renameTo(back));
    return back;
  }

  private File folder() {
    // Folder mode sets pref_export_import_key to "2" and medium_dir_key to the exchange folder
    // under external storage, which is reported as mounted.
    File dir = new File(Environment.getExternalStorageDirectory(), "exchange");
    dir.mkdirs();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    prefs().edit().putString(key(R.string.pref_export_import_key), "2").putString(key(R.string.medium_dir_key), "exchange").apply();
    return dir;
  }

  private long customer(String name, String vat, String code, String discount) {
    // Stores the customer through Customer.download with values placed into the XML as given, so
    // callers pass text that is already escaped, such as &amp;.
    return Customer.download(app, new CustomerModel("<Customer><CustomerName>" + name + "</CustomerName><CustomerVATId>" + vat
        + "</CustomerVATId><CustomerCode>" + code + "</CustomerCode><CustomerDiscount>" + discount + "</CustomerDiscount></Customer>"));
  }

  private void product(String name, String code, String vat, String price) {
    Product.download(app, new ProductModel("<Item><ItemName>" + name + "</ItemName><ItemCode>" + code + "</ItemCode><TaxRate>"
        + vat + "</TaxRate><NetPrice>" + price + "</NetPrice></Item>"));
  }

  /**
   * Inserts a CRM event row directly. The uuid is built from the code and the notes, date and day
   * priority are fixed, and status is 0.
   */
  private void event(long customerId, int type, String code, String notes) {
    ContentValues v = new ContentValues();
    v.put("event_uuid", "uuid-" + code + notes);
    v.put("event_ext_id", code);
    v.put("event_type", type);
    v.put("event_status", 0);
    v.put("event_date", 1767261600000L);
    v.put("event_day_priority", 7);
    v.put("event_cust_id", customerId);
    v.put("event_notes", notes);
    app.getContentResolver().insert(EVENTS, v);
  }

  /** A back-office document of type 3 (VAT invoice); the item's verified quantity decides its export. */
  private static String doc(String number, String carrier, String notes, String item, String quantity, String verified) {
    // The action element is empty, the tax rate is written as a fraction (0.23) and the net price
    // is fixed at 10.
    return "<Document><DocumentAction></DocumentAction><DocumentType>3</DocumentType><DocumentNumber>" + number
        + "</DocumentNumber><CarrierName>" + carrier + "</CarrierName><Notes>" + notes + "</Notes>"
        + "<DocumentItem><ItemName>" + item + "</ItemName><Quantity>" + quantity + "</Quantity><VerifiedQuantity>"
        + verified + "</VerifiedQuantity><NetPrice>10</NetPrice><TaxRate>0.23</TaxRate></DocumentItem></Document>";
  }

  private static String docs(String... documents) {
    // Wraps the documents in an XML declaration, a Documents root and FileVersion 1.
    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Documents><FileVersion>1</FileVersion>\n"
        + String.join("\n", documents) + "\n</Documents>";
  }

  // ---- jobs

  @Test
  public void customersAndProductsGoOutOverFtpAndComeBackAsTheSameRows() throws Exception {
    // no VAT numbers: each stays its own row
    customer("A &amp; B", "", "C1", "5");
    customer("Zeta", "", "C2", "");
    product("Tea", "P1", "23", "10.5");
    product("Milk", "P2", "8", "3");
    // times are kept to the second: the export's stamp must come after the rows' changes
    Thread.sleep(1100);

    // Customers go out to a file named EK_ plus the salesman login. Discount 5 is written as
    // 0.0500, and the name keeps its escaping.
    assertEquals(done(true), run(R.id.export_table_customer_id, R.id.btn_start_export));
    String customers = read(find(home, "EK_jan_"));
    assertTrue(customers, customers.contains("<CustomerName>A &amp; B</CustomerName>")
        && customers.contains("<CustomerDiscount>0.0500</CustomerDiscount>") && customers.contains("<CustomerCode>C2</CustomerCode>"));
    // Products go out to ET_jan_: tax 23 is written as 0.2300 and price 10.5 as 10.50.
    assertEquals(done(true), run(R.id.export_table_store_id, R.id.btn_start_export));
    String products = read(find(home, "ET_jan_"));
    assertTrue(products, products.contains("<TaxRate>0.2300</TaxRate>") && products.contains("<NetPrice>10.50</NetPrice>")
        && products.contains("<ItemName>Milk</ItemName>"));
    // Every exported row now carries an export stamp.
    assertFalse(column(CUSTOMERS, "cust_exported").contains(null));
    assertFalse(column(PRODUCTS, "prod_exported").contains(null));
    // stamped rows are not sent twice
    assertEquals(app.getString(R.string.export_nothing_to_export), run(R.id.export_table_customer_id, R.id.btn_start_export));

    // Clearing the customers and adding Bread make the imports visible: the customers come back
    // from the file, and Bread stays or goes depending on the wipe setting.
    File customersBack = sendBack(home, "EK_", "IK_");
    sendBack(home, "ET_", "IT_");
    app.getContentResolver().delete(CUSTOMERS, null, null);
    product("Bread", "P3", "5", "2");
    // Customers are imported before the settings below change, and their file ends up in the
    // zaimportowane subfolder.
    assertEquals(done(false), run(R.id.import_table_customer_id, R.id.btn_start_import));
    // products: wiped before import, their file left in place
    prefs().edit().putBoolean(key(R.string.pref_import_data_del_key), true).putBoolean(key(R.string.pref_import_xml_del_key), false).apply();
    assertEquals(done(false), run(R.id.import_table_store_id, R.id.btn_start_import));
    // The import turns &amp; back into &, keeps the codes in cust_ext_ident, and stores discount
    // and tax as percents (5.0 and 23.0).
    assertEquals(List.of("A & B", "Zeta"), column(CUSTOMERS, "cust_name"));
    assertEquals(List.of("C1", "C2"), column(CUSTOMERS, "cust_ext_ident"));
    assertTrue(column(CUSTOMERS, "cust_xml").get(0).contains("<CustomerDiscount>5.0</CustomerDiscount>"));
    // the wipe-before-import setting took Bread away
    assertEquals(List.of("Tea", "Milk"), column(PRODUCTS, "prod_name"));
    assertTrue(column(PRODUCTS, "prod_xml").get(0).contains("<TaxRate>23.0</TaxRate>"));
    assertTrue(new File(home, "zaimportowane/" + customersBack.getName()).exists());
    assertNull(find(home, "IK_"));
    // a file remembered as imported is not taken again
    assertNotNull(find(home, "IT_"));
    assertEquals(app.getString(R.string.import_file_not_found), run(R.id.import_table_store_id, R.id.btn_start_import));
  }

  @Test
  public void documentsComeInOldestFirstAndGoOutOnlyVerifiedThroughTheFolder() throws Exception {
    // Two ID_ files whose names differ only in their time part, which sets the order in which they
    // are imported.
    File dir = folder();
    write(dir, "ID_jan_2026.01.02.10.00.00.000.xml", docs(doc("FV/2", "DHL", "", "Tea", "2", "2"), doc("FV/3", "", "Late", "Milk", "1", "0")));
    // older: its FV/2 is replaced by the newer file's, its unnumbered document is refused
    write(dir, "ID_jan_2026.01.01.10.00.00.000.xml", docs(doc("FV/2", "UPS", "Old", "Rice", "1", "1"), doc("", "", "", "Salt", "1", "1")));

    // After the import, FV/2 holds the newer file's values (carrier DHL, empty notes), FV/3 is
    // added, the unnumbered document is left out, and both files are gone from the folder.
    assertEquals(done(false), run(R.id.import_table_document_id, R.id.btn_start_import));
    assertEquals(List.of("FV/2", "FV/3"), column(DOCUMENTS, "doc_id"));
    DocumentClass fv2 = new DocumentClass(app, column(DOCUMENTS, "doc_xml").get(0));
    assertEquals("DHL", fv2.getDhCarrierName());
    assertEquals("", fv2.getDhNotes());
    assertEquals(0, dir.list().length);

    // Only FV/2, whose verified quantity matches its quantity, is exported. FV/3, with verified
    // quantity 0, stays unstamped.
    assertEquals(done(true), run(R.id.export_table_document_id, R.id.btn_start_export));
    String out = read(find(dir, "ED_jan_"));
    assertTrue(out, out.contains("<DocumentNumber>FV/2</DocumentNumber>") && out.contains("<ItemName>Tea</ItemName>")
        && out.contains("<TaxRate>0.2300</TaxRate>") && !out.contains("FV/3"));
    assertNotNull(column(DOCUMENTS, "doc_exported").get(0));
    assertNull(column(DOCUMENTS, "doc_exported").get(1));

    // Both the document and item tables are emptied, so the re-imported export alone fills them:
    // one document with one item, with its tax back as 23.0.
    sendBack(dir, "ED_", "ID_");
    app.getContentResolver().delete(DOCUMENTS, null, null);
    app.getContentResolver().delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, null);
    assertEquals(done(false), run(R.id.import_table_document_id, R.id.btn_start_import));
    assertEquals(List.of("FV/2"), column(DOCUMENTS, "doc_id"));
    assertEquals("DHL", new DocumentClass(app, column(DOCUMENTS, "doc_xml").get(0)).getDhCarrierName());
    List<String> items = column(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_XML");
    assertEquals(1, items.size());
    assertTrue(items.get(0), items.get(0).contains("<ItemName>Tea</ItemName>") && items.get(0).contains("<TaxRate>23.0</TaxRate>"));
  }

  @Test
  public void crmTasksGoOutAndTheAnswerUpdatesThem() throws Exception {
    // These customers carry VAT numbers, and the answer must not add another customer row.
    long alpha = customer("Alpha", "3333333333", "K1", "5");
    long beta = customer("Beta", "4444444444", "K2", "");
    // Two tasks for Alpha, of types 0 and 1 with the second having no code, and one task for Beta.
    event(alpha, 0, "Z1", "visit");
    event(alpha, 1, "", "call");
    event(beta, 0, "Z2", "");

    // Tasks go out to EZ_jan_ with customer name, codes, notes and the date as a day, and every
    // event is then stamped.
    assertEquals(done(true), run(R.id.export_table_task_id, R.id.btn_start_export));
    String out = read(find(home, "EZ_jan_"));
    assertTrue(out, out.contains("<CustomerName>Alpha</CustomerName>") && out.contains("<TaskCode>Z1</TaskCode>")
        && out.contains("<TaskNotes>call</TaskNotes>") && out.contains("<TaskCode>Z2</TaskCode>") && out.contains("<TaskDate>2026-01-01</TaskDate>"));
    assertFalse(column(EVENTS, "event_exported").contains(null));

    // the answer: a new meeting Z3 ahead of Z1, whose notes changed, and a new phone task (which adds nothing)
    File back = sendBack(home, "EZ_", "IZ_");
    // The answer is edited as text. Z1's notes change, phone task T9 goes before the first phone
    // task and meeting Z3 before the first meeting, and the result is written back under the same
    // name.
    String answer = read(back).replace("visit", "moved").replaceFirst("<TaskPhone>", "<TaskPhone><Task><TaskCode>T9</TaskCode></Task>")
        .replaceFirst("<TaskMeeting><Task>", "<TaskMeeting><Task><TaskCode>Z3</TaskCode><TaskDate>2026-03-02</TaskDate><TaskNotes>new</TaskNotes></Task><Task>");
    write(home, back.getName(), answer);
    assertEquals(done(false), run(R.id.import_table_task_id, R.id.btn_start_import));

    // Rows stay in _id order. The three existing events are updated in place and only Z3 is added,
    // with day priority 4 and Alpha as its customer; T9 adds no row.
    assertEquals(List.of("Z1", "", "Z2", "Z3"), column(EVENTS, "event_ext_id"));
    assertEquals(List.of("moved", "call", "", "new"), column(EVENTS, "event_notes"));
    assertEquals(List.of("7", "7", "7", "4"), column(EVENTS, "event_day_priority"));
    assertEquals(Long.toString(alpha), column(EVENTS, "event_cust_id").get(3));
    // The customer's address and discount come through unchanged, and no customer is added.
    assertEquals("", new CustomerModel(column(CUSTOMERS, "cust_xml").get(0)).getAddress_1());
    assertEquals("5.0", new CustomerModel(column(CUSTOMERS, "cust_xml").get(0)).getDiscount()); // sent as a fraction
    assertEquals(2, column(CUSTOMERS, "_id").size());
  }

  @Test
  public void csvAndJsonExportsGoThroughTheStylesheets() throws Exception {
    File dir = folder();
    customer("A &amp; B", "1111111111", "C1", "");
    customer("Semi;colon", "2222222222", "C2", "");
    product("Tea", "P1", "23", "10");
    product("Milk &quot;fresh&quot;", "P2", "8", "3");
    prefs().edit().putString(key(R.string.pref_export_data_format_key), "CSV").apply();
    // In CSV, &amp; becomes & and the ';' in a name becomes a space, so ';' stays the field
    // separator.
    assertEquals(done(true), run(R.id.export_table_customer_id, R.id.btn_start_export));
    String csv = read(find(dir, "EK_jan_"));
    assertTrue(csv, find(dir, "EK_jan_").getName().endsWith(".csv") && csv.contains(";A & B;") && csv.contains(";Semi colon;"));
    prefs().edit().putString(key(R.string.pref_export_data_format_key), "JSON").apply();
    // In JSON, the escaped &quot; comes out as a single quote.
    assertEquals(done(true), run(R.id.export_table_store_id, R.id.btn_start_export));
    String json = read(find(dir, "ET_jan_"));
    assertTrue(json, find(dir, "ET_jan_").getName().endsWith(".json") && json.contains("Tea") && json.contains("Milk 'fresh'"));
  }

  @Test
  public void stopBackAndUpDuringARunRequestTheCancel() throws Exception {
    // Both a customer to export and a file to import exist, so each of the three runs reaches a
    // transfer.
    customer("Alpha", "3333333333", "K1", "");
    write(home, "IK_jan_2026.01.01.10.00.00.000.xml", "<Customers><Customer><CustomerName>Gamma</CustomerName></Customer></Customers>");
    // Way 0 imports and is stopped with the stop button. Ways 1 and 2 export and are left by Back
    // and by the home (Up) menu item.
    for (int way = 0; way < 3; way++) {
      // Fresh latches for each run: the ftplet holds the transfer at gate, and reached shows it
      // got there, so the screen is checked mid-run.
      gate = new CountDownLatch(1);
      reached = new CountDownLatch(1);
      ImportExportActivity running = way == 0 ? begin(R.id.import_table_customer_id, R.id.btn_start_import)
          : begin(R.id.export_table_customer_id, R.id.btn_start_export);
      waitFor(() -> reached.getCount() == 0);
      // the screen follows the run
      assertEquals(app.getString(way == 0 ? R.string.interface_file_download : R.string.interface_file_upload),
          ((TextView) running.findViewById(R.id.import_export_message)).getText().toString());
      // The progress bar is hidden while downloading and shown while uploading.
      assertEquals(way == 0 ? View.GONE : View.VISIBLE, running.findViewById(R.id.import_export_progress).getVisibility());
      if (way == 0)
        running.findViewById(R.id.import_export_stop).performClick();
      else if (way == 1)
        running.onBackPressed();
      else
        shadowOf(running).clickMenuItem(android.R.id.home);
      // Each way finishes the screen at once, sets the cancel-requested preference and shows the
      // stop message while the transfer is still held.
      assertTrue(running.isFinishing());
      assertTrue(prefs().getBoolean(key(R.string.integration_process_cancel_requested_key), false));
      assertEquals(app.getString(way == 0 ? R.string.import_action_stop_message : R.string.export_action_stop_message),
          ShadowToast.getTextOfLatestToast());
      // Releasing the gate lets the held transfer continue. The test then waits for the running
      // flag to clear before ending the screen.
      gate.countDown();
      waitFor(() -> !prefs().getBoolean(key(R.string.integration_process_is_running_key), true));
      screen.pause().stop().destroy();
      // Cleared so that later transfers are not held.
      gate = null;
    }
    // nothing was imported, nothing stamped as exported
    assertEquals(List.of("Alpha"), column(CUSTOMERS, "cust_name"));
    assertEquals(Collections.singletonList(null), column(CUSTOMERS, "cust_exported"));
  }

  @Test
  public void ftpFailuresEndTheRunWithTheirMessage() throws Exception {
    write(home, "IK_jan_2026.01.01.10.00.00.000.xml", "<Customers><Customer><CustomerName>Gamma</CustomerName></Customer></Customers>");
    // With RETR refused, the import ends with the server's reply text as its message.
    refused = "RETR";
    assertEquals("550 refused", run(R.id.import_table_customer_id, R.id.btn_start_import).trim());
    // the file that did not come down stays where it was
    assertNotNull(find(home, "IK_jan_"));
    // an upload the server refuses leaves the rows unexported
    customer("Alpha", "3333333333", "K1", "");
    // With STOR refused, the export ends with ftp_transfer_error and stamps nothing.
    refused = "STOR";
    assertEquals(app.getString(R.string.ftp_transfer_error), run(R.id.export_table_customer_id, R.id.btn_start_export));
    assertEquals(Collections.singletonList(null), column(CUSTOMERS, "cust_exported"));
    refused = null;

    // A wrong password fails at login with ftp_login_error, and the correct one is put back for
    // the next run.
    prefs().edit().putString(key(R.string.ftp_password_key), "wrong").apply();
    assertEquals(app.getString(R.string.ftp_login_error), run(R.id.import_table_customer_id, R.id.btn_start_import));
    prefs().edit().putString(key(R.string.ftp_password_key), "secret").apply();

    // Without the zaimportowane subfolder, the import fails with ftp_adm_error and Gamma is not
    // added.
    new File(home, "zaimportowane").delete();
    assertEquals(app.getString(R.string.ftp_adm_error), run(R.id.import_table_customer_id, R.id.btn_start_import));
    assertEquals(List.of("Alpha"), column(CUSTOMERS, "cust_name"));
  }

  @Test
  public void oneDocumentIsExportedFromTheDocumentsList() throws Exception {
    // Imports FV/2, which is verified, and FV/3, which is not, from the folder, then adds a local
    // document of type 1 with notes.
    File dir = folder();
    write(dir, "ID_jan_2026.01.02.10.00.00.000.xml", docs(doc("FV/2", "D&amp;H", "", "Tea", "2", "2"), doc("FV/3", "", "", "Milk", "1", "0")));
    assertEquals(done(false), run(R.id.import_table_document_id, R.id.btn_start_import));
    DocumentClass local = new DocumentClass(app, null);
    local.setDhDocumentType("1");
    local.setDhNotes("local");
    Document.insertRecord(app, local, false);

    ActivityController<DocListActivity> list = Robolectric.buildActivity(DocListActivity.class, pressDashboard(R.id.btn_documents)).setup();
    ListView view = list.get().findViewById(android.R.id.list);
    List<String> messages = new ArrayList<>();
    // Each document is found by scanning the adapter's cursor rows for its doc_id and exported
    // from its long-press popup; the toasts are collected in order.
    for (String number : new String[]{"FV/3", "FV/2", local.getDhDocumentIdent()}) {
      // FV/2 goes out as CSV, the others as XML
      prefs().edit().putString(key(R.string.pref_export_data_format_key), number.equals("FV/2") ? "CSV" : "XML").apply();
      // Waits until the list has rows before searching it.
      waitFor(() -> view.getAdapter() != null && view.getAdapter().getCount() > 0);
      int position = 0;
      for (Cursor row = (Cursor) view.getAdapter().getItem(0); !number.equals(row.getString(row.getColumnIndex("doc_id"))); )
        row = (Cursor) view.getAdapter().getItem(++position);
      // The listener is called with the found row's position and id 0, and the latest popup is
      // then taken.
      view.getOnItemLongClickListener().onItemLongClick(view, view, position, 0);
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.btn_document_export));
      // Waits for the export's toast, then resets the toasts so the next wait sees a new one.
      waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
      messages.add(ShadowToast.getTextOfLatestToast());
      ShadowToast.reset();
    }
    list.pause().stop().destroy();
    // FV/3 is refused as unverified, while FV/2 and the local document are exported.
    assertEquals(List.of(app.getString(R.string.export_action_unverified_message), done(true), done(true)), messages);
    String[] files = dir.list();
    Arrays.sort(files);
    assertEquals(3, files.length);
    // the imported FV/2 with its deletion file, then the local document alone
    assertTrue(files[0], files[0].endsWith(".csv") && read(new File(dir, files[0])).contains(";FV/2;") && read(new File(dir, files[0])).contains(";D&H;"));
    assertTrue(files[2], files[2].startsWith("ID_jan_") && read(new File(dir, files[2])).startsWith("DocumentAction;") && read(new File(dir, files[2])).contains("\nD;"));
    assertTrue(read(new File(dir, files[1])).contains("<Notes>local</Notes>"));
    // Stamps in _id order: FV/2 and the local document are exported, FV/3 is not.
    List<String> exported = column(DOCUMENTS, "doc_exported");
    assertTrue(exported.toString(), exported.get(0) != null && exported.get(1) == null && exported.get(2) != null);
    // an export cancelled before it starts ends quietly
    ExportDocAsyncTask early = ExportDocAsyncTask.newInstance("1", 1, "<Document/>", null);
    early.cancel(true);
    early.execute(app);
    idle();
  }
}
