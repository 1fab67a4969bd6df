/*
 * Shared constants for the socket HTTP code: full status lines ready to be the first line of a
 * response, method names and header names. The line separator comes from Android.lineSeparator(),
 * so responses end their lines with whatever that returns, which need not be CRLF.
 */
package pl.com.rennemex.android.http.socket;

import pl.com.rennemex.android.Android;

public interface Http {
    /* HTTP */
    String HTTP_102 = "HTTP/1.1 102 Processing";
    // Sukces, 2xx
    String HTTP_200 = "HTTP/1.1 200 OK";
    String HTTP_204 = "HTTP/1.1 204 No content";
    // Błędy, 4xx
    String HTTP_400 = "HTTP/1.1 400 Bad Request";
    String HTTP_403 = "HTTP/1.1 403 Forbidden";
    String HTTP_404 = "HTTP/1.1 404 Not Found";
    // Błędy, 5xx
    String HTTP_500 = "HTTP/1.1 500 Internal Server Error"; // Błąd wewnętrzny serwera
    String HTTP_501 = "HTTP/1.1 501 Not Implemented";

    String HTTP_METHOD_CONNECT = "CONNECT";
    String HTTP_METHOD_DELETE = "DELETE";
    String HTTP_METHOD_GET = "GET";
    String HTTP_METHOD_HEAD = "HEAD";
    String HTTP_METHOD_OPTION = "OPTIONS";
    String HTTP_METHOD_POST = "POST";
    String HTTP_METHOD_PUT = "PUT";
    String HTTP_METHOD_TRACE = "TRACE";
    /**
     * Same value HttpHeaderMain holds for its method when no request line was parsed.
     */
    String HTTP_METHOD_VOID = "";
    String HTTP_HD_KEEP_ALIVE = "http.keepAlive";
    String HTTP_HD_CONTENT_DISPOSITION = "Content-Disposition";
    String HTTP_HD_CONTENT_LENGTH = "Content-Length";
    String HTTP_HD_CONTENT_TYPE = "Content-Type";

    String NL = Android.lineSeparator();
    /**
     * Encoded with the platform default charset.
     */
    byte[] newLine = NL.getBytes();
}
