/*
 * Builds products, customers and documents through the app's own model classes and the content
 * resolver, reads their columns back, and drives the document list, its dialogs, popups, search
 * view and editor under Robolectric. The list field is set by openList and the editor field by
 * waitEditor. rows, pickType, longPress and returnToList all read these fields, so openList must
 * run first and waitEditor must run before returnToList. Most UI steps end with idle() so that
 * work posted to the main loop runs before the test checks anything. Every table is reached by
 * rewriting the documents URI, so all helpers share one provider authority.
 */
package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Customer;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.Product;

/** Data a test makes, and the steps of the document list and editor as a user takes them. */
public abstract class DocTestBase extends AppTestBase {
  /**
   * The list screen that openList opened. It is null until then, and rows, pickType, waitEditor,
   * returnToList and longPress all read it.
   */
  protected DocListActivity list;
  /** The editor the list started last. */
  protected IntentForResult editor;

  /** A product as the product screen stores it (its row id in its XML). */
  protected void product(int id, String name, String symbol, String net, String gross, String codes) {
    // Values go into the XML as given, without escaping, so a caller must pass text that is
    // already escaped. Every product gets tax rate 23 and unit pcs.
    Product.download(app, new ProductModel("<Item><ItemId>" + id + "</ItemId><ItemName>" + name + "</ItemName><Symbol>" + symbol
        + "</Symbol><TaxRate>23</TaxRate><NetPrice>" + net + "</NetPrice><GrossPrice>" + gross + "</GrossPrice><ExtraBarcodes>"
        + codes + "</ExtraBarcodes><ItemUM>pcs</ItemUM></Item>"));
  }

  /**
   * Returns the id that Customer.download gives. The street is fixed, and the discount string goes
   * into the XML unchanged.
   */
  protected long customer(String name, String vat, String discount) {
    return Customer.download(app, new CustomerModel("<Customer><CustomerName>" + name + "</CustomerName><CustomerVATId>" + vat
        + "</CustomerVATId><CustomerDiscount>" + discount + "</CustomerDiscount><CustomerStreet>Main St 1</CustomerStreet></Customer>"));
  }

  /** A document as the app stores one (Document.insertRecord), with an item for each name. */
  protected long document(int type, int number, String ident, long customerId, String... itemNames) {
    // Type, number, identifier and customer are all set before insertRecord, so the stored row
    // carries them; the returned id then links each item row.
    DocumentClass doc = new DocumentClass(app, "");
    doc.setDhDocumentType(Integer.toString(type));
    doc.setDhDocNumber(Integer.toString(number));
    doc.setDhDocumentIdent(ident);
    doc.setCustomerId(Long.toString(customerId));
    long id = Document.insertRecord(app, doc, true);
    // Items are written straight into the items table in the order of itemNames, with
    // item_store_id and ItemId counting 1, 2, and so on. Each item has quantity 1, net 10, gross
    // 12.3 and tax 23. With no names the document gets no items.
    for (int i = 0; i < itemNames.length; i++)
      app.getContentResolver().insert(table("items"), values("item_doc_id", id, "item_store_id", i + 1, "item_XML",
          "<DocumentItem><ItemId>" + (i + 1) + "</ItemId><ItemName>" + itemNames[i] + "</ItemName><Quantity>1</Quantity><NetPrice>10"
          + "</NetPrice><GrossPrice>12.3</GrossPrice><NetPriceAfterDiscount>10</NetPriceAfterDiscount><GrossPriceAfterDiscount>12.3"
          + "</GrossPriceAfterDiscount><TaxRate>23</TaxRate></DocumentItem>"));
    // doc_xml is overwritten last, after every item row is in place.
    update(id, "doc_xml", doc.toXML(app, true, true));
    return id;
  }

  /**
   * Takes column/value pairs in the form values expects, and changes only the documents row whose
   * _id equals docId.
   */
  protected void update(long docId, Object... columnsAndValues) {
    app.getContentResolver().update(table("documents"), values(columnsAndValues), "_id=?", new String[]{Long.toString(docId)});
  }

  /**
   * Reads the arguments as alternating column name and value and stores each value as its
   * String.valueOf text, so numbers become text and a null becomes "null". An odd count throws
   * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
   * ClassCastException.
   */
  private static ContentValues values(Object... columnsAndValues) {
    ContentValues values = new ContentValues();
    for (int i = 0; i < columnsAndValues.length; i += 2)
      values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
    return values;
  }

  /**
   * Gets another table's URI by replacing "documents" in the documents URI; for example, passing
   * "items" swaps that segment for items.
   */
  private static Uri table(String name) {
    return Uri.parse(DatabaseContentProvider.TABLE_DOCUMENT_URI.toString().replace("documents", name));
  }

  /**
   * Returns one column from every row, ordered by _id. When id is non-null, only rows whose
   * idColumn equals id's toString text are returned. try-with-resources closes the cursor even if
   * reading fails.
   */
  protected List<String> column(String table, String column, String idColumn, Object id) {
    List<String> result = new ArrayList<>();
    try (Cursor c = app.getContentResolver().query(table(table), null, id == null ? null : idColumn + "=?",
        id == null ? null : new String[]{id.toString()}, "_id")) {
      while (c.moveToNext())
        result.add(c.getString(c.getColumnIndex(column)));
    }
    return result;
  }

