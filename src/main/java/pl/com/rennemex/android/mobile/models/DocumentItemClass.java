/*
 * Adds line totals, discount handling, unit verification and direct saving to the shared document
 * item model.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.java.LibJava;

public final class DocumentItemClass extends DocumentItemModel {

    public DocumentItemClass(String documentItemXML) {
        super(documentItemXML);
    }

    /**
     * Price falls back to 0 and units to 1, so an item priced 2.50 with no units totals 2.50
     * before rounding; VAT below is the difference of the two rounded totals.
     */
    public double getItemTotalNetAmount() {
        return LibJava.asRoundedDouble(LibJava.asDouble(getItemDiscountedPriceNet(), 0.0d) * LibJava.asDouble(getItemUnits(), 1.0d));
    }

    public double getItemTotalGrossAmount() {
        return LibJava.asRoundedDouble(LibJava.asDouble(getItemDiscountedPriceGross(), 0.0d) * LibJava.asDouble(getItemUnits(), 1.0d));
    }

    public double getItemVAT() {
        return getItemTotalGrossAmount() - getItemTotalNetAmount();
    }

    public void setItemDiscount(String value, boolean base) {
        double v = LibJava.asDouble(value, 0.0d);
        // A discount below 0 or above 100 is stored as empty.
        if(v < 0 || v > 100)
            value = "";
        setItemDiscount(value);
        // Discounted prices are reset to the list prices first and change only when both list
        // prices are positive; base true discounts from net, false from gross, and the result
        // holds net at index 0 and gross at index 1.
        setItemDiscountedPriceNet(getItemPriceNet());
        setItemDiscountedPriceGross(getItemPriceGross());
        if(LibJava.asDouble(getItemPriceNet(), 0.0d) > 0 && LibJava.asDouble(getItemPriceGross(), 0.0d) > 0) {
            double prices[] = Document.calculateDiscountedPrice(base, base ? getItemPriceNet() : getItemPriceGross(), getItemTaxRate(), value);
            setItemDiscountedPriceNet(Double.toString(prices[0]));
            setItemDiscountedPriceGross(Double.toString(prices[1]));
        }
    }

    public boolean isUnitsVerificationPositive() {
        // compareTo ignores scale, so units 2 and verified 2.00 match.
        return LibJava.asBigDecimal(getItemUnits()).compareTo(LibJava.asBigDecimal(getItemVerifiedUnits())) == 0;
    }

    public void updatedAndSetDocumentModified(String docId) {
        // Needs Database.getInstance(Context) to have run already; rewrites the item row by its
        // id, then stamps the parent document's doc_modified.
        SQLiteDatabase db = Database.getInstance().getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put("item_XML", toXML());
        db.update("items", values, "_id=?", new String[]{getItemId()});
        values.clear();
        values.put("doc_modified", LibJava.getTimeNowAsString());
        db.update("documents", values, "_id=?", new String[]{docId});
    }
}
