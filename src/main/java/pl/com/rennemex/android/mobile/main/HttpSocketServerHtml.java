/*
 * Serves a small HTML site on port 3388 from the device. Each request's message content is matched
 * by substring against "welcome", "doc.status", "xml.view" and "pdf.view" in independent checks,
 * so a later match overrides the page and header set by an earlier one. Pages are built from asset
 * templates whose lci.* placeholders are filled in. Document rows come from the content provider's
 * document table. "xml.view" returns one document in an XML envelope, and "pdf.view" renders one
 * PDF to a single shared file on external storage and sends its bytes. Every response carries
 * status 200 OK.
 */
package pl.com.rennemex.android.mobile.main;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.http.socket.HttpHeaderLines;
import pl.com.rennemex.android.http.socket.HttpHeaderMain;
import pl.com.rennemex.android.http.socket.HttpMessage;
import pl.com.rennemex.android.http.socket.HttpRespond;
import pl.com.rennemex.android.http.socket.HttpSocketServerThread;
import pl.com.rennemex.android.http.socket.ServiceProvider;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFBillOfSale;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFProforma;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFVatInvoice;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

public class HttpSocketServerHtml extends HttpSocketServerThread implements ServiceProvider {
  final Context context;

  public static String getAddress(final Context context) {
    final String ip = Android.getIpAddress();
    return ip == null ? context.getString(R.string.www_unavailable) : "http://" + ip + ":" + Integer.toString(PORT_NUMBER);
  }

  public HttpSocketServerHtml(final Context context) {
    super(PORT_NUMBER);
    // The base server thread calls handle on this provider for each request it receives.
    setServiceProvider(this);
    this.context = context;
  }

  private String readAssetTextFile(final String fileName) {
    final String textFile = Android.readAssetTextFile(context, fileName);
    final String ip = Android.getIpAddress();
    final String port = Integer.toString(PORT_NUMBER);
    // A missing asset gives an empty string. The lci.ip placeholder falls back to the loopback
    // address when the device has none, so links in the page still point at this port.
    return textFile == null ? "" : textFile.replace("lci.ip", ip == null ? "127.0.0.1" : ip).replace("lci.port", port);
  }

