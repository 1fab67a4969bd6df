/*
 * Tests of the document preview. Each opens the list from the dashboard with external storage
 * mounted and seller details set, and imports a document with DocJobs.importDoc. It then picks the
 * preview action on that document's row and runs the preview service by hand. The resulting screen
 * intent is kept in shown so that a test can start DocumentPreviewActivity on it. The PDF named in
 * that intent's PDF_FILE_NAME extra is read with the com.lowagie reader. The config swaps in
 * ShadowPdfRenderer so the preview screen can render pages inside Robolectric.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.doc.DocJobs.item;
import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.pdf.DocumentPreviewActivity;
import pl.com.rennemex.android.mobile.pdf.DocumentPreviewFragment;
import pl.com.rennemex.android.shadows.ShadowPdfRenderer;

/** Previews of sales documents: a PDF the app writes and shows, and a proforma's second document. */
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class})
public class DocPreviewTest extends AppTestBase {
  // The document list opened by open(), on which the preview popups are chosen.
  private DocListActivity list;
  // The DocumentPreviewActivity intent from the last preview call, later used to start the screen.
  private Intent shown;

  private void open() {
    startMain();
    // Storage is reported as mounted so the service can write its PDF and second documents. The
    // seller details are set before the list opens so they show up in every PDF.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    prefs().edit().putString(key(R.string.seller_name_key), "Seller Ltd").putString(key(R.string.seller_vat_no_key), "1111111111")
        .putString(key(R.string.seller_address_1_key), "Market Sq 2").apply();
    list = openFromDashboard(R.id.btn_documents, DocListActivity.class);
  }

  /** Previews a document from the list; returns the text of the PDF the preview screen is given. */
  private String preview(long doc) throws Exception {
    // The service is run after the popup because the popup only starts it. idle then lets the main
    // looper deliver its result before the started screen is read.
    DocJobs.popup(list, doc, R.id.btn_document_preview);
    DocJobs.runService(app);
    idle();
    shown = DocJobs.started(list, DocumentPreviewActivity.class);
    // Only the first page's text is extracted; every expected value sits on that page.
    PdfReader reader = new PdfReader(shown.getStringExtra(DocumentPreviewFragment.PDF_FILE_NAME));
    String text = new PdfTextExtractor(reader).getTextFromPage(1);
    reader.close();
    return text;
  }

  private static void assertHolds(String text, String... parts) {
    for (String part : parts)
      assertTrue(part + " in " + text, text.contains(part));
  }

