/*
 * Names the columns of the customers table, including a column for the customer's XML and an
 * upper-case copy of the name.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class CustomerDatabaseRecord implements BaseColumns {

	public static final String TABLE_NAME = "customers";

	public static final String NAME = "cust_name";
	public static final String EXT_ID = "cust_ext_ident";

	public static final String VAT_ID = "cust_vat_id";
	public static final String NAME_UPPER = "cust_name_upper";

	public static final String ADDRESS = "cust_address";
	public static final String PHONES = "cust_phones";

	public static final String XML = "cust_xml";

	public static final String MODIFIED = "cust_modified";

	/**
	 * The constant is named CONTACT_ID but names the column contact_uri.
	 */
	public static final String CONTACT_ID = "contact_uri";

	public static final String EXPORTED = "cust_exported";
        
}
