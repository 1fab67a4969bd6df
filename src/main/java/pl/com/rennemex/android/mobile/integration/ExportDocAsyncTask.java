/*
 * Exports one document, whose XML fragments the caller supplies, as a file on a background thread.
 * getTargetXml wraps a fragment in the same Documents header as the bulk document export and may
 * transform it to JSON or CSV. doInBackground applies it to the export fragment and an optional
 * deletion fragment, writes them over FTP or to local storage, and stamps the document row as
 * exported. It returns null on success or an error message, which onPostExecute turns into a DONE
 * or CANCELLED local broadcast.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.AndroidXml;
import pl.com.rennemex.android.mobile.XmlUtils;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.Authorization;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

/**
 * All inputs sit in fields set by newInstance, so each run exports exactly the document given
 * there.
 */
public class ExportDocAsyncTask extends AsyncTask<Context,Void,String> {

    /**
     * Row _id of the document, used to set doc_exported after writing.
     */
    private String docRecordId;
    /**
     * Compared with the stocktaking code to choose the file name prefix.
     */
    private int docTypeCode;
    private String xmlForExport;
    /**
     * When null, no deletion file is written.
     */
    private String xmlForDeletion;
    /**
     * Set in doInBackground; onCancelled checks it for null because cancellation can come before
     * that.
     */
    private LocalBroadcastManager broadcastManager;


    // Konstruktor statyczny, inicjalizuje dane zadania asynchronicznego
    public static ExportDocAsyncTask newInstance(
            String docRecordId, int docTypeCode, String xmlForExport, String xmlForDeletion) {

        ExportDocAsyncTask newInstance = new ExportDocAsyncTask();
        newInstance.docRecordId = docRecordId;
        newInstance.docTypeCode = docTypeCode;
        newInstance.xmlForExport = xmlForExport;
        newInstance.xmlForDeletion = xmlForDeletion;

        return newInstance;
    }


    // Tworzy odpowiadajacy xml do wyeksportowania
    private String getTargetXml(Context context, long millisTime, String xml)
            throws ParserConfigurationException, TransformerException, SAXException, IOException {

        // A null fragment stays null, which doInBackground uses to skip the deletion file; an
        // empty but non-null one is still wrapped and written.
        if (xml == null) {
            return null;
        }

        xml = xml.replace(XmlUtils.groupSeparator, XmlUtils.groupSeparatorReplacement);
        // Header tags match the bulk document export, with ContentDate taken from the caller's
        // millisTime.
        xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                + LibXML.asTag("Documents",
                LibXML.asTag("FileVersion", "1")
                        + LibXML.asTag("System", "MF.CORE")
                        + LibXML.asTag("SourceId", Authorization.getAppUuid(context))
                        + LibXML.asTag("ContentDate", LibJava
                        .getTimeAsString(millisTime,"yyyy-MM-dd'T'HH:mm:ss"))
                        + LibXML.asTag("UserName", DocSettings.getUserLogin(context))
                        + xml);

        DataStreamingSettings.ExportDataFormat formatID
                = DataStreamingSettings.getDataFormatParam(context);

        // Jesli streamingowe transformacje na plikach nie sa dozwolone,
        // to pomija transformacje na plikach wymiany
        String xslFileName = DataStreamingSettings.DataSource
                .targetDocument
                .getXslFileName(formatID);
        if (xslFileName != null) {
            // Formats other than JSON and CSV keep the wrapped XML as it is.
            switch (formatID) {
                case formatJson:
                    xml = AndroidXml.xmlTransformation(
                            context, xslFileName,
                            xml
                                    .replace(Android.lineSeparator()," ")
                                    .replace("&quot;", "'"));
                    break;
                case formatCsv:
                    // Semicolons that do not end one of the five named entities become spaces:
                    // "a;b" gives "a b", while "&amp;" is kept.
                    xml = AndroidXml.xmlTransformation(
                            context, xslFileName,
                            xml
                                    .replace(Android.lineSeparator()," ")
                                    .replaceAll("(?<!&(amp|lt|gt|quot|apos));", " "));
                    break;
            }
        }

        return xml;
    }


