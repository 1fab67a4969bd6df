/*
 * Holds one document header and its customer data, mostly as strings, built from an XML string and
 * written back out as XML. The constructor first gives every field a default, including today's
 * date for the document, delivery and payment dates. If XML is supplied, it then pull-parses it
 * with a flat name-to-setter mapping: each end tag assigns the most recent trimmed text to the
 * field for that element name, and nesting depth is not checked. Unknown element names are
 * ignored. toXML emits the fields in a fixed tag order through XmlUtils, and every element name it
 * writes from a field is one the constructor recognises when reading.
 */
package pl.com.rennemex.android.mobile;

import android.content.Context;
import android.util.Log;

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DocumentModel {


	/**
	 * Set to 14 and 1 by the constructor.
	 */
	private int deliveryDaysForward, deliveryMonthsForward;
	private String dhAction;
	private String dhRecordID;
	private String dhDocNumber;
	private String dhDocumentType;
	private String dhDocumentIdent;
	private String dhDocumentDate;
	private String dhDeliveryDate;
	private String deliveryNotes;
	private String dhPaymentDate;
	private String dhOnTimeDiscount;
	private String dhAlreadyPaid;
	private String dhUserLogin;
	private String dhCurrency;
	private String dhExchangeRate;
	private String dhExchangeDate;
	private String dhExchangeTableNumber;
	private String dhCarrierName;
	private String dhPaymentType;
	private String dhPriceCalcType;
	private double totalToPayGross;
	private double totalToPayNet;
	private double totalToPayVat;
	private String dhDocumentConfirmedNumber;
	private String dhNotes;
	private String dhWarehouseId;
	private String dhWarehouseName;
	
	// customer fields
	private String customerId;
	private String customerCode;
	private String customerName;
	private String customerCountryCode;
	private String customerAddr1;
	private String customerAddr2;
	private String customerPostCode;
	private String customerVATno;
	private String customerEmail;
	private String customerPhone;
	private String customerMobile;
	private String customerDiscount;
	
	/**
	 * Defaults are assigned before parsing so that any element absent from the XML, or not reached
	 * because parsing failed, still has a usable value.
	 */
	public DocumentModel(String xml)
	{
		setDeliveryDaysForward(14);
		setDeliveryMonthsForward(1);

		// initialize all fields
		setDhAction("");
		setDhRecordID("-1");
		setDhDocumentType("");
		setDhDocNumber("");
		setDhDocumentIdent("");
		setDhDocumentConfirmedNumber("");
		setDhNotes("");
		setDeliveryNotes("");
		setDhOnTimeDiscount("0");
		setDhAlreadyPaid("");
		setDhUserLogin("");
		setDhPriceCalcType("");
		setDhCurrency("PLN");
		setDhExchangeRate("1.00");
		setDhExchangeDate("");
		setDhExchangeTableNumber("");
		setDhCarrierName("");
		setDhPaymentType("");
		// Passing null resets every customer field to its default, with "-1" as the id and empty
		// strings elsewhere.
		setCustomerFields(null);
		
		setDhWarehouseId("-1");
		setDhWarehouseName("GLOWNY");
		
		// document date
		String tDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Calendar.getInstance().getTime());
		// The "yyyy-MM-dd" pattern with Locale.US gives zero-padded ASCII digits whatever the
		// device locale is.
		setDhDocumentDate(tDate);
		// Delivery and payment dates copy the default date now, so a DocumentDate element in the
		// XML does not move them; only DeliveryDate or PaymentDate elements do.
		setDhDeliveryDate(getDhDocumentDate());
		setDhPaymentDate(getDhDocumentDate());
		
		// With null or empty input, the object keeps only the defaults above.
		if (xml == null || xml.isEmpty()) return;
		
		// Declared outside the try block so the catch block can log the last text seen.
		StringBuilder tContent = new StringBuilder();
		try 
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// With namespace awareness, getName returns the local name without any prefix, so
			// "x:DocumentId" still matches "DocumentId".
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml ));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.TEXT:
						// The buffer is replaced, not appended to. Whitespace between tags trims
						// to "", so for <Notes/> following a newline the end tag reads "".
						tContent = new StringBuilder(parser.getText().trim()); break;
					case XmlPullParser.END_TAG:
						// Names are compared case-sensitively. Each name matches at most one
						// branch, so the chain of plain ifs acts like a switch.
						String name = parser.getName().trim();
						String tSValue = tContent.toString();
						
						if (name.equals("WarehouseId")) setDhWarehouseId(tSValue);
						if (name.equals("WarehouseName")) setDhWarehouseName(tSValue);
						if (name.equals("DocumentAction")) setDhAction(tSValue);
						if (name.equals("DocumentId")) setDhRecordID(tSValue);
						if (name.equals("DocumentType")) setDhDocumentType(tSValue);
						// The DocumentNumber element fills dhDocumentIdent, and toXML writes that
						// same field back under DocumentNumber.
						if (name.equals("DocumentNumber")) setDhDocumentIdent(tSValue);
						if (name.equals("DocumentConfirmedNumber")) setDhDocumentConfirmedNumber(tSValue);
						if (name.equals("DocumentDate")) setDhDocumentDate(tSValue);
						if (name.equals("Notes")) setDhNotes(tSValue);
						if (name.equals("DeliveryDate")) setDhDeliveryDate(tSValue);
						if (name.equals("DeliveryNotes")) setDeliveryNotes(tSValue);
						if (name.equals("PaymentDate")) setDhPaymentDate(tSValue);
						if (name.equals("DiscountForPaymentOnTime")) setDhOnTimeDiscount(tSValue);
						if (name.equals("AlreadyPaid")) setDhAlreadyPaid(tSValue);
						if (name.equals("VATCalculationType")) setDhPriceCalcType(tSValue);
						// TotalToPay is the only value converted here; it goes through the private
						// String overload, which parses it to a double.
						if (name.equals("TotalToPay")) setTotalToPayGross(tSValue);												
						if (name.equals("UserLogin")) setDhUserLogin(tSValue);
						if (name.equals("Currency")) setDhCurrency(tSValue);
						if (name.equals("ExchangeRate")) setDhExchangeRate(tSValue);
						if (name.equals("ExchangeDate")) setDhExchangeDate(tSValue);
						if (name.equals("ExchangeTableNumber")) setDhExchangeTableNumber(tSValue);
						if (name.equals("CarrierName")) setDhCarrierName(tSValue);
						if (name.equals("PaymentType")) setDhPaymentType(tSValue);

						// customer fields
						if (name.equals("CustomerId")) setCustomerId(tSValue);
						if (name.equals("CustomerCode")) setCustomerCode(tSValue);
						if (name.equals("CustomerName")) setCustomerName(tSValue);
						if (name.equals("CustomerCountryCode")) setCustomerCountryCode(tSValue);
						// Street and city go into the two generic address lines, in that order.
						if (name.equals("CustomerStreet")) setCustomerAddr1(tSValue);
						if (name.equals("CustomerCity")) setCustomerAddr2(tSValue);
						if (name.equals("CustomerZIPCode")) setCustomerPostCode(tSValue);
						if (name.equals("CustomerVATId")) setCustomerVATno(tSValue);
						if (name.equals("CustomerEmail")) setCustomerEmail(tSValue);
						if (name.equals("CustomerPhone")) setCustomerPhone(tSValue);
						if (name.equals("CustomerMobile")) setCustomerMobile(tSValue);
						if (name.equals("CustomerDiscount")) setCustomerDiscount(tSValue);
						
						// Cleared after every end tag, so the enclosing element's end tag does not
						// receive its last child's text.
						tContent = new StringBuilder(); 
						break;
				}
				// next() throws on malformed XML, which ends the loop and jumps to the catch
				// block.
				eventType = parser.next();
			}
			
			// Detaches the StringReader from the parser once the whole document has been read.
			parser.setInput(null);		// free parser
			
		} catch (Exception ex)
		{
			// Logs the error message, the pending text and the full XML. Fields assigned before
			// the failure keep their parsed values, and the rest keep their defaults.
			Log.e(DocumentModel.class.getName(), ex.getMessage() + " [" + tContent.toString() + "] " + xml);
		}
	}


	/**
	 * withDocumentTag wraps the tags in a Document element. withDeliveryNotes adds DeliveryNotes
	 * at the end.
	 */
	public String toXML(Context context, boolean withDocumentTag, boolean withDeliveryNotes) 
	{
		// Receiver tags are always written with empty content and are ignored by the constructor
		// if read back. TotalToPay uses Double.toString, so 1234.5 becomes "1234.5" and 1.0E7
		// becomes "1.0E7", and both forms are accepted by the parser's Double.parseDouble.
		return (withDocumentTag ? "<Document>\n" : "") +
			
			   XmlUtils.asTag("DocumentAction", XmlUtils.textToXML(getDhAction())) +
			   XmlUtils.asTag("DocumentId", XmlUtils.textToXML(getDhRecordID())) +
			   XmlUtils.asTag("DocumentType", XmlUtils.textToXML(getDhDocumentType())) +
			   XmlUtils.asTag("DocumentNumber", XmlUtils.textToXML(getDhDocumentIdent())) +
			   XmlUtils.asTag("DocumentConfirmedNumber", XmlUtils.textToXML(getDhDocumentConfirmedNumber())) +
			   XmlUtils.asTag("VATCalculationType", XmlUtils.textToXML(getDhPriceCalcType())) +
			   
			   XmlUtils.asTag("WarehouseId", XmlUtils.textToXML(getDhWarehouseId())) +
			   XmlUtils.asTag("WarehouseName", XmlUtils.textToXML(getDhWarehouseName())) +
			   
			   XmlUtils.asTag("DocumentDate", XmlUtils.textToXML(getDhDocumentDate())) +
     		   XmlUtils.asTag("DeliveryDate", XmlUtils.textToXML(getDhDeliveryDate())) +
     		   XmlUtils.asTag("Currency", XmlUtils.textToXML(getDhCurrency())) +
     		   XmlUtils.asTag("ExchangeRate", XmlUtils.textToXML(getDhExchangeRate())) +
     		   XmlUtils.asTag("ExchangeDate", XmlUtils.textToXML(getDhExchangeDate())) +
     		   XmlUtils.asTag("ExchangeTableNumber", XmlUtils.textToXML(getDhExchangeTableNumber())) +
     		   XmlUtils.asTag("CarrierName", XmlUtils.textToXML(getDhCarrierName())) +
     		   XmlUtils.asTag("Notes", XmlUtils.textToXML(getDhNotes())) +
     		   
     		   // sender (customer) data
     		   XmlUtils.asTag("CustomerId", XmlUtils.textToXML(getCustomerId())) +
     		   XmlUtils.asTag("CustomerName", XmlUtils.textToXML(getCustomerName())) +
     		   XmlUtils.asTag("CustomerVATId", XmlUtils.textToXML(getCustomerVATno())) +
     		   XmlUtils.asTag("CustomerStreet", XmlUtils.textToXML(getCustomerAddr1())) +
     		   XmlUtils.asTag("CustomerCity", XmlUtils.textToXML(getCustomerAddr2())) +
     		   XmlUtils.asTag("CustomerZIPCode", XmlUtils.textToXML(getCustomerPostCode())) +
     		   XmlUtils.asTag("CustomerCountryCode", XmlUtils.textToXML(getCustomerCountryCode())) +
     		   XmlUtils.asTag("CustomerPhone", XmlUtils.textToXML(getCustomerPhone())) +
     		   XmlUtils.asTag("CustomerMobile", XmlUtils.textToXML(getCustomerMobile())) +
     		   XmlUtils.asTag("CustomerEmail", XmlUtils.textToXML(getCustomerEmail())) +
     		   XmlUtils.asTag("CustomerCode", XmlUtils.textToXML(getCustomerCode())) +
     		   XmlUtils.asTag("CustomerDiscount", XmlUtils.textToXML(getCustomerDiscount())) +
     		   
     		   // receiver data (always empty)
     		   XmlUtils.asTag("ReceiverId", "") +
     		   XmlUtils.asTag("ReceiverName", "") +
     		   XmlUtils.asTag("ReceiverVATId", "") +
     		   XmlUtils.asTag("ReceiverStreet", "") +
     		   XmlUtils.asTag("ReceiverCity", "") +
     		   XmlUtils.asTag("ReceiverZIPCode", "") +
     		   XmlUtils.asTag("ReceiverCountryCode", "") +
     		   XmlUtils.asTag("ReceiverPhone", "") +
     		   XmlUtils.asTag("ReceiverMobile", "") +
     		   XmlUtils.asTag("ReceiverEmail", "") +
     		   
     		   // summary
     		   XmlUtils.asTag("UserLogin", XmlUtils.textToXML(getDhUserLogin())) +
     		   XmlUtils.asTag("PaymentType", XmlUtils.textToXML(getDhPaymentType())) +
     		   XmlUtils.asTag("PaymentDate", XmlUtils.textToXML(getDhPaymentDate())) +
     		   XmlUtils.asTag("TotalToPay", XmlUtils.textToXML(Double.toString(getTotalToPayGross()))) +
     		   XmlUtils.asTag("AlreadyPaid", XmlUtils.textToXML(getDhAlreadyPaid())) +
     		   XmlUtils.asTag("DiscountForPaymentOnTime", XmlUtils.textToXML(getDhOnTimeDiscount())) +
     		   (withDeliveryNotes ? XmlUtils.asTag("DeliveryNotes", XmlUtils.textToXML(getDeliveryNotes())) : "") +
			   (withDocumentTag ? "</Document>\n" : "");
	}

	
	/**
	 * With a customer, copies its values: ExtId becomes the code, and Address_1 and Address_2
	 * become the two address lines. The country code is set to "PLN" in both branches.
	 */
	public void setCustomerFields(CustomerModel customer)
	{
		if (customer == null)
		{
			setCustomerId("-1");
			setCustomerCode("");
			setCustomerName("");
			setCustomerVATno("");
			setCustomerCountryCode("PLN");
			setCustomerAddr1("");
			setCustomerAddr2("");
			setCustomerPostCode("");
			setCustomerEmail("");
			setCustomerPhone("");
			setCustomerMobile("");
			setCustomerDiscount("");
		}
		else
		{
			setCustomerId(customer.getId());
			setCustomerCode(customer.getExtId());
			setCustomerName(customer.getName());
			setCustomerVATno(customer.getVatNo());
			setCustomerCountryCode("PLN");
			setCustomerAddr1(customer.getAddress_1());
			setCustomerAddr2(customer.getAddress_2());
			setCustomerPostCode(customer.getPostCode());
			setCustomerEmail(customer.getEMail());
			setCustomerPhone(customer.getTelephoneNo());
			setCustomerMobile(customer.getMobileNo());
			setCustomerDiscount(customer.getDiscount());
		}
			
	}
	
	
	public String getDhWarehouseId() 							{ return dhWarehouseId; }
	public String getDhWarehouseName() 							{ return dhWarehouseName; }
	public String getDhAction() 								{ return dhAction; }
	public String getDhRecordID() 								{ return dhRecordID; }
	public String getDhDocumentType() 							{ return dhDocumentType; }
	public String getDhDocNumber() 								{ return dhDocNumber; }
	public String getDhDocumentIdent() 							{ return dhDocumentIdent; }
	public String getDhDocumentConfirmedNumber() 				{ return dhDocumentConfirmedNumber; }
	public String getDhNotes() 									{ return dhNotes; }
	public String getDhDocumentDate() 							{ return dhDocumentDate; }
	public String getDhDeliveryDate() 							{ return dhDeliveryDate; }
	public String getDhPaymentDate() 							{ return dhPaymentDate; }
	public String getDhOnTimeDiscount() 						{ return dhOnTimeDiscount; }
	public String getDhAlreadyPaid() 							{ return dhAlreadyPaid; }
	public String getDhUserLogin() 								{ return dhUserLogin; }
	public String getDhCurrency() 								{ return dhCurrency; }
	public String getDhExchangeRate() 							{ return dhExchangeRate; }
	public String getDhExchangeDate() 							{ return dhExchangeDate; }
	public String getDhExchangeTableNumber() 					{ return dhExchangeTableNumber; }
	public String getDhCarrierName() 							{ return dhCarrierName; }
	public String getDhPaymentType() 							{ return dhPaymentType; }
	public String getDhPriceCalcType() 							{ return dhPriceCalcType; }
	/**
	 * Gross is filled from the XML's TotalToPay. Net and VAT change only through their setters and
	 * otherwise stay 0.0.
	 */
	public double getTotalToPayGross() 							{ return totalToPayGross; }
	public double getTotalToPayNet() 							{ return totalToPayNet; }
	public double getTotalToPayVat() 							{ return totalToPayVat; }
	
	// customer fields
	public String getCustomerId() 								{ return customerId; }
	public String getCustomerCode() 							{ return customerCode; }
	public String getCustomerName()		 						{ return customerName; }
	public String getCustomerCountryCode()		 				{ return customerCountryCode; }
	public String getCustomerAddr1()							{ return customerAddr1; }
	public String getCustomerAddr2() 							{ return customerAddr2; }
	public String getCustomerPostCode() 						{ return customerPostCode; }
	public String getCustomerVATno() 							{ return customerVATno; }
	public String getCustomerEmail() 							{ return customerEmail; }
	public String getCustomerPhone() 							{ return customerPhone; }
	public String getCustomerMobile() 							{ return customerMobile; }
	public String getCustomerDiscount() 						{ return customerDiscount; }
	public int getDeliveryDaysForward() { return 14; }
	public int getDeliveryMonthsForward() { return 1; }
	
	// setters
	public void setDeliveryDaysForward(int deliveryDaysForward) { this.deliveryDaysForward = deliveryDaysForward; }
	public void setDeliveryMonthsForward(int deliveryMonthsForward) { this.deliveryMonthsForward = deliveryMonthsForward; }

	/**
	 * These setters trim their argument, so a null argument throws NullPointerException; the
	 * constructor only passes non-null strings.
	 */
	public void setDhWarehouseId(String dhWarehouseId) { this.dhWarehouseId = dhWarehouseId.trim(); }
	public void setDhWarehouseName(String dhWarehouseName) { this.dhWarehouseName = dhWarehouseName.trim(); }
	public void setDhRecordID(String dhRecordID) { this.dhRecordID = dhRecordID; }
	public void setDhAction(String dhAction) { this.dhAction = dhAction; }
	public void setDhDocumentType(String dhDocumentType) { this.dhDocumentType = dhDocumentType; }
	public void setDhDocNumber(String dhDocNumber) { this.dhDocNumber = dhDocNumber; }
	public void setDhDocumentIdent(String dhDocumentIdent) { this.dhDocumentIdent = dhDocumentIdent; }
	public void setDhDocumentConfirmedNumber(String dhDocumentConfirmedNumber) { this.dhDocumentConfirmedNumber = dhDocumentConfirmedNumber; }
	public void setDhNotes(String dhNotes) { this.dhNotes = dhNotes; }
	public void setDhDocumentDate(String dhDocumentDate) { this.dhDocumentDate = dhDocumentDate; }
	public void setDhDeliveryDate(String dhDeliveryDate) { this.dhDeliveryDate = dhDeliveryDate; }
	public String getDeliveryNotes() { return deliveryNotes; }
	public void setDeliveryNotes(String deliveryNotes) { this.deliveryNotes = deliveryNotes; }
	public void setDhPaymentDate(String dhPaymentDate) { this.dhPaymentDate = dhPaymentDate; }
	/**
	 * Trims like the warehouse setters, so a null argument throws NullPointerException.
	 */
	public void setDhOnTimeDiscount(String dhOnTimeDiscount) { this.dhOnTimeDiscount = dhOnTimeDiscount.trim(); }
	public void setDhAlreadyPaid(String dhAlreadyPaid) { this.dhAlreadyPaid = dhAlreadyPaid; }
	public void setDhUserLogin(String dhUserLogin) { this.dhUserLogin = dhUserLogin; }
	public void setDhCurrency(String dhCurrency) { this.dhCurrency = dhCurrency; }
	public void setDhExchangeRate(String dhExchangeRate) { this.dhExchangeRate = dhExchangeRate; }
	public void setDhExchangeDate(String dhExchangeDate) { this.dhExchangeDate = dhExchangeDate; }
	public void setDhExchangeTableNumber(String dhExchangeTableNumber) { this.dhExchangeTableNumber = dhExchangeTableNumber; }
	public void setDhCarrierName(String dhCarrierName) { this.dhCarrierName = dhCarrierName; }
	public void setDhPaymentType(String dhPaymentType) { this.dhPaymentType = dhPaymentType; }
	public void setDhPriceCalcType(String dhPriceCalcType) { this.dhPriceCalcType = dhPriceCalcType; }
	
	/**
	 * Used by the parser. It removes every whitespace character and turns a decimal comma into a
	 * dot, so "1 234,50" becomes "1234.50", which gives 1234.5. "1.234,50" becomes "1.234.50",
	 * which fails to parse, and a failure or null input yields 0.0.
	 */
	private void setTotalToPayGross(String totalToPayGross) {
		try {
			this.totalToPayGross = Double.parseDouble(totalToPayGross.trim().replaceAll("\\s","").replace(',', '.'));
		} catch(Exception e) {
			this.totalToPayGross = 0.0; }
	}
	
	/**
	 * Public overload for callers that already hold a numeric value; it stores the value
	 * unchanged.
	 */
	public void setTotalToPayGross(double totalToPayGross) { this.totalToPayGross = totalToPayGross; }
	public void setTotalToPayNet(double totalToPayNet) { this.totalToPayNet = totalToPayNet; }
	public void setTotalToPayVat(double totalToPayVat) { this.totalToPayVat = totalToPayVat; }
	
	public void setCustomerId(String dhClientId) { this.customerId = dhClientId; }
	public void setCustomerCode(String dhClientCode) { this.customerCode = dhClientCode; }
	public void setCustomerName(String dhClientName) { this.customerName = dhClientName; }
	public void setCustomerCountryCode(String dhClientCountryCode) { this.customerCountryCode = dhClientCountryCode; }
	public void setCustomerAddr1(String dhClientAddr1) { this.customerAddr1 = dhClientAddr1; }
	public void setCustomerAddr2(String dhClientAddr2) { this.customerAddr2 = dhClientAddr2; }
	public void setCustomerPostCode(String dhClientPostCode) { this.customerPostCode = dhClientPostCode; }
	public void setCustomerVATno(String dhClientVATno) { this.customerVATno = dhClientVATno; }
	public void setCustomerEmail(String dhClientEmail) { this.customerEmail = dhClientEmail; }
	public void setCustomerPhone(String dhClientPhone) { this.customerPhone = dhClientPhone; }
	public void setCustomerMobile(String dhClientMobile) { this.customerMobile = dhClientMobile; }
	public void setCustomerDiscount(String customerDiscount) { this.customerDiscount = customerDiscount; }

	
	
}