  // Reads a file the preview wrote to the root of external storage, as UTF-8 text.
  private static String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), name).toPath()), StandardCharsets.UTF_8);
  }

  private int shownWidth(DocumentPreviewActivity screen, int menuItem) {
    ImageView image = screen.findViewById(R.id.document_image);
    // A menuItem of 0 reads the current width without pressing anything; otherwise the zoom action
    // runs and the redrawn image is awaited.
    if (menuItem != 0)
      shadowOf(screen).clickMenuItem(menuItem);
    waitFor(() -> image.getVisibility() == View.VISIBLE);
    return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth();
  }

  @Test
  public void vatInvoiceBecomesAPdfShownWithZoom() throws Exception {
    open();
    long doc = DocJobs.importDoc(app, docTypeVatInvoice, "FV/7/2024", "Smith Shop", "10",
        item("A1", "Apple", "2", "10", "12.3", "23", ""), item("B2", "Bread", "3", "2", "2.16", "8", ""));
    // Apple gives 2 × 10 = 20.00 net plus 23% VAT of 4.60, and Bread gives 3 × 2 = 6.00 plus 8%
    // VAT of 0.48. That makes 26.00 net, 5.08 VAT and 31.08 gross; after the 10.00 already paid,
    // 21.08 remains.
    assertHolds(preview(doc), "Seller Ltd", "Market Sq 2", "1111111111", "Smith Shop", "Main St 1", "FV/7/2024",
        "Apple", "Bread", "20.00", "6.00", "4.60", "0.48", "26.00 X 5.08 31.08", "10.00", "31.08 PLN", "jeden PLN 8/100", "21.08");

    DocumentPreviewActivity screen = start(DocumentPreviewActivity.class, shown);
    int width = shownWidth(screen, 0);
    // Each zoom step is a tenth of the base width: in gives 1.1 times, out goes back to 1.0 and
    // then to 0.9, and reset returns to the base.
    assertEquals(Math.round(width * 1.1f), shownWidth(screen, R.id.action_image_zoom_in));
    assertEquals(width, shownWidth(screen, R.id.action_image_zoom_out));
    assertEquals(Math.round(width * 0.9f), shownWidth(screen, R.id.action_image_zoom_out));
    assertEquals(width, shownWidth(screen, R.id.action_image_reset));

    int sdk = Build.VERSION.SDK_INT; // a device before Lollipop hands the PDF to a viewer the user picks
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
    try {
      DocJobs.popup(list, doc, R.id.btn_document_preview);
      DocJobs.runService(app);
    } finally {
      // The real SDK level is put back in finally, so a failed preview cannot leave later code
      // running as KitKat.
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
    Intent viewer = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    // The viewer intent carries the PDF's file URI in external storage with the PDF MIME type.
    assertEquals("application/pdf " + Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf")),
        viewer.getType() + " " + viewer.getData());
  }

  @Test
  public void proformaWithCsvOrHtmlAndBillOfSale() throws Exception {
    open();
    // A second document setting of "1" makes the preview also write a CSV file; "2" below makes it
    // write HTML.
    prefs().edit().putString(key(R.string.doc_proforma_second_doc_key), "1").apply();
    long proforma = DocJobs.importDoc(app, docTypeProforma, "PF/8/2024", "Smith & Sons", "0",
        item("A1", "Apple", "1", "10", "12.3", "23", ""), item("B2", "Bread", "2", "2", "2.16", "8", ""));
    // The gross total 16.62 is Apple 1 × 12.3 = 12.30 plus Bread 2 × 2.16 = 4.32.
    assertHolds(preview(proforma), "Seller Ltd", "Smith & Sons", "PF/8/2024", "Apple", "Bread", "16.62");
    assertHolds(read("dgcs.mobile.csv"), "PF/8/2024;", "Smith & Sons;", "Apple;", "Bread;");
    prefs().edit().putString(key(R.string.doc_proforma_second_doc_key), "2").apply();
    preview(proforma);
    // The HTML escapes the ampersand in the customer name and puts each item name in its own table
    // cell.
    assertHolds(read("dgcs.mobile.html"), "PF/8/2024", "Smith &amp; Sons", "<td>Bread</td>");

    // read-only storage: no second document, and the one message that says why
    new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.html").delete();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
    preview(proforma);
    assertEquals(app.getString(R.string.ext_storage_write_not_granted), ShadowToast.getTextOfLatestToast());
    assertFalse(new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.html").exists());

    long bill = DocJobs.importDoc(app, docTypeBillOfSale, "PA/9/2024", null, "0",
        item("C3", "Cheese", "4", "5", "6.15", "23", ""), item("A1", "Apple", "1", "10", "12.3", "23", ""));
    // A bill of sale with no customer still previews; its total 36.90 is Cheese 4 × 6.15 = 24.60
    // plus Apple 12.30.
    assertHolds(preview(bill), "Seller Ltd", "PA/9/2024", "Cheese", "Apple", "36.90");
  }

  @Test
  @Config(qualifiers = "xxxhdpi")
  public void longDocumentZoomedInStaysDrawable() throws Exception {
    open();
    // 120 items make a PDF of several pages, and ten zoom-in steps then push the drawn bitmap
    // toward its largest size.
    DocumentItemModel[] items = new DocumentItemModel[120];
    for (int i = 0; i < items.length; i++)
      items[i] = item("A" + i, "Apple " + i, "1", "10", "12.3", "23", "");
    preview(DocJobs.importDoc(app, docTypeVatInvoice, "FV/10/2024", "Smith Shop", "0", items));
    DocumentPreviewActivity screen = start(DocumentPreviewActivity.class, shown);
    for (int i = 0; i < 10; i++)
      shownWidth(screen, R.id.action_image_zoom_in);
    Bitmap image = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.document_image)).getDrawable()).getBitmap();
    // three pages at twice the width of a 1280-pixel screen; a Canvas draws no bitmap over 100 MB
    assertTrue(image.getByteCount() + " bytes", image.getByteCount() <= 100 * 1024 * 1024);
  }

  @Test
  public void pdfNotWrittenOrNotReadIsReported() throws Exception {
    open();
    File pdf = new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf");
    assertTrue(pdf.mkdirs()); // a path no file can be written to
    // Both an invoice and a bill of sale must fail the same way when the PDF path is a directory.
    for (long doc : new long[] {DocJobs.importDoc(app, docTypeVatInvoice, "FV/11/2024", "Smith Shop", "0", item("A1", "Apple", "1", "10", "12.3", "23", "")),
        DocJobs.importDoc(app, docTypeBillOfSale, "PA/11/2024", null, "0", item("A1", "Apple", "1", "10", "12.3", "23", ""))}) {
      DocJobs.popup(list, doc, R.id.btn_document_preview);
      DocJobs.runService(app);
      idle();
      assertNull(shadowOf(list).getNextStartedActivity());
      assertEquals(app.getString(R.string.pdf_not_written), ShadowToast.getTextOfLatestToast());
      // The toast record is cleared so the second document's message is not confused with the
      // first one's.
      ShadowToast.reset();
    }

    // The screen is given a PDF path that does not exist, so it must show the read failure in
    // place of the image.
    DocumentPreviewActivity screen = start(DocumentPreviewActivity.class,
        new Intent(app, DocumentPreviewActivity.class).putExtra(DocumentPreviewFragment.PDF_FILE_NAME, new File(pdf, "none.pdf").getPath()));
    TextView wait = screen.findViewById(R.id.document_image_wait);
    waitFor(() -> wait.getText().toString().equals(app.getString(R.string.pdf_not_read)));
  }
}
