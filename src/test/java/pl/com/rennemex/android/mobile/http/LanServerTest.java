/*
 * Tests the dashboard's LAN server and the http.socket client classes by writing raw HTTP over
 * sockets. post sends one form POST and reads the answer until the server closes the connection.
 * While the server is still starting, it retries refused connects for up to ten seconds. Servers
 * are found among all live threads, interrupted, and woken with one connection so their accept
 * loop can end. The @After hook does this after each test so the port is free for the next one.
 */
package pl.com.rennemex.android.mobile.http;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.pm.PackageManager;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import pl.com.rennemex.android.http.socket.HttpRespond;
import pl.com.rennemex.android.http.socket.HttpSocketClientRunnable;
import pl.com.rennemex.android.http.socket.HttpSocketServerThread;
import pl.com.rennemex.android.http.socket.SoapMessage;
import pl.com.rennemex.android.mobile.AppTestBase;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.MainActivity;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;

/** The LAN server on 127.0.0.1:3388, started by the dashboard, and the http.socket client side. */
public class LanServerTest extends AppTestBase {

  /**
   * Frees port 3388 after each test, including a test that failed before it could stop its server.
   */
  @After
  public void stopServers() throws Exception {
    stopLanServer();
  }

  /** Stops each server thread: its accept loop ends on the next connection after an interrupt. */
  public static void stopLanServer() throws Exception {
    // Walks every live thread in the JVM, so servers the app started itself are found without
    // holding a reference to them.
    for (Thread thread : Thread.getAllStackTraces().keySet())
      if (thread instanceof HttpSocketServerThread) {
        thread.interrupt();
        // A throwaway connection wakes accept so the interrupted loop sees its flag. A refused
        // connect means nothing is listening and is ignored.
        try (Socket poke = new Socket("127.0.0.1", 3388)) {
          poke.getOutputStream().write("\r\n".getBytes());
        } catch (IOException notListening) {
          // its socket is closed already
        }
        // Waits at most 5 s for the thread to end, and does not fail if it is still alive.
        thread.join(5000);
      }
  }

  /** Sends a form POST as a browser on the LAN does and returns the whole answer. */
  public static String post(String body) throws Exception {
    // Sends the header under its usual name; the two-argument form lets a test send it in another
    // letter case.
    return post(body, "Content-Length");
  }

  public static String post(String body, String lengthHeader) throws Exception {
    // Connect deadline: 10 s from the first attempt.
    long end = System.currentTimeMillis() + 10000;
    while (true)
      try (Socket socket = new Socket("127.0.0.1", 3388)) {
        // readAllBytes below returns only when the server closes the connection, so reads time out
        // after 30 s instead of hanging the test.
        socket.setSoTimeout(30000);
        // The Content-Length value is the body's char count. This equals its byte count because
        // ISO-8859-1 writes each char as one byte.
        socket.getOutputStream().write(("POST / HTTP/1.1\r\nHost: 127.0.0.1:3388\r\n"
            + "Content-Type: application/x-www-form-urlencoded\r\n" + lengthHeader + ": " + body.length() + "\r\n\r\n" + body).getBytes(ISO_8859_1));
        return new String(socket.getInputStream().readAllBytes(), ISO_8859_1);
      } catch (ConnectException notYetListening) {
        // Only refused connects are retried, every 50 ms. Past the deadline, the last
        // ConnectException is thrown.
        if (System.currentTimeMillis() > end)
          throw notYetListening;
        Thread.sleep(50);
      }
  }

  /**
   * Stores a document with only a type and a customer name, and returns the new row id, which the
   * pages use as the form value.
   */
  private long save(String type, String customer) {
    DocumentClass dc = new DocumentClass(app, null);
    dc.setDhDocumentType(type);
    dc.setCustomerName(customer);
    return Document.insertRecord(app, dc, false);
  }