  @Override
  public HttpRespond handle(final HttpHeaderMain httpHeaderMain, final ArrayList<HttpHeaderLines> httpHeaderLines, final HttpMessage httpMessage) {
    // The query is the request's message content, not a URL path, and a missing message is treated
    // like an empty query.
    final String httpQuery = httpMessage == null ? null : httpMessage.getContent();
    // This is the fallback page, with the logo but lci.body left unfilled; it is sent when the
    // query matches none of the checks below.
    String pages = readAssetTextFile("http/template.html").replace("lci.logo", readAssetTextFile("http/logo.txt"));
    String httpRespondHeader = null;
    byte[] httpRespondBytes = null;

    if (httpQuery == null || httpQuery.isEmpty()) {
      pages = readAssetTextFile("http/template.html").replace("lci.logo", readAssetTextFile("http/logo.txt")).replace("lci.body", readAssetTextFile("http/form.welcome.txt"));
      httpRespondHeader = "Content-Type: text/html";
    }
    if (httpQuery != null && (httpQuery.contains("welcome") || httpQuery.contains("doc.status"))) {
      // The number after the first '=' picks the list: for example "doc.status=1" gives 1
      // (exported documents). A value that does not parse, or a plain "welcome", uses 2 (not yet
      // exported since the last change).
      pages = pages.replace("lci.body", getDocumentTable(httpQuery.contains("doc.status") ? LibJava.asInteger(httpQuery.substring(httpQuery.indexOf("=") + 1), 2) : 2));
      httpRespondHeader = "Content-Type: text/html";
    }
    if (httpQuery != null && (httpQuery.contains("xml.view"))) {
      // The query must carry at least two '&'-separated parameters: the record id first and the
      // download file name second.
      final String[] params = httpQuery.split("&");
      // The id is parsed back to a long, so text that is not a number becomes -1. No row matches
      // -1, and the envelope then holds no document.
      final String docClassID = Long.toString(LibJava.asLong(params[0].substring(params[0].indexOf("=") + 1), -1));
      // CR and LF are removed so that the file name cannot end the Content-Disposition header line
      // early.
      final String fileName = params[1].substring(params[1].indexOf("=") + 1).replaceAll("[\\r\\n]", "");
      pages = getDocumentXML(docClassID);
      httpRespondHeader = "Content-Type: text/xml" + Android.lineSeparator() +
          "Content-Disposition: attachment; filename=" + fileName;
    }
    if (httpQuery != null && (httpQuery.contains("pdf.view"))) {
      final long docClassID = LibJava.asLong(httpQuery.substring(httpQuery.indexOf("=") + 1), -1);
      // This writes the PDF to the shared file first. When nothing is written (a stocktaking, an
      // unknown id or a failed render), opening the file throws. The stack trace is printed and
      // the reply falls back to the page and header already chosen, with no bytes.
      createDocumentPdf(Long.toString(docClassID));
      try {
        final File file = new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf");
        final FileInputStream fileInputStream = new FileInputStream(file);
        httpRespondBytes = new byte[(int)file.length()];
        try {
          fileInputStream.read(httpRespondBytes);
        } finally {
          fileInputStream.close();
        }
        // The download name swaps "pdf" in the base name for the id: id 42 gives "dgcs.mobile.42"
        // + ".pdf" = "dgcs.mobile.42.pdf".
        httpRespondHeader = "Content-Type: application/pdf" + Android.lineSeparator() +
            "Content-Length: " + file.length() + Android.lineSeparator() +
            "Content-Disposition: attachment; filename=" + "dgcs.mobile.pdf".replace("pdf", Long.toString(docClassID)) + ".pdf";
        // the body is sent only as raw bytes
        pages = null;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    final HttpRespond httpRespond = new HttpRespond();
    // The text holds the status line, any header lines, then a blank line ending the headers, then
    // the body text. Raw bytes are set separately and stay null except for a PDF.
    httpRespond.setText("HTTP/1.1 200 OK" + Android.lineSeparator() +
        (httpRespondHeader == null ? "" : httpRespondHeader + Android.lineSeparator()) + Android.lineSeparator() +
        (pages == null ? "" : pages));
    httpRespond.setBytes(httpRespondBytes);

    return httpRespond;
  }

  private void createDocumentPdf(final String recordID) {
    final String fileName = Environment.getExternalStorageDirectory() + File.separator + "dgcs.mobile.pdf";
    // a stocktaking writes no PDF: an earlier request's file must not be served for it
    new File(fileName).delete();
    // Looks up the single document row by its _id and renders it according to the document type
    // parsed from its stored doc_xml.
    final Cursor cursorDocument = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "_id=?", new String[]{recordID}, null);

    if (cursorDocument != null) {
      if (cursorDocument.moveToFirst()) {
        final DocumentClass clientDocument = new DocumentClass(context, cursorDocument.getString(cursorDocument.getColumnIndex("doc_xml")));
        // This starts true so that a stocktaking, which writes nothing, does not trigger the
        // delete below. The file was already removed at the start of this method.
        boolean written = true;
        switch (Document.DgcsDocType.getDocType(clientDocument.getDhDocumentType())) {
          case docTypeVatInvoice:
            written = new DocumentPDFVatInvoice(context, clientDocument).createPdf(fileName);
            break;
          case docTypeProforma:
            written = new DocumentPDFProforma(context, clientDocument).createPdf(fileName);
            break;
          case docTypeBillOfSale:
            written = new DocumentPDFBillOfSale(context, clientDocument).createPdf(fileName);
            break;
          case docTypeStocktaking:
            break;
        }
        // a PDF that was not written whole is deleted, so that it is not served
        if (!written)
          new File(fileName).delete();
      }
      cursorDocument.close();
    }
  }

  /**
   * Always returns an envelope: a Documents tag with System "MF.CORE" and FileVersion "1", holding
   * the document's XML when the row is found and nothing otherwise.
   */
  private String getDocumentXML(final String recordID) {
    final StringBuilder documentXml = new StringBuilder();
    final Cursor cursorDocument = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "_id=?", new String[]{recordID}, null);

    if (cursorDocument != null) {
      if (cursorDocument.moveToFirst()) {
        final DocumentClass clientDocument = new DocumentClass(context, cursorDocument.getString(cursorDocument.getColumnIndex("doc_xml")));
        // The row's _id is copied into the document so that the exported XML carries the database
        // record id.
        clientDocument.setDhRecordID(cursorDocument.getString(cursorDocument.getColumnIndex("_id")));
        documentXml.append(Document.toXml(context, clientDocument, true));
      }
      cursorDocument.close();
    }

    final StringBuilder xml = new StringBuilder();
    xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    xml.append(LibXML.asTag("Documents", LibXML.asTag("System", "MF.CORE") +
        LibXML.asTag("FileVersion", "1") +
        documentXml.toString()));

    return xml.toString();
  }

