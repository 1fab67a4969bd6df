/*
 * Holds one document line item as strings and converts it to and from XML. The constructor reads a
 * flat XML fragment and matches each closing element name to a setter. toXML writes every field
 * back inside a DocumentItem element, using the same element names the constructor reads, so an
 * item can round-trip through text. copyFromStore fills the item from a ProductModel instead and
 * starts the line with fresh quantities and no discount. Each setter either trims its argument or
 * stores it as given, and the trimming ones need a non-null value.
 */
package pl.com.rennemex.android.mobile;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocumentItemModel {
    private String itemId = "";
    private String itemSystemId = "";
    private String itemCode = "";
    private String itemSymbol = "";
    private String itemName = "";
    private String itemService = "";
    /**
     * Quantity defaults to one, and the verified and reserved counts default to zero;
     * copyFromStore resets all three to these same values.
     */
    private String itemUnits = "1";
    private String itemVerifiedUnits = "0";
    private String itemReservedUnits = "0";
    private String itemUM = "";
    private String itemClassification = "";
    private String itemPriceNet = "";
    private String itemPriceGross = "";
    private String itemTaxName = "";
    private String itemTaxRate = "";
    private String itemDiscount = "";
    private String itemDiscountedPriceNet = "";
    private String itemDiscountedPriceGross = "";
    private String itemExtraBarcode = "";
    /**
     * Has no initializer, so it stays null until the XML element, copyFromStore or its setter
     * supplies a value, while every other field starts as a string.
     */
    private String itemAvgNetPurchasePrice;
    private String itemBatchNumber = "";
    private String itemPackagingCodes = "";
    private String itemExpirationDate = "";

    /**
     * Null or empty input returns at once and leaves every field at its default.
     */
    public DocumentItemModel(String xml) {
        if (xml == null || xml.isEmpty())
            return;

        // Holds the text of the latest text event; it is declared outside the try so that the
        // catch block can include it in the log.
        StringBuilder buffer = new StringBuilder();
        try {
            String tag, value;
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns the local name, so an element with a
            // prefix still matches the names checked below.
            factory.setNamespaceAware(true);
            XmlPullParser xml_parser = factory.newPullParser();
            xml_parser.setInput(new StringReader(xml));
            int eventType = xml_parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        break;
                    case XmlPullParser.TEXT:
                        // Each text event replaces the buffer rather than appending to it, so if a
                        // value arrives as more than one text event, only the last part is kept;
                        // whitespace between elements trims to an empty buffer.
                        buffer = new StringBuilder(xml_parser.getText().trim());
                        break;
                    case XmlPullParser.END_TAG:
                        // Names are compared case-sensitively and in any order. An element that
                        // appears twice keeps its last value, and unknown elements are ignored;
                        // for example, <Quantity> 3 </Quantity> sets itemUnits to "3".
                        tag = xml_parser.getName().trim();
                        value = buffer.toString();
                        // An empty element such as <Discount/> produces no text event, so it sets
                        // its field to the empty buffer left by the previous closing tag. The
                        // enclosing element's closing tag likewise sees only empty text.
                        if (tag.equals("ItemId"))
                            setItemId(value);

                        if (tag.equals("SystemItemId"))
                            setItemSystemId(value);

                        if (tag.equals("ItemCode"))
                            setItemCode(value);

                        if (tag.equals("ItemSymbol"))
                            setItemSymbol(value);

                        if (tag.equals("ItemName"))
                            setItemName(value);

                        if (tag.equals("Service"))
                            setItemService(value);

                        if (tag.equals("Quantity"))
                            setItemUnits(value);

                        if (tag.equals("VerifiedQuantity"))
                            setItemVerifiedUnits(value);

                        if (tag.equals("ReservedQuantity"))
                            setItemReservedUnits(value);

                        if (tag.equals("ItemUnit"))
                            setItemUM(value);

                        if (tag.equals("ItemClassification"))
                            setItemClassification(value);

                        if (tag.equals("NetPrice"))
                            setItemPriceNet(value);

                        if (tag.equals("GrossPrice"))
                            setItemPriceGross(value);

                        if (tag.equals("TaxRate"))
                            setItemTaxRate(value);

                        if (tag.equals("Discount"))
                            setItemDiscount(value);

                        if (tag.equals("NetPriceAfterDiscount"))
                            setItemDiscountedPriceNet(value);

                        if (tag.equals("GrossPriceAfterDiscount"))
                            setItemDiscountedPriceGross(value);

                        if (tag.equals("TaxName"))
                            setItemTaxName(value);

                        if (tag.equals("ExtraBarcodes"))
                            setItemExtraBarcode(value);

                        if (tag.equals("AvgNetPurchasePrice"))
                            setItemAvgNetPurchasePrice(value);

                        if (tag.equals("BatchNumber"))
                            setItemBatchNumber(value);

                        if (tag.equals("PackagingCodes"))
                            setItemPackagingCodes(value);

                        if (tag.equals("ExpirationDate"))
                            setItemExpirationDate(value);

                        // Clearing the buffer after every closing tag keeps one element's text
                        // from being applied to a later element that has no text of its own.
                        buffer = new StringBuilder();
                        break;
                }
                eventType = xml_parser.next();
            }

            // Detaches the string reader from the parser once the whole fragment has been read.
            xml_parser.setInput(null);
        } catch (Exception e) {
            // A malformed fragment stops parsing. Fields set before the error keep their values
            // and the rest stay at their defaults, and the log shows the message, the pending text
            // and the full input.
            Log.e(DocumentItemModel.class.getName(), e.getMessage() + " [" + buffer.toString() + "] " + xml);
        }
    }

    /**
     * Writes every field, each passed through XmlUtils.textToXML, in a fixed order that differs
     * from the constructor's checks. The constructor matches by name, so the order does not matter
     * when the result is parsed back.
     */
    public String toXML() {
        return XmlUtils.asTag("DocumentItem",
            XmlUtils.asTag("ItemId", XmlUtils.textToXML(getItemId())) +
                XmlUtils.asTag("SystemItemId", XmlUtils.textToXML(getItemSystemId())) +
                XmlUtils.asTag("ItemCode", XmlUtils.textToXML(getItemCode())) +
                XmlUtils.asTag("ItemSymbol", XmlUtils.textToXML(getItemSymbol())) +
                XmlUtils.asTag("ItemName", XmlUtils.textToXML(getItemName())) +
                XmlUtils.asTag("Service", XmlUtils.textToXML(getItemService())) +
                XmlUtils.asTag("ItemUnit", XmlUtils.textToXML(getItemUM())) +
                XmlUtils.asTag("Quantity", XmlUtils.textToXML(getItemUnits())) +
                XmlUtils.asTag("VerifiedQuantity", XmlUtils.textToXML(getItemVerifiedUnits())) +
                XmlUtils.asTag("ReservedQuantity", XmlUtils.textToXML(getItemReservedUnits())) +
                XmlUtils.asTag("NetPrice", XmlUtils.textToXML(getItemPriceNet())) +
                XmlUtils.asTag("GrossPrice", XmlUtils.textToXML(getItemPriceGross())) +
                XmlUtils.asTag("Discount", XmlUtils.textToXML(getItemDiscount())) +
                XmlUtils.asTag("NetPriceAfterDiscount", XmlUtils.textToXML(getItemDiscountedPriceNet())) +
                XmlUtils.asTag("GrossPriceAfterDiscount", XmlUtils.textToXML(getItemDiscountedPriceGross())) +
                XmlUtils.asTag("TaxRate", XmlUtils.textToXML(getItemTaxRate())) +
                XmlUtils.asTag("TaxName", XmlUtils.textToXML(getItemTaxName())) +
                XmlUtils.asTag("ItemClassification", XmlUtils.textToXML(getItemClassification())) +
                XmlUtils.asTag("BatchNumber", XmlUtils.textToXML(getItemBatchNumber())) +
                XmlUtils.asTag("ExpirationDate", XmlUtils.textToXML(getItemExpirationDate())) +
                XmlUtils.asTag("ExtraBarcodes", XmlUtils.textToXML(getItemExtraBarcode())) +
                XmlUtils.asTag("PackagingCodes", XmlUtils.textToXML(getItemPackagingCodes())) +
                XmlUtils.asTag("AvgNetPurchasePrice", XmlUtils.textToXML(getItemAvgNetPurchasePrice()))
        );
    }

    /**
     * Copies catalogue data from a product: quantity becomes 1, verified and reserved become 0,
     * the discount is cleared, and the discounted prices equal the plain prices. The system id,
     * batch number, packaging codes and expiration date are not touched and keep their previous
     * values. Product values passed to trimming setters, such as the id, code or name, must not be
     * null.
     */
    public void copyFromStore(ProductModel store) {
        setItemId(store.getId());
        setItemCode(store.getExtId());
        setItemSymbol(store.getSymbol());
        setItemName(store.getName());
        setItemService(store.getService());
        setItemUnits("1");
        setItemVerifiedUnits("0");
        setItemReservedUnits("0");
        setItemUM(store.getUnitMeasure());
        setItemClassification(store.getClassification());
        setItemPriceNet(store.getNetPrice());
        setItemPriceGross(store.getGrossPrice());
        setItemTaxRate(store.getVatRate());
        setItemTaxName(store.getVatName());
        setItemDiscount("");
        setItemDiscountedPriceNet(store.getNetPrice());
        setItemDiscountedPriceGross(store.getGrossPrice());
        setItemExtraBarcode(store.getBarCodes());
        setItemAvgNetPurchasePrice(store.getAvgNetPurchasePrice());
    }

    /**
     * Returns the text before the first '|' in the barcode list, or an empty string when the list
     * is null or empty. For example, "590123|590456" gives "590123", and "|590456" gives ""
     * because the first segment is empty.
     */
    public String getItemFirstBarcode() {
        String barcodes = getItemExtraBarcode();

        if (barcodes == null || barcodes.isEmpty()) {
            return "";
        }

        // The -1 limit keeps empty segments. Only element 0 is used, and split always returns at
        // least one element for a non-empty string.
        return barcodes.split("\\|", -1)[0];
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemSystemId() { return itemSystemId; }

    public String getItemCode() {
        return itemCode;
    }

    public String getItemSymbol() { return itemSymbol; }

    public String getItemName() {
        return itemName;
    }

    public String getItemService() {
        return itemService;
    }

    public String getItemUnits() {
        return itemUnits;
    }

    public String getItemVerifiedUnits() { return itemVerifiedUnits; }

    public String getItemReservedUnits() { return itemReservedUnits; }

    public String getItemUM() {
        return itemUM;
    }

    public String getItemClassification() { return itemClassification; }

    public String getItemPriceNet() {
        return itemPriceNet;
    }

    public String getItemPriceGross() {
        return itemPriceGross;
    }

    public String getItemTaxName() {
        return itemTaxName;
    }

    public String getItemTaxRate() {
        return itemTaxRate;
    }

    public String getItemDiscount() { return itemDiscount; }

    public String getItemDiscountedPriceNet() {
        return itemDiscountedPriceNet;
    }

    public String getItemDiscountedPriceGross() {
        return itemDiscountedPriceGross;
    }

    public String getItemExtraBarcode() {
        return itemExtraBarcode;
    }

    public String getItemAvgNetPurchasePrice() {
        return itemAvgNetPurchasePrice;
    }

    public String getItemBatchNumber() { return itemBatchNumber; }

    public String getItemPackagingCodes() { return itemPackagingCodes; }

    /**
     * Trims the value, so a null argument throws NullPointerException. The setters for system id,
     * symbol, verified quantity, discounted prices, barcodes, purchase price, batch number,
     * packaging codes and expiration date store values untrimmed and accept null.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId.trim();
    }

    public void setItemSystemId(String itemSystemId) {
        this.itemSystemId = itemSystemId;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode.trim();
    }

    public void setItemSymbol(String itemSymbol) {
        this.itemSymbol = itemSymbol;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName.trim();
    }

    public void setItemService(String itemService) {
        this.itemService = itemService.trim();
    }

    public void setItemUnits(String itemUnits) {
        this.itemUnits = itemUnits.trim();
    }

    /**
     * Unlike the reserved-quantity setter, this one does not trim, so surrounding spaces from a
     * caller are kept; values parsed from XML arrive already trimmed.
     */
    public void setItemVerifiedUnits(String itemVerifiedUnits) {
        this.itemVerifiedUnits = itemVerifiedUnits;
    }

    public void setItemReservedUnits(String itemReservedUnits) {
        this.itemReservedUnits = itemReservedUnits.trim();
    }

    public void setItemUM(String itemUM) {
        this.itemUM = itemUM.trim();
    }

    public void setItemClassification(String itemClassification) { this.itemClassification = itemClassification.trim(); }

    public void setItemPriceNet(String itemPriceNet) {
        this.itemPriceNet = itemPriceNet.trim();
    }

    public void setItemPriceGross(String itemPriceGross) {
        this.itemPriceGross = itemPriceGross.trim();
    }

    public void setItemTaxName(String itemTaxName) {
        this.itemTaxName = itemTaxName.trim();
    }

    public void setItemTaxRate(String itemTaxRate) {
        this.itemTaxRate = itemTaxRate.trim();
    }

    public void setItemDiscount(String itemDiscount) {
        this.itemDiscount = itemDiscount.trim();
    }

    /**
     * Stored as given; copyFromStore passes the product's net price here, the same value it passes
     * to setItemPriceNet, so the two match after a copy apart from trimming.
     */
    public void setItemDiscountedPriceNet(String itemDiscountedPriceNet) {
        this.itemDiscountedPriceNet = itemDiscountedPriceNet;
    }

    public void setItemDiscountedPriceGross(String itemDiscountedPriceGross) {
        this.itemDiscountedPriceGross = itemDiscountedPriceGross;
    }

    /**
     * The value is a '|'-separated list that getItemFirstBarcode splits; copyFromStore fills it
     * from the product's barcodes.
     */
    public void setItemExtraBarcode(String itemExtraBarcode) { this.itemExtraBarcode = itemExtraBarcode; }

    /**
     * Accepts null, which leaves the field in the same state it has at construction.
     */
    public void setItemAvgNetPurchasePrice(String itemAvgNetPurchasePrice) { this.itemAvgNetPurchasePrice = itemAvgNetPurchasePrice; }

    public void setItemBatchNumber(String batchNumber) { this.itemBatchNumber = batchNumber; }

    public void setItemPackagingCodes(String packagingCodes) { this.itemPackagingCodes = packagingCodes; }

    public String getItemExpirationDate() { return this.itemExpirationDate; }

    /**
     * Stored untrimmed; the constructor passes text that has already been trimmed, so only direct
     * callers can add surrounding spaces.
     */
    public void setItemExpirationDate(String itemExpirationDate) { this.itemExpirationDate = itemExpirationDate; }
}
