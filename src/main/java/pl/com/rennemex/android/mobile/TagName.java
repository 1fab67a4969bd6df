/*
 * Collects the element names and fixed XML fragments for the app's exchange documents: system and
 * file-version markers, CRM tasks and status dictionaries, documents with their items, customers,
 * and products. Every member is a public static final String, so each value is a compile-time
 * constant and the class holds no state. Several groups reuse one string under different names,
 * e.g. DOC_CustomerID and CUST_Id are both "CustomerId". Matching a parsed tag name by value
 * therefore cannot tell such constants apart.
 */
package pl.com.rennemex.android.mobile;

public final class TagName {
	// Textual constants connected with file version
	public	static  final	String	System              = "System";
	public	static	final	String	FileVersion         = "FileVersion";
	/**
	 * XML declaration followed by a newline; DOCS_open already starts with the same declaration,
	 * so writing HEADER before DOCS_open would declare it twice.
	 */
	public static final String HEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";

	// Textual constants connected with MobileFaktura system
	public	static	final	String	MB_core             = "MB.CORE";
	public	static	final	String	MF_core             = "MF.CORE";
	public	static	final	String	MF_crm               = "MF.CRM";

	// Textual constants connected with CRM system
	public 	static	final	String CRM_Task             = "Task";
	public 	static	final	String CRM_Task_List        = "TaskList";
	public 	static	final	String CRM_Task_Id          = "TaskId";
	public 	static	final	String CRM_Task_Code        = "TaskCode";
	public 	static	final	String CRM_Task_Date        = "TaskDate";
	public 	static	final	String CRM_Task_Date_Start  = "TaskDateStart";
	public 	static	final	String CRM_Task_Date_End    = "TaskDateEnd";
	public 	static	final	String CRM_Task_Notes       = "TaskNotes";
	public 	static	final	String CRM_Task_User        = "TaskUserLogin";
	public 	static	final	String CRM_Task_Action      = "TaskAction";
	public 	static	final	String CRM_Task_Status      = "TaskStatus";

	/**
	 * Only the group element keeps the Task prefix (TaskPhone, and likewise TaskMeeting below);
	 * its fields are plain PhoneNumber, PhoneName and so on, and CRM_Task_Phone_Call_Duration is
	 * "PhoneDuration", so incoming tags must be matched by value, not by constant name.
	 */
	public 	static	final	String CRM_Task_Phone             = "TaskPhone";
	public 	static	final	String CRM_Task_Phone_Number      = "PhoneNumber";
	public 	static	final	String CRM_Task_Phone_Name        = "PhoneName";
	public 	static	final	String CRM_Task_Phone_Carrier     = "PhoneCarrier";
	public 	static	final	String CRM_Task_Phone_Call_Duration     = "PhoneDuration";
	public 	static	final	String CRM_Task_Phone_Box         = "PhoneBox";

	public 	static	final	String CRM_Task_Meeting                 = "TaskMeeting";
	public 	static	final	String CRM_Task_Meeting_Start_Latitude  = "MeetingStartLatitude";
	public 	static	final	String CRM_Task_Meeting_Start_Longitude = "MeetingStartLongitude";
	public 	static	final	String CRM_Task_Meeting_End_Latitude    = "MeetingEndLatitude";
	public 	static	final	String CRM_Task_Meeting_End_Longitude   = "MeetingEndLongitude";

	/**
	 * Three different user tags exist: CRM_Content_User is "UserName", CRM_Task_User is
	 * "TaskUserLogin" and DOC_UserLogin is "UserLogin".
	 */
	public 	static	final	String CRM_Content_User     = "UserName";
	public 	static	final	String CRM_Content_Date     = "ContentDate";

	public 	static	final	String CRM_Source_Id        = "SourceId";

