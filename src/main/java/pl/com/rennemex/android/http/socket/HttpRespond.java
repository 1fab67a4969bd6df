/*
 * Raw HTTP response content, held as text, bytes or both. toBytes joins them, text first, into the
 * exact bytes sent on the socket. The Builder fills the text with a whole response: status line,
 * an optional Content-Type header, a blank line and a JSON body. No Content-Length is written; the
 * server thread closes the socket after sending, which marks the end of the body.
 */
package pl.com.rennemex.android.http.socket;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

import pl.com.rennemex.android.Android;

public class HttpRespond {
    private String text;
    private byte[] bytes;

    public HttpRespond() {
        text = null;
        bytes = null;
    }

    public HttpRespond(String text) {
        this.text = text;
        this.bytes = null;
    }

    public HttpRespond(byte[] bytes) {
        this.text = null;
        this.bytes = bytes;
    }

    /**
     * Either part that is null or empty is skipped, so with both absent the result is an empty
     * array. Text is encoded with the default charset.
     */
    synchronized public byte[] toBytes() {
        byte[] result = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (text != null && !text.isEmpty())
                out.write(text.getBytes());
            if (bytes != null && bytes.length > 0)
                out.write(bytes);
            result = out.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    @NonNull
    @Override
    public String toString() {
        // Decodes with the default charset. The leading separator starts the response on a new
        // line when it follows other text.
        return Android.lineSeparator() + new String(toBytes());
    }

    public static final class Builder {
        /**
         * Every setter replaces the whole text, so only the last call counts, and build returns
         * this same instance each time.
         */
        private HttpRespond respond = new HttpRespond();

        public HttpRespond build() {
            return respond;
        }

        public Builder setRespond(JSONObject respond) {
            this.respond.setText(
                    Http.HTTP_200 + NL +
                            Http.HTTP_HD_CONTENT_TYPE + ": " + "text/json" + NL + NL +
                            respond.toString() + NL);
            return this;
        }

        /**
         * A status with no headers and no body: HTTP_400 gives its status line followed by two
         * separators, the second being the blank line.
         */
        public Builder setEmptyRespond(String status) {
            this.respond.setText(
                    status + NL + NL);
            return this;
        }

        public Builder setErrorRespond(JSONObject respond) {
            this.respond.setText(
                    Http.HTTP_500 + NL +
                            Http.HTTP_HD_CONTENT_TYPE + ": " + "text/json" + NL + NL +
                            respond.toString() + NL);
            return this;
        }

        private static final String NL = Android.lineSeparator();
    }
}
