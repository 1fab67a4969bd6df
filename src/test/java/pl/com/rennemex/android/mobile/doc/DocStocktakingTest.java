/*
 * Drives the stocktaking editor, which is reached through the list's type picker. The test adds
 * counted products from the search dialog, from typed codes in the action bar search and from a
 * camera scan, deletes the newest row, saves, and checks the statistics preview. editor and doc
 * are set partway through the test and read by count and amend. amend confirms whatever item
 * dialog is showing at that moment, so it must run only after an action has opened one.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.vision.camera.Cameras;

/** The stocktaking editor, from the document list's type picker, and its preview. */
public class DocStocktakingTest extends AppTestBase {
  /**
   * The stocktaking editor started from the list's intent; amend looks up its dialogs through it.
   */
  private DocEditStocktakingActivity editor;
  /**
   * The record id of the stocktaking document, taken from DocSettings once the editor starts.
   */
  private long doc;

  private int count() {
    // Counts the stored item rows of the document, so a quantity that writes nothing leaves the
    // count as it was.
    return DocJobs.items(app, doc).size();
  }

  /** Enters a quantity in the item dialog and confirms it. */
  private void amend(String quantity) {
    idle();
    AlertDialog d = null;
    // Every child of the stocktaking fragment is cast to DialogFragment, and the last one with a
    // showing dialog is taken as the item dialog.
    for (Fragment f : editor.getSupportFragmentManager().findFragmentById(R.id.docEditStocktakingFragment)
        .getChildFragmentManager().getFragments())
      if (((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing())
        d = (AlertDialog) ((DialogFragment) f).getDialog();
    ((EditText) d.findViewById(R.id.item_edit_quantity_id)).setText(quantity);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
  }

  @Test
  public void countProductsFromSearchCodesAndScans() {
    startMain();
    // The package manager reports a camera, so the scan action below can be used.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    DocJobs.product(app, "A1", "Apple", "|5901|");
    DocJobs.product(app, "B2", "Bread", "|5902|5903|");
    DocJobs.product(app, "C3", "Cheese", "|5904|");
    // With the search button setting on, a typed code is looked up only when the query is
    // submitted.
    prefs().edit().putBoolean(key(R.string.doc_stocktaking_search_button_key), true).apply();
    DocListActivity list = openFromDashboard(R.id.btn_documents, DocListActivity.class);
    shadowOf(list).clickMenuItem(R.id.btn_document_insert);
    // Entry 3 of the type picker is stocktaking.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
    waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
    Intent edit = shadowOf(list).getNextStartedActivityForResult().intent;
    editor = start(DocEditStocktakingActivity.class, edit);
    doc = DocSettings.getDocRecID(app);

    // the product search dialog: Bread, 2,0625 (four decimals kept)
    shadowOf(editor).clickMenuItem(R.id.btn_search_store);
    idle();
    AlertDialog search = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    ListView products = search.findViewById(android.R.id.list);
    waitFor(() -> products.getAdapter().getCount() == 3);
    products.performItemClick(null, 1, 0);
    search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    // The quantity is typed with a decimal comma and stored as "2.0625", with all four decimals
    // kept.
    amend("2,0625");
    waitFor(() -> count() == 1);
    assertEquals("2.0625", DocJobs.items(app, doc).get(0).getItemUnits());
    // Apple clicked, then a filter that leaves only Cheese: the click no longer counts
    products.performItemClick(null, 0, 0);
    ((SearchView) search.findViewById(R.id.search_id)).setQuery("C", false);
    waitFor(() -> products.getAdapter().getCount() == 1);
    search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    assertEquals(key(R.string.no_item_selected), ShadowToast.getTextOfLatestToast());
    // The negative button closes the search dialog before the next steps use the action bar
    // search.
    search.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

    // a typed code, submitted: a quantity of 0 writes nothing, then 3; an unknown code adds nothing
    DocJobs.search(editor).setQuery("5901", true);
    amend("0");
    // The quantity of 0 left the count at 1, so this second submit of Apple's code is the one that
    // adds a row.
    DocJobs.search(editor).setQuery("5901", true);
    amend("3");
    waitFor(() -> count() == 2);
    // The code 9999 belongs to no product, so the count stays at 2.
    DocJobs.search(editor).setQuery("9999", true);

    // a scanned code of Bread, added at once with the default quantity
    prefs().edit().putBoolean(key(R.string.item_edit_request_key), false).apply();
    shadowOf(editor).clickMenuItem(R.id.btn_scan);
    Intent capture = shadowOf(editor).getNextStartedActivityForResult().intent;
    // 5903 is Bread's second bar code; the capture screen's result is handed to the editor as its
    // activity result.
    Cameras.show("5903");
    Activity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
    shadowOf(editor).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    waitFor(() -> count() == 3);

    // typed as one types (search button off), then deleted: the newest row is first
    prefs().edit().putBoolean(key(R.string.doc_stocktaking_search_button_key), false).apply();
    // The options menu is rebuilt so the search view uses the new setting and searches as the code
    // is typed.
    editor.invalidateOptionsMenu();
    idle();
    DocJobs.search(editor).setQuery("5904", false);
    waitFor(() -> count() == 4);
    ListView items = editor.findViewById(android.R.id.list);
    waitFor(() -> items.getAdapter().getCount() == 4);
    // Row 0 is the newest item, the Cheese just added, so the delete leaves only the three earlier
    // items.
    items.performItemClick(DocJobs.rows(editor).getChildAt(0), 0, 0);
    shadowOf(editor).clickMenuItem(R.id.btn_delete_item);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    waitFor(() -> count() == 3);
    // Items are read in _id order: Bread from the search dialog, Apple from the typed code, Bread
    // from the scan.
    assertEquals(Arrays.asList("Bread", "Apple", "Bread"), Arrays.asList(DocJobs.items(app, doc).get(0).getItemName(),
        DocJobs.items(app, doc).get(1).getItemName(), DocJobs.items(app, doc).get(2).getItemName()));

    shadowOf(editor).clickMenuItem(R.id.btn_save);
    assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
    // The saved result is passed to the list by hand, as if the editor had returned to it.
    shadowOf(list).receiveResult(edit, Activity.RESULT_OK, null);
    idle();

    DocJobs.popup(list, doc, R.id.btn_document_preview);
    DocJobs.runService(app);
    DocPreviewStocktakingActivity stat = start(DocPreviewStocktakingActivity.class, DocJobs.started(list, DocPreviewStocktakingActivity.class));
    // Apple is one record of 3, and Bread is two records, 2.0625 plus the scan's default 1, giving
    // 3.0625.
    assertEquals(Arrays.asList("A1 Apple 1 3.0", "B2 Bread 2 3.0625"), DocJobs.statRows(stat));
  }
}