	public 	static	final	String CRM_Dictionary_Status_List = "StatusList";
	/**
	 * CRM_Dictionary_Status is "Status", which is distinct from the task field CRM_Task_Status
	 * ("TaskStatus").
	 */
	public 	static	final	String CRM_Dictionary_Status      = "Status";
	public 	static	final	String CRM_Dictionary_Status_Code = "StatusCode";
	public 	static	final	String CRM_Dictionary_Status_Name = "StatusName";

	public 	static	final	String CRM_Customer_Task_List     = "CustomerTaskList";
	public 	static	final	String CRM_Customer_Tasks         = "Tasks";

	// Textual constants connected with document system
	public 	static	final	String DOC_Document  = "Document";
	/**
	 * Ready-made opening and closing tags for a Document element, each ending in a newline; the
	 * bare name in DOC_Document is what a pull parser's getName returns for the same element.
	 */
	public 	static	final	String DOC_open = "<Document>\n";
	public 	static	final	String DOC_close = "</Document>\n";

	public 	static	final	String DOC_RecordID = "DocumentId"; 
	public 	static	final	String DOC_UserLogin = "UserLogin"; 
	public 	static	final	String DOC_DocumentNumber= "DocumentNumber"; 
	public 	static	final	String DOC_DocumentConfirmedNumber= "DocumentConfirmedNumber";
	public 	static	final	String DOC_DocumentType = "DocumentType"; 
	public 	static	final	String DOC_Action = "DocumentAction"; 
	public 	static	final	String DOC_AutoNumber = "DocAutoNumber"; 

	public 	static	final	String DOC_WarehouseName = "WarehouseName"; 
	public 	static	final	String DOC_WarehouseId = "WarehouseId"; 

	/**
	 * Apart from CustomerCountryCode, each DOC_Customer value equals a CUST_ value (CustomerId,
	 * CustomerCode, CustomerName, CustomerVATId, CustomerStreet, CustomerCity, CustomerZIPCode,
	 * CustomerPhone, CustomerMobile, CustomerEmail). Customer fields inside a document therefore
	 * use the same element names as a Customer record.
	 */
	public 	static	final	String DOC_CustomerID   = "CustomerId"; 
	public 	static	final	String DOC_CustomerName = "CustomerName"; 
	public 	static	final	String DOC_CustomerCode = "CustomerCode"; 
	public 	static	final	String DOC_CustomerVATno = "CustomerVATId"; 
	public 	static	final	String DOC_CustomerAddr1 = "CustomerStreet"; 
	public 	static	final	String DOC_CustomerAddr2 = "CustomerCity"; 
	public 	static	final	String DOC_CustomerPostCode = "CustomerZIPCode"; 
	public 	static	final	String DOC_CustomerCountryCode = "CustomerCountryCode"; 
	public 	static	final	String DOC_CustomerPhone = "CustomerPhone"; 
	public 	static	final	String DOC_CustomerMobile = "CustomerMobile"; 
	public 	static	final	String DOC_CustomerEmail = "CustomerEmail"; 

	/**
	 * The receiver fields mirror the customer fields one for one with a Receiver prefix (Id, Name,
	 * VATId, Street, City, ZIPCode, CountryCode, Phone, Mobile, Email), but there is no receiver
	 * code.
	 */
	public 	static	final	String DOC_BuyerID   = "ReceiverId"; 
	public 	static	final	String DOC_BuyerName = "ReceiverName"; 
	public 	static	final	String DOC_BuyerVATno = "ReceiverVATId"; 
	public 	static	final	String DOC_BuyerAddr1 = "ReceiverStreet"; 
	public 	static	final	String DOC_BuyerAddr2 = "ReceiverCity"; 
	public 	static	final	String DOC_BuyerPostCode = "ReceiverZIPCode"; 
	public 	static	final	String DOC_BuyerCountryCode = "ReceiverCountryCode"; 
	public 	static	final	String DOC_BuyerPhone = "ReceiverPhone"; 
	public 	static	final	String DOC_BuyerMobile = "ReceiverMobile"; 
	public 	static	final	String DOC_BuyerEmail = "ReceiverEmail"; 

