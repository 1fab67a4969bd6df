/*
 * Holds one product record as trimmed strings and converts it to and from an XML Item element. The
 * constructor first sets every field to a default. It then runs a pull parser over the given text
 * and, at each closing tag whose name matches one of sixteen product tag constants in TagName,
 * stores the latest text through the matching setter. toXML writes the same sixteen tags back out
 * via XmlUtils, and the setters can change any field in between.
 */
package pl.com.rennemex.android.mobile;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ProductModel {
	private String id;
	private String extId;
	private	String name;
	private	String symbol;
	private String classification;
	private String barCodes;
	private	String notes;
	private	String service;
	private String unitMeasure;
	private	String numberOfUnits;
	private String netPrice;
	private String avgNetPurchasePrice;
	private String grossPrice;
	private String vatRate;
	private String vatFiscalName;
	private	String vatName;

	/**
	 * Writes every field once, in a fixed order unrelated to the field order, inside one Item
	 * element; each value is passed through XmlUtils.textToXML and then wrapped by XmlUtils.asTag.
	 * Some tag names differ from the field names: extId is ItemCode, notes is Description,
	 * numberOfUnits is QuantityOnStock, vatFiscalName is ItemVATName and vatName is TaxName.
	 */
	public	String	toXML() {
		return(
			XmlUtils.asTag(TagName.PROD_Item,
					XmlUtils.asTag(TagName.PROD_ID, XmlUtils.textToXML(getId()))
				+	XmlUtils.asTag(TagName.PROD_Name, XmlUtils.textToXML(getName()))
				+	XmlUtils.asTag(TagName.PROD_ItemVATName, XmlUtils.textToXML(getVatFiscalName()))
				+	XmlUtils.asTag(TagName.PROD_TaxRate, XmlUtils.textToXML(getVatRate()))
				+	XmlUtils.asTag(TagName.PROD_ItemUM, XmlUtils.textToXML(getUnitMeasure()))
				+	XmlUtils.asTag(TagName.PROD_ItemClassification,
							   	   XmlUtils.textToXML(getClassification()))
				+	XmlUtils.asTag(TagName.PROD_Code, XmlUtils.textToXML(getExtId()))
				+	XmlUtils.asTag(TagName.PROD_NetPrice, XmlUtils.textToXML(getNetPrice()))
				+	XmlUtils.asTag(TagName.PROD_AvgNetPurchasePrice,
						   		   XmlUtils.textToXML(getAvgNetPurchasePrice()))
				+	XmlUtils.asTag(TagName.PROD_GrossPrice, XmlUtils.textToXML(getGrossPrice()))
				+	XmlUtils.asTag(TagName.PROD_Service, XmlUtils.textToXML(getService()))
				+	XmlUtils.asTag(TagName.PROD_Symbol, XmlUtils.textToXML(getSymbol()))
				+	XmlUtils.asTag(TagName.PROD_Description, XmlUtils.textToXML(getNotes()))
				+	XmlUtils.asTag(TagName.PROD_ExtraBarcodes, XmlUtils.textToXML(getBarCodes()))
				+	XmlUtils.asTag(TagName.PROD_QuantityOnStock,
						   		   XmlUtils.textToXML(getNumberOfUnits()))
				+	XmlUtils.asTag(TagName.PROD_TaxName, XmlUtils.textToXML(getVatName()))));
	}

	/**
	 * A null or empty argument skips parsing and leaves the defaults, and so does any text whose
	 * elements match no product tag.
	 */
	public	ProductModel(String xmlItem) {
		setId("");
		setExtId("");
		setClassification("");
		setName("");
		setSymbol("");
		setBarCodes("");
		setNotes("");
		setUnitMeasure("");
		setNumberOfUnits("");
		setNetPrice("");
		setGrossPrice("");
		setVatRate("");
		setVatFiscalName("");
		setAvgNetPurchasePrice("");
		// These are the only non-empty defaults; because vatName starts as "%", the empty check on
		// it below passes only after an empty TaxName element has been read.
		setService("0");
		setVatName("%");

		if ((xmlItem != null) && !xmlItem.isEmpty()) {
			// Holds the latest text event only, replaced on each TEXT and cleared on each closing
			// tag; it is declared outside the try so the catch can log it.
			StringBuilder		xmlTagValue = new StringBuilder();

			try {		
				XmlPullParserFactory	xmlPullParserFactory =
					XmlPullParserFactory.newInstance();
					// With namespaces on, getName gives the local name, so a prefixed tag still
					// matches the unprefixed constants.
					xmlPullParserFactory.setNamespaceAware(true);
				XmlPullParser		xmlParser = xmlPullParserFactory.newPullParser();
					xmlParser.setInput(new StringReader(xmlItem));
				int					xmlEventType = xmlParser.getEventType();

				while (xmlEventType != XmlPullParser.END_DOCUMENT) {
					// Start tags are ignored, so a parent's closing tag sees the last text inside
					// it; the Item wrapper is not among the names checked.
					if (xmlEventType == XmlPullParser.END_TAG) {
						// The last text seen is the value of the tag being closed
						String 	xmlTagName = xmlParser.getName();
						String	xmlTagValueStr = xmlTagValue.toString();
						
						// The sixteen names are distinct, so at most one branch runs per tag; a
						// repeated tag keeps its last value and unknown tags are skipped.
						if (xmlTagName.equals(TagName.PROD_ID))
							setId(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_Code))
							setExtId(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_Name))
							setName(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_Symbol))
							setSymbol(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_Description))
							setNotes(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_Service))
							setService(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_ItemClassification))
							setClassification(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_ItemUM))
							setUnitMeasure(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_QuantityOnStock))
							setNumberOfUnits(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_NetPrice))
							setNetPrice(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_AvgNetPurchasePrice))
							setAvgNetPurchasePrice(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_GrossPrice))
							setGrossPrice(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_TaxRate))
							setVatRate(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_TaxName))
							setVatName(xmlTagValueStr);
						if (xmlTagName.equals(TagName.PROD_ExtraBarcodes))
							setBarCodes(xmlTagValueStr);
						// Also fills vatName when it is empty, e.g.
						// <TaxName></TaxName><ItemVATName>A</ItemVATName> sets both vatName and
						// vatFiscalName to "A"; in the order toXML writes, TaxName comes later and
						// wins.
						if (xmlTagName.equals(TagName.PROD_ItemVATName)) {
							setVatFiscalName(xmlTagValueStr);
							if (getVatName().isEmpty())
								setVatName(xmlTagValueStr);
						}

						// Without this reset, in <ItemName>Pen</ItemName><Symbol/> the Symbol tag
						// would also read "Pen".
						xmlTagValue = new StringBuilder();
					} else
						if (xmlEventType == XmlPullParser.TEXT)
							xmlTagValue = new StringBuilder(xmlParser.getText().trim());

					xmlEventType = xmlParser.next();
				}

				xmlParser.setInput(null);
			} catch (Exception e) {
				// Failures are logged with the pending text and the full input and are not
				// rethrown: fields read before the failure keep their values, and the rest keep
				// their defaults.
				Log.e(this.getClass().getName(), e.getMessage() + " [" + xmlTagValue.toString() + "] " + xmlItem);
			}
		}
	}

	public String getId() {
		return (id);
	}
	
	public String getExtId() {
		return (extId);
	}
	
	public String getName() {
		return (name);
	}

	public String getSymbol() {
		return (symbol);
	}

	public String getNotes() {
		return (notes);
	}

	public String getService() {
		return (service);
	}

	public String getClassification() {
		return (classification);
	}

	public String getUnitMeasure() {
		return (unitMeasure);
	}

	public String getNumberOfUnits() {
		return (numberOfUnits);
	}

	public String getNetPrice() {
		return (netPrice);
	}

	public String getAvgNetPurchasePrice() {
		return (avgNetPurchasePrice);
	}

	public String getGrossPrice() {
		return (grossPrice);
	}

	public String getVatRate() {
		return (vatRate);
	}

	public String getVatName() {
		return (vatName);
	}

	public String getVatFiscalName() {
		return (vatFiscalName);
	}

	public String getBarCodes() {
		return (barCodes);
	}	

	/**
	 * Each setter trims its argument, so a null argument throws NullPointerException.
	 */
	public void setId(String id) {
		this.id = id.trim();
	}
	
	public void setExtId(String extId) {
		this.extId = extId.trim();
	}
	
	public void setName(String name) {
		this.name = name.trim();
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol.trim();
	}

	public void setNotes(String notes) {
		this.notes = notes.trim();
	}

	public void setService(String service) {
		this.service = service.trim();
	}

	public void setClassification(String classification) {
		this.classification = classification.trim();
	}

	public void setUnitMeasure(String unitMeasure) {
		this.unitMeasure = unitMeasure.trim();
	}

	public void setNumberOfUnits(String numberOfUnits) {
		this.numberOfUnits = numberOfUnits.trim();
	}

	public void setNetPrice(String netPrice) {
		this.netPrice = netPrice.trim();
	}

	public void setAvgNetPurchasePrice(String avgNetPurchasePrice) {
		this.avgNetPurchasePrice = avgNetPurchasePrice.trim();
	}

	public void setGrossPrice(String grossPrice) {
		this.grossPrice = grossPrice.trim();
	}

	public void setVatRate(String vatRate) {
		this.vatRate = vatRate.trim();
	}

	public void setVatName(String vatName) {
		this.vatName = vatName.trim();
	}

	public void setVatFiscalName(String vatFiscalName) {
		this.vatFiscalName = vatFiscalName.trim();
	}

	public void setBarCodes(String barCodes) {
		this.barCodes = barCodes.trim();
	}	
}
