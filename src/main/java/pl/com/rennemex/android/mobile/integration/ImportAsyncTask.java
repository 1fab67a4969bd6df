/*
 * Imports XML files from FTP or local storage into the app's content provider on a background
 * thread. doInBackground lists the files ready for import and reads each one. It can first delete
 * existing data, then walks the XML with a pull parser and rebuilds each element whose name
 * matches the data source as text. xmlElementAccepted parses that text again for its source:
 * documents with their items, products, customers, or a customer with CRM tasks that become event
 * rows. Progress and the final outcome go out as local broadcasts, while the running flags, the
 * cancel request and the cancellation message live in shared storage, which freeToRun reads before
 * each file and each parser event.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.DocumentItemModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.CrmTaskClass;
import pl.com.rennemex.android.mobile.models.CrmTaskMeetingClass;
import pl.com.rennemex.android.mobile.models.CrmTaskPhoneClass;
import pl.com.rennemex.android.mobile.models.Customer;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

/**
 * The task takes a Context as its only argument and must be built through getInstance, so that
 * dataInterface, which supplies the file name for the listing and the data source, is set before
 * execute.
 */
public class ImportAsyncTask extends AsyncTask<Context,Void,Void> {
    private static String TAG = "pl.com.rennemex.android.mobile.integration.ImportAsyncTask";
    /**
     * Set only by getInstance; supplies both the file name passed to the file listing and the data
     * source that picks the element name and the import branch.
     */
    private DataStreamingInterface dataInterface;
    /**
     * Obtained at the start of doInBackground; the helpers that broadcast progress rely on it
     * being set before them.
     */
    private LocalBroadcastManager broadcastManager;

    public static ImportAsyncTask getInstance(DataStreamingInterface dataInterface) {
        ImportAsyncTask importTask = new ImportAsyncTask();
        importTask.dataInterface = dataInterface;
        return importTask;
    }

    /**
     * Combines AsyncTask cancellation with the cancel request kept in shared storage. The flag is
     * read fresh on every call, so a request written elsewhere is seen at the next check; a
     * missing flag counts as not requested.
     */
    private boolean freeToRun(Context context) {
        return !isCancelled() && !Android.storage(context).getBoolean(context.getString(R.string.integration_process_cancel_requested_key),false);
    }