  /**
   * The value from the lowest-_id matching row, or null when no row has that id.
   */
  protected String doc(Object id, String column) {
    List<String> values = column("documents", column, "_id", id);
    return values.isEmpty() ? null : values.get(0);
  }

  protected List<String> items(Object docId, String column) {
    return column("items", column, "item_doc_id", docId);
  }

  protected DocListActivity openList() {
    list = openFromDashboard(R.id.btn_documents, DocListActivity.class);
    shadowOf(app).clearNextStartedActivities(); // the editor is the next screen a test waits for
    return list;
  }

  /**
   * Looked up on each call, so it follows the fragment's current list view.
   */
  protected ListView rows() {
    return ((DocListFragment) list.getSupportFragmentManager().findFragmentById(R.id.docListFragment)).getListView();
  }

  /**
   * Runs pending main-loop work first, so a dialog shown from a posted task exists before the
   * latest one is fetched. Returns null if no dialog was shown.
   */
  protected static AlertDialog dialog() {
    idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  /** Presses a dialog's button; the dialog runs its listener from the main loop. */
  protected static void click(AlertDialog dialog, int which) {
    dialog.getButton(which).performClick();
    idle();
  }

  /** Back: on a device it ends in the screen's own finish(), which Robolectric's Back does not call. */
  protected static void pressBack(Activity screen) {
    screen.finish();
    idle();
  }

  /**
   * Clicks the insert menu item, then taps entry `which` in the chooser dialog's list, passing
   * which as both the position and the id.
   */
  protected void pickType(int which) {
    shadowOf(list).clickMenuItem(R.id.btn_document_insert);
    dialog().getListView().performItemClick(null, which, which);
    idle();
  }

  /**
   * Builds the editor from the exact intent the list started, so it sees whatever extras the list
   * put on it.
   */
  protected DocEditActivity newDocument(int which) {
    pickType(which);
    return start(DocEditActivity.class, waitEditor().intent);
  }

  /**
   * Polls until the list has started an activity for result, then takes that start off the queue
   * and keeps it for returnToList. Each call needs its own start.
   */
  protected IntentForResult waitEditor() {
    waitFor(() -> shadowOf(list).peekNextStartedActivityForResult() != null);
    return editor = shadowOf(list).getNextStartedActivityForResult();
  }

  /** Hands the finished editor's result to the list, as Android does. */
  protected void returnToList(DocEditActivity ed) {
    // The result is passed on only after the editor has called finish. The request code comes from
    // the recorded intent, and no data intent is sent.
    assertTrue(ed.isFinishing());
    shadowOf(list).receiveResult(editor.intent, shadowOf(ed).getResultCode(), null);
    idle();
  }

  /** Long-presses a row of the document list and returns its popup. */
  protected PopupMenu longPress(int position) {
    // Waits until enough child views are laid out. position counts visible children, so only rows
    // already on screen can be reached.
    waitFor(() -> rows().getChildCount() > position);
    longClick(rows(), position);
    return ShadowPopupMenu.getLatestPopupMenu();
  }

  protected static void choose(PopupMenu popup, int actionId) {
    // Calls the popup's listener directly with the menu item, without showing the popup; idle then
    // runs whatever the action posts.
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(actionId));
    idle();
  }

  protected static SearchView search(Activity screen) {
    idle();
    // The search view is the action view of the btn_search item on the first Toolbar in the
    // screen's view tree. The idle before it lets the options menu be built.
    return (SearchView) toolbar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.btn_search).getActionView();
  }

  /**
   * Depth-first search that returns the first Toolbar found in child order, or null when the tree
   * has none.
   */
  private static Toolbar toolbar(View view) {
    if (view instanceof Toolbar)
      return (Toolbar) view;
    // The instanceof check in the loop condition ends the loop at once for a view that is not a
    // group.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      Toolbar bar = toolbar(((ViewGroup) view).getChildAt(i));
      if (bar != null)
        return bar;
    }
    return null;
  }

  @SuppressWarnings("unchecked")
  protected static <T extends Fragment> T page(DocEditActivity ed, int position) {
    // Switches pages without animation, then idles so the pager creates the page's fragment before
    // the adapter is asked for it. The cast to the caller's T is unchecked.
    ed.viewPager.setCurrentItem(position, false);
    idle();
    return (T) ((DocEditActivity.SectionsPagerAdapter) ed.viewPager.getAdapter()).getFragment(position);
  }

  protected static void longClick(ListView lv, int position) {
    // Calls the long-click listener directly, passing the child at that position as the view and
    // the adapter's id for that row.
    lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(position), position, lv.getItemIdAtPosition(position));
    idle();
  }

  protected static void waitRows(ListView lv, int count) {
    // Polls until the adapter exists and holds exactly count rows. If the count goes past count,
    // it keeps waiting.
    waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == count);
  }
}
