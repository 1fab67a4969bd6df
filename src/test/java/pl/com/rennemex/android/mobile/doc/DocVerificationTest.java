/*
 * Tests verification of an imported invoice with two items, Apple with quantity 2 and Bread with
 * quantity 1.5, through scans, a camera read, row buttons, value dialogs and menu actions. Every
 * test calls open first. open sets the camera feature and two preferences, imports the document,
 * picks the verify action from the list's popup and builds the screen from the intent the list
 * started. Results are read back from the stored items and from the screen's difference counter,
 * whose text stat returns after idling.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.rennemex.android.mobile.doc.DocJobs.item;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.vision.camera.Cameras;

/** Verification of an imported document, from the document list's verify action. */
public class DocVerificationTest extends AppTestBase {
  /**
   * Row id of the imported document, set by open.
   */
  private long doc;
  private DocVerificationActivity screen;

  private void open() {
    startMain();
    // The camera feature and both preferences are set before the document is imported and the
    // screen is built, so the screen sees them when it starts.
    shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    prefs().edit().putBoolean(key(R.string.doc_verify_batch_no_key), true)
        .putBoolean(key(R.string.doc_verify_packaging_codes_key), true).apply();
    // Each item's last argument is a '|'-separated list of codes; Apple holds both 5901234 and
    // 1234.
    doc = DocJobs.importDoc(app, Document.DgcsDocType.docTypeVatInvoice, "FV/1/2024", "Buyer", "0",
        item("A1", "Apple", "2", "10", "12.3", "23", "|5901234|1234|"),
        item("B2", "Bread", "1.5", "2", "2.46", "8", "|5902|"));
    DocListActivity list = openFromDashboard(R.id.btn_documents, DocListActivity.class);
    DocJobs.popup(list, doc, R.id.btn_document_verify);
    // The screen is built from the intent the list actually started, so it carries whatever extras
    // the list put on it.
    screen = start(DocVerificationActivity.class, DocJobs.started(list, DocVerificationActivity.class));
  }

  /**
   * Reads the items from the store on each call, so it shows what the screen has saved.
   */
  private DocumentItemClass stored(int i) {
    return DocJobs.items(app, doc).get(i);
  }

  private String stat() {
    idle();
    // Idles first so that counter updates posted by the screen are shown.
    return ((TextView) screen.findViewById(R.id.document_verification_number_of_differences)).getText().toString();
  }

  private View row(int i) {
    return DocJobs.rows(screen).getChildAt(i);
  }

  /**
   * Taps a field, fills whichever edit box the latest dialog holds (text_value, otherwise
   * number_value) and confirms it. idle then lets the save run.
   */
  private void dialog(View field, String text) {
    field.performClick();
    AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    EditText edit = d.findViewById(R.id.text_value) != null ? d.findViewById(R.id.text_value) : d.findViewById(R.id.number_value);
    edit.setText(text);
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
  }