  @SuppressWarnings("StringConcatenationInLoop")
  private String getDocumentTable(final int selection) {
    final String formPdfView = readAssetTextFile("http/form.pdf.view.txt");
    final String formXmlView = readAssetTextFile("http/form.xml.view.txt");
    String formDocStatus = readAssetTextFile("http/form.doc.status.txt");
    // Exactly one of the placeholders lci.0, lci.1 and lci.2 becomes "checked" and the other two
    // are cleared. lci.0 stands for "all".
    switch (selection) {
      case 1:
        formDocStatus = formDocStatus.replace("lci.0", "").replace("lci.1", "checked").replace("lci.2", "");
        break;
      case 2:
        formDocStatus = formDocStatus.replace("lci.0", "").replace("lci.1", "").replace("lci.2", "checked");
        break;
      default:
        formDocStatus = formDocStatus.replace("lci.0", "checked").replace("lci.1", "").replace("lci.2", "");
    }

    String html = "<table>";
    html += "<caption><h1>Lista dokument\u00f3w</h1></caption>";
    html += "<thead><tr><td colspan=\"6\">" + formDocStatus +  "</td></tr></thead>";
    html += "<tr>";
    html +=  "<th align=\"right\">LP</th><th>Klient</th><th align=\"right\">Kwota brutto</th><th>Dokument (PDF)</th><th>Dokument (DOC_XML)</th><th  align=\"center\">Data</th>";
    html += "</tr>";

    String whereStatement = "";
    switch (selection) {
      case 1:
        // A document counts as exported only when its export time is later than its last change.
        // Selection 2 is the exact complement of this and includes documents that were never
        // exported.
        whereStatement = "(doc_exported is not null) and (doc_exported > doc_modified)";
        break;
      case 2:
        whereStatement = "(doc_exported is null) or (doc_exported <= doc_modified)";
        break;
    }

    // Rows are ordered with the most recently modified first. For any selection other than 1 or 2,
    // an empty where clause is passed.
    final Cursor cursorDocument = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, whereStatement, null, "doc_modified desc");
    if (cursorDocument != null) {
      // On an empty cursor, moveToFirst leaves the cursor after the last row, so the loop below
      // does not run and the table has only its headings.
      cursorDocument.moveToFirst();
      while (!cursorDocument.isAfterLast()) {
        final DocumentClass clientDocument = new DocumentClass(context, cursorDocument.getString(cursorDocument.getColumnIndex("doc_xml")));
        final String recordID = cursorDocument.getString(cursorDocument.getColumnIndex("_id"));
        final String exported = cursorDocument.getString(cursorDocument.getColumnIndex("doc_exported")) == null ? "" : cursorDocument.getString(cursorDocument.getColumnIndex("doc_exported"));
        String totalToPayGross = String.format("%s", LibJava.asNumber(clientDocument.getTotalToPayGross()));
        String customerName = clientDocument.getCustomerName();
        // The PDF link template gets the record id for its query and the document identifier as
        // its visible text.
        String viewFormat = formPdfView.replace("doc_id", recordID).replace("doc_ref", Document.getDocIdentifier(context, clientDocument));

        // A bill of sale shows no customer name. A stocktaking shows its identifier as plain text
        // instead of a PDF link, because createDocumentPdf writes no file for it, and it shows no
        // amount.
        switch (Document.DgcsDocType.getDocType(clientDocument.getDhDocumentType())) {
          case docTypeBillOfSale:
            customerName = "";
            break;
          case docTypeStocktaking:
            viewFormat = Document.getDocIdentifier(context, clientDocument);
            totalToPayGross = "";
            customerName = "";
            break;
        }

        html += "<tr>";
        html += "<td align=\"right\">";
        // The LP column is the cursor position counted from 1.
        html += cursorDocument.getPosition() + 1;
        html += "</td>";
        html += "<td>";
        html += customerName == null ? null : TextUtils.htmlEncode(customerName);
        html += "</td>";
        html += "<td align=\"right\">";
        html += totalToPayGross;
        html += "</td>";
        html += "<td>";
        html += viewFormat;
        html += "</td>";
        html += "<td>";
        // The XML link carries the record id and an export file name made with the "ED" prefix.
        html += formXmlView.replace("xml_id", recordID).replaceAll("xml_file", LibAndroid.getExportFileName(context, "ED"));
        html += "</td>";
        html += "<td align=\"center\">";
        // Only the first ten characters of doc_exported are shown; a value shorter than ten
        // characters, or a missing one, leaves the cell empty.
        html += exported.length() > 9 ? exported.substring(0, 10) : "";
        html += "</td>";
        html += "</tr>";

        cursorDocument.moveToNext();
      }
      cursorDocument.close();
    }
    html += "</table>";

    return html;
  }

  /**
   * The same port is used by the listening socket, by getAddress and by the lci.port placeholder.
   */
  private static final int PORT_NUMBER = 3388;
}
