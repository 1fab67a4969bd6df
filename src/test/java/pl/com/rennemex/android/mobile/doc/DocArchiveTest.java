/*
 * Imports four documents, marks three of them exported, and drives the archive screen opened from
 * the document list's menu. After previewing the unexported stocktaking from the list, the test
 * filters the archive, previews an archived stocktaking, deletes the invoice and restores the
 * proforma with a long press. The row helpers read the lv field, so it must be set from the
 * archive before they are called.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.doc.DocJobs.item;
import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

/** The archive of exported documents, from the document list's menu. */
public class DocArchiveTest extends AppTestBase {
  private ListView lv;

  /**
   * Each adapter item is a Cursor at that position, so reading doc_id from it gives row i's
   * document number rather than its position.
   */
  private String row(int i) {
    return ((Cursor) lv.getAdapter().getItem(i)).getString(((Cursor) lv.getAdapter().getItem(i)).getColumnIndex("doc_id"));
  }

  /**
   * Joins the numbers in list order with spaces. Trimming makes an empty list read as "", which
   * the no-match filter expects.
   */
  private String rows() {
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      rows.append(row(i)).append(' ');
    return rows.toString().trim();
  }

  /** Searches the archive and waits for the rows that should match. */
  private void filter(DocListArchiveActivity archive, String text, String rows) {
    // Passing false changes the query without submitting it. The filtered rows arrive later, so
    // the wait polls until the joined numbers equal the expected string exactly, including their
    // order.
    DocJobs.search(archive).setQuery(text, false);
    waitFor(() -> rows.equals(rows()));
  }

  private void confirm() {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void searchPreviewDeleteAndRestoreExportedDocuments() {
    startMain();
    long invoice = DocJobs.importDoc(app, docTypeVatInvoice, "FV/1/2024", "Alpha Shop", "0", item("A1", "Apple", "2", "10", "12.3", "23", ""));
    long proforma = DocJobs.importDoc(app, docTypeProforma, "PF/2/2024", "Beta Stores", "0", item("B2", "Bread", "1", "2", "2.16", "8", ""));
    long count = DocJobs.importDoc(app, docTypeStocktaking, "INW/3/2024", null, "0", item("A1", "Apple", "2", "", "", "", ""),
        item("A1", "Apple", "3", "", "", "", ""), item("B2", "Bread", "1.5", "", "", "", ""));
    // This stocktaking is never exported, so it stays out of the archive, which is expected to
    // hold three rows.
    long working = DocJobs.importDoc(app, docTypeStocktaking, "INW/4/2024", null, "0", item("C3", "Cheese", "7", "", "", "", ""));
    // The unfiltered archive is expected newest export first: INW/3 at 12:00, then PF/2 at 11:00,
    // then FV/1 at 10:00.
    DocJobs.exported(app, invoice, "2024-03-05 10:00:00");
    DocJobs.exported(app, proforma, "2024-03-05 11:00:00");
    DocJobs.exported(app, count, "2024-03-05 12:00:00");
    DocListActivity list = openFromDashboard(R.id.btn_documents, DocListActivity.class);
    // the working stocktaking is previewed first
    DocJobs.popup(list, working, R.id.btn_document_preview);
    DocJobs.runService(app);
    DocJobs.started(list, DocPreviewStocktakingActivity.class);

    shadowOf(list).clickMenuItem(R.id.btn_document_archive);
    DocListArchiveActivity archive = start(DocListArchiveActivity.class, DocJobs.started(list, DocListArchiveActivity.class));
    lv = DocJobs.rows(archive);
    waitFor(() -> lv.getAdapter().getCount() == 3);
    // "beta" finds the proforma through its customer Beta Stores, and "fv/1" finds the invoice
    // through its number, so matching ignores case.
    filter(archive, "beta", "PF/2/2024");
    filter(archive, "fv/1", "FV/1/2024");
    filter(archive, "zzz", "");
    filter(archive, "", "INW/3/2024 PF/2/2024 FV/1/2024");

    // the archived stocktaking shows its own counts
    lv.performItemClick(DocJobs.rows(archive).getChildAt(0), 0, 0);
    shadowOf(archive).clickMenuItem(R.id.btn_document_preview);
    DocJobs.runService(app);
    DocPreviewStocktakingActivity stat = start(DocPreviewStocktakingActivity.class, DocJobs.started(archive, DocPreviewStocktakingActivity.class));
    assertEquals(Arrays.asList("A1 Apple 2 5.0", "B2 Bread 1 1.5"), DocJobs.statRows(stat));

    // Position 2 is FV/1/2024. Deleting it from the archive also removes its items.
    lv.performItemClick(DocJobs.rows(archive).getChildAt(2), 2, 0);
    shadowOf(archive).clickMenuItem(R.id.btn_document_delete);
    confirm();
    waitFor(() -> lv.getAdapter().getCount() == 2);
    assertEquals(0, DocJobs.items(app, invoice).size());

    // After the delete, position 1 is PF/2/2024. Confirming the long press takes it out of the
    // archive and clears its doc_exported, which the query below checks.
    lv.getOnItemLongClickListener().onItemLongClick(lv, DocJobs.rows(archive).getChildAt(1), 1, 0);
    confirm();
    waitFor(() -> lv.getAdapter().getCount() == 1);
    Cursor c = app.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null,
        "(doc_exported is null) and (doc_id=?)", new String[] {"PF/2/2024"}, null);
    assertEquals(1, c.getCount());
    c.close();
  }
}
