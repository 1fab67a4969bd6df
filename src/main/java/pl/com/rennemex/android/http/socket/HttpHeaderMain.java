/*
 * Parsed HTTP request line. Each part is trimmed and null becomes empty. The method is also
 * upper-cased, so "get" matches HTTP_METHOD_GET. The no-argument form stands for a request whose
 * first line was not parsed. toString gives a readable dump, not wire format.
 */
package pl.com.rennemex.android.http.socket;

import androidx.annotation.NonNull;

import pl.com.rennemex.android.Android;

public class HttpHeaderMain {
    private final String method;
    private final String uri;
    private final String version;

    public HttpHeaderMain() {
        this(null, null, null);
    }

    public HttpHeaderMain(String method, String uri, String version) {
        this.method = method == null ? "" : method.toUpperCase().trim();
        this.uri = uri == null ? "" : uri.trim();
        this.version = version == null ? "" : version.trim();
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public String getVersion() {
        return version;
    }

    @NonNull
    @Override
    public String toString() {
        return "Method: " + getMethod() + Android.lineSeparator()
                + "uri: " + getUri() + Android.lineSeparator()
                + "version: " + getVersion();
    }
}
