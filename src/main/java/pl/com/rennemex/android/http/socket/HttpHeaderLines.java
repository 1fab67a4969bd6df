/*
 * Holds one raw request header line, storing null as empty. toString appends the line separator,
 * so joined lines rebuild a header block.
 */
package pl.com.rennemex.android.http.socket;

import androidx.annotation.NonNull;

import pl.com.rennemex.android.Android;

public class HttpHeaderLines {
    public final String header;

    public HttpHeaderLines(String header) {
        this.header = header == null ? "" : header;
    }

    public String getHeader() {
        return header;
    }

    @NonNull
    @Override
    public String toString() {
        return getHeader() + Android.lineSeparator();
    }
}