    // Zadanie wykonywane w procesie asynchronicznym poza mainthread
    @Override
    protected String doInBackground(Context... params) {

        // Inicjalizacje
        final Context context = params[0];
        String cancelMessage = null;

        try {

            broadcastManager = LocalBroadcastManager.getInstance(context);

            // Blokuje proces w razie braku danych
            if (xmlForExport == null || xmlForExport.isEmpty()) {
                // Thrown for a null or empty export fragment; caught below and reported as
                // CANCELLED with this message.
                throw new Exception(context.getString(R.string.export_nothing_to_export));
            }

            String format = DataStreamingSettings.getDataFormatParam(context).toString().toLowerCase();
            // One timestamp serves both files' names and headers.
            long millisTime = Calendar.getInstance().getTimeInMillis();

            // Przetwarza dane xml do postaci importowalnej
            xmlForExport = getTargetXml(context, millisTime, xmlForExport);
            xmlForDeletion = getTargetXml(context, millisTime, xmlForDeletion);

            // Okresla postac docelowej nazwy eksportowanego pliku
            String fileName = LibAndroid.getExportFileName(
                    context
                    , docTypeCode == Document.DgcsDocType.docTypeStocktaking.getCode()
                            ? "EI"
                            : "ED"
                    , format, millisTime);

            // The export file takes prefix EI for stocktaking documents and ED otherwise, and the
            // deletion file takes ID; all share format and millisTime.
            String deleteFileName = LibAndroid.getExportFileName(context, "ID", format, millisTime);

            // Eksportuje na osobnym urzadzeniu mobilnym lub serwerze FTP
            switch (DataStreaming.getMedium(context)) {
                case DataStreamingSettings.INTERFACE_FTP:
                    DataStreaming.writeXmlToFTP(context.getApplicationContext(), xmlForExport, fileName);
                    if (xmlForDeletion != null) {
                        DataStreaming.writeXmlToFTP(context.getApplicationContext(), xmlForDeletion, deleteFileName);
                    }
                    break;
                case DataStreamingSettings.INTERFACE_HD:
                    DataStreaming.writeXmlToHD(context.getApplicationContext(), xmlForExport, fileName);
                    if (xmlForDeletion != null) {
                        DataStreaming.writeXmlToHD(context.getApplicationContext(), xmlForDeletion, deleteFileName);
                    }
                    break;
            }

            // Dopiero w tej sytuacji mamy pewnosc, ze dane zostaly poprawnie wyeksportowane
            // Oznacza wyeksportowany dokument jako w pelni przetworzony
            ContentValues contentValues = new ContentValues();
            // Reached whenever the writes return without throwing, including when the medium
            // matches neither case and nothing was written.
            contentValues.put("doc_exported", LibJava.getTimeNowAsString());
            context.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI
                    , contentValues, "_id=?"
                            , new String[]{docRecordId});
        }
        catch (Exception e) {
            // The message is returned, and onPostExecute turns it into a CANCELLED broadcast. An
            // exception without a message is named by its class, so it is not taken for success.
            cancelMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString();
            Log.e(ExportDocAsyncTask.class.getName(), cancelMessage);
        }

        return cancelMessage;
    }


    // Uruchamiane po zakonczeniu zadania
    @Override
    protected void onPostExecute(final String message) {

        // The message is attached as an extra in both cases; for DONE it is null.
        super.onPostExecute(message);

        // Komunikuje o zakonczeniu zadania
        broadcastManager.sendBroadcast(new Intent(message == null
                ? DataStreamingSettings.STREAMING_ACTION_DONE
                : DataStreamingSettings.STREAMING_ACTION_CANCELLED)
                .putExtra(DataStreamingSettings.STREAMING_MESSAGE, message));
    }


    // Uruchmiane podczas anulowania dzialania zadania
    @Override
    protected void onCancelled(String message) {
        // Runs instead of onPostExecute after cancel() and sends no message extra. A task cancelled
        // before doInBackground set the manager sends nothing.
        if (broadcastManager != null) {
            broadcastManager.sendBroadcast(new Intent(DataStreamingSettings.STREAMING_ACTION_CANCELLED));
        }
    }
}