	public 	static	final	String DOC_CarrierName = "CarrierName"; 
	/**
	 * Here the constant names differ from the text: DOC_PriceCalcType is "VATCalculationType",
	 * DOC_TotalToPayGross is "TotalToPay" and DOC_OnTimeDiscount is "DiscountForPaymentOnTime".
	 */
	public 	static	final	String DOC_PriceCalcType = "VATCalculationType"; 
	public 	static	final	String DOC_TotalToPayGross = "TotalToPay"; 
	public 	static	final	String DOC_AlreadyPaid = "AlreadyPaid"; 
	public 	static	final	String DOC_OnTimeDiscount = "DiscountForPaymentOnTime"; 
	public 	static	final	String DOC_Currency = "Currency"; 
	public 	static	final	String DOC_ExchangeRate = "ExchangeRate"; 
	public 	static	final	String DOC_ExchangeDate = "ExchangeDate"; 
	public 	static	final	String DOC_ExchangeTableNumber = "ExchangeTableNumber";

	public 	static	final	String DOC_DocumentDate = "DocumentDate"; 
	public 	static	final	String DOC_DeliveryDate = "DeliveryDate"; 
	public 	static	final	String DOC_PaymentDate = "PaymentDate"; 
	public 	static	final	String DOC_PaymentType = "PaymentType";

	public 	static	final	String DOC_Notes = "Notes";
	public 	static	final	String DOC_DeliveryNotes = "DeliveryNotes";

	/**
	 * Document items share most values with the product tags (ItemId, ItemCode, ItemName,
	 * NetPrice, GrossPrice, TaxRate, TaxName, Service, ItemClassification, AvgNetPurchasePrice,
	 * ExtraBarcodes). They differ elsewhere: the wrapper is "DocumentItem" rather than "Item", the
	 * unit "ItemUnit" rather than "ItemUM", the symbol "ItemSymbol" rather than "Symbol", and the
	 * quantity "Quantity" rather than "QuantityOnStock".
	 */
	public 	static	final	String DOC_ITEM_Item = "DocumentItem"; 
	public 	static	final	String DOC_ITEM_ItemNo = "ItemNo";
	public 	static	final	String DOC_ITEM_ItemCode = "ItemCode";
	public 	static	final	String DOC_ITEM_ItemId = "ItemId";
	public 	static	final	String DOC_ITEM_ItemName = "ItemName";	
	public 	static	final	String DOC_ITEM_ItemSymbol = "ItemSymbol";
	public 	static	final	String DOC_ITEM_ItemSystemId = "SystemItemId";

	public 	static	final	String DOC_ITEM_ItemUnits = "Quantity";	
	public 	static	final	String DOC_ITEM_ItemUM = "ItemUnit";	
	public 	static	final	String DOC_ITEM_ItemGrossPrice = "GrossPrice";	
	public 	static	final	String DOC_ITEM_ItemNetPrice = "NetPrice";
	public 	static	final	String DOC_ITEM_ItemDiscount = "Discount";
	public 	static	final	String DOC_ITEM_ItemTaxRate = "TaxRate";
	public 	static	final	String DOC_ITEM_ItemTaxName = "TaxName";
	public 	static	final	String DOC_ITEM_ItemDiscountedGrossPrice = "GrossPriceAfterDiscount";
	public 	static	final	String DOC_ITEM_ItemDiscountedNetPrice = "NetPriceAfterDiscount";
	public 	static	final	String DOC_ITEM_AmountMode = "AmountMode";
	public 	static	final	String DOC_ITEM_ItemVerifiedUnits = "VerifiedQuantity";
	public 	static	final	String DOC_ITEM_ItemReservedUnits = "ReservedQuantity";
	public 	static	final	String DOC_ITEM_ItemService = "Service";
	public 	static	final	String DOC_ITEM_ItemClassification = "ItemClassification";
	public 	static	final	String DOC_ITEM_AvgNetPurchasePrice = "AvgNetPurchasePrice";
	public 	static	final	String DOC_ITEM_ExtraBarcodes = "ExtraBarcodes";
	/**
	 * These three item tags have no counterpart among the product tags.
	 */
	public 	static	final	String DOC_ITEM_PackagingCodes = "PackagingCodes";
	public 	static	final	String DOC_ITEM_BatchNumber = "BatchNumber";
	public 	static	final	String DOC_ITEM_ExpirationDate = "ExpirationDate";

