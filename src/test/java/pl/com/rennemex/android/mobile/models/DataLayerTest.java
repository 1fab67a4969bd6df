/*
 * Exercises the model layer directly against the database. Products, customers and documents go in
 * the way an import puts them in, by building models from XML and calling each class's download,
 * and are read back through the content provider's table URIs. Further tests cover the per-type
 * document counter and the identifiers built from its templates, line and VAT arithmetic with a
 * discount, and spelling amounts in Polish. rows and column open plain queries and read string
 * columns, and every Cursor opened here is closed by the test that opened it.
 */
package pl.com.rennemex.android.mobile.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import org.junit.Test;

import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.VatEntry;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Document.DgcsDocType;
import pl.com.rennemex.java.NumberSpeller;

/** What the data jobs rest on: the models' XML stored through the content provider, numbering, totals. */
public class DataLayerTest extends AppTestBase {

  /**
   * A null projection returns every column, and a null sort order leaves row order to the
   * database; the args fill the ? marks of where in order.
   */
  private Cursor rows(Uri uri, String where, String... args) {
    return app.getContentResolver().query(uri, null, where, args, null);
  }

  /**
   * getColumnIndexOrThrow throws IllegalArgumentException when the column is absent, so a renamed
   * column fails loudly rather than reading index -1.
   */
  private static String column(Cursor cursor, String name) {
    return cursor.getString(cursor.getColumnIndexOrThrow(name));
  }

  @Test
  public void productAndCustomerFromTheirXmlAreStoredOnceAndUpdated() {
    // Called before any download; the returned instance is not kept.
    Database.getInstance(app);
    ProductModel product = new ProductModel(null);
    product.setExtId("P-100");
    product.setName("Green tea");
    product.setSymbol("GT1");
    product.setBarCodes("5901234|");
    product.setNetPrice("10");
    // The product is parsed back from its own XML, so what gets stored is what the XML carries.
    ProductModel read = new ProductModel(product.toXML());
    long id = Product.download(app, read);
    read.setNetPrice("12.5");
    // The external id P-100 matches the stored row, so the second download updates it and returns
    // the same id.
    assertEquals(id, Product.download(app, new ProductModel(read.toXML())));
    ProductModel other = new ProductModel(null);
    other.setName("Black tea");
    // No external id and a different name: a new row with a new id.
    assertTrue(Product.download(app, other) != id);

    Cursor cursor = rows(DatabaseContentProvider.TABLE_PRODUCT_URI, "prod_ext_ident=?", "P-100");
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    // The upper-case copy of the name is kept in its own column.
    assertEquals("GREEN TEA", column(cursor, "prod_name_upper"));
    // Worked example: ext id P-100, symbol GT1 and bar codes "5901234|" end up joined with pipes
    // as |P-100|GT1|5901234|.
    assertEquals("|P-100|GT1|5901234|", column(cursor, "prod_bar_code"));
    // The stored XML holds the updated price 12.5, not the first 10.
    assertEquals("12.5", new ProductModel(column(cursor, "prod_xml")).getNetPrice());
    cursor.close();

    CustomerModel customer = new CustomerModel(null);
    customer.setName("Smith & Co");
    customer.setVatNo("5555555555");
    customer.setAddress_1("Long St 1");
    customer.setTelephoneNo("221234567");
    customer.setMobileNo("600100200");
    long customerId = Customer.download(app, new CustomerModel(customer.toXML()));
    customer.setName("Smith and Co");
    // no external id: the VAT number finds the same row
    assertEquals(customerId, Customer.download(app, new CustomerModel(customer.toXML())));
    cursor = rows(DatabaseContentProvider.TABLE_CUSTOMER_URI, null);
    assertEquals(1, cursor.getCount());
    cursor.moveToFirst();
    assertEquals("Smith and Co", column(cursor, "cust_name"));
    // Telephone and mobile numbers are joined with a comma, telephone first.
    assertEquals("221234567,600100200", column(cursor, "cust_phones"));
    assertEquals("Smith and Co", new CustomerModel(column(cursor, "cust_xml")).getName());
    cursor.close();
  }

  /**
   * Every line is 23% and its discounted prices equal its list prices, so the totals carry no
   * discount.
   */
  private static DocumentItemModel item(String name, String net, String gross, String units) {
    DocumentItemModel item = new DocumentItemModel(null);
    item.setItemName(name);
    item.setItemTaxName("23%");
    item.setItemTaxRate("23");
    item.setItemPriceNet(net);
    item.setItemPriceGross(gross);
    item.setItemDiscountedPriceNet(net);
    item.setItemDiscountedPriceGross(gross);
    item.setItemUnits(units);
    return item;
  }

