/*
 * Names the products table and its columns. It also provides a bar code separator in both literal
 * and regex form, plus two string flag values.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class ProductDatabaseRecord implements BaseColumns 
{
	
	public static final String TABLE_NAME =	"products";
	public static final String EXT_ID = "prod_ext_ident";
	public static final String NAME = "prod_name";
	public static final String NAME_UPPER = "prod_name_upper";
	public static final String EXPORTED = "prod_exported";
	public static final String MODIFIED = "prod_modified";
	public static final String BARCODE = "prod_bar_code";
    public static final String RESERVED = "doc_key";
	public static final String XML = "prod_xml";
	public static final String XML_PROMO = "prod_xml_promo";
	
	/**
	 * Literal form, for joining values into one string.
	 */
	public static final String BAR_CODE_SEPARATOR = "|";
	// regex form of the separator, for splitting
	public static final String BAR_CODE_EXPR = "\\" + BAR_CODE_SEPARATOR;
	
	public static final String outOfStore_default = "0";
	public static final String outOfStore_alternative = "1";
}
