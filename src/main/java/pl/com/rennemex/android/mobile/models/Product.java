/*
 * Static product helpers: discount eligibility by symbol prefix, net and gross conversion at a
 * percentage tax rate, building the pipe-delimited barcode column, and saving a downloaded product
 * through the content provider. download matches an existing row by external id, then by
 * upper-cased name, and inserts a row when neither matches. It then rewrites that row with XML
 * that carries the row id.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;

public final class Product {

    public static final String STORE_ID_TAG = "STORE_ID";
    public static final String STORE_EXT_ID_TAG = "STORE_EXT_ID";
    public static final String STORE_XML_TAG = "STORE_XML";

    public static boolean isDiscountable(String productSymbol) {
        // A symbol that starts with * or + after trimming is not discountable.
        String s = productSymbol.trim();
        return !s.startsWith("*") && !s.startsWith("+");
    }

    /**
     * The rate is a percentage: rate 23 and gross 123 give 123 / 1.23, about 100.
     */
    public static String recalculateNetPrice(double taxRate, double gross) {
        return Double.toString(gross / (1 + (taxRate * 0.01)));
    }

    public static String recalculateGrossPrice(double taxRate, double net) {
        return Double.toString(net * (1 + (taxRate * 0.01)));
    }

    /**
     * Symbol and external id are prepended only when they are not already a substring of the
     * barcode string; the external id goes last, so it ends up first. The result is rebuilt as
     * |a|b|c| with empty pieces dropped: barcodes 590| with symbol A1 give |A1|590|, and no pieces
     * give an empty string.
     */
    public static String assemblyBarCodes(ProductModel product) {
        String barcodes = product.getBarCodes();

        if (!product.getSymbol().isEmpty()) {
            if (!barcodes.contains(product.getSymbol())) {
                barcodes = "|" + product.getSymbol() + "|" + barcodes;
            }
        }

        if (!product.getExtId().isEmpty()) {
            if (!barcodes.contains(product.getExtId())) {
                barcodes = "|" + product.getExtId() + "|" + barcodes;
            }
        }

        StringBuilder sb = new StringBuilder();
        for (String s : barcodes.split("[|]")) {
            if (!s.isEmpty())
                sb.append(sb.length() == 0 ? "|" : "").append(s).append("|");
        }

        return sb.toString();
    }

    public static long download(Context context, ProductModel product) {
        String id = null;

        ContentResolver contentResolver = context.getContentResolver();
        // An empty external id goes straight to the name lookup, which compares upper-cased names
        // in the default locale.
        if (!product.getExtId().isEmpty()) {
            Cursor cursor = contentResolver.query(DatabaseContentProvider.TABLE_PRODUCT_URI, null, "prod_ext_ident=?", new String[]{product.getExtId()}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
        }

        if (id == null) {
            Cursor cursor = contentResolver.query(DatabaseContentProvider.TABLE_PRODUCT_URI, null, "prod_name_upper=?", new String[]{product.getName().toUpperCase(Locale.getDefault())}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getString(cursor.getColumnIndex("_id"));
                }
                cursor.close();
            }
        }

        // Every save clears prod_exported and stamps prod_modified, for an insert and an update
        // alike.
        ContentValues values = new ContentValues();
        values.put("prod_xml", product.toXML());
        values.put("prod_name", product.getName());
        values.put("prod_name_upper", product.getName().toUpperCase(Locale.getDefault()));
        values.put("prod_ext_ident", product.getExtId());
        values.put("prod_bar_code", assemblyBarCodes(product));
        values.put("prod_modified", LibJava.getTimeNowAsString());
        values.putNull("prod_exported");

        // A new row's id comes from the last segment of the returned URI; if the insert yields no
        // id, nothing more is written and -1 is returned.
        if (id == null) {
            Uri uri = contentResolver.insert(DatabaseContentProvider.TABLE_PRODUCT_URI, values);
            if (uri != null && uri.getLastPathSegment() != null) {
                id = uri.getLastPathSegment();
            }
        }
        if (id != null) {
            // The new or existing _id is kept, and the XML is stored with it, as the product screen stores it.
            product.setId(id);
            values.put("prod_xml", product.toXML());
            contentResolver.update(DatabaseContentProvider.TABLE_PRODUCT_URI, values, "_id=?", new String[]{id});
        }

        return LibJava.asLong(id, -1L);
    }
}