  /**
   * Reads doc_xml back and asks Document for its identifier, which is the text the test looks for
   * in the server's pages.
   */
  private String ident(long id) {
    android.database.Cursor c = app.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "_id=?", new String[] {Long.toString(id)}, null);
    c.moveToFirst();
    String ident = Document.getDocIdentifier(app, new DocumentClass(app, c.getString(c.getColumnIndex("doc_xml"))));
    c.close();
    return ident;
  }

  @Test
  public void firstStartServesTheDocumentsOnTheLan() throws Exception {
    // The LAN switch and seller name are set before the dashboard starts; the seller name later
    // appears in the PDF.
    prefs().edit().putBoolean(key(R.string.lan_switch_key), true)
        .putString(key(R.string.seller_name_key), "Seller Lan Shop").apply();
    // the first start asks for the permissions; once they are granted the dashboard is recreated
    shadowOf(app).denyPermissions(PERMISSIONS);
    // setup runs the dashboard through create, start and resume while the permissions are still
    // denied.
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(app).grantPermissions(PERMISSIONS);
    int[] granted = new int[PERMISSIONS.length];
    Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
    // Calls the result handler by hand with request code 1 and every permission granted, as the
    // system would after the prompt.
    controller.get().onRequestPermissionsResult(1, PERMISSIONS, granted);
    idle();

    long invoice = save("3", "Alpha & Sons");
    long proforma = save("1998", "Gamma Trade");
    long bill = save("1", "Walk-in");
    long stock = save("500", "");
    // Only the third document gets an export stamp. It therefore appears only under doc.status=1,
    // while the others appear in the default list.
    ContentValues exported = new ContentValues();
    exported.put("doc_exported", "2099-01-02 10:00:00");
    app.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI, exported, "_id=?", new String[] {Long.toString(bill)});

    String welcome = post("");
    assertTrue(welcome, welcome.startsWith("HTTP/1.1 200 OK") && welcome.contains("Content-Type: text/html"));
    assertTrue(welcome.contains("name=\"welcome\"") && !welcome.contains("lci."));

    // the welcome form lists what is not exported yet
    String notExported = post("welcome=1");
    // The '&' in the customer name comes back HTML-escaped as &amp;.
    assertTrue(notExported.contains("Alpha &amp; Sons") && notExported.contains("Gamma Trade"));
    // header names are case-insensitive
    assertTrue(post("welcome=1", "content-length").contains("Alpha &amp; Sons"));
    // Each document that has not been exported is offered with its row id as a form value, and the
    // stamped document is absent.
    assertTrue(notExported.contains("value=\"" + invoice + "\"") && !notExported.contains(ident(bill)));
    // a stocktaking has no PDF form
    assertTrue(notExported.contains(ident(stock)) && !notExported.contains("name=\"pdf.view\" value=\"" + stock + "\""));
    // doc.status=1 selects only exported documents, listed with their stamp; doc.status=0 selects
    // all documents.
    String onlyExported = post("doc.status=1");
    assertTrue(onlyExported.contains(ident(bill)) && onlyExported.contains("2099-01-02"));
    assertFalse(onlyExported.contains(ident(invoice)) || onlyExported.contains(ident(stock)));
    String all = post("doc.status=0");
    assertTrue(all.contains(ident(bill)) && all.contains(ident(invoice)) && all.contains(ident(stock)));
    // a status the form never sends falls back to the documents not exported yet
    assertEquals(notExported.replaceAll("\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}", ""),
        post("doc.status=x").replaceAll("\\d{4}\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d\\d\\.\\d{3}", ""));

    // xml.view sends one document as an XML attachment under the file name the form gives. An
    // unknown id gets an answer with no Document element.
    String xml = post("xml.view=" + invoice + "&file=ED_lan.xml");
    assertTrue(xml, xml.contains("Content-Type: text/xml") && xml.contains("Content-Disposition: attachment; filename=ED_lan.xml"));
    assertTrue(xml.contains("<Documents>") && xml.contains("Alpha &amp; Sons") && !xml.contains("Gamma Trade"));
    assertFalse(post("xml.view=9999&file=none.xml").contains("<Document>"));

    // pdf.view answers with the PDF bytes after the headers. The text from %PDF on is turned back
    // into bytes with the same ISO-8859-1 charset the answer was read in, so every byte comes back
    // as sent.
    String pdf = post("pdf.view=" + proforma);
    assertTrue(pdf.contains("Content-Type: application/pdf") && pdf.contains("filename=dgcs.mobile." + proforma + ".pdf"));
    byte[] file = pdf.substring(pdf.indexOf("%PDF")).getBytes(ISO_8859_1);
    String text = new PdfTextExtractor(new PdfReader(file)).getTextFromPage(1);
    assertTrue(text, text.contains("Gamma Trade") && text.contains("Seller Lan Shop"));
    // The document the test treats as a stocktaking gets no PDF.
    assertFalse(post("pdf.view=" + stock).contains("%PDF"));
  }

  @Test
  public void clientRunnableAndSoapMessageTalkToTheServer() throws Exception {
    // the library's own server, answering a SOAP request with the request's body in a SOAP answer
    HttpSocketServerThread server = new HttpSocketServerThread(3388);
    // Wraps the request's SOAP body in a new envelope whose service element is Answer, so the
    // reply echoes the request inside an Answer element.
    server.setServiceProvider((header, lines, message) -> new HttpRespond("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\n\r\n"
        + new SoapMessage.Builder("urn:lan").setService("Answer").setBody(SoapMessage.getBody(message.getContent())).build()));
    server.start();
    // This empty POST returns only once the server accepts connections, thanks to post's connect
    // retry.
    post("");

    // The request is built with service Order, so its SOAP body is an Order element around the
    // given XML. No exception text means the call succeeded.
    String[] got = call("http://127.0.0.1:3388/", new SoapMessage.Builder("urn:shop").setService("Order").setBody("<Id>3</Id><Item><Code>12</Code></Item>").build());
    assertNull(got[1]);
    assertEquals("<Answer><Order><Id>3</Id><Item><Code>12</Code></Item></Order></Answer>", SoapMessage.getBody(got[0]));
    // an answer laid out on lines
    assertEquals("<Order><Item>12</Item></Order>", SoapMessage.getBody("<soap:Envelope xmlns:soap='urn:s'>\n <soap:Body>\n  <Order>\n"
        + "   <Item>12</Item>\n  </Order>\n </soap:Body>\n</soap:Envelope>"));
    // A message built with no namespace and no body yields an empty body, and text with no
    // envelope yields null.
    assertEquals("", SoapMessage.getBody(new SoapMessage.Builder(null).build()));
    assertNull(SoapMessage.getBody("no envelope <"));

    // With the server stopped, the client reports the refused connection through consumeException
    // and never calls consumeResponse.
    stopLanServer();
    got = call("http://127.0.0.1:3388/", "x");
    assertNull(got[0]);
    assertTrue(got[1], got[1].contains("refused"));
  }

  /**
   * Runs the client on the calling thread and collects its outcome: slot 0 holds the response and
   * slot 1 the exception text. Whichever slot is not set stays null.
   */
  private static String[] call(String url, String request) {
    String[] got = new String[2];
    new HttpSocketClientRunnable(url) {
      @Override public String setupRequest(HttpURLConnection conn) { return request; }
      @Override public void consumeResponse(String response) { got[0] = response; }
      @Override public void consumeException(String exception) { got[1] = exception; }
    }.run();
    return got;
  }
}