  @Test
  public void scanAndTypedCodesCountTheVerifiedQuantity() {
    open();
    // Before any verification, both items count as differing.
    assertEquals("2 z 2", stat());
    ((ToggleButton) screen.findViewById(R.id.document_verification_change_by)).setChecked(true);
    // Apple's EAN holds its short code too: one scan counts one unit; exact codes may repeat
    DocJobs.search(screen).setQuery("5901234", true);
    idle();
    // With the toggle on, one scan adds one whole unit.
    assertEquals("1.0", stored(0).getItemVerifiedUnits());
    // The second scan reaches Apple's quantity of 2. The third scan and the unknown code below
    // leave it at 2.
    DocJobs.search(screen).setQuery("5901234", true);
    // more than the quantity, and a code no item holds, are refused
    DocJobs.search(screen).setQuery("5901234", true);
    DocJobs.search(screen).setQuery("7777", true);
    assertEquals("2.0", stored(0).getItemVerifiedUnits());
    // The scans did not write anything into Apple's packaging codes.
    assertEquals("", stored(0).getItemPackagingCodes());

    // the camera reads Bread's code; the step is 0.1 with the toggle off
    ((ToggleButton) screen.findViewById(R.id.document_verification_change_by)).setChecked(false);
    // The scan item starts the capture screen for a result. Its intent is taken from the shadow so
    // the same intent can be given to the camera activity and then back to this screen.
    shadowOf(screen).clickMenuItem(R.id.btn_scan);
    Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(BarcodeCaptureActivity.class.getName(), capture.getComponent().getClassName());
    Cameras.show("5902");
    BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, capture).setup().get();
    // The camera screen's own result code and result intent are delivered to the verification
    // screen, as Android does when a capture finishes.
    shadowOf(screen).receiveResult(capture, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    idle();
    // With the toggle off, one read adds 0.1 to Bread. The row shows the same value, and with
    // Apple matching at 2, one of the two items still differs.
    assertEquals("0.1", stored(1).getItemVerifiedUnits());
    assertEquals("0.1", ((TextView) row(1).findViewById(R.id.document_item_quantity_verified)).getText().toString());
    assertEquals("1 z 2", stat());
  }

  @Test
  public void rowButtonsDialogsAndMenuActions() {
    open();
    // Two increases and one decrease leave Bread at 0.1, so with the toggle in its starting state
    // each step is 0.1.
    row(1).findViewById(R.id.document_item_increase).performClick();
    row(1).findViewById(R.id.document_item_increase).performClick();
    row(1).findViewById(R.id.document_item_decrease).performClick();
    assertEquals("0.1", stored(1).getItemVerifiedUnits());
    // The verified button sets the verified units to the item's full quantity, which is 1.5 for
    // Bread.
    row(1).findViewById(R.id.document_item_verified).performClick();
    assertEquals("1.5", stored(1).getItemVerifiedUnits());
    assertEquals("1 z 2", stat());

    // The batch number is stored trimmed, and the line break in the packaging-code text becomes
    // '|' in storage.
    dialog(row(0).findViewById(R.id.document_item_batch_no), " LOT-7 ");
    dialog(row(0).findViewById(R.id.document_item_package_codes), "P1\nP2");
    // An unparsable number stores 0. The comma in "1,5" is then read as a decimal separator,
    // giving 1.5.
    dialog(row(0).findViewById(R.id.document_item_quantity_verified), "1.2.3");
    assertEquals("0", stored(0).getItemVerifiedUnits());
    dialog(row(0).findViewById(R.id.document_item_quantity_verified), "1,5");
    DocumentItemClass apple = stored(0);
    assertEquals("LOT-7", apple.getItemBatchNumber());
    assertEquals("P1|P2", apple.getItemPackagingCodes());
    assertEquals("1.5", apple.getItemVerifiedUnits());

    // The unreconciled filter leaves only Apple, whose 1.5 of 2 still differs.
    shadowOf(screen).clickMenuItem(R.id.btn_unreconciled_filter);
    idle();
    assertEquals(1, ((ListView) screen.findViewById(android.R.id.list)).getAdapter().getCount());
    assertEquals("Apple", ((TextView) row(0).findViewById(R.id.document_item_name_id)).getText().toString());

    // Set-positive fills Apple's verified units with its quantity, stored as "2", and the counter
    // switches to the all-matching text.
    shadowOf(screen).clickMenuItem(R.id.btn_verification_set_positive);
    idle();
    assertEquals("2", stored(0).getItemVerifiedUnits());
    assertEquals(app.getString(R.string.document_verification_ok), stat());
    // Resetting the quantities empties the verified units of both items, so both count as
    // differing again.
    shadowOf(screen).clickMenuItem(R.id.btn_verification_reset_quantity);
    shadowOf(screen).clickMenuItem(R.id.btn_verification_reset_packaging_codes);
    idle();
    assertEquals("", stored(0).getItemVerifiedUnits());
    assertEquals("", stored(0).getItemPackagingCodes());
    assertEquals("2 z 2", stat());
  }
}
