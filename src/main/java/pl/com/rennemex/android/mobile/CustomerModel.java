/*
 * Holds one customer's text fields, filled by parsing an XML string in the constructor and turned
 * back into XML by toXML. Parsing is forgiving: null or empty input leaves every field empty, and
 * unknown elements are ignored. A parse error is logged, and any fields already read are kept.
 * Every setter trims its input, so the getters never return surrounding whitespace. getAddress and
 * getPhones combine several fields into one display string.
 */
package pl.com.rennemex.android.mobile;

import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CustomerModel {

	/**
	 * Element names shared by the parser and toXML, so one name serves both directions.
	 */
	private static final String CustomerId = "CustomerId";
	private static final String CustomerCode = "CustomerCode";
	private static final String CustomerName = "CustomerName";
	private static final String CustomerDescription = "CustomerDescription";
	private static final String CustomerDiscount = "CustomerDiscount";
	private static final String CustomerStreet = "CustomerStreet";
	private static final String CustomerCity = "CustomerCity";
	private static final String CustomerZIPCode = "CustomerZIPCode";
	private static final String CustomerVATId = "CustomerVATId";
	private static final String CustomerPhone = "CustomerPhone";
	private static final String CustomerMobile = "CustomerMobile";
	private static final String CustomerEmail = "CustomerEmail";
	private static final String CustomerInfo = "CustomerInfo";
	private static final String TotalOutstandingAmount = "TotalOutstandingAmount";
	private static final String UnpaidInvoiceNumbers = "UnpaidInvoiceNumbers";

	/**
	 * Each field starts empty rather than null, so the getters and the string building below never
	 * see null.
	 */
	private String id = "";
	private String name = "";
	private String notes = "";

	private String discount = "";

	private String address_1 = "";
	private String address_2 = "";
	private String postCode = "";

	private String vatNo = "";
	private String extID = "";

	private String telephoneNo = "";
	private String mobileNo = "";

	private String eMail = "";

	private String customerInfo = "";

	private String totalOutstandingAmount = "";
	private String unpaidInvoiceNumbers = "";

	/**
	 * The fields are reset to empty before parsing, so any element missing from data stays empty.
	 */
	public CustomerModel(final String data) {
		super();

		setId("");
		setExtId("");
		setName("");
		setNotes("");
		setDiscount("");

		setAddress_1("");
		setAddress_2("");
		setPostCode("");

		setVatNo("");

		setTelephoneNo("");
		setMobileNo("");

		setEMail("");

		setCustomerInfo("");

		setTotalOutstandingAmount("");
		setUnpaidInvoiceNumbers("");

		// Empty or null data skips parsing entirely. The object then keeps all fields empty and
		// nothing is logged.
		if (data != null && !data.isEmpty()) {
			String key = "";
			StringBuilder value = new StringBuilder();

			try {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();

				xpp.setInput(new StringReader(data));

				// The last text seen is assigned to the field named by the closing tag
				int eventType = xpp.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					// With namespace awareness on, getName gives the local name, so a prefixed
					// element still matches. Every end tag is checked against all names, and a
					// name that appears twice keeps its later value.
					if (eventType == XmlPullParser.END_TAG) {
						key = xpp.getName().trim();
						String val = value.toString();

						if (key.equals(CustomerId)) {
							this.setId(val);
						}

						if (key.equals(CustomerCode)) {
							this.setExtId(val);
						}

						if (key.equals(CustomerName)) {
							this.setName(val);
						}

						if (key.equals(CustomerDescription)) {
							this.setNotes(val);
						}

						if (key.equals(CustomerDiscount)) {
							this.setDiscount(val);
						}

						if (key.equals(CustomerStreet)) {
							this.setAddress_1(val);
						}

						if (key.equals(CustomerCity)) {
							this.setAddress_2(val);
						}

						if (key.equals(CustomerZIPCode)) {
							this.setPostCode(val);
						}

						if (key.equals(CustomerVATId)) {
							this.setVatNo(val);
						}

						if (key.equals(CustomerPhone)) {
							this.setTelephoneNo(val);
						}

						if (key.equals(CustomerMobile)) {
							this.setMobileNo(val);
						}

						if (key.equals(CustomerEmail)) {
							this.setEMail(val);
						}

						if (key.equals(CustomerInfo)) {
							this.setCustomerInfo(val);
						}

						if (key.equals(TotalOutstandingAmount)) {
							this.setTotalOutstandingAmount(val);
						}

						if (key.equals(UnpaidInvoiceNumbers)) {
							this.setUnpaidInvoiceNumbers(val);
						}

						// The reset makes an outer closing tag, such as a Customer wrapper, see an
						// empty value. That empty value matches no field.
						value = new StringBuilder();
					} else {
						if (eventType == XmlPullParser.TEXT) {
							// Only the last text event before an end tag is kept, trimmed. For
							// example, <CustomerName> ACME </CustomerName> sets name to ACME.
							value = new StringBuilder(xpp.getText().trim());
						}
					}
					eventType = xpp.next();
				}

				xpp.setInput(null);
			} catch (Exception e) {
				Log.e(	CustomerModel.class.getSimpleName(),
						e.getMessage() + " [" + value.toString() + "] " + data);
			}
		}
	}

	/**
	 * The customer is written in an order that differs from the parse order. Every value except
	 * the id goes through XmlUtils.textToXML.
	 */
	public String toXML() {
		return XmlUtils.asTag("Customer",
				XmlUtils.asTag(CustomerId, getId()) +
				XmlUtils.asTag(CustomerName, XmlUtils.textToXML(getName())) +
				XmlUtils.asTag(CustomerStreet, XmlUtils.textToXML(getAddress_1())) +
				XmlUtils.asTag(CustomerZIPCode, XmlUtils.textToXML(getPostCode())) +
				XmlUtils.asTag(CustomerCity, XmlUtils.textToXML(getAddress_2())) +
				XmlUtils.asTag(CustomerVATId, XmlUtils.textToXML(getVatNo())) +
				XmlUtils.asTag(CustomerCode, XmlUtils.textToXML(getExtId())) +
				XmlUtils.asTag(CustomerPhone, XmlUtils.textToXML(getTelephoneNo())) +
				XmlUtils.asTag(CustomerMobile, XmlUtils.textToXML(getMobileNo())) +
				XmlUtils.asTag(CustomerEmail, XmlUtils.textToXML(getEMail())) +
				XmlUtils.asTag(CustomerDescription, XmlUtils.textToXML(getNotes())) +
				XmlUtils.asTag(CustomerDiscount, XmlUtils.textToXML(getDiscount())) +
				XmlUtils.asTag(CustomerInfo, XmlUtils.textToXML(getCustomerInfo())) +
				XmlUtils.asTag(TotalOutstandingAmount, XmlUtils.textToXML(getTotalOutstandingAmount())) +
				XmlUtils.asTag(UnpaidInvoiceNumbers, XmlUtils.textToXML(getUnpaidInvoiceNumbers())));
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNotes() {
		return notes;
	}

	public String getDiscount() {
		return discount;
	}

	public String getAddress_1() {
		return address_1;
	}

	public String getAddress_2() {
		return address_2;
	}

	public String getPostCode() {
		return postCode;
	}

	/**
	 * Always joins three parts with two commas, so empty parts leave gaps. Street Main 1, an empty
	 * city and post code 00-001 give "Main 1,,00-001".
	 */
	public String getAddress() {
		return getAddress_1()
				+ "," + getAddress_2()
				+ "," + getPostCode();
	}

	public String getVatNo() {
		return vatNo;
	}

	public String getExtId() {
		return extID;
	}

	public String getEMail() {
		return eMail;
	}

	public String getTelephoneNo() {
		return telephoneNo;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	/**
	 * Spaces are removed from both numbers before they are joined. The separator appears only when
	 * both numbers are present. For example, "22 123" and "600 700" with ";" give "22123;600700".
	 * An empty telephone with mobile "600 700" gives "600700", and an empty mobile returns the
	 * telephone alone.
	 */
	public String getPhones(CharSequence separator) {
		String telephone = getTelephoneNo().trim().replace(" ", "");
		String mobile = getMobileNo().trim().replace(" ", "");

		return !mobile.isEmpty() ?
				telephone + (telephone.isEmpty() ? "" : separator) + mobile : telephone;
	}

	public String getCustomerInfo() {
		return customerInfo;
	}

	public String getTotalOutstandingAmount() {
		return totalOutstandingAmount;
	}

	public String getUnpaidInvoiceNumbers() {
		return unpaidInvoiceNumbers;
	}

	/**
	 * Each setter trims its value, so passing null throws NullPointerException. The constructor
	 * passes "" rather than null for this reason.
	 */
	public void setId(String val) {
		this.id = val.trim();
	}

	public void setName(String val) {
		this.name = val.trim();
	}

	public void setNotes(String val) {
		this.notes = val.trim();
	}

	public void setDiscount(String val) {
		this.discount = val.trim();
	}

	public void setAddress_1(String val) {
		this.address_1 = val.trim();
	}

	public void setAddress_2(String val) {
		this.address_2 = val.trim();
	}

	public void setPostCode(String val) {
		this.postCode = val.trim();
	}

	public void setVatNo(String val) {
		this.vatNo = val.trim();
	}

	public void setExtId(String val) {
		this.extID = val.trim();
	}

	public void setEMail(String val) {
		this.eMail = val.trim();
	}

	public void setTelephoneNo(String val) {
		this.telephoneNo = val.trim();
	}

	public void setMobileNo(String val) {
		this.mobileNo = val.trim();
	}

	public void setCustomerInfo(String val) {
		this.customerInfo = val.trim();
	}

	public void setTotalOutstandingAmount(String val) {
		this.totalOutstandingAmount = val.trim();
	}

	public void setUnpaidInvoiceNumbers(String val) {
		this.unpaidInvoiceNumbers = val.trim();
	}

}
