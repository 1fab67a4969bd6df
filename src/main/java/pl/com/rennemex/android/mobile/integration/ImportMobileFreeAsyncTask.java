/*
 * Copies the records and settings of the app behind the authority below into this app's own
 * database tables and storage, working on a background thread. doInBackground raises the running
 * flags, then imports customers, products, documents with their items, CRM events and finally
 * settings, checking before each stage whether it should stop. The customer and product stages
 * fill two id maps that the document, item and event stages read to rewrite foreign keys, so that
 * order must hold. Progress goes out as local broadcasts: a stage code at the start of each stage,
 * then one message per row.
 */
package pl.com.rennemex.android.mobile.integration;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;

/**
 * Runs with a Context as its only useful argument, publishes progress through broadcasts instead
 * of onProgressUpdate, and returns no result.
 */
public class ImportMobileFreeAsyncTask extends AsyncTask<Context, Void, Void> {
	/**
	 * Class name used as the prefix of every broadcast action and extra key below, so receivers
	 * must build the same strings.
	 */
	private static String TAG = ImportMobileFreeAsyncTask.class.getName();

	/**
	 * Broadcast actions and extra keys; IMPORT_MESSAGE holds either a stage code from "0" to "4"
	 * with progress 0, or the label of the row just being copied.
	 */
	static final String IMPORT_MOBILE_FREE_PROGRESS = ImportMobileFreeAsyncTask.TAG + ".progress"; //$NON-NLS-1$
	static final String IMPORT_MOBILE_FREE_DONE = ImportMobileFreeAsyncTask.TAG + ".done"; //$NON-NLS-1$
	static final String IMPORT_MAX = ImportMobileFreeAsyncTask.TAG + ".max"; //$NON-NLS-1$
	static final String IMPORT_PROGRESS = ImportMobileFreeAsyncTask.TAG + ".counter"; //$NON-NLS-1$
	static final String IMPORT_MESSAGE = ImportMobileFreeAsyncTask.TAG + ".message"; //$NON-NLS-1$

    /**
     * Authority of the source content provider; each import method appends its table path, e.g.
     * "/customers" or "/items".
     */
    private final String AUTHORITY_DATABASESERVER_MOBILE_FREE = "pl.com.rennemex.android.mobile.free.content"; 

    /**
     * Assigned at the start of doInBackground; the import methods dereference it, so they must
     * only run after that assignment.
     */
    private LocalBroadcastManager broadcastManager;

    // maps the row ids of the free edition to the ids of the newly inserted rows
    @SuppressLint("UseSparseArrays")
    private Map<Long, Long> customerNewId = new HashMap<Long, Long>();
    /**
     * Source product _id to new local product id, filled by importProductTable and read when items
     * are copied; -1 is stored when the insert gave no usable id, and a missing key makes the
     * caller keep the old id.
     */
    @SuppressLint("UseSparseArrays")
    private Map<Long, Long> productNewId = new HashMap<Long, Long>();
    
	/**
	 * True only while the task has not been cancelled and the cancel-request flag in storage is
	 * false (absent counts as false); checked before every stage and after every row, so a request
	 * stops work after the current row without restoring tables already emptied.
	 */
	private boolean freeToRun(Context context) {
		return !isCancelled() && !Android.storage(context).getBoolean(context.getString(R.string.integration_process_cancel_requested_key), false);
	}

