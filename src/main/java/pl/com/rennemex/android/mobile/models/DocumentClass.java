/*
 * Adds app-side setup to the shared document model. A new, empty document takes its customer,
 * payment type, user login and net or gross price mode from DocSettings. Every document, new or
 * loaded, has its VAT totals recomputed from the stored VAT entries for its record id. toXML
 * recomputes them again and applies the warehouse and document-type rules before the base class
 * serialises.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.Context;
import android.database.Cursor;

import java.math.BigDecimal;
import java.util.Map;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.DocumentModel;
import pl.com.rennemex.android.mobile.VatEntry;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;

public final class DocumentClass extends DocumentModel {

    public DocumentClass(Context context, String documentXML) {
        super(documentXML);

        // Only a brand-new document gets defaults; a document parsed from XML keeps its own header
        // values.
        if (documentXML == null || documentXML.isEmpty()) {
            if (DocSettings.isKeepCustomerOn(context) || DocSettings.isForcedCustomer(context))
                setCustomerId(Long.toString(DocSettings.getKeptCustomerID(context)));
            else
                setCustomerId("-1");

            // For a customer id other than -1, the stored customer XML fills the customer fields;
            // if no row has that id, the id is kept and the fields are not set here.
            if (!getCustomerId().equals("-1")) {
                Cursor custCursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, "_id=?", new String[]{getCustomerId()}, null);
                if (custCursor != null) {
                    if (custCursor.moveToFirst()) {
                        setCustomerFields(new CustomerModel(custCursor.getString(custCursor.getColumnIndex("cust_xml"))));
                        setCustomerId(custCursor.getString(custCursor.getColumnIndex("_id")));
                    }
                    custCursor.close();
                }
            }

            setDhPaymentType(DocSettings.getDocPaymentType(context));
            setDhUserLogin(DocSettings.getUserLogin(context));
            // NE means net prices are given and gross is derived; BR means the reverse, as
            // setVatTotals shows.
            if (DocSettings.isNetPriceCalcTypeParam(context))
                setDhPriceCalcType("NE");
            else
                setDhPriceCalcType("BR");
        }

        setVatTotals(Document.getDocumentVatEntries(context, getDhRecordID()));
    }

    @Override
    public String toXML(Context context, boolean withDocumentTag, boolean withDeliveryNotes) {
        setVatTotals(Document.getDocumentVatEntries(context, getDhRecordID()));

        setDhWarehouseId(DocSettings.getDatawarehouseId(context));
        if (!getDhWarehouseId().equals("-1"))
            setDhWarehouseName("");

        // Bill of sale, stocktaking and goods receipt documents are written without customer
        // fields; other types keep them.
        switch (Document.DgcsDocType.getDocType(getDhDocumentType())) {
            case docTypeBillOfSale:
            case docTypeStocktaking:
            case docTypeGoodsReceipt:
                setCustomerFields(null);
                break;
        }

        return super.toXML(context, withDocumentTag, withDeliveryNotes);
    }

    /**
     * For each VAT rate, taxRate is 1 + rate/100. In NE mode gross = net × taxRate; otherwise net
     * = gross / taxRate to 16 decimals. For rate 23 and net 100 this gives 1.23, gross 123 and VAT
     * 23. The map's entries are changed in place. Sums are rounded half up to 2 decimals, and
     * total VAT is taken from the rounded sums. An empty map gives zero totals.
     */
    public void setVatTotals(Map<String, VatEntry> vatEntries) {
        double totalGross = 0;
        double totalNet = 0;

        for (Map.Entry<String, VatEntry> vatEntry : vatEntries.entrySet()) {
            BigDecimal taxRate = BigDecimal.ONE.add(LibJava.asBigDecimal(vatEntry.getValue().vatRateToString()).multiply(new BigDecimal("0.01")));
            if (getDhPriceCalcType().equals("NE"))
                vatEntry.getValue().gross = LibJava.asBigDecimal(vatEntry.getValue().netToString()).multiply(taxRate).doubleValue();
            else
                vatEntry.getValue().net = LibJava.asBigDecimal(vatEntry.getValue().grossToString()).divide(taxRate, 16, BigDecimal.ROUND_HALF_UP).doubleValue();
            vatEntry.getValue().vat = vatEntry.getValue().gross - vatEntry.getValue().net;

            totalGross += vatEntry.getValue().gross;
            totalNet += vatEntry.getValue().net;
        }

        totalGross = BigDecimal.valueOf(totalGross).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
        totalNet = BigDecimal.valueOf(totalNet).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        setTotalToPayGross(totalGross);
        setTotalToPayNet(totalNet);
        setTotalToPayVat(totalGross - totalNet);
    }
}
