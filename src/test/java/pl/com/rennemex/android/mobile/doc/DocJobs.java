package pl.com.rennemex.android.mobile.doc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Customer;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.java.LibJava;

/** Data and screen steps shared by the document job tests. */
final class DocJobs {
  private DocJobs() {
  }

  /** A product, stored the way the product import stores it. */
  static long product(Context c, String code, String name, String barcodes) {
    ProductModel p = new ProductModel("");
    p.setExtId(code);
    p.setName(name);
    p.setBarCodes(barcodes);
    return Product.download(c, p);
  }

  /** An item line: name, quantity, net and gross price, VAT rate and name, bar codes. */
  static DocumentItemModel item(String code, String name, String units, String net, String gross, String rate, String barcodes) {
    DocumentItemClass i = new DocumentItemClass(null);
    i.setItemCode(code);
    i.setItemName(name);
    i.setItemUnits(units);
    i.setItemUM("pcs");
    i.setItemPriceNet(net);
    i.setItemPriceGross(gross);
    i.setItemDiscountedPriceNet(net);
    i.setItemDiscountedPriceGross(gross);
    i.setItemTaxRate(rate);
    i.setItemTaxName(rate + "%");
    i.setItemExtraBarcode(barcodes);
    return i;
  }

  /** A document as the back-office import brings it (Document.download), its customer stored; returns its record id. */
  static long importDoc(Context c, Document.DgcsDocType type, String ident, String customer, String paid, DocumentItemModel... items) {
    DocumentClass dc = new DocumentClass(c, "");
    dc.setDhDocumentType(type.toString());
    dc.setDhDocumentIdent(ident);
    dc.setDhDocumentDate("2024-03-05");
    dc.setDhAlreadyPaid(paid);
    if (customer != null) {
      CustomerModel cm = new CustomerModel("");
      cm.setName(customer);
      cm.setAddress_1("Main St 1");
      cm.setVatNo("22" + Math.abs(customer.hashCode()));
      cm.setId(Long.toString(Customer.download(c, cm)));
      dc.setCustomerFields(cm);
    }
    return Document.download(c, dc.toXML(c, true, true), Arrays.asList(items));
  }

  /** Marks a document exported, as a finished export does; modified sets its order in the lists. */
  static void exported(Context c, long docId, String modified) {
    ContentValues v = new ContentValues();
    v.put("doc_modified", modified);
    v.put("doc_exported", LibJava.getTimeNowAsString());
    c.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI, v, "_id=?", new String[] {Long.toString(docId)});
  }

  /** Runs the service the last action started, as Android would. */
  static void runService(Context c) {
    Intent intent;
    do // the dashboard starts services of its own
      intent = shadowOf((android.app.Application) c.getApplicationContext()).getNextStartedService();
    while (!DocPreviewIntentService.class.getName().equals(intent.getComponent().getClassName()));
    Robolectric.buildIntentService(DocPreviewIntentService.class, intent).create().get().onHandleIntent(intent);
  }

  /** The items of a document, oldest first. */
  static List<DocumentItemClass> items(Context c, long docId) {
    List<DocumentItemClass> list = new ArrayList<>();
    Cursor cursor = c.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null,
        "item_doc_id=?", new String[] {Long.toString(docId)}, "_id");
    while (cursor.moveToNext())
      list.add(new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML"))));
    cursor.close();
    return list;
  }

  /** The action bar's search box of a screen. */
  static SearchView search(Activity a) {
    Toolbar bar = a.getWindow().getDecorView().findViewById(androidx.appcompat.R.id.action_bar);
    return (SearchView) bar.getMenu().findItem(R.id.btn_search).getActionView();
  }

  /** Lays a list out as on screen, so that its rows are there to press. */
  static ListView rows(Activity screen) {
    shadowOf(Looper.getMainLooper()).idle();
    ListView lv = screen.findViewById(android.R.id.list);
    lv.measure(0, 0);
    lv.layout(0, 0, 1000, 3000);
    return lv;
  }

  /** Long-presses the row of a document in the document list and picks an action of its popup menu. */
  static void popup(Activity list, long docId, int action) {
    int row = -1;
    ListView lv = null;
    for (long end = System.currentTimeMillis() + 20000; row < 0 && System.currentTimeMillis() < end; SystemClock.sleep(20)) {
      lv = rows(list); // the list reloads in the background
      for (int i = 0; i < lv.getAdapter().getCount(); i++)
        if (((Cursor) lv.getAdapter().getItem(i)).getLong(0) == docId)
          row = i;
    }
    lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(row), row, docId);
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(action));
  }

  /** The rows of the stocktaking statistics screen as "code name records quantity", by code. */
  static List<String> statRows(Activity screen) {
    ListView lv = screen.findViewById(R.id.document_stat_list_id);
    List<String> rows = new ArrayList<>();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      View v = lv.getAdapter().getView(i, null, lv);
      rows.add(text(v, R.id.document_stat_barCode_id) + " " + text(v, R.id.document_stat_itemName_id) + " "
          + text(v, R.id.document_stat_volumn_id) + " " + text(v, R.id.document_stat_quantity_id));
    }
    Collections.sort(rows);
    return rows;
  }

  static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  /** The screen the last action started. */
  static Intent started(Activity a, Class<?> screen) {
    Intent intent = shadowOf(a).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return intent;
  }
}
