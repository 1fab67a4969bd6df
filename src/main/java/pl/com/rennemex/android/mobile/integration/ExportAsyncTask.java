/*
 * Exports one kind of local data as an exchange file on a background thread: products, customers,
 * documents or CRM task events, chosen by the data source of the DataStreamingInterface.
 * doInBackground queries the records not yet exported and turns each row into an XML fragment with
 * getXMLAtCursor. It then wraps the fragments with a root, header and XML declaration, may run an
 * XSL transform to JSON or CSV, and writes the result over FTP or to local storage. Stocktaking
 * documents go to a second, separate file. The ids gathered in exportedIds during the scan are
 * stamped as exported only after the writes return and no cancel was requested; progress and
 * completion go out as local broadcasts, while running, cancel and error state live in shared
 * preferences.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.AndroidXml;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.XmlUtils;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.Authorization;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.CrmTaskClass;
import pl.com.rennemex.android.mobile.models.CrmTaskMeetingClass;
import pl.com.rennemex.android.mobile.models.CrmTaskPhoneClass;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.task.TaskEvents;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

/**
 * Each instance handles one export run; its fields are filled by getInstance and doInBackground,
 * not by callers.
 */
public class ExportAsyncTask
        extends AsyncTask<Context,Void,Void> {

    /**
     * Supplies the data source, which selects the query, the XML shape and the exported column,
     * and builds the output file names.
     */
    private DataStreamingInterface dataInterface;
    /**
     * Set at the start of doInBackground; markRecordsAsExported relies on it already being set.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Row ids gathered by getXMLAtCursor during the scan and later passed to
     * markRecordsAsExported; they are product, customer or document ids, or event ids for CRM
     * tasks.
     */
    private List<Long> exportedIds = new ArrayList<>();


    // Tworzy instancje obiektu taska
    public static ExportAsyncTask getInstance(DataStreamingInterface dataInterface) {
        // The no-argument constructor leaves dataInterface null, and every later step calls
        // getDataSource on it, so this factory is what makes an instance usable.
        ExportAsyncTask newInstance = new ExportAsyncTask();
        newInstance.dataInterface = dataInterface;
        return newInstance;
    }


    // Sprawdza wymagane warunki do kontynuowania procesu eksportu
    private boolean freeToRun(Context context) {
        // Checked between rows and before each later stage, so a cancel request stored in
        // preferences, or cancel() on the task, stops the run at the next check rather than at
        // once.
        SharedPreferences preferences = Android.storage(context);
        return !isCancelled()
                && !preferences.getBoolean(context.getString(R.string.integration_process_cancel_requested_key), false);
    }


    /**
     * Reads the doc_type column, so it only makes sense for document rows; it compares the value
     * with the stocktaking code.
     */
    private boolean isStocktaking(Cursor cursor) {
        return cursor.getInt(cursor.getColumnIndex("doc_type"))
                == Document.DgcsDocType.docTypeStocktaking.getCode();
    }


    // Zadanie wykonywane w procesie asynchronicznym poza mainthread
    @Override
    protected Void doInBackground(Context... params) {

        // Initializacje
        final Context context = params[0];
        // Created here rather than in the factory because the Context only arrives as the task
        // parameter.
        broadcastManager = LocalBroadcastManager.getInstance(context);

        // Ustawia parametr, ze uruchomiony jest proces streamingu danych
        Android.storage(context).edit()
                .putBoolean(context.getString(R.string.integration_process_is_running_key), true)
                .apply();
        Android.storage(context).edit()
                .putBoolean(context.getString(R.string.import_is_running_key), false)
                .apply();

        // Zeruje parametry zwiazane ze zglaszaniem przerwania procesu
        Android.storage(context).edit()
                .putBoolean(context.getString(R.string.integration_process_cancel_requested_key), false)
                .apply();
        // Removing the message left by an earlier run means any message found after this run was
        // written by the catch block below.
        Android.storage(context).edit()
                .remove(context.getString(R.string.integration_process_cancellation_message_key))
                .apply();

        // Stocktaking documents are collected apart from everything else so they can be written to
        // their own file.
        StringBuilder xml = new StringBuilder();
        StringBuilder xmlStocktaking = new StringBuilder();
        exportedIds.clear();

        try {

            // Komunikat - przygotowywanie danych
            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                    .putExtra(DataStreamingSettings.STREAMING_MESSAGE, context.getString(R.string.export_selection)));

            // Generuje istotne dane do eksportu w formacie XML
            // Selekcja zeksportowanych juz dokumentow jest filtrowana w zapytaniu
            Cursor cursor = selectRecords(context);
            // selectRecords returns null for a data source it has no query for; nothing is then
            // collected, and the run ends with the nothing-to-export error.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // The maximum is the row count and the progress is the zero-based cursor
                    // position, sent before the row is processed: for 3 rows it reports 0, 1 and 2
                    // of 3.
                    int numOfRecords = cursor.getCount();
                    // Once freeToRun fails, the loop stops after the current row and leaves the
                    // rest unread; the later freeToRun checks then skip writing and marking.
                    do {
                        broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_PROGRESS)
                                .putExtra(DataStreamingSettings.STREAMING_IMPORT_MAX,numOfRecords)
                                .putExtra(DataStreamingSettings.STREAMING_IMPORT_PROGRESS, cursor.getPosition()));
                        // An empty result adds no text. For documents, an empty result also means
                        // the record was not added to exportedIds.
                        String nextXml = getXMLAtCursor(context,cursor);
                        if (!nextXml.isEmpty()) {
                            // Each fragment is trimmed and ended with one line separator, so
                            // fragments are joined line by line; the JSON and CSV branches later
                            // turn these separators into spaces.
                            nextXml = nextXml.trim() + Android.lineSeparator();
                            // The data-source test comes first, so isStocktaking reads doc_type
                            // only from document rows.
                            if (dataInterface.getDataSource() == DataStreamingSettings.DataSource.targetDocument
                                    && isStocktaking(cursor)) {
                                xmlStocktaking.append(nextXml);
                            } else {
                                xml.append(nextXml);
                            }
                        }
                    } while (freeToRun(context) && cursor.moveToNext());
                }
                // Closes the cursor once scanning ends, including after an early stop caused by
                // cancellation.
                cursor.close();
            }
            String exportXml = xml.toString();
            String exportXmlStocktaking = xmlStocktaking.toString();

            // Przetwarza dane xml do postaci importowalnej
            if (freeToRun(context)) {

                // Przerywa ekport, gdy nie ma danych ...
                if (exportXml.isEmpty() && exportXmlStocktaking.isEmpty()) {
                    // Thrown only when neither buffer received text; the catch block stores its
                    // message as the cancellation message.
                    throw new Exception(context.getString(R.string.export_nothing_to_export));
                }

                // Przetwarza dokument xml
                if (!exportXml.isEmpty()) {
                    // Done before the header is added, so only record content is rewritten.
                    exportXml = exportXml.replace(XmlUtils.groupSeparator, XmlUtils.groupSeparatorReplacement);
                }
                if (!exportXmlStocktaking.isEmpty()) {
                    exportXmlStocktaking = exportXmlStocktaking
                            .replace(XmlUtils.groupSeparator, XmlUtils.groupSeparatorReplacement);
                }

                // Wywolanie w tym miejscu skutkuje wyznaczeniem takiego samego czasu dla serii transakcji w plikach
                long millisTime = Calendar.getInstance().getTimeInMillis();
                // Products and customers only wrap exportXml, because only document rows can reach
                // the stocktaking buffer.
                switch (dataInterface.getDataSource()) {
                    case targetProduct:
                        exportXml = LibXML.asTag("Items", exportXml);
                        break;
                    case targetCustomer:
                        exportXml = LibXML.asTag("Customers", exportXml);
                        break;
                    case targetDocument:
                        // Each document buffer is wrapped only when it holds text, so a run with
                        // only stocktaking documents leaves exportXml empty; both files get the
                        // same header values, including ContentDate from millisTime.
                        if (!exportXml.isEmpty()) {
                            exportXml = LibXML.asTag("Documents",
                                    LibXML.asTag("FileVersion", "1")
                                            + LibXML.asTag("System", "MF.CORE")
                                            + LibXML.asTag("SourceId", Authorization.getAppUuid(context))
                                            + LibXML.asTag("ContentDate", LibJava.getTimeAsString(millisTime,
                                                    "yyyy-MM-dd'T'HH:mm:ss"))
                                            + LibXML.asTag("UserName", DocSettings.getUserLogin(context))
                                            + exportXml);
                        }
                        if (!exportXmlStocktaking.isEmpty()) {
                            exportXmlStocktaking = LibXML.asTag("Documents",
                                    LibXML.asTag("FileVersion", "1")
                                            + LibXML.asTag("System", "MF.CORE")
                                            + LibXML.asTag("SourceId", Authorization.getAppUuid(context))
                                            + LibXML.asTag("ContentDate", LibJava.getTimeAsString(millisTime,
                                            "yyyy-MM-dd'T'HH:mm:ss"))
                                            + LibXML.asTag("UserName", DocSettings.getUserLogin(context))
                                            + exportXmlStocktaking);
                        }
                        break;
                    case targetCrmTasks:
                        // CRM tasks use the MF.CRM system name and put the status dictionary from
                        // TaskEvents before the per-customer fragments; exportXml holds text here
                        // because the stocktaking buffer stays empty for this source.
                        exportXml = LibXML.asTag("TaskList"
                                , LibXML.asTag("FileVersion", "1")
                                + LibXML.asTag("System", "MF.CRM")
                                + LibXML.asTag("SourceId", Authorization.getAppUuid(context))
                                + LibXML.asTag("ContentDate", LibJava.getTimeAsString(millisTime,
                                        "yyyy-MM-dd'T'HH:mm:ss"))
                                + LibXML.asTag("UserName", DocSettings.getUserLogin(context))
                                + TaskEvents.statusDictionaryToXml(context)
                                + exportXml);
                        break;
                    // Any other source leaves the joined fragments without a root element.
                    default:
                        break;
                }
                // Empty buffers stay empty instead of getting a lone XML declaration.
                if (!exportXml.isEmpty()) {
                    exportXml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + exportXml;
                }
                if (!exportXmlStocktaking.isEmpty()) {
                    exportXmlStocktaking = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + exportXmlStocktaking;
                }

                // The lower-cased format (xml, csv or json), passed to getFileName.
                String format = DataStreamingSettings.getDataFormatParam(context).toString().toLowerCase();
                // Read again as the enum, which picks the XSL file and the transform branch.
                DataStreamingSettings.ExportDataFormat formatID
                        = DataStreamingSettings.getDataFormatParam(context);

                // Jesli streamingowe transformacje na plikach nie sa dozwolone,
                // to pomija transformacje na plikach wymiany
                String xslFileName = dataInterface.getDataSource().getXslFileName(formatID);
                // The transformation runs only when an XSL file exists for the chosen format;
                // otherwise the plain XML is written. For JSON, line separators become spaces and
                // &quot; becomes an apostrophe before transforming. For CSV, semicolons other than
                // those ending an entity become spaces, so no semicolon from the data reaches the
                // transform.
                if (xslFileName != null) {
                    // Formats other than JSON and CSV have no case here and stay as plain XML even
                    // when an XSL name is returned.
                    switch (formatID) {
                        case formatJson:
                            // For example, the text say &quot;hi&quot; reaches the transform as
                            // say 'hi'.
                            exportXml = AndroidXml.xmlTransformation(
                                    context, xslFileName,
                                    exportXml
                                            .replace(Android.lineSeparator()," ")
                                            .replace("&quot;", "'"));
                            exportXmlStocktaking = AndroidXml.xmlTransformation(
                                    context, xslFileName,
                                    exportXmlStocktaking
                                            .replace(Android.lineSeparator()," ")
                                            .replace("&quot;", "'"));
                            break;
                        case formatCsv:
                            // For example, a;b &amp; c becomes a b &amp; c: the first semicolon
                            // turns into a space, and the lookbehind keeps the one that ends &amp.
                            exportXml = AndroidXml.xmlTransformation(
                                    context, xslFileName,
                                    exportXml
                                            .replace(Android.lineSeparator()," ")
                                            .replaceAll("(?<!&(amp|lt|gt|quot|apos));", " "));
                            // The stocktaking buffer is transformed the same way, whether or not
                            // it holds text.
                            exportXmlStocktaking = AndroidXml.xmlTransformation(
                                    context, xslFileName,
                                    exportXmlStocktaking
                                            .replace(Android.lineSeparator()," ")
                                            .replaceAll("(?<!&(amp|lt|gt|quot|apos));", " "));
                            break;
                    }
                }

                // Exportuje na osobnym urzadzeniu mobilnym lub serwerze FTP
                switch (DataStreaming.getMedium(context)) {
                    case DataStreamingSettings.INTERFACE_FTP:
                        // Both writes share millisTime; the getFileName overload with true names
                        // the file that receives the stocktaking content, and that write is made
                        // even when the buffer is empty.
                        DataStreaming.writeXmlToFTP(context, exportXml, dataInterface.getFileName(millisTime,format));
                        DataStreaming.writeXmlToFTP(context, exportXmlStocktaking
                                , dataInterface.getFileName(millisTime, format, true));
                        break;
                    case DataStreamingSettings.INTERFACE_HD:
                        DataStreaming.writeXmlToHD(context, exportXml, dataInterface.getFileName(millisTime, format));
                        DataStreaming.writeXmlToHD(context, exportXmlStocktaking
                                , dataInterface.getFileName(millisTime, format, true));
                        break;
                }

                // Dopiero w tej sytuacji mamy pewnosc, ze dane zostaly poprawnie wyeksportowane
                if (freeToRun(context)) {

                    // Oznacza wyeksportowane dane jako w pelni przetworzone
                    broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_MESSAGE)
                            .putExtra(DataStreamingSettings.STREAMING_MESSAGE
                                    , context.getString(R.string.export_finalization)));
                    // Reached only after both writes returned without throwing; an exception from
                    // a write skips marking, so the same records are selected again next run.
                    markRecordsAsExported(context, exportedIds);

                }
            }
        }
        // Informuje o przyczynie zablokowania procesu streamingowego
        catch (Exception e) {
            // When getLocalizedMessage is null, the exception's toString is stored instead, so the
            // preference gets a non-null value.
            Android.storage(context).edit()
                    .putString(context.getString(R.string.integration_process_cancellation_message_key)
                            , e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString())
                    .apply();
        }

        // Komunikuje, ze polecenie wykonane
        if (freeToRun(context)) {
            // DONE is sent whenever no cancel was requested, including after an exception; the
            // error then shows only through the stored cancellation message.
            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_DONE));
        }

        // Oznacza, ze zakonczony jest proces streamingowy
        Android.storage(context).edit()
                .putBoolean(context.getString(R.string.integration_process_is_running_key), false)
                .apply();

        return null;
    }


    // Podzadanie wgrywania danych - selekcja danych
    private Cursor selectRecords(Context context) {

        // Stays null for a data source without a case below.
        Cursor cursor = null;

        // Parametry eksportu zaleza od kierunku streamingu
        switch (dataInterface.getDataSource()) {
            case targetProduct:
                // Picks rows never exported, or whose export stamp is not later than their
                // modification stamp; equal stamps also select the row.
                cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_PRODUCT_URI, null
                        , "(prod_exported is null) or (prod_exported <= prod_modified)"
                        , null, null);
                break;
            case targetCustomer:
                cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null
                        , "(cust_exported is null) or (cust_exported <= cust_modified)"
                        , null, null);
                break;
            case targetDocument:
                cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null
                        , "(doc_exported is null) or (doc_exported <= doc_modified)"
                        , null, null);
                break;
            case targetCrmTasks:
                // Here the whole SELECT statement goes in the selection argument of SELECTION_URI.
                // The inner join with group by yields one row per customer with at least one task
                // event, exported or not, and getXMLAtCursor then looks up that customer's
                // unexported events.
                cursor = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null
                        , "select customer._id,customer.cust_xml,event_exported"
                                + " from customers as customer "
                                + " inner join task_events"
                                + " on (customer._id=event_cust_id)"
                                + " group by customer._id"
                        , null, null);
                break;
        }

        return cursor;
    }


    // Writes the customer's discount in the units of the external system, in both exports.
    private static void setDiscountForExtSystem(Context context, CustomerModel customer) {
        // Only the DGCS and Biznesmen systems change the value: a percent becomes a fraction, e.g.
        // "15" gives 0.15, written as "0.1500"; non-numeric text gives 0. Other systems keep the
        // stored text.
        switch (DataStreaming.getExtSystem(context)) {
            case DataStreamingSettings.INTERFACE_DGCS_SYSTEM :
            case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN :
                customer.setDiscount(LibJava.asString(0.01
                        * LibJava.asDouble(customer.getDiscount(),0)
                        ,"#0.0000"));
                break;
        }
    }

    // Podzadanie wgrywania danych - konwertuje dane z bazy do postaci XML
    private String getXMLAtCursor(Context context, Cursor cursor) {

        // Returning "" means the row adds nothing to the export.
        String xml = "";
        ContentResolver resolver = context.getContentResolver();

        switch (dataInterface.getDataSource()) {

            // For products and customers, the id is recorded before the XML is built, so every
            // selected row is later marked.
            case targetProduct:

                // Przetwarza pojedynczy towarzy do postaci XML
                exportedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                ProductModel product = new ProductModel(
                        cursor.getString(cursor.getColumnIndex("prod_xml")));
                // The id is set from the row's _id, so the exported record carries the local row
                // id.
                product.setId(cursor.getString(cursor.getColumnIndex("_id")));

                switch (DataStreaming.getExtSystem(context)) {
                    case DataStreamingSettings.INTERFACE_DGCS_SYSTEM :
                    case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN :
                        // For the DGCS and Biznesmen systems, the VAT percent is turned into a fraction:
                        // "23" gives 0.23, written as "0.2300". Text that is not a number becomes
                        // 0.
                        product.setVatRate(LibJava.asString(0.01
                                * LibJava.asDouble(product.getVatRate(),0)
                                ,"#0.0000"));
                        // Unit count and prices are only reformatted: "12.5" becomes "12.5000" for
                        // units and "12.50" for a price.
                        product.setNumberOfUnits(LibJava.asString(LibJava.asDouble(
                                product.getNumberOfUnits(),0)
                                ,"#0.0000"));
                        product.setNetPrice(LibJava.asString(
                                LibJava.asDouble(product.getNetPrice(),0)
                                ,"#0.00"));
                        product.setGrossPrice(LibJava.asString(
                                LibJava.asDouble(product.getGrossPrice(),0)
                                ,"#0.00"));
                        break;
                }

                xml = product.toXML();

                break;

            case targetCustomer:

                // Pobiera dane odbiorcy
                exportedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));
                CustomerModel customer = new CustomerModel(
                        cursor.getString(cursor.getColumnIndex("cust_xml")));
                customer.setId(cursor.getString(cursor.getColumnIndex("_id")));
                setDiscountForExtSystem(context, customer);

                xml = customer.toXML();
                break;

            case targetDocument:

                // Read as text for the verification call and the dh record id; the same column is
                // read again as a long for exportedIds.
                String docDhId = cursor.getString(cursor.getColumnIndex("_id"));

                // Nie eksportuje dokumentow nie zweryfikowanych jako poprawnie zaimportowane, jesli status
                // importu nie jest pusty.
                if (!cursor.isNull(cursor.getColumnIndex("doc_imported"))) {
                    // A document whose doc_imported is set but fails verification is skipped
                    // unmarked, so it is selected again on a later run; a null doc_imported
                    // bypasses the check.
                    if (!Document.isDocumentVerifiedPositively(docDhId)) {
                        return "";
                    }
                }

                // Added to exportedIds only after the verification check passed.
                exportedIds.add(cursor.getLong(cursor.getColumnIndex("_id")));

                // Pobiera dokument z bazy
                DocumentClass doc = new DocumentClass(context,
                        cursor.getString(cursor.getColumnIndex("doc_xml")));

                // Uzupelnia identyfikator wewnetrzny dokumentu
                doc.setDhRecordID(docDhId);

                // Przetwarza pojedynczy dokument do postaci XML
                xml = Document.toXml(context, doc, false);

                break;
            case targetCrmTasks:

                // Phone and meeting tasks are collected in separate builders, so all phone tasks
                // come before all meeting tasks in tasksXml.
                StringBuilder tasksXml = new StringBuilder();
                StringBuilder taskPhoneXml = new StringBuilder();
                StringBuilder taskMeetingXml = new StringBuilder();

                String custId = cursor.getString(cursor.getColumnIndex("_id"));
                String[] selectionArgs = {custId};
                // Only events with no export stamp are taken; unlike the other sources, events
                // modified after export are not resent.
                String selection = "(event_exported is null) and (event_cust_id=?)";

                CustomerModel customerCrm = null;

                // Eksportuje niewyeksportowane zdarzenia przypisane klientowi
                Cursor cursorTasks = resolver.query(DatabaseContentProvider.TABLE_EVENT_URI, null, selection,
                        selectionArgs,null);
                if (cursorTasks != null) {
                    if (cursorTasks.moveToFirst()) {

                        // Wczytuje klienta, zawsze korzystajac z tych samych danych
                        customerCrm = new CustomerModel(
                                cursor.getString(cursor.getColumnIndex("cust_xml")));
                        // The customer is built only when at least one unexported event exists;
                        // otherwise customerCrm stays null and the row yields "".
                        customerCrm.setId(custId);
                        setDiscountForExtSystem(context, customerCrm);

                        do {
                            CrmTaskClass crmTask;

                            // Przypisuje zadanie wlasciwego typu - telefon lub spotkanie
                            switch (cursorTasks.getInt(cursorTasks.getColumnIndex("event_type"))) {
                                // Event types other than meeting and phone give null and are
                                // skipped: they are neither written nor marked.
                                case CrmTaskDatabaseRecord.crmTaskTypeMeeting :
                                    crmTask = new CrmTaskMeetingClass(cursorTasks);
                                    break;
                                case CrmTaskDatabaseRecord.crmTaskTypeContactPhone :
                                    crmTask = new CrmTaskPhoneClass(cursorTasks);
                                    break;
                                default :
                                    crmTask = null;
                                    break;
                            }

                            if (crmTask != null) {

                                switch (DataStreaming.getExtSystem(context)) {
                                    case DataStreamingSettings.INTERFACE_DGCS_SYSTEM :
                                    case DataStreamingSettings.INTERFACE_DGCS_BIZNESMEN :
                                        // For the DGCS and Biznesmen systems, stored millisecond values
                                        // are formatted as a date or a date-time. A non-numeric
                                        // value is treated as 0.
                                        if (crmTask.getDate() != null && !crmTask.getDate().isEmpty()) {
                                            // Date becomes a date-only string, while start and end
                                            // become date-time in the same pattern as the header's
                                            // ContentDate; null or empty values are left as they
                                            // are.
                                            crmTask.setDate(LibJava.getDateAsString(
                                                    LibJava.asLong(crmTask.getDate(),0)));
                                        }
                                        if (crmTask.getStartDate() != null && !crmTask.getStartDate().isEmpty()) {
                                            crmTask.setStartDate(LibJava.getTimeAsString(
                                                    LibJava.asLong(crmTask.getStartDate(),0)
                                                    ,"yyyy-MM-dd'T'HH:mm:ss"));
                                        }
                                        if (crmTask.getEndDate() != null && !crmTask.getEndDate().isEmpty()) {
                                            crmTask.setEndDate(LibJava.getTimeAsString(
                                                    LibJava.asLong(crmTask.getEndDate(),0)
                                                    ,"yyyy-MM-dd'T'HH:mm:ss"));
                                        }
                                        break;
                                }

                                // Any task that is not a phone task here is a meeting task, since
                                // only those two types are created above.
                                if (crmTask instanceof CrmTaskPhoneClass) {
                                    taskPhoneXml.append(((CrmTaskPhoneClass) crmTask).toXml(
                                            DocSettings.getUserLogin(context)));
                                } else {
                                    taskMeetingXml.append(((CrmTaskMeetingClass)crmTask).toXml(
                                            DocSettings.getUserLogin(context)));
                                }

                                // For CRM tasks, the ids in exportedIds are event ids, not customer ids.
                                exportedIds.add(cursorTasks.getLong(cursorTasks.getColumnIndex("_id")));
                            }
                        } while (cursorTasks.moveToNext());

                        // Zapisuje do bufora wsad xml
                        tasksXml.append(LibXML.asTag("TaskPhone", taskPhoneXml.toString()));
                        // Both blocks are added even if one kind had no tasks.
                        tasksXml.append(LibXML.asTag("TaskMeeting", taskMeetingXml.toString()));
                    }
                    cursorTasks.close();
                }

                // The fragment is the customer's XML followed by its Tasks block; with no
                // unexported events it is empty.
                xml = (customerCrm == null || tasksXml.length()==0)
                        ? ""
                        : LibXML.asTag("CustomerTaskList",
                                customerCrm.toXML() + LibXML.asTag("Tasks", tasksXml.toString()));

                break;
        }

        return xml;
    }


    // Podzadanie wgrywania danych - oznacza przesylane dane jako wysylanie
    private void markRecordsAsExported(Context context, List<Long> list) {

        // One ContentValues object is reused and cleared for each id, so only the current column
        // is written.
        ContentValues cvs = new ContentValues();
        ContentResolver resolver = context.getContentResolver();
        String[] selectionArgs;
        // i counts only non-null ids, so null entries leave the progress short of numOfRecords.
        int i = 0, numOfRecords = list.size();

        // Kazdy numer ID peselnego rekordu z listy podlega zmiane jej statusu
        for (Long id : list) {
            if (id != null) {

                // Progress here is one-based: for 3 ids it reports 1, 2 and 3 of 3.
                broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_PROGRESS)
                        .putExtra(DataStreamingSettings.STREAMING_IMPORT_MAX, numOfRecords)
                        .putExtra(DataStreamingSettings.STREAMING_IMPORT_PROGRESS, ++i));

                cvs.clear();
                selectionArgs = new String[] {Long.toString(id)};
                // Each record gets the time of its own update, not the export's millisTime.
                String currentTime = LibJava.getTimeNowAsString();

                switch (dataInterface.getDataSource()) {
                    case targetProduct:
                        cvs.put("prod_exported", currentTime);
                        resolver.update(DatabaseContentProvider.TABLE_PRODUCT_URI, cvs, "_id=?", selectionArgs);
                        break;
                    case targetCustomer:
                        cvs.put("cust_exported", currentTime);
                        resolver.update(DatabaseContentProvider.TABLE_CUSTOMER_URI, cvs, "_id=?", selectionArgs);
                        break;
                    case targetDocument:
                        cvs.put("doc_exported", currentTime);
                        resolver.update(DatabaseContentProvider.TABLE_DOCUMENT_URI, cvs, "_id=?", selectionArgs);
                        break;
                    case targetCrmTasks:
                        // For CRM tasks the ids are event ids, so event rows are stamped, not
                        // customers.
                        cvs.put("event_exported", currentTime);
                        resolver.update(DatabaseContentProvider.TABLE_EVENT_URI, cvs, "_id=?", selectionArgs);
                        break;
                }
            }
        }
    }
}
