/*
 * Names the columns of the documents table and a few stored values. These are the price
 * calculation codes, the default warehouse id and name, and the values held in the template
 * column.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class DocumentDatabaseRecord implements BaseColumns {

	public static final String TABLE_NAME = "documents";

	/**
	 * TEMPLATE names the column doc_key. It holds DOC_TEMPLATE_ON or DOC_TEMPLATE_OFF below.
	 */
	public static final String TEMPLATE = "doc_key";
	public static final String DOC_TYPE = "doc_type";
	public static final String DOC_CUST_ID = "doc_cust_id";
	public static final String DOC_SELLER = "doc_seller";
	public static final String DOC_ID = "doc_id";
	public static final String DOC_NUMBER = "doc_number";
	public static final String COMPLETED = "doc_completed";
	public static final String XML = "doc_xml";
	public static final String MODIFIED = "doc_modified";
	public static final String EXPORTED = "doc_exported";
	public static final String IMPORTED = "doc_imported";

	/**
	 * The constants from here on are values, not column names.
	 */
	public static final String priceCalcType_net = "NE"; /* NETTO */
	public static final String priceCalcType_gross = "BR"; /* BRUTTO */

	public static final String doc_warehouse_id_default = "-1";
	public static final String doc_warehouse_name_default = "GLOWNY";

	/** Values for the TEMPLATE column */
	public static final String DOC_TEMPLATE_ON = "1";
	public static final String DOC_TEMPLATE_OFF = "-1";

}