	// Textual constants connected with document system
	public 	static	final	String DOCS_Name = "Documents";
	/**
	 * DOCS_open carries the XML declaration that HEADER holds, whereas DOC_open is only the
	 * element tag, so DOCS_open can begin a file by itself and DOC_open cannot.
	 */
	public 	static	final	String DOCS_open = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Documents>\n";
	public 	static	final	String DOCS_close = "</Documents>\n";

	// Textual constants connected with customer system
	public 	static	final	String CUSTS_Customers = "Customers";

	/**
	 * CUST_Customer and CUST_CustomerInfo are separate element names, while CUSTS_Customers is the
	 * plural collection name.
	 */
	public 	static	final	String CUST_Customer = "Customer"; 
	public 	static	final	String CUST_CustomerInfo = "CustomerInfo"; 

	public 	static	final	String CUST_Id = "CustomerId";
	public 	static	final	String CUST_Code = "CustomerCode";
	public 	static	final	String CUST_Name = "CustomerName";
	public 	static	final	String CUST_Street = "CustomerStreet";
	public 	static	final	String CUST_ZIPCode = "CustomerZIPCode";
	public 	static	final	String CUST_City = "CustomerCity";
	public 	static	final	String CUST_VATId = "CustomerVATId";
	public 	static	final	String CUST_Phone = "CustomerPhone";
	public 	static	final	String CUST_Mobile = "CustomerMobile";
	public 	static	final	String CUST_EMail = "CustomerEmail";
	public 	static	final	String CUST_Description = "CustomerDescription";
	public 	static	final	String CUST_Discount = "CustomerDiscount";
	/**
	 * These last two customer tags carry no Customer prefix, unlike the fields above them.
	 */
	public 	static	final	String CUST_TotalOutstandingAmount = "TotalOutstandingAmount";
	public 	static	final	String CUST_UnpaidInvoiceNumbers = "UnpaidInvoiceNumbers"; 

	// Textual constants connected with product system
	public 	static	final	String PRODS_Items = "Items";

	/**
	 * ProductModel.toXML uses PROD_Item as its wrapping element; the ProductModel constructor
	 * checks neither PROD_Item nor PRODS_Items.
	 */
	public 	static	final	String PROD_Item = "Item"; 

	/**
	 * The sixteen names from here on are the ones ProductModel reads and writes; their values are
	 * distinct from one another, which keeps its per-tag matching unambiguous.
	 */
	public 	static	final	String PROD_Name = "ItemName";
	public 	static	final	String PROD_ID = "ItemId";
	public 	static	final	String PROD_Code = "ItemCode"; 
	public 	static	final	String PROD_Symbol = "Symbol"; 
	public 	static	final	String PROD_Description = "Description"; 
	public 	static	final	String PROD_Service = "Service"; 
	public 	static	final	String PROD_ItemUM = "ItemUM";
	public 	static	final	String PROD_QuantityOnStock = "QuantityOnStock"; 
	public 	static	final	String PROD_NetPrice = "NetPrice"; 
	public 	static	final	String PROD_AvgNetPurchasePrice = "AvgNetPurchasePrice"; 
	public 	static	final	String PROD_GrossPrice = "GrossPrice"; 
	public 	static	final	String PROD_TaxRate = "TaxRate"; 
	public 	static	final	String PROD_TaxName = "TaxName"; 
	public 	static	final	String PROD_ItemVATName = "ItemVATName"; 
	public 	static	final	String PROD_ItemClassification = "ItemClassification"; 
	public 	static	final	String PROD_ExtraBarcodes = "ExtraBarcodes"; 
}