	@Override
	protected Void doInBackground(Context... contexts) {
		// execute must be given at least one Context; any further ones are ignored.
		Context context = contexts[0];
		
	    broadcastManager = LocalBroadcastManager.getInstance(context);
	    
	    // The cancel flag is reset so a request left over from an earlier run does not stop this
	    // one, and the old cancellation message is removed so only errors from this run are seen.
	    Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_is_running_key), true).apply();
	    Android.storage(context).edit().putBoolean(context.getString(R.string.import_is_running_key), true).apply();
		Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_cancel_requested_key), false).apply();
		Android.storage(context).edit().remove(context.getString(R.string.integration_process_cancellation_message_key)).apply();
	    
		// Customers and products must be imported first because the later stages look up their new
		// ids in the two maps.
		if (freeToRun(context))	importCustomerTable(context);
		if (freeToRun(context))	importProductTable(context);
		if (freeToRun(context))	importDocumentTables(context);
		if (freeToRun(context))	importCrmTable(context);
		if (freeToRun(context))	importSettings(context);

	    // The done broadcast is sent only when no stage was stopped by cancellation.
	    if (freeToRun(context))	broadcastManager.sendBroadcast(new Intent(ImportMobileFreeAsyncTask.IMPORT_MOBILE_FREE_DONE));
	    
	    // Written after importSettings, which may have cleared the whole storage, so this flag
	    // ends up false whether the run finished or stopped.
	    Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_is_running_key), false).apply();

		return null;
	}

	/**
	 * Replaces the local customer table with the source rows and records each source _id with its
	 * new id in customerNewId.
	 */
	private void importCustomerTable(Context context) {
		int progress;
	    ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/customers"), null, null, null, null);
	    if (cursor != null) {
	    	// An empty source table or an early cancel skips the block, so the local table is not
	    	// emptied in that case.
	    	if (cursor.moveToFirst() && freeToRun(context)) {
		    	// Column positions are looked up once and reused for every row; getColumnIndex
		    	// gives -1 for a column the source lacks.
		    	int id_id = cursor.getColumnIndex("_id");
		    	int id_xml = cursor.getColumnIndex("cust_xml");
		    	int id_name = cursor.getColumnIndex("cust_name");
		    	int id_nameUpper = cursor.getColumnIndex("cust_name_upper");
		    	int id_vatId = cursor.getColumnIndex("cust_vat_id");
		    	int id_modified = cursor.getColumnIndex("cust_modified");
		    	int id_exported = cursor.getColumnIndex("cust_exported");
		    	int id_contactUri = cursor.getColumnIndex("contact_uri");
		    	int id_phones = cursor.getColumnIndex("cust_phones");
		    	int id_address = cursor.getColumnIndex("cust_address");
		    	ContentValues contentValues = new ContentValues();
		    	
		    	int rowCount = cursor.getCount();
		    	// Row counter for the broadcasts: with 3 rows the receiver sees 0 from the stage
		    	// message, then 1, 2 and 3.
		    	progress = 1;
	    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
					.putExtra(IMPORT_MESSAGE, "0")
	    			.putExtra(IMPORT_MAX, rowCount)
	    			.putExtra(IMPORT_PROGRESS, 0));
		    	// Deletion happens before any insert, so a cancel in the middle of the loop leaves
		    	// the local table holding only the rows copied so far.
		    	contentResolver.delete(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, null);
		    	do {
		    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
						.putExtra(IMPORT_MESSAGE, cursor.getString(id_name))
		    			.putExtra(IMPORT_MAX, rowCount)
		    			.putExtra(IMPORT_PROGRESS, progress++));
	    			
	    			// One ContentValues object serves every row, so it is cleared to keep values
	    			// from the previous row out of this insert.
	    			contentValues.clear();
	    			
	    			contentValues.put("cust_xml", cursor.getString(id_xml));
	    			contentValues.put("cust_name", cursor.getString(id_name));
	    			contentValues.put("cust_name_upper", cursor.getString(id_nameUpper));
	    			contentValues.put("cust_vat_id", cursor.getString(id_vatId));
	    			contentValues.put("cust_address", cursor.getString(id_address));
	    			contentValues.put("cust_phones", cursor.getString(id_phones));
	    			contentValues.put("contact_uri", cursor.getString(id_contactUri));
	    			contentValues.put("cust_modified", cursor.getString(id_modified));
	    			contentValues.put("cust_exported", cursor.getString(id_exported));
	    			// The external identifier is not read from the source; it is derived by
	    			// building a CustomerModel from the row's XML.
	    			contentValues.put("cust_ext_ident", new CustomerModel(cursor.getString(id_xml)).getExtId());
	    			Uri uri = contentResolver.insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, contentValues);
	    			// The new id is the last segment of the returned uri, e.g. ".../customer/57"
	    			// gives 57; a null uri stores -1, and -1 is also passed to LibJava.asLong as
	    			// its fallback.
	    			customerNewId.put(cursor.getLong(id_id), uri != null ? LibJava.asLong(uri.getLastPathSegment(), -1L) : -1L);
	    			
		    	} while (cursor.moveToNext() && freeToRun(context));
	    	}
	        cursor.close();
	    }
	}

	/**
	 * Same pattern as the customer import for products, with stage code "1"; the external
	 * identifier is copied as stored, and new ids go into productNewId.
	 */
	private void importProductTable(Context context) {
		int progress;
	    ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/products"), null, null, null, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst() && freeToRun(context)) {
		    	int id_id = cursor.getColumnIndex("_id");
		    	int id_xml = cursor.getColumnIndex("prod_xml");
		    	int id_name = cursor.getColumnIndex("prod_name");
		    	int id_nameUpper = cursor.getColumnIndex("prod_name_upper");
		    	int id_extIdent = cursor.getColumnIndex("prod_ext_ident");
		    	int id_barCode = cursor.getColumnIndex("prod_bar_code");
		    	int id_modified = cursor.getColumnIndex("prod_modified");
		    	int id_exported = cursor.getColumnIndex("prod_exported");
		    	ContentValues contentValues = new ContentValues();
		    	
		    	// Progress runs from 1 to rowCount in the same way as in the customer stage.
		    	int rowCount = cursor.getCount();
		    	progress = 1;
	    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
					.putExtra(IMPORT_MESSAGE, "1")
	    			.putExtra(IMPORT_MAX, rowCount)
	    			.putExtra(IMPORT_PROGRESS, 0));
		    	// As with customers, the local product table is emptied only when the source has
		    	// at least one row.
		    	contentResolver.delete(DatabaseContentProvider.TABLE_PRODUCT_URI, null, null);
		    	do {
		    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
						.putExtra(IMPORT_MESSAGE, cursor.getString(id_name))
		    			.putExtra(IMPORT_MAX, rowCount)
		    			.putExtra(IMPORT_PROGRESS, progress++));
	    			
	    			contentValues.clear();
	    			
	    			contentValues.put("prod_xml", cursor.getString(id_xml));
	    			contentValues.put("prod_name", cursor.getString(id_name));
	    			contentValues.put("prod_name_upper", cursor.getString(id_nameUpper));
	    			contentValues.put("prod_ext_ident", cursor.getString(id_extIdent));
	    			contentValues.put("prod_bar_code", cursor.getString(id_barCode));
	    			contentValues.put("prod_modified", cursor.getString(id_modified));
	    			contentValues.put("prod_exported", cursor.getString(id_exported));
	    			Uri uri = contentResolver.insert(DatabaseContentProvider.TABLE_PRODUCT_URI, contentValues);
	    			// Map keyed by the source _id so that item rows, which refer to products by
	    			// that id, can be redirected in importDocumentTables.
	    			productNewId.put(cursor.getLong(id_id), uri != null ? LibJava.asLong(uri.getLastPathSegment(), -1L) : -1L);
		    	} while (cursor.moveToNext() && freeToRun(context));
	    	}
	        cursor.close();
	    }
	}

	/**
	 * Replaces local documents and their items with the source ones, stage code "2", rewriting the
	 * customer link of each document and the product link of each item through the id maps.
	 */
	private void importDocumentTables(Context context) {
		Uri uri;
		long newId;
		int progress;
		Cursor itemCursor;
	    ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/documents"), null, null, null, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst() && freeToRun(context)) {
		    	int id_docKey = cursor.getColumnIndex("doc_key");
                int id_id = cursor.getColumnIndex("_id");
		    	int id_docId = cursor.getColumnIndex("doc_id");
		    	int id_docType = cursor.getColumnIndex("doc_type");
		    	int id_docNumber = cursor.getColumnIndex("doc_number");
		    	int id_custId = cursor.getColumnIndex("doc_cust_id");
		    	int id_docXml = cursor.getColumnIndex("doc_xml");
		    	int id_docModified = cursor.getColumnIndex("doc_modified");
		    	int id_docExported = cursor.getColumnIndex("doc_exported");
		    	ContentValues contentValues = new ContentValues();
		    	
		    	int rowCount = cursor.getCount();
		    	progress = 1;
	    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
					.putExtra(IMPORT_MESSAGE, "2")
	    			.putExtra(IMPORT_MAX, rowCount)
	    			.putExtra(IMPORT_PROGRESS, 0));
		    	// Both documents and items are emptied together, so no local item is left pointing
		    	// at a deleted document.
		    	contentResolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, null);
		    	contentResolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, null);
		    	
		    	do {
		    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
                        .putExtra(IMPORT_MESSAGE, cursor.getString(id_docId))
		    			.putExtra(IMPORT_MAX, rowCount)
		    			.putExtra(IMPORT_PROGRESS, progress++));
		    		// The source document id is kept as a string because it is the selection
		    		// argument for the item query below.
		    		String oldDocumentId = cursor.getString(id_id);
		    		Long oldCustId = cursor.getLong(id_custId);
		    		// If the customer stage did not map this id, the document keeps the source
		    		// customer id unchanged; e.g. source customer 12 inserted locally as 57
		    		// becomes doc_cust_id 57.
		    		Long newCustId = customerNewId.get(oldCustId);
		    		if (newCustId == null) newCustId = oldCustId;
	    			
	    			contentValues.clear();
	    			
	    			contentValues.put("doc_key", cursor.getString(id_docKey));
	    			contentValues.put("doc_id", cursor.getString(id_docId));
	    			contentValues.put("doc_type", cursor.getString(id_docType));
	    			contentValues.put("doc_number", cursor.getString(id_docNumber));
	    			contentValues.put("doc_cust_id", newCustId);
	    			contentValues.put("doc_xml", cursor.getString(id_docXml));
	    			contentValues.put("doc_modified", cursor.getString(id_docModified));
	    			contentValues.put("doc_exported", cursor.getString(id_docExported));
	    			uri = contentResolver.insert(DatabaseContentProvider.TABLE_DOCUMENT_URI, contentValues);
	    			// New document id taken from the returned uri; -1 means no id was obtained.
	    			newId = (uri == null ? -1L : LibJava.asLong(uri.getLastPathSegment(), -1L));
	    			// Items are copied only for a document that got a new id, since each item must
	    			// point at it.
	    			if (newId != -1) {
	            		// One item query per document, selecting the source items by the old
	            		// document id.
	            		itemCursor = contentResolver.query(Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/items"), null, "item_doc_id=?", new String[]{oldDocumentId}, null);
	        		    if (itemCursor != null) {
	        		    	// The item loop does not check freeToRun, so once a document is copied
	        		    	// all of its items are copied too.
	        		    	if (itemCursor.moveToFirst()) {
	    		        		int id_itemXml = itemCursor.getColumnIndex("item_XML");
	    		        		int id_itemStoreId = itemCursor.getColumnIndex("item_store_id");
					        	do {

				        			// Products not found in productNewId keep their source id, as
				        			// with customers above.
				        			Long oldProductId = itemCursor.getLong(id_itemStoreId);
				            		Long newProductId = productNewId.get(oldProductId);
				            		if (newProductId == null) newProductId = oldProductId;
					        		
					    			// The document's ContentValues object is reused for items, so
					    			// clearing it keeps document columns out of the item insert;
					    			// the outer loop clears it again before the next document.
					    			contentValues.clear();
					    			
					    			contentValues.put("item_XML", itemCursor.getString(id_itemXml));
					    			// Items are linked to the new local document id, not the
					    			// source one.
					    			contentValues.put("item_doc_id", Long.valueOf(newId));
					    			contentValues.put("item_store_id", newProductId);
					    			contentResolver.insert(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, contentValues);
	                		    	} while (itemCursor.moveToNext());
								}
		        		    	itemCursor.close();
							}
	    			}
		    	} while (cursor.moveToNext() && freeToRun(context));
	    	}
	        cursor.close();
	    }
	}

	/**
	 * Replaces the local event table with the source task events, stage code "3", using the
	 * customer name as the per-row label and remapping only the customer id.
	 */
	private void importCrmTable(Context context) {
		int progress;
	    ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/task_events"), null, null, null, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst() && freeToRun(context)) {
		    	int id_eventUuid = cursor.getColumnIndex("event_uuid");
		    	int id_eventExtId = cursor.getColumnIndex("event_ext_id");
		    	int id_eventType = cursor.getColumnIndex("event_type");
		    	int id_eventDate = cursor.getColumnIndex("event_date");
		    	int id_eventYear = cursor.getColumnIndex("event_year");
		    	int id_eventMonth = cursor.getColumnIndex("event_month");
		    	int id_eventDay = cursor.getColumnIndex("event_day");
		    	int id_eventDayPriority = cursor.getColumnIndex("event_day_priority");
		    	int id_eventStatus = cursor.getColumnIndex("event_status");
		    	int id_eventNotes = cursor.getColumnIndex("event_notes");
		    	int id_eventStartDate = cursor.getColumnIndex("event_start_date");
		    	int id_eventStartLatitude = cursor.getColumnIndex("event_start_latitude");
		    	int id_eventStartLongitude = cursor.getColumnIndex("event_start_longitude");
		    	int id_eventEndDate = cursor.getColumnIndex("event_end_date");
		    	int id_eventEndLatitude = cursor.getColumnIndex("event_end_latitude");
		    	int id_eventEndLongitude = cursor.getColumnIndex("event_end_longitude");
		    	int id_eventCustId = cursor.getColumnIndex("event_cust_id");
		    	int id_eventCustName = cursor.getColumnIndex("event_cust_name");
		    	int id_eventAddress = cursor.getColumnIndex("event_address");
		    	int id_eventPhones = cursor.getColumnIndex("event_phones");
		    	int id_eventExported = cursor.getColumnIndex("event_exported");
					    		    			    			    		    			    			    		    			    		    		    		    		    		    		 
		    	ContentValues contentValues = new ContentValues();
		    	
		    	int rowCount = cursor.getCount();
		    	progress = 1;
	    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
					.putExtra(IMPORT_MESSAGE, "3")
	    			.putExtra(IMPORT_MAX, rowCount)
	    			.putExtra(IMPORT_PROGRESS, 0));
		    	// Emptied only when the source has rows, as in the other stages.
		    	contentResolver.delete(DatabaseContentProvider.TABLE_EVENT_URI, null, null);
		    	do {
		    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
						.putExtra(IMPORT_MESSAGE, cursor.getString(id_eventCustName))
		    			.putExtra(IMPORT_MAX, rowCount)
		    			.putExtra(IMPORT_PROGRESS, progress++));
		    		// Missing map entries fall back to the source customer id; no id map is kept
		    		// for events because nothing later refers to them.
		    		Long oldCustId = cursor.getLong(id_eventCustId);
		    		Long newCustId = customerNewId.get(oldCustId);
		    		if (newCustId == null) newCustId = oldCustId;

	    			contentValues.clear();
		    		
		    		contentValues.put("event_uuid", cursor.getString(id_eventUuid));
		    		contentValues.put("event_ext_id", cursor.getString(id_eventExtId));
		    		contentValues.put("event_type", cursor.getString(id_eventType));
		    		contentValues.put("event_date", cursor.getString(id_eventDate));
		    		contentValues.put("event_year", cursor.getString(id_eventYear));
		    		contentValues.put("event_month", cursor.getString(id_eventMonth));
		    		contentValues.put("event_day", cursor.getString(id_eventDay));
		    		contentValues.put("event_day_priority", cursor.getString(id_eventDayPriority));
		    		contentValues.put("event_status", cursor.getString(id_eventStatus));
		    		contentValues.put("event_notes", cursor.getString(id_eventNotes));
		    		contentValues.put("event_start_date", cursor.getString(id_eventStartDate));
		    		contentValues.put("event_start_latitude", cursor.getString(id_eventStartLatitude));
		    		contentValues.put("event_start_longitude", cursor.getString(id_eventStartLongitude));
		    		contentValues.put("event_end_date", cursor.getString(id_eventEndDate));
		    		contentValues.put("event_end_latitude", cursor.getString(id_eventEndLatitude));
		    		contentValues.put("event_end_longitude", cursor.getString(id_eventEndLongitude));
		    		contentValues.put("event_cust_id", newCustId);
		    		contentValues.put("event_cust_name", cursor.getString(id_eventCustName));
		    		contentValues.put("event_address", cursor.getString(id_eventAddress));
		    		contentValues.put("event_phones", cursor.getString(id_eventPhones));
		    		contentValues.put("event_exported", cursor.getString(id_eventExported));
		    			
	    			contentResolver.insert(DatabaseContentProvider.TABLE_EVENT_URI, contentValues);
	        		
		    	} while (cursor.moveToNext() && freeToRun(context));

				// import event --- END ---

	    	}
	        cursor.close();
	    }
	}
	
	/**
	 * Settings whose text value is stored as a boolean by importSettings.
	 */
	private boolean isKeyBoolean(Context context, String key) {
	return (key.equals(context.getString(R.string.doc_forced_customer_key)) || key.equals(context.getString(R.string.doc_keep_customer_key)) || key.equals(context.getString(R.string.doc_merge_item_key)) ||
		key.equals(context.getString(R.string.doc_stocktaking_search_button_key)) || key.equals(context.getString(R.string.doc_proforma_pdf_figures_key)) || key.equals(context.getString(R.string.doc_proforma_ean_key)) || 
		key.equals(context.getString(R.string.doc_proforma_delivery_notes_key)) || key.equals(context.getString(R.string.doc_overdue_customer_key)) || key.equals(context.getString(R.string.item_edit_request_key)) || 
		key.equals(context.getString(R.string.priceCalcType_key)) || key.equals(context.getString(R.string.lan_switch_key)) || key.equals(context.getString(R.string.pref_import_data_del_key)) || 
		key.equals(context.getString(R.string.contact_sync_key)) || key.equals(context.getString(R.string.ws_crm_reporting_offline_key)) || key.equals(context.getString(R.string.crm_phone_contact_switcher_key)) || 
		key.equals(context.getString(R.string.permission_full_key)) ||
		key.equals(context.getString(R.string.permission_documents_sales_key)) ||
		key.equals(context.getString(R.string.permission_documents_purchase_key)) ||
		key.equals(context.getString(R.string.permission_documents_stocktaking_key)) ||
		key.equals(context.getString(R.string.permission_documents_sales_and_crm_key)));
	}

	/**
	 * Settings whose text value is parsed with Integer.parseInt before storing; a value that does
	 * not parse throws and is handled by the caller's catch.
	 */
	private boolean isKeyInt(Context context, String key) {
	return (key.equals(context.getString(R.string.doc_bill_of_sale_year_key)) || key.equals(context.getString(R.string.doc_vat_invoice_year_key)) || key.equals(context.getString(R.string.doc_stocktaking_year_key)) ||
			key.equals(context.getString(R.string.doc_proforma_year_key)) || key.equals(context.getString(R.string.doc_goods_receipt_year_key)) || key.equals(context.getString(R.string.interface_system_key)));
	}

	/**
	 * Settings whose text value is parsed with Long.parseLong before storing.
	 */
	private boolean isKeyLong(Context context, String key) {
	return (key.equals(context.getString(R.string.db_customerID_key)) || key.equals(context.getString(R.string.app_auth_demo_date_key)) || key.equals(context.getString(R.string.app_auth_date_key)) ||
			key.equals(context.getString(R.string.task_events_report_period_start_key)) || key.equals(context.getString(R.string.task_events_report_period_end_key)) ||
			key.equals(context.getString(R.string.sync_time_phone_key)) || 
			key.equals(context.getString(R.string.sync_time_sms_key)) || 
			key.equals(context.getString(R.string.sync_time_mms_key))); 
	}

	/**
	 * False for the listed keys, for any key beginning with the item-XML key, and for
	 * "app.uuid.public"; such rows are skipped by importSettings.
	 */
	private boolean isKeyAccepted(Context context, String key) {
		return (!(key.equals(context.getString(R.string.db_customerID_key)) || 
				key.equals(context.getString(R.string.db_doc_record_id_key)) || 
				key.equals(context.getString(R.string.db_document_number_key)) ||
				key.equals(context.getString(R.string.db_document_type_key)) ||
				key.equals(context.getString(R.string.db_document_xml_key)) ||
				key.equals(context.getString(R.string.db_item_count_key)) ||
				key.equals(context.getString(R.string.db_item_count_key)) ||
				key.startsWith(context.getString(R.string.db_item_xml_key)) || 
				key.equals(context.getString(R.string.sync_time_phone_key)) ||
				key.equals(context.getString(R.string.sync_time_sms_key)) ||
				key.equals(context.getString(R.string.sync_time_mms_key)) ||
				key.equals("app.uuid.public")));
	}

	/**
	 * Replaces the stored settings with the source key/value rows, stage code "4", converting each
	 * value to the type its key calls for.
	 */
	private void importSettings(Context context) {
	    ContentResolver contentResolver = context.getContentResolver();
		Uri tableUri = Uri.parse("content://" + AUTHORITY_DATABASESERVER_MOBILE_FREE + "/" + "settings");
		Cursor cursor = contentResolver.query(tableUri, null, null, null, null);
	    if (cursor != null) {
	    	if (cursor.moveToFirst() && freeToRun(context)) {
				int id_key = cursor.getColumnIndex("setting_key");
				int id_value = cursor.getColumnIndex("setting_value");
				int rowCount = cursor.getCount();
				int progress = 1;

	    		broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
					.putExtra(IMPORT_MESSAGE, "4")
	    			.putExtra(IMPORT_MAX, rowCount)
	    			.putExtra(IMPORT_PROGRESS, 0));

	    		// The whole storage is cleared before writing, including the running and cancel
	    		// flags; doInBackground writes its running flag again afterwards.
	    		Android.storage(context).edit().clear().apply();

	    		do {
	    			String key = cursor.getString(id_key);
	    			String value = cursor.getString(id_value);

    				broadcastManager.sendBroadcast(new Intent(IMPORT_MOBILE_FREE_PROGRESS)
						.putExtra(IMPORT_MESSAGE, key)
    					.putExtra(IMPORT_MAX, rowCount)
    					.putExtra(IMPORT_PROGRESS, progress++));
	    		
	    			// Each row has its own try, so one bad value, e.g. "abc" for a year key, is
	    			// recorded and the loop goes on with the next row.
	    			try {
	    				if (isKeyAccepted(context, key)) {
	    					if (isKeyBoolean(context, key)) {
    	    					// Boolean.parseBoolean does not throw; only "true" in any letter
    	    					// case gives true, so "1" or "yes" are stored as false.
    	    					Android.storage(context).edit().putBoolean(key, Boolean.parseBoolean(value)).apply();
	    					}
	    					else if (isKeyInt(context, key)) {
    	    					Android.storage(context).edit().putInt(key, Integer.parseInt(value)).apply();
	    					}
	    					else if (isKeyLong(context, key)) {
    	    					Android.storage(context).edit().putLong(key, Long.parseLong(value)).apply();
	    					}
	    					else if (key.equals(context.getString(R.string.db_document_calc_mode_key))) {
    	    					// This key is not stored under its own name; it becomes a boolean
    	    					// under the price-calculation parameter key, true only when the
    	    					// value is exactly "NE".
    	    					Android.storage(context).edit().putBoolean(context.getString(R.string.priceCalcTypeParam_key), value.equals("NE")).apply();
	    					}
	    					else {
    	    					// Keys not matched above are stored as the raw string.
    	    					Android.storage(context).edit().putString(key, value).apply();
							}
	    				}
	    			} catch (Exception e) {
    					// Records the error text under the cancellation message key, using
    					// toString when there is no localized message; a later failing row
    					// overwrites an earlier message.
    					Android.storage(context).edit().putString(context.getString(R.string.integration_process_cancellation_message_key), e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString()).apply();
	    			}
	    		} while (cursor.moveToNext() && freeToRun(context));
	    	}
	        cursor.close();
	    }
	}
}