  @Test
  public void documentWithItemsIsStoredAndReplacedByTheSameImport() {
    Database.getInstance(app);
    DocumentClass dc = new DocumentClass(app, null);
    dc.setDhDocumentType(DgcsDocType.docTypeProforma.toString());
    dc.setDhDocumentIdent("PRO-1/2026");
    dc.setDhDocumentDate("2026-12-01");
    dc.setCustomerName("Smith");
    String xml = dc.toXML(app, true, false);

    // Two items go in on the first download: Tea at 2 units and Cup at 1.
    long id = Document.download(app, xml, Arrays.asList(item("Tea", "10", "12.3", "2"), item("Cup", "100", "123", "1")));
    assertTrue(id > 0);
    // The same document XML finds the same row, and its items are replaced by the new list rather
    // than added to.
    assertEquals(id, Document.download(app, xml, Collections.singletonList(item("Tea", "10", "12.3", "3"))));

    Cursor docs = rows(DatabaseContentProvider.TABLE_DOCUMENT_URI, null);
    assertEquals(1, docs.getCount());
    docs.moveToFirst();
    DocumentClass stored = new DocumentClass(app, column(docs, "doc_xml"));
    assertEquals("PRO-1/2026", stored.getDhDocumentIdent());
    assertEquals("Smith", stored.getCustomerName());
    docs.close();
    Cursor items = rows(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_doc_id=?", Long.toString(id));
    // Only the second download's single Tea line remains.
    assertEquals(1, items.getCount());
    items.close();
    VatEntry vat = Document.getDocumentVatEntries(app, Long.toString(id)).get("23%");
    // Totals come from the stored item: Tea 3 units × 12.3 gross = 36.9 and 3 × 10 net = 30; the
    // Cup line no longer counts.
    assertEquals(36.9, vat.gross, 0.001);
    assertEquals(30.0, vat.net, 0.001);
  }

  @Test
  public void numberingFollowsTypeAndYear() {
    Database.getInstance(app);
    DgcsDocType invoice = DgcsDocType.docTypeVatInvoice;
    // A counter never incremented starts at 1.
    assertEquals(1, Document.getDocNextNo(app, invoice));
    Document.setDocNextNo(app, invoice);
    Document.setDocNextNo(app, invoice);
    // Two increments from 1 give 3; the proforma counter is separate and is still 1.
    assertEquals(3, Document.getDocNextNo(app, invoice));
    assertEquals(1, Document.getDocNextNo(app, DgcsDocType.docTypeProforma));
    // stepping back only lowers the counter
    Document.setDocNextNo(app, 5, invoice);
    // Asking for 5 while the counter is at 3 leaves it at 3.
    assertEquals(3, Document.getDocNextNo(app, invoice));
    Document.setDocNextNo(app, 2, invoice);
    assertEquals(2, Document.getDocNextNo(app, invoice));
    // a new year starts again from 1
    prefs().edit().putInt(key(R.string.doc_vat_invoice_year_key), Calendar.getInstance().get(Calendar.YEAR) - 1).commit();
    Document.setDocNextNo(app, invoice);
    assertEquals(2, Document.getDocNextNo(app, invoice));

    DocumentClass dc = new DocumentClass(app, null);
    dc.setDhDocumentType(invoice.toString());
    dc.setDhDocumentDate("2026-03-15");
    String identifier = Document.buildIdentifier(app, dc, true);
    // Number 2, the month 03 and the year 2026 are all taken from the document date 2026-03-15.
    assertEquals("2/03/2026", identifier);
    // The invoice prefix INV is joined to the identifier with a dash.
    assertEquals("INV-2/03/2026", Document.buildDocumentId(Document.getDocIdPrefix(app, invoice), identifier));
    prefs().edit().putString(key(R.string.doc_vat_invoice_id_template_key), "[NR]-[YY]").commit();
    // With template [NR]-[YY], number 2 and year 2026 give 2-26.
    assertEquals("2-26", Document.buildIdentifier(app, dc, false));
  }

  @Test
  public void lineAndVatTotalsWithDiscount() {
    DocumentItemClass line = new DocumentItemClass(item("Tea", "100", "123", "3").toXML());
    line.setItemDiscount("10", true);
    // 10% off a net price of 100 gives 90, and 3 units give 270; the gross is 123 × 0.9 × 3 =
    // 332.1, and VAT is the difference, 62.1.
    assertEquals(270.0, line.getItemTotalNetAmount(), 0.001);
    assertEquals(332.1, line.getItemTotalGrossAmount(), 0.001);
    assertEquals(62.1, line.getItemVAT(), 0.001);
    // a discount over 100 % is refused and the list prices stay
    line.setItemDiscount("150", true);
    // The 150 is dropped, leaving an empty discount, and the gross goes back to 123 × 3 = 369.
    assertEquals("", line.getItemDiscount());
    assertEquals(369.0, line.getItemTotalGrossAmount(), 0.001);
    double[] fromGross = Document.calculateDiscountedPrice(false, "123", "23", "0");
    // Index 0 holds the net price from gross 123 at 23% with a 0 discount: 123 / 1.23 = 100.
    assertEquals(100.0, fromGross[0], 0.0001);
    // From 200 to 150 is a 50 cut, which is 25% of 200.
    assertEquals(25.0, Document.calculateDiscount("200", "150"), 0.0001);
  }

  @Test
  public void amountsInPolishWords() {
    // Polish changes the noun with the count: 1000 is plain tysiąc with no number word, 22 takes
    // tysiące, 12 takes tysięcy, and 5 takes milionów.
    assertEquals("zero", NumberSpeller.SpellInPolish(0));
    assertEquals("dwanaście", NumberSpeller.SpellInPolish(12));
    assertEquals("tysiąc dwieście trzydzieści cztery", NumberSpeller.SpellInPolish(1234));
    assertEquals("dwadzieścia dwa tysiące", NumberSpeller.SpellInPolish(22000));
    assertEquals("dwanaście tysięcy pięćset", NumberSpeller.SpellInPolish(12500));
    assertEquals("pięć milionów jeden", NumberSpeller.SpellInPolish(5000001));
  }
}
