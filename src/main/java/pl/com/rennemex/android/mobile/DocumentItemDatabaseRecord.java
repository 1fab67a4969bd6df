/*
 * Names the columns of the items table, where each row links to a document and holds its XML.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class DocumentItemDatabaseRecord implements BaseColumns {

	public static final String TABLE_NAME = "items";

	public static final String STORE_ID = "item_store_id";
	public static final String DOC_ID = "item_doc_id";

	public static final String XML = "item_XML";

}
