/*
 * Keeps documents and their item rows in the app's database and turns them into XML. Writes go
 * through the content provider URIs, except for the verification helpers, which open the
 * `Database` singleton directly. `insertRecord` and `download` write a document row, its XML and
 * its item rows; `download` then rebuilds VAT totals from those rows. `toXml` and `docItemsToXml`
 * read the rows back and, for the two DGCS interfaces, reformat numbers and turn percent values
 * into fractions. Per-type settings in `Android.storage` (next number, year, prefix, id template)
 * feed `buildIdentifier`, and `setDocNextNo` moves the counter. Static helpers also do BigDecimal
 * price, tax and discount arithmetic and convert barcode lists between formats.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.VatEntry;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.integration.DataStreaming;
import pl.com.rennemex.android.mobile.integration.DataStreamingSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

public final class Document {
    /**
     * The value is the simple class name plus a suffix, giving "Document.doc.record.id".
     */
    public static final String DOC_RECORD_ID = Document.class.getSimpleName() + ".doc.record.id";

    /**
     * Inserts a document row and returns its row id, or -1 when the returned URI holds no id. The
     * document's XML is first written before the row id exists, so the row is rewritten once the
     * id is known. When `skipDocId` is false, a fresh identifier is built from the type's template
     * with the next number. When true, the identifier already in `dc` is kept.
     */
    public static long insertRecord(Context context, DocumentClass dc, boolean skipDocId) {
        ContentResolver cr = context.getContentResolver();
        ContentValues cv = new ContentValues();

        cv.put("doc_type", dc.getDhDocumentType());
        cv.put("doc_number", dc.getDhDocNumber());
        cv.put("doc_id", dc.getDhDocumentIdent());
        cv.put("doc_cust_id", dc.getCustomerId());
        // This first XML cannot yet hold the record id; the update below replaces it.
        cv.put("doc_xml", dc.toXML(context, true, true));
        cv.put("doc_modified", LibJava.getTimeNowAsString());

        Uri uri = cr.insert(DatabaseContentProvider.TABLE_DOCUMENT_URI, cv);

        // `parseId` reads the last path segment of the returned URI. It returns -1 when the path
        // is empty, and then the second write is skipped.
        long recordId = ContentUris.parseId(uri);

        if (recordId != -1) {
            // The record id is set on `dc` before `buildIdentifier` and `toXML` run, so both the
            // new identifier and the rewritten XML carry it.
            dc.setDhRecordID(Long.toString(recordId));
            if (!skipDocId)
                dc.setDhDocumentIdent(buildIdentifier(context, dc, true));

            // `cv` is reused, so it is cleared to avoid sending the type, number and customer
            // again with the update.
            cv.clear();
            cv.put("doc_xml", dc.toXML(context, true, true));
            cv.put("doc_id", dc.getDhDocumentIdent());
            cv.put("doc_modified", LibJava.getTimeNowAsString());
            // The update targets the new row by `_id`, using the id just stored in `dc`.
            cr.update(DatabaseContentProvider.TABLE_DOCUMENT_URI, cv,
                    "_id=?", new String[]{dc.getDhRecordID()});
        }

        return recordId;
    }

    /**
     * Builds a pipe-wrapped, pipe-separated barcode list from the extra barcodes, adding the item
     * code and symbol in front when they are missing. Example: extra "|A|B|", symbol "S" and code
     * "C" become "|C||S||A|B|", and the loop below returns "|C|S|A|B|". If every source is empty,
     * the result is "".
     */
    public static String assemblyBarCodes(DocumentItemModel cart) {
        String codes = cart.getItemExtraBarcode();

        // The presence test is a substring match, so a symbol that occurs inside a longer code
        // already in the list is not added.
        if (!cart.getItemSymbol().isEmpty() && !codes.contains(cart.getItemSymbol())) {
            codes = "|" + cart.getItemSymbol() + "|" + codes;
        }

        // The code is checked after the symbol and prepended last, so it ends up first in the
        // list.
        if (!cart.getItemCode().isEmpty() && !codes.contains(cart.getItemCode())) {
            codes = "|" + cart.getItemCode() + "|" + codes;
        }

        StringBuilder sbCodes = new StringBuilder();
        // The split yields empty pieces for doubled and leading pipes; skipping them collapses
        // "||" to a single separator.
        String[] barcodes = codes.split("[|]");
        for (String code : barcodes) {
            if (!code.isEmpty()) {
                // One leading pipe is written before the first code; every code is followed by a
                // pipe, so the output starts and ends with "|".
                if (sbCodes.length() == 0) {
                    sbCodes.append("|");
                }
                sbCodes.append(code).append("|");
            }
        }

        return sbCodes.toString();
    }

    /**
     * Applies a document received as XML. If both type and identifier are non-empty, a matching
     * stored document is replaced (empty action) or deleted (any other action). Returns the
     * affected row id parsed by `LibJava.asLong`, with -1 as default. That default applies when
     * type or identifier is missing and `docRecordId` stays null.
     */
    public static long download(Context context, String docXML, List<DocumentItemModel> listItems) {
        ContentResolver resolver = context.getContentResolver();

        String docRecordId = null;

        DocumentClass dc = new DocumentClass(context, docXML);

        // Type plus identifier is the match key; without both, nothing is read or written.
        if (!dc.getDhDocumentType().isEmpty() && !dc.getDhDocumentIdent().isEmpty()) {
            String where = "(doc_type=?) and (doc_id=?)";

            String[] args = new String[]{dc.getDhDocumentType(), dc.getDhDocumentIdent()};

            Cursor cursor = resolver.query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, where, args, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) { //if document with same identifier and type exists, replace
                    docRecordId = cursor.getString(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }

            ContentValues cv = new ContentValues();

            // An empty action means insert or replace. If no row matched, one is created with
            // `skipDocId` true, so the received identifier is kept and no new number is built.
            if (dc.getDhAction().isEmpty()) {
                if (docRecordId == null) {
                    docRecordId = Long.toString(insertRecord(context, dc, true));
                }

                where = "item_doc_id=?";
                args = new String[]{docRecordId};
                // Old item rows are removed before the new ones are inserted, so downloading the
                // same document again replaces its items instead of adding to them.
                resolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, where, args);

                //insert document items
                for (DocumentItemModel item : listItems) {
                    cv.clear();

                    // Each item row is linked to the document by its row id, not by its
                    // identifier.
                    cv.put("item_doc_id", docRecordId);
                    cv.put("item_store_id", item.getItemId());
                    cv.put("item_XML", item.toXML());

                    resolver.insert(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, cv);
                }

                // VAT totals are summed from the item rows just inserted, so this must follow the
                // insert loop; the header XML is then rewritten to include them.
                dc.setVatTotals(getDocumentVatEntries(context, docRecordId));

                cv.clear();
                cv.put("doc_xml", dc.toXML(context, true, true));
                cv.put("doc_imported", LibJava.getTimeNowAsString());
                // `doc_exported` is cleared while `doc_imported` is set to now, marking the stored
                // copy as fresh from import.
                cv.putNull("doc_exported");

                where = "_id=?";
                args = new String[]{docRecordId};
                resolver.update(DatabaseContentProvider.TABLE_DOCUMENT_URI, cv, where, args);
            } else {
                // The delete action removes the document row and its items only when a match was
                // found; the matched id is still returned.
                if (docRecordId != null) { //delete document having same id and type
                    where = "_id=?";
                    args = new String[]{docRecordId};
                    resolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_URI, where, args);

                    where = "item_doc_id=?";
                    // `args` still holds the document's row id, which is the value `item_doc_id`
                    // refers to.
                    resolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, where, args);
                }
            }
        }

        return LibJava.asLong(docRecordId, -1);
    }

    /**
     * Sets every item's verified units equal to its units, rewriting each item's XML row by row.
     * The document's `doc_modified` is updated only when the document has at least one item. Uses
     * the `items` and `documents` tables directly, not the content provider.
     */
    public static void resetVerificationSetPositive(String docRecordId) {
        SQLiteDatabase db;
        Cursor dbCursor;
        DocumentItemClass dic;
        ContentValues cv = new ContentValues();
        String where;

        db = Database.getInstance().getWritableDatabase();
        dbCursor = db.rawQuery("select * from items where item_doc_id=?", new String[]{docRecordId});
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                // Column indexes are looked up once; each row's `_id` selects the item row that
                // the rewritten XML goes back to.
                final int colIndex_ID = dbCursor.getColumnIndex("_id");
                final int colIndex_xml = dbCursor.getColumnIndex("item_XML");

                do {
                    dic = new DocumentItemClass(dbCursor.getString(colIndex_xml));
                    dic.setItemVerifiedUnits(dic.getItemUnits());

                    cv.clear();
                    cv.put("item_XML", dic.toXML());
                    where = "_id=?";
                    String[] ids = new String[]{dbCursor.getString(colIndex_ID)};

                    db.update("items", cv, where, ids);
                } while (dbCursor.moveToNext());

                cv.clear();
                cv.put("doc_modified", LibJava.getTimeNowAsString());
                where = "_id=?";
                db.update("documents", cv, where, new String[]{docRecordId});
            }
            dbCursor.close();
        }
    }

    /**
     * Clears the verified units (to an empty string) on every item of the document. It follows the
     * same row-by-row rewrite and `doc_modified` rule as `resetVerificationSetPositive`.
     */
    public static void resetVerificationQuantity(String docRecordId) {
        SQLiteDatabase db;
        Cursor dbCursor;
        DocumentItemClass dic;
        ContentValues cv = new ContentValues();
        String where;

        db = Database.getInstance().getWritableDatabase();
        dbCursor = db.rawQuery("select * from items where item_doc_id=?", new String[]{docRecordId});
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                final int colIndex_ID = dbCursor.getColumnIndex("_id");
                final int colIndex_xml = dbCursor.getColumnIndex("item_XML");

                do {
                    dic = new DocumentItemClass(dbCursor.getString(colIndex_xml));
                    dic.setItemVerifiedUnits("");

                    cv.clear();
                    cv.put("item_XML", dic.toXML());
                    where = "_id=?";
                    String[] ids = new String[]{dbCursor.getString(colIndex_ID)};

                    db.update("items", cv, where, ids);
                } while (dbCursor.moveToNext());

                cv.clear();
                cv.put("doc_modified", LibJava.getTimeNowAsString());
                where = "_id=?";
                db.update("documents", cv, where, new String[]{docRecordId});
            }
            dbCursor.close();
        }
    }

    /**
     * Clears the packaging codes on every item of the document. It uses the same per-row rewrite
     * as the other reset methods, and the document timestamp is touched only if items exist.
     */
    public static void resetVerificationPackaginCodes(String docRecordId) {
        SQLiteDatabase db;
        Cursor dbCursor;
        DocumentItemClass dic;
        ContentValues cv = new ContentValues();
        String where;

        db = Database.getInstance().getWritableDatabase();
        dbCursor = db.rawQuery("select * from items where item_doc_id=?", new String[]{docRecordId});
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                final int colIndex_ID = dbCursor.getColumnIndex("_id");
                final int colIndex_xml = dbCursor.getColumnIndex("item_XML");

                do {
                    dic = new DocumentItemClass(dbCursor.getString(colIndex_xml));
                    dic.setItemPackagingCodes("");

                    cv.clear();
                    cv.put("item_XML", dic.toXML());
                    where = "_id=?";
                    String[] ids = new String[]{dbCursor.getString(colIndex_ID)};

                    db.update("items", cv, where, ids);
                } while (dbCursor.moveToNext());

                cv.clear();
                cv.put("doc_modified", LibJava.getTimeNowAsString());
                where = "_id=?";
                db.update("documents", cv, where, new String[]{docRecordId});
            }
            dbCursor.close();
        }
    }

    /**
     * Returns true only if every item of the document reports positive units verification. A
     * document with no items, or no cursor, yields true because `isVerified` starts as true.
     */
    public static boolean isDocumentVerifiedPositively(String docRecordId) {
        SQLiteDatabase db;
        Cursor dbCursor;
        DocumentItemClass dic;
        boolean isVerified = true;

        db = Database.getInstance().getReadableDatabase();

        String[] ids = new String[]{docRecordId};

        dbCursor = db.rawQuery("select * from items where item_doc_id=?", ids);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                final int colIndex_xml = dbCursor.getColumnIndex("item_XML");

                do {
                    dic = new DocumentItemClass(dbCursor.getString(colIndex_xml));
                    // The result is stored before the branch, so on the first failing item
                    // `isVerified` is false when the loop breaks; later items are not read.
                    if ((isVerified = dic.isUnitsVerificationPositive())) {
                        continue;
                    } else {
                        break;
                    }
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        return isVerified;
    }

    /**
     * Concatenates the XML of every item row of the document, in cursor order, using `dc`'s record
     * id as the link. For the two DGCS interfaces, each parsed item copy is reformatted before
     * serialising. The stored rows are not changed.
     */
    private static String docItemsToXml(final Context context, final DocumentClass dc) {
        StringBuilder sbItems = new StringBuilder();

        String where = "item_doc_id=?";
        String[] args = new String[]{dc.getDhRecordID()};
        Cursor dbCursor = context.getContentResolver().query(
                DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, where, args, null);
        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                final int colIndexItemXml = dbCursor.getColumnIndex("item_XML");
                do {
                    DocumentItemClass dic = new DocumentItemClass(dbCursor.getString(colIndexItemXml));
                    // The external system is read again for each item; every item is treated the
                    // same way.
                    int extSystem = DataStreaming.getExtSystem(context);
                    if ((extSystem == DataStreamingSettings.INTERFACE_DGCS_SYSTEM)
                            || (extSystem == DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN)) {
                        // Quantities are reformatted with four decimals and prices with two;
                        // values that do not parse become 0.
                        dic.setItemUnits(LibJava.asString(
                                LibJava.asDouble(dic.getItemUnits(), 0.0),
                                "#0.0000"));
                        dic.setItemVerifiedUnits(LibJava.asString(
                                LibJava.asDouble(dic.getItemVerifiedUnits(), 0.0),
                                "#0.0000"));
                        dic.setItemReservedUnits(LibJava.asString(
                                LibJava.asDouble(dic.getItemReservedUnits(), 0.0),
                                "#0.0000"));
                        dic.setItemPriceNet(LibJava.asString(
                                LibJava.asDouble(dic.getItemPriceNet(), 0.0),
                                "#0.00"));
                        dic.setItemPriceGross(LibJava.asString(
                                LibJava.asDouble(dic.getItemPriceGross(), 0.0),
                                "#0.00"));
                        dic.setItemDiscountedPriceNet(LibJava.asString(
                                LibJava.asDouble(dic.getItemDiscountedPriceNet(), 0.0),
                                "#0.00"));
                        dic.setItemDiscountedPriceGross(LibJava.asString(
                                LibJava.asDouble(dic.getItemDiscountedPriceGross(), 0.0),
                                "#0.00"));
                        // The discount is turned from a percent into a fraction: 15 becomes
                        // "0.1500". The raw percent is kept in `itemDiscount` for the test below.
                        double itemDiscount = LibJava.asDouble(dic.getItemDiscount(), 0.0);
                        dic.setItemDiscount(LibJava.asString(itemDiscount * 0.01,
                                "#0.0000"));
                        // With no positive discount, the discount is blanked and the list prices
                        // are replaced by the discounted prices, already formatted above. Example:
                        // discount 0 and discounted net "9.50" give price net "9.50".
                        if (itemDiscount <= 0) {
                            dic.setItemDiscount("");
                            dic.setItemPriceNet(dic.getItemDiscountedPriceNet());
                            dic.setItemPriceGross(dic.getItemDiscountedPriceGross());
                            dic.setItemPriceGross(LibJava.asString(
                                    LibJava.asDouble(dic.getItemPriceGross(), 0.0),
                                    "#0.00"));
                        }
                        // The tax rate is also converted from percent to fraction: 23 becomes
                        // "0.2300".
                        dic.setItemTaxRate(LibJava.asString(LibJava.asDouble(dic.getItemTaxRate(), 0.0) * 0.01,
                                "#0.0000"));
                    }
                    sbItems.append(dic.toXML());
                } while (dbCursor.moveToNext());
            }
            dbCursor.close();
        }

        return sbItems.toString();
    }

    /**
     * Builds the full document XML as a "Document" tag holding the header XML followed by all item
     * XML. For the DGCS interfaces, header values on `dc` are changed in place first. Calling this
     * twice on the same object scales the on-time discount by 0.01 twice: 7 becomes 0.07, then
     * 0.0007.
     */
    public static String toXml(final Context context, final DocumentClass dc, boolean withDeliveryNotes) {
        int extSystem = DataStreaming.getExtSystem(context);
        if ((extSystem == DataStreamingSettings.INTERFACE_DGCS_SYSTEM)
                || (extSystem == DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN)) {
            dc.setDhAlreadyPaid(LibJava.asString(
                    LibJava.asDouble(dc.getDhAlreadyPaid(), 0.0),
                    "#0.00"));
            // The on-time discount goes from percent to fraction, like the item discount, and the
            // exchange date is set to the document date.
            dc.setDhOnTimeDiscount(LibJava.asString(LibJava.asDouble(dc.getDhOnTimeDiscount(), 0.0) * 0.01,
                    "#0.0000"));
            dc.setDhExchangeDate(dc.getDhDocumentDate());
        }

        String docHeader = dc.toXML(context, false, withDeliveryNotes);
        // Items are read from the database by `dc`'s record id, so the document must already be
        // stored for any items to appear.
        String docItems = docItemsToXml(context, dc);

        return LibXML.asTag("Document", docHeader + docItems);
    }

    /**
     * Maps DGCS document type codes to constants; `docTypeNull` (-1) stands for any code not
     * listed.
     */
    public enum DgcsDocType {
        docTypeNull(-1),
        docTypeBillOfSale(1),
        docTypeVatInvoice(3),
        docTypeStocktaking(500),
        docTypeProforma(1998),
        docTypeGoodsReceipt(456);

        private int code;

        DgcsDocType(final int uCode) {
            code = uCode;
        }

        public int getCode() {
            return code;
        }

        /**
         * Linear search over all constants; unknown codes give `docTypeNull`. Example: 3 gives
         * `docTypeVatInvoice`, 2 gives `docTypeNull`.
         */
        public static DgcsDocType getDocType(int docCode) {
            DgcsDocType docType = docTypeNull;
            for (DgcsDocType docTypeItem : DgcsDocType.values()) {
                if (docTypeItem.getCode() == docCode) {
                    docType = docTypeItem;
                    break;
                }
            }

            return docType;
        }

        public static DgcsDocType getDocType(String sDocType) {
            // Text that `LibJava.asInteger` cannot read falls back to -1, which maps to
            // `docTypeNull`.
            int docCode = LibJava.asInteger(sDocType, docTypeNull.getCode());
            return getDocType(docCode);
        }

        /**
         * Returns the numeric code, so "3" for VAT invoices, which `getDocType(String)` turns back
         * into the same constant.
         */
        @Override
        public String toString() {
            return Integer.toString(getCode());
        }
    }

    /**
     * Reads the year stored for the type's numbering; 0 when nothing is stored or the type is
     * `docTypeNull`.
     */
    private static int getDocYear(final Context context, DgcsDocType docType) {
        switch (docType) {
            case docTypeBillOfSale:
                return Android.storage(context).getInt(
                        context.getString(R.string.doc_bill_of_sale_year_key), 0);
            case docTypeVatInvoice:
                return Android.storage(context).getInt(
                        context.getString(R.string.doc_vat_invoice_year_key), 0);
            case docTypeStocktaking:
                return Android.storage(context).getInt(
                        context.getString(R.string.doc_stocktaking_year_key), 0);
            case docTypeProforma:
                return Android.storage(context).getInt(
                        context.getString(R.string.doc_proforma_year_key), 0);
            case docTypeGoodsReceipt:
                return Android.storage(context).getInt(
                        context.getString(R.string.doc_goods_receipt_year_key), 0);
        }

        return 0;
    }

    /**
     * Returns the next document number for the type, read from a string setting that defaults to
     * "1". `docTypeNull` keeps the default and yields 1.
     */
    public static int getDocNextNo(final Context context, DgcsDocType docType) {
        String docNumber = "1";
        switch (docType) {
            case docTypeBillOfSale:
                docNumber = Android.storage(context).getString(
                        context.getString(R.string.doc_bill_of_sale_next_no_key), "1");
                break;
            case docTypeVatInvoice:
                docNumber = Android.storage(context).getString(
                        context.getString(R.string.doc_vat_invoice_next_no_key), "1");
                break;
            case docTypeStocktaking:
                docNumber = Android.storage(context).getString(
                        context.getString(R.string.doc_stocktaking_next_no_key), "1");
                break;
            case docTypeProforma:
                docNumber = Android.storage(context).getString(
                        context.getString(R.string.doc_proforma_next_no_key), "1");
                break;
            case docTypeGoodsReceipt:
                docNumber = Android.storage(context).getString(
                        context.getString(R.string.doc_goods_receipt_next_no_key), "1");
                break;
        }

        // A stored year before this one means the count restarts at 1 in this year.
        int docYear = getDocYear(context, docType);
        // A stored year of 0 counts as never set and does not reset the count; text that does not
        // parse also yields 1.
        return (docYear > 0 && docYear < Calendar.getInstance().get(Calendar.YEAR)) ? 1 : LibJava.asInteger(docNumber, 1);
    }

    /**
     * Returns the identifier prefix stored for the type, or the type's resource default;
     * `docTypeNull` gets "".
     */
    public static String getDocIdPrefix(final Context context, DgcsDocType docType) {
        switch (docType) {
            case docTypeBillOfSale:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_bill_of_sale_id_prefix_key),
                        context.getString(R.string.doc_bill_of_sale_id_prefix_default));
            case docTypeVatInvoice:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_vat_invoice_id_prefix_key),
                        context.getString(R.string.doc_vat_invoice_id_prefix_default));
            case docTypeStocktaking:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_stocktaking_id_prefix_key),
                        context.getString(R.string.doc_stocktaking_id_prefix_default));
            case docTypeProforma:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_proforma_id_prefix_key),
                        context.getString(R.string.doc_proforma_id_prefix_default));
            case docTypeGoodsReceipt:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_goods_receipt_id_prefix_key),
                        context.getString(R.string.doc_goods_receipt_id_prefix_default));
        }

        return "";
    }

    /**
     * Returns the identifier template stored for the type, falling back to one shared default;
     * `docTypeNull` also gets that default.
     */
    public static String getDocIdTemplate(final Context context, DgcsDocType docType) {
        String idTemplateDefault = context.getString(R.string.doc_id_template_default);
        switch (docType) {
            case docTypeBillOfSale:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_bill_of_sale_id_template_key), idTemplateDefault);
            case docTypeVatInvoice:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_vat_invoice_id_template_key), idTemplateDefault);
            case docTypeStocktaking:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_stocktaking_id_template_key), idTemplateDefault);
            case docTypeProforma:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_proforma_id_template_key), idTemplateDefault);
            case docTypeGoodsReceipt:
                return Android.storage(context).getString(
                        context.getString(R.string.doc_goods_receipt_id_template_key), idTemplateDefault);
        }

        return idTemplateDefault;
    }

    /**
     * Joins prefix and identifier with a hyphen: "FV" and "12" give "FV-12".
     */
    public static String buildDocumentId(final String docIdPrefix, final String docIdentifier) {
        return docIdPrefix + "-" + docIdentifier;
    }

    /**
     * Fills the type's template by replacing placeholder strings from resources with number, year
     * and month. With `incrementNo` true, the number comes from the per-type counter and is also
     * stored through `DocSettings.setDocNumber`. Otherwise the number comes from
     * `DocSettings.getDocNumber`. This method never advances the per-type counter; `setDocNextNo`
     * does that.
     */
    public static String buildIdentifier(final Context context, final DocumentClass dc, final boolean incrementNo) {
        DgcsDocType docType = DgcsDocType.getDocType(LibJava.asInteger(dc.getDhDocumentType(), -1));
        String idTemplate = getDocIdTemplate(context, docType);

        if (incrementNo) {
            idTemplate = idTemplate.replace(context.getString(R.string.inlet_next_no),
                    Integer.toString(getDocNextNo(context, docType)));

            // `getDocNextNo` is called again here; it reads the same settings, so the stored
            // number matches the one put into the template.
            DocSettings.setDocNumber(context, getDocNextNo(context, docType));
        }

        if (!incrementNo) {
            idTemplate = idTemplate.replace(context.getString(R.string.inlet_next_no),
                    Integer.toString(DocSettings.getDocNumber(context)));
        }

        // Year and month come from the document's own date, not the current date.
        Calendar date = LibJava.asDate(dc.getDhDocumentDate());
        // `Calendar.MONTH` counts from 0, hence the +1: March gives "3", padded to "03" below.
        String month = Integer.toString(date.get(Calendar.MONTH) + 1);
        String year = Integer.toString(date.get(Calendar.YEAR));

        idTemplate = idTemplate.replace(context.getString(R.string.inlet_year_long), year);
        // Taking the subsequence from index 2 keeps the last two digits of a four-digit year.
        idTemplate = idTemplate.replace(context.getString(R.string.inlet_year_short), year.subSequence(2, year.length()));
        idTemplate = idTemplate.replace(context.getString(R.string.inlet_month), month.length() < 2 ? ("0" + month) : month);

        return idTemplate;
    }

    /**
     * Builds the display form: prefix, a space, then the document identifier; unlike
     * `buildDocumentId`, no hyphen is used.
     */
    public static String getDocIdentifier(final Context context, final DocumentClass dc) {
        DgcsDocType docType = DgcsDocType.getDocType(LibJava.asInteger(dc.getDhDocumentType(), -1));
        return getDocIdPrefix(context, docType) + " " + dc.getDhDocumentIdent();
    }

    /**
     * Stores the numbering year for the type; `docTypeNull` matches no case and nothing is
     * written.
     */
    private static void setDocYear(final Context context, int year, DgcsDocType docType) {
        switch (docType) {
            case docTypeBillOfSale:
                Android.storage(context).edit().putInt(
                        context.getString(R.string.doc_bill_of_sale_year_key), year).apply();
                break;
            case docTypeVatInvoice:
                Android.storage(context).edit().putInt(
                        context.getString(R.string.doc_vat_invoice_year_key), year).apply();
                break;
            case docTypeStocktaking:
                Android.storage(context).edit().putInt(
                        context.getString(R.string.doc_stocktaking_year_key), year).apply();
                break;
            case docTypeProforma:
                Android.storage(context).edit().putInt(
                        context.getString(R.string.doc_proforma_year_key), year).apply();
                break;
            case docTypeGoodsReceipt:
                Android.storage(context).edit().putInt(
                        context.getString(R.string.doc_goods_receipt_year_key), year).apply();
                break;
        }
    }

    /**
     * Only lowers the type's counter: the value is stored when 0 < `docNumber` < current next
     * number. Example: with next 10, passing 7 stores "7", while 12 or 0 leave it unchanged. When
     * the stored year is an earlier one the current next number is 1, so nothing qualifies. The
     * year is not touched.
     */
    public static void setDocNextNo(final Context context, int docNumber, DgcsDocType docType) {
        int docNext = getDocNextNo(context, docType);
        if ((docNumber > 0) && (docNumber < docNext)) {
            String number = Integer.toString(docNumber);
            switch (docType) {
                case docTypeBillOfSale:
                    Android.storage(context).edit().putString(
                            context.getString(R.string.doc_bill_of_sale_next_no_key), number).apply();
                    break;
                case docTypeVatInvoice:
                    Android.storage(context).edit().putString(
                            context.getString(R.string.doc_vat_invoice_next_no_key), number).apply();
                    break;
                case docTypeStocktaking:
                    Android.storage(context).edit().putString(
                            context.getString(R.string.doc_stocktaking_next_no_key), number).apply();
                    break;
                case docTypeProforma:
                    Android.storage(context).edit().putString(
                            context.getString(R.string.doc_proforma_next_no_key), number).apply();
                    break;
                case docTypeGoodsReceipt:
                    Android.storage(context).edit().putString(
                            context.getString(R.string.doc_goods_receipt_next_no_key), number).apply();
                    break;
            }
        }
    }

    /**
     * Advances the type's counter past the number just used and stores the current year. Example:
     * with next 5 in the same year, "6" is stored. If the stored year is earlier, the next number
     * reads as 1, the year is updated and "2" is stored. For `docTypeNull` neither write happens.
     */
    public static void setDocNextNo(final Context context, DgcsDocType docType) {
        Calendar date = Calendar.getInstance();
        int docYear = getDocYear(context, docType);
        int docNo = getDocNextNo(context, docType);

        int nextYear = date.get(Calendar.YEAR);
        // docNo is already 1 when the stored year is an earlier one (see getDocNextNo).
        if (docYear < nextYear) {
            // The year is written only when it is earlier than now; a later stored year is left as
            // it is.
            setDocYear(context, nextYear, docType);
        }
        String number = Integer.toString(docNo + 1);
        switch (docType) {
            case docTypeBillOfSale:
                Android.storage(context).edit().putString(
                        context.getString(R.string.doc_bill_of_sale_next_no_key), number).apply();
                break;
            case docTypeVatInvoice:
                Android.storage(context).edit().putString(
                        context.getString(R.string.doc_vat_invoice_next_no_key), number).apply();
                break;
            case docTypeStocktaking:
                Android.storage(context).edit().putString(
                        context.getString(R.string.doc_stocktaking_next_no_key), number).apply();
                break;
            case docTypeProforma:
                Android.storage(context).edit().putString(
                        context.getString(R.string.doc_proforma_next_no_key), number).apply();
                break;
            case docTypeGoodsReceipt:
                Android.storage(context).edit().putString(
                        context.getString(R.string.doc_goods_receipt_next_no_key), number).apply();
                break;
        }
    }

    /**
     * Groups the document's items by tax name and sums their gross, net and VAT amounts into one
     * `VatEntry` per name. A document without items gives an empty map. Items are read through the
     * content provider, so rows inserted just before are included.
     */
    public static Map<String, VatEntry> getDocumentVatEntries(final Context context, final String docRecordId) {
        Map<String, VatEntry> vatGroups = new HashMap<>();

        ContentResolver cr = context.getContentResolver();

        String where = "item_doc_id=?";
        String[] args = new String[]{docRecordId};

        Cursor dbCursor = cr.query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, where, args,
                null);

        if (dbCursor != null) {
            if (dbCursor.moveToFirst()) {
                final int colIndexItemXML = dbCursor.getColumnIndex("item_XML");

                do {
                    DocumentItemClass dic = new DocumentItemClass(dbCursor.getString(colIndexItemXML));
                    String vatName = dic.getItemTaxName();
                    double vatRate = LibJava.asDouble(dic.getItemTaxRate(), 0.0);
                    double vatGrossAmount = dic.getItemTotalGrossAmount();
                    double vatNetAmount = dic.getItemTotalNetAmount();
                    double vatAmount = dic.getItemVAT();

                    // The first item of a tax name creates the entry; later items with the same
                    // name are added to it through `VatEntry.add`.
                    VatEntry vatEntry = vatGroups.get(vatName);

                    if (vatEntry == null) {
                        vatEntry = new VatEntry(vatGrossAmount, vatNetAmount, vatAmount, vatRate);
                        vatGroups.put(vatName, vatEntry);
                    } else {
                        vatEntry.add(vatGrossAmount, vatNetAmount, vatAmount, vatRate);
                    }
                } while (dbCursor.moveToNext());
            }

            dbCursor.close();
        }

        return vatGroups;
    }

    /**
     * Applies a percent discount to a price and returns {net, gross}, with tax and discount given
     * in percent and unreadable text taken as 0. If `isNet`, the source is the net price: 100 with
     * tax 23 and discount 10 gives net 90 and gross 110.7. Otherwise it is the gross price: 123
     * with tax 23 and discount 0 gives gross 123 and net 100.
     */
    public static double[] calculateDiscountedPrice(boolean isNet, String sourcePrice,
                                             String taxRate, String discount) {
        BigDecimal bidDiscountFactor = BigDecimal.ONE.subtract(
                LibJava.asBigDecimal(discount, BigDecimal.ZERO).multiply(new BigDecimal("0.01")));
        BigDecimal bidTaxFactor = BigDecimal.ONE.add(
                LibJava.asBigDecimal(taxRate, BigDecimal.ZERO).multiply(new BigDecimal("0.01")));

        BigDecimal bidNetPrice;
        BigDecimal bidGrossPrice;

        if (isNet) {
            bidNetPrice = LibJava.asBigDecimal(sourcePrice, BigDecimal.ZERO).multiply(bidDiscountFactor);
            bidGrossPrice = bidNetPrice.multiply(bidTaxFactor);
        } else {
            bidGrossPrice = LibJava.asBigDecimal(sourcePrice, BigDecimal.ZERO).multiply(bidDiscountFactor);
            // A scale and rounding mode are required because the exact quotient may not terminate
            // (100 / 1.07); 16 decimals keep the double result practically exact.
            bidNetPrice = bidGrossPrice.divide(bidTaxFactor, 16, BigDecimal.ROUND_HALF_UP);
        }

        double netPrice = bidNetPrice.doubleValue();
        double grossPrice = bidGrossPrice.doubleValue();

        return new double[] { netPrice, grossPrice };
    }

    /**
     * Removes tax from a gross amount: gross 123 with rate 23 gives 100. The division uses 16
     * decimals, rounding half up.
     */
    public static double calculateNet(String gross, String taxRate) {
        BigDecimal bidTaxFactor = BigDecimal.ONE.add(
                LibJava.asBigDecimal(taxRate, BigDecimal.ZERO).multiply(new BigDecimal("0.01")));
        BigDecimal bidNetPrice = LibJava.asBigDecimal(gross, BigDecimal.ZERO)
                .divide(bidTaxFactor, 16, BigDecimal.ROUND_HALF_UP);
        return bidNetPrice.doubleValue();
    }

    /**
     * Adds tax to a net amount: net 100 with rate 23 gives 123.
     */
    public static double calculateGross(String net, String taxRate) {
        BigDecimal bidTaxFactor = BigDecimal.ONE.add(
                LibJava.asBigDecimal(taxRate, BigDecimal.ZERO).multiply(new BigDecimal("0.01")));
        BigDecimal bidGrossPrice = LibJava.asBigDecimal(net, BigDecimal.ZERO)
                .multiply(bidTaxFactor);
        return bidGrossPrice.doubleValue();
    }

    /**
     * Returns the percent discount that turns the list price into the target price: list 200 and
     * target 150 give 25. A target above the list price gives a negative value. A list price that
     * is 0 or unreadable returns 0 before any division.
     */
    public static double calculateDiscount(String list, String target) {
        double dblListPrice = LibJava.asDouble(list, 0.0);
        if (dblListPrice == 0)
            return 0;
        BigDecimal bidDiscountFactor = BigDecimal.ONE.subtract(
                LibJava.asBigDecimal(target, BigDecimal.ZERO).divide(
                    LibJava.asBigDecimal(list, BigDecimal.ONE), 16, BigDecimal.ROUND_HALF_UP));
        // Moving the decimal point two places multiplies the fraction by 100 exactly: 0.25 becomes
        // 25.
        bidDiscountFactor = bidDiscountFactor.movePointRight(2);
        return bidDiscountFactor.doubleValue();
    }

    /**
     * Turns a pipe-separated code list into one code per line by putting `Android.lineSeparator()`
     * in place of each pipe. A wrapped list such as "|A|B|" therefore keeps a separator at both
     * ends. Null or empty input returns null.
     */
    public static String codesSeparation(String codes) {
        if ((codes == null) || codes.isEmpty())
            return null;
        return codes.replace("|", Android.lineSeparator());
    }

    /**
     * Turns line-separated codes back into pipes. Leading and trailing whitespace is trimmed
     * first, so the result has no outer pipes: "A", "B" on two lines give "A|B". Null or empty
     * input returns "".
     */
    public static String codesReSeparation(String codes) {
        if ((codes == null) || codes.isEmpty())
            return "";
        return codes.trim().replace(Android.lineSeparator(), "|");
    }
}