    @Override
    protected Void doInBackground(Context... args) {
        // Only the first argument is used, so execute must pass at least one Context.
        final Context context = args[0];

        broadcastManager = LocalBroadcastManager.getInstance(context);

        // These flags are written before any file work. A cancel request stored before this point
        // is therefore discarded, and the previous run's cancellation message is removed.
        Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_is_running_key), true).apply();
        Android.storage(context).edit().putBoolean(context.getString(R.string.import_is_running_key), true).apply();
        Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_cancel_requested_key), false).apply();
        Android.storage(context).edit().remove(context.getString(R.string.integration_process_cancellation_message_key)).apply();

        try {
            // Only .xml files reported as ready are imported; a null or empty list stores the
            // file-not-found message and parses nothing.
            List<String> fileNames = DataStreaming.selectReadyForImportFileNames(context, dataInterface.getFileName(null,""), ".xml");
            if (fileNames != null && !fileNames.isEmpty()) {
                // content is kept between files when the medium is neither FTP nor storage
                String fileXmlContent = null;
                for (String nextFileName : fileNames) {
                    switch (DataStreaming.getMedium(context)) {
                        case DataStreamingSettings.INTERFACE_FTP:
                            // Content is trimmed, so a file holding only whitespace counts as
                            // empty and is reported as a file error.
                            fileXmlContent = DataStreaming.readFileFromFTP(context,nextFileName).trim();
                            break;
                        case DataStreamingSettings.INTERFACE_HD:
                            fileXmlContent = DataStreaming.readFileFromStorage(context,nextFileName).trim();
                            break;
                    }
                    // Cancellation is checked after the read, so a cancel stops the current and
                    // later files from being parsed.
                    if (freeToRun(context)) {
                        if (fileXmlContent != null && !fileXmlContent.isEmpty()) {
                            final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                            xmlPullParserFactory.setNamespaceAware(true);
                            final XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

                            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE).putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.import_initialization)));
                            // The delete option is read for every non-empty file, so when it is
                            // enabled, existing data is removed before each such file is parsed,
                            // not once per run.
                            if (Android.storage(context).getBoolean(context.getString(R.string.pref_import_data_del_key), false)) {
                                dataDeletionRequested(context,dataInterface.getDataSource());
                            }

                            xmlPullParser.setInput(new StringReader(fileXmlContent));
                            try {
                                // The external system is read once per file and decides the
                                // fraction-to-percentage conversions in the import helpers.
                                int extSystem = DataStreaming.getExtSystem(context);
                                int xmlParserEvent = xmlPullParser.getEventType();
                                StringBuilder xmlElementBuffer = new StringBuilder();
                                // rebuild each top-level element as XML text and import it when its end tag is reached
                                while (xmlParserEvent != XmlPullParser.END_DOCUMENT && freeToRun(context)) {
                                    // Every event appends to the buffer, but the buffer restarts
                                    // at the start tag of the record element, so anything before
                                    // it, such as wrapper tags, is dropped.
                                    switch (xmlParserEvent) {
                                        case XmlPullParser.START_DOCUMENT:
                                            break;
                                        case XmlPullParser.START_TAG:
                                            // Only the tag name is copied, so attributes are not
                                            // part of the rebuilt element.
                                            final String startTag = String.format("<%s>", xmlPullParser.getName().trim());
                                            // Example: for
                                            // <Items><Item><Name>A</Name></Item></Items> with
                                            // source targetProduct, the buffer restarts at <Item>,
                                            // and at </Item> it holds <Item><Name>A</Name></Item>,
                                            // which is then imported.
                                            if (xmlPullParser.getName().equals(getXMLTagName(dataInterface.getDataSource()))) {
                                                xmlElementBuffer = new StringBuilder(startTag);
                                            } else {
                                                xmlElementBuffer.append(startTag);
                                            }
                                            break;
                                        case XmlPullParser.TEXT:
                                            // Text, including whitespace between tags, is kept
                                            // untrimmed here and passed through LibXML.textToXML
                                            // before it joins the rebuilt markup.
                                            xmlElementBuffer.append(LibXML.textToXML(xmlPullParser.getText()));
                                            break;
                                        case XmlPullParser.END_TAG:
                                            final String endTag = String.format("</%s>", xmlPullParser.getName().trim());
                                            xmlElementBuffer.append(endTag);
                                            // Each accepted element marks the file again, so a
                                            // file counts as imported once at least one of its
                                            // elements was stored, even if later ones are
                                            // rejected.
                                            if (xmlPullParser.getName().equals(getXMLTagName(dataInterface.getDataSource()))) {
                                                if (xmlElementAccepted(context,dataInterface.getDataSource(),extSystem,xmlElementBuffer.toString())) {
                                                    DataStreaming.markFileNameAsImported(context, nextFileName);
                                                }
                                            }
                                            break;
                                    }
                                    xmlParserEvent = xmlPullParser.next();
                                }
                            }
                            finally {
                                // Releasing the input in finally also runs when parsing or an
                                // import throws; that exception then reaches the outer catch and
                                // ends the run, so the remaining files are not read.
                                xmlPullParser.setInput(null);
                            }
                        } else {
                            // An empty read records a file error, but the loop goes on to the next
                            // file, whose messages can replace this one.
                            Android.storage(context).edit().putString(context.getString(R.string.integration_process_cancellation_message_key),context.getString(R.string.import_file_error)).apply();
                        }
                    }
                }
            } else {
                Android.storage(context).edit().putString(context.getString(R.string.integration_process_cancellation_message_key),context.getString(R.string.import_file_not_found)).apply();
            }
        }
        catch (Exception ex) {
            // An exception without a message is named by its class.
            final String message = ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : ex.toString();
            Log.e(TAG,message);
            // The message is stored instead of rethrown, so the done broadcast and the flag reset
            // below still run.
            Android.storage(context).edit().putString(context.getString(R.string.integration_process_cancellation_message_key),message).apply();
        }
        // Done is broadcast after a caught failure too, as long as no cancellation was requested;
        // a cancelled run ends without it.
        if (freeToRun(context)) {
            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_DONE));
        }
        // Cleared on every path that leaves the try, including a caught exception.
        Android.storage(context).edit().putBoolean(context.getString(R.string.integration_process_is_running_key), false).apply();
        return null;
    }

    /**
     * Names the XML element that holds one record for each source. Any other source yields null,
     * which no parsed name equals, so nothing from such a file is imported.
     */
    private String getXMLTagName(DataStreamingSettings.DataSource dataSource) {
        switch (dataSource) {
            case targetDocument:
                return "Document";
            case targetProduct:
                return "Item";
            case targetCustomer:
                return "Customer";
            case targetCrmTasks:
                return "CustomerTaskList";
        }
        return null;
    }

    /**
     * Broadcasts an empty message, then clears local data for the source before the import. For
     * documents, only rows already exported (doc_exported not null) are removed, each together
     * with its items; products and customers are emptied entirely; CRM tasks and other sources
     * delete nothing.
     */
    private void dataDeletionRequested(Context context, DataStreamingSettings.DataSource dataSource) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE).putExtra(DataStreamingSettings.STREAMING_MESSAGE, ""));
        final ContentResolver contentResolver = context.getContentResolver();
        switch (dataSource) {
            case targetDocument:
                Cursor queryCursor = contentResolver.query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "doc_exported is not null", null, null);
                if (queryCursor != null) {
                    if (queryCursor.moveToFirst()) {
                        do {
                            String docId = queryCursor.getString(queryCursor.getColumnIndex("_id"));
                            String[] rowArgs = new String[]{docId};
                            // The document row and its items, keyed by item_doc_id, are deleted
                            // one id at a time while the cursor over the selected documents stays
                            // open.
                            contentResolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_URI, "_id=?", rowArgs);
                            contentResolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "item_doc_id=?", rowArgs);
                        } while (queryCursor.moveToNext());
                    }
                    queryCursor.close();
                }
                break;
            case targetProduct:
                contentResolver.delete(DatabaseContentProvider.TABLE_PRODUCT_URI,null,null);
                break;
            case targetCustomer:
                contentResolver.delete(DatabaseContentProvider.TABLE_CUSTOMER_URI,null,null);
                break;
        }
    }

    /**
     * Adjusts the model for the external system and stores it through Product.download, returning
     * the id that call yields; callers treat only ids above zero as success.
     */
    private long recordIdOfAcceptedProduct(Context context,int extSystem,ProductModel newProduct) {
        switch (extSystem) {
            case DataStreamingSettings.INTERFACE_DGCS_SYSTEM:
            case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN:
                // For the DGCS and Biznesmen systems the VAT rate arrives as a fraction and is stored as
                // a percentage, so "0.25" becomes "25.0". An unparsable value becomes "0.0".
                newProduct.setVatRate(Double.toString(LibJava.asDouble(newProduct.getVatRate(),0)*100));
                break;
        }
        return Product.download(context, newProduct);
    }

    /**
     * Works like the product path, but scales the customer's discount: for DGCS and Biznesmen a
     * fraction such as 0.5 is stored as 50.0 and an unparsable one as 0.0, before
     * Customer.download returns the record id.
     */
    private long recordIdOfAcceptedCustomer(Context context,int extSystem, CustomerModel newCustomerModel) {
        switch (extSystem) {
            case DataStreamingSettings.INTERFACE_DGCS_SYSTEM:
            case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN:
                newCustomerModel.setDiscount(Double.toString(LibJava.asDouble(newCustomerModel.getDiscount(),0)*100));
                break;
        }
        return Customer.download(context, newCustomerModel);
    }

    /**
     * Parses one rebuilt element for its source, stores it, and returns true when it was saved. A
     * source with no case, a document whose closing tag is never reached, or a CRM element without
     * a customer or tasks returns false.
     */
    private boolean xmlElementAccepted(Context context, DataStreamingSettings.DataSource dataSource,int extSystem, String xmlElement) throws IOException, XmlPullParserException {
        final ContentResolver contentResolver = context.getContentResolver();
        // Only the CRM branch uses this; it is reused for every event write there, so it is
        // cleared before each task and before the priority update.
        final ContentValues contentValues = new ContentValues();
        int xmlParserEvent;
        switch (dataSource) {
            case targetDocument:
                // Items are collected in order until the closing Document tag, when the header and
                // all items are saved together.
                List<DocumentItemModel> documentItems = new ArrayList<>();
                final XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();
                xmlPullParserFactory.setNamespaceAware(true);
                final XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();
                xmlPullParser.setInput(new StringReader(xmlElement));
                try {
                    // Holds the last trimmed text seen; each field's end tag consumes it and
                    // resets it, so an element without text yields an empty field.
                    String xmlElementContent = "";
                    StringBuilder xmlElementBuffer = new StringBuilder();
                    String newDocumentXML = null;
                    xmlParserEvent = xmlPullParser.getEventType();
                    while (xmlParserEvent != XmlPullParser.END_DOCUMENT && freeToRun(context)) {
                        // next() runs before the switch, so the initial START_DOCUMENT is skipped
                        // and the first event handled is the element's own start tag.
                        xmlParserEvent = xmlPullParser.next();
                        switch (xmlParserEvent) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.TEXT:
                                xmlElementContent = LibXML.textToXML(xmlPullParser.getText().trim());
                                break;
                            case XmlPullParser.END_TAG:
                                final String endTagName = xmlPullParser.getName().trim();
                                switch (endTagName) {
                                    case "Document":
                                        if (newDocumentXML != null) {
                                            // Document.download receives the header and all items;
                                            // a result of -1 means rejection, and any other value
                                            // means acceptance.
                                            return (Document.download(context, newDocumentXML, documentItems) != -1L);
                                        }
                                        // without any item header the collected fields are taken as an item
                                    case "DocumentItem":
                                        // The buffer holds only this item's fields, because it is
                                        // reset at each item start and after each item.
                                        final DocumentItemModel newDocumentItem = new DocumentItemModel(LibXML.asTag(endTagName, xmlElementBuffer.toString()));
                                        switch (extSystem) {
                                            case DataStreamingSettings.INTERFACE_DGCS_SYSTEM:
                                            case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN:
                                                // For these systems, tax rate and discount arrive as
                                                // fractions: 0.5 becomes 50.0, and unparsable input
                                                // becomes 0.0.
                                                newDocumentItem.setItemTaxRate(Double.toString(100.0D * LibJava.asDouble(newDocumentItem.getItemTaxRate(),0.0D)));
                                                newDocumentItem.setItemDiscount(Double.toString(100.0D * LibJava.asDouble(newDocumentItem.getItemDiscount(),0.0D)));
                                                // The extra barcode is assembled after the rates are
                                                // converted, from the item as modified.
                                                newDocumentItem.setItemExtraBarcode(Document.assemblyBarCodes(newDocumentItem));
                                                break;
                                        }
                                        documentItems.add(newDocumentItem);
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    default:
                                        // Any other end tag closes a field. For <Qty>2</Qty>, the
                                        // text event stores 2 and this end tag appends
                                        // LibXML.asTag("Qty", "2") to the buffer.
                                        xmlElementBuffer.append(LibXML.asTag(endTagName, xmlElementContent));
                                        xmlElementContent = "";
                                }
                                break;
                            case XmlPullParser.START_TAG:
                                final String startTagName = xmlPullParser.getName().trim();
                                switch (startTagName) {
                                    case "DocumentItem":
                                        // fields collected before the first item form the document header
                                        if (newDocumentXML == null) {
                                            // Example: in
                                            // <Document><Number>7</Number><DocumentItem>…, the
                                            // first DocumentItem start turns the buffered Number
                                            // field into the header; fields left in the buffer
                                            // after the last item are not used.
                                            newDocumentXML = LibXML.asTag("Document",xmlElementBuffer.toString());
                                        }
                                        xmlElementBuffer = new StringBuilder();
                                        break;
                                }
                        }
                    }
                }
                finally {
                    xmlPullParser.setInput(null);
                }
                // A document with no DocumentItem ends here: its fields become a lone item, it has
                // no header, and it is never saved.
                return false;
            case targetProduct:
                // The whole rebuilt element goes to the model, and its name is broadcast as
                // progress before saving.
                ProductModel newProduct = new ProductModel(xmlElement);
                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE).putExtra(DataStreamingSettings.STREAMING_MESSAGE, newProduct.getName()));
                // Accepted only when the stored record id is positive.
                return recordIdOfAcceptedProduct(context,extSystem,newProduct) > 0L;
            case targetCustomer:
                CustomerModel newCustomerModel = new CustomerModel(xmlElement);
                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE).putExtra(DataStreamingSettings.STREAMING_MESSAGE, newCustomerModel.getName()));
                // Same rule as products: a positive customer id means the element was accepted.
                return recordIdOfAcceptedCustomer(context,extSystem,newCustomerModel) > 0L;

            case targetCrmTasks:
                final List<CrmTaskClass> crmCustomerTasks = new ArrayList<>();
                // If several Customer elements appear, the last one parsed wins, and all tasks are
                // attached to it.
                CustomerModel newCustomer = null;

                final XmlPullParserFactory taskParserFactory = XmlPullParserFactory.newInstance();
                taskParserFactory.setNamespaceAware(true);
                final XmlPullParser taskParser = taskParserFactory.newPullParser();
                taskParser.setInput(new StringReader(xmlElement));
                // non-null while inside the corresponding task group
                String xmlPhoneTaskAppend = null;
                String xmlMeetingTaskAppend = null;
                try {
                    String xmlElementContent = "";
                    StringBuilder xmlElementBuffer = new StringBuilder();
                    int taskParserEvent = taskParser.getEventType();
                    while (taskParserEvent != XmlPullParser.END_DOCUMENT && freeToRun(context)) {
                        taskParserEvent = taskParser.next();
                        switch (taskParserEvent) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG: {
                                switch (taskParser.getName().trim()) {
                                    case "TaskPhone":
                                        // The flag only marks that parsing is inside the group;
                                        // the tag's text is not used.
                                        xmlPhoneTaskAppend = "TaskPhone";
                                        break;
                                    case "TaskMeeting":
                                        xmlMeetingTaskAppend = "TaskMeeting";
                                        break;
                                }
                                break;
                            }
                            case XmlPullParser.TEXT:
                                xmlElementContent = LibXML.textToXML(taskParser.getText().trim());
                                break;
                            case XmlPullParser.END_TAG: {
                                final String endTagName = taskParser.getName().trim();
                                switch (endTagName) {
                                    case "CustomerTaskList":
                                    case "TaskList":
                                    case "Tasks":
                                        // Container end tags discard any fields buffered between
                                        // groups, so they cannot leak into the next customer or
                                        // task.
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    case "Customer": {
                                        // Built from the fields buffered since the last reset,
                                        // then announced by name as progress.
                                        newCustomer = new CustomerModel(LibXML.asTag(endTagName, xmlElementBuffer.toString()));
                                        broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE).putExtra(DataStreamingSettings.STREAMING_MESSAGE, newCustomer.getName()));
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    }
                                    case "Task": {
                                        if (xmlPhoneTaskAppend != null) {
                                            // A Task inside TaskPhone becomes a phone task and one
                                            // inside TaskMeeting a meeting task; if both groups
                                            // are open, it is added as both.
                                            crmCustomerTasks.add(new CrmTaskPhoneClass(LibXML.asTag(endTagName, xmlElementBuffer.toString())));
                                        }
                                        if (xmlMeetingTaskAppend != null) {
                                            crmCustomerTasks.add(new CrmTaskMeetingClass(LibXML.asTag(endTagName, xmlElementBuffer.toString())));
                                        }
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    }
                                    case "TaskMeeting":
                                        xmlMeetingTaskAppend = null;
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    case "TaskPhone":
                                        xmlPhoneTaskAppend = null;
                                        xmlElementBuffer = new StringBuilder();
                                        xmlElementContent = "";
                                        break;
                                    default:
                                        xmlElementBuffer.append(LibXML.asTag(endTagName, xmlElementContent));
                                        xmlElementContent = "";
                                }
                                break;
                            }
                        }
                    }
                }
                finally {
                    taskParser.setInput(null);
                }
                // Nothing is stored unless both a customer and at least one task were parsed. The
                // customer is saved first so that events can reference its record id.
                if (newCustomer != null && !crmCustomerTasks.isEmpty()) {
                    long customerId = recordIdOfAcceptedCustomer(context,extSystem, newCustomer);
                    if (customerId > 0L) {
                        // The id is set on the model so the event rows below carry it as
                        // event_cust_id.
                        newCustomer.setId(Long.toString(customerId));
                        for (CrmTaskClass crmTaskClass : crmCustomerTasks) {
                            contentValues.clear();
                            // Tasks with neither an action nor an external id are skipped.
                            if (!crmTaskClass.getAction().isEmpty() || !crmTaskClass.getExtID().isEmpty()) {
                                // Parsed up front; only the meeting row written below uses it.
                                Calendar taskDate = LibJava.asDate(crmTaskClass.getDate());

                                boolean existingTaskUpdated = false;
                                // A task with a uuid refers to an event already on the device. If
                                // that event is found, no new row is written for the task.
                                if (!crmTaskClass.getUuid().isEmpty()) {
                                    Cursor queryCursor = contentResolver.query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_uuid=?", new String[]{crmTaskClass.getUuid()}, null);
                                    if (queryCursor != null) {
                                        if (queryCursor.moveToFirst()) {
                                            String eventId = queryCursor.getString(queryCursor.getColumnIndex("_id"));
                                            // An empty action updates the event's external id and
                                            // notes; any action deletes the event and its log rows
                                            // that share the uuid.
                                            if (crmTaskClass.getAction().isEmpty()) {
                                                contentValues.put("event_ext_id", crmTaskClass.getExtID());
                                                contentValues.put("event_notes",crmTaskClass.getNotes());
                                                contentResolver.update(DatabaseContentProvider.TABLE_EVENT_URI, contentValues, "_id=?", new String[]{eventId});
                                            } else {
                                                contentResolver.delete(DatabaseContentProvider.TABLE_EVENT_URI, "_id=?", new String[]{eventId});
                                                contentResolver.delete(DatabaseContentProvider.TABLE_LOG_URI, "log_task_uuid=?", new String[]{crmTaskClass.getUuid()});
                                            }
                                            existingTaskUpdated = true;
                                        }
                                        queryCursor.close();
                                    }
                                }

                                // Only meeting tasks with an empty action and no uuid match create
                                // or refresh an event; phone tasks add no rows here. For example,
                                // a meeting with ext id E1 updates the event whose event_ext_id is
                                // E1, or inserts a new one if none exists.
                                if ((!existingTaskUpdated) && (crmTaskClass.getAction().isEmpty()) && (crmTaskClass instanceof CrmTaskMeetingClass)) {
                                    // A fresh uuid is generated even when these values end up
                                    // updating an existing row matched by ext id, so that row's
                                    // uuid and status are replaced as well.
                                    contentValues.put("event_uuid", UUID.randomUUID().toString());
                                    contentValues.put("event_ext_id",crmTaskClass.getExtID());
                                    contentValues.put("event_type", crmTaskClass.getType());
                                    contentValues.put("event_status", CrmTaskDatabaseRecord.crmTaskStatusPlanned);
                                    contentValues.put("event_date", taskDate.getTimeInMillis());
                                    contentValues.put("event_year", taskDate.get(Calendar.YEAR));
                                    // Calendar.MONTH is zero-based, so January is stored as 0.
                                    contentValues.put("event_month", taskDate.get(Calendar.MONTH));
                                    contentValues.put("event_day", taskDate.get(Calendar.DAY_OF_MONTH));
                                    contentValues.put("event_cust_id",newCustomer.getId());
                                    contentValues.put("event_cust_name", newCustomer.getName());
                                    contentValues.put("event_address",newCustomer.getAddress());
                                    // All of the customer's phones are stored as one comma-joined
                                    // string.
                                    contentValues.put("event_phones",newCustomer.getPhones(","));
                                    contentValues.put("event_notes",crmTaskClass.getNotes());
                                    Cursor queryCursor = contentResolver.query(DatabaseContentProvider.TABLE_EVENT_URI, null, "event_ext_id=?",new String[] {crmTaskClass.getExtID()}, null);
                                    if (queryCursor != null) {
                                        if (queryCursor.moveToFirst()) {
                                            String eventId = queryCursor.getString(queryCursor.getColumnIndex("_id"));
                                            contentResolver.update(DatabaseContentProvider.TABLE_EVENT_URI, contentValues, "_id=?", new String[]{eventId});
                                        } else {
                                            // The new row id is taken from the last segment of the
                                            // returned Uri.
                                            final Uri newEventUri = contentResolver.insert(DatabaseContentProvider.TABLE_EVENT_URI, contentValues);
                                            final String newEventId = newEventUri == null ? null : newEventUri.getLastPathSegment();
                                            if (newEventId != null) {
                                                // Clearing first makes the follow-up update set only
                                                // event_day_priority, so a new event starts with its
                                                // own id as its priority.
                                                contentValues.clear();
                                                contentValues.put("event_day_priority", newEventId);
                                                contentResolver.update(DatabaseContentProvider.TABLE_EVENT_URI, contentValues, "_id=?", new String[]{newEventId});
                                            }
                                        }
                                        queryCursor.close();
                                    }
                                }
                            }
                        }
                        // True once the customer was stored, whatever happened to the individual
                        // tasks.
                        return true;
                    }
                }
        }
        // Reached for sources without a branch, for a CRM element without a customer or tasks, and
        // when the customer save yields no positive id.
        return false;
    }
}
