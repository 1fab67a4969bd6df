/*
 * Wraps a request body, storing null as empty, and reads form-style key=value pairs split on '&'.
 */
package pl.com.rennemex.android.http.socket;

import androidx.annotation.NonNull;

public class HttpMessage {
    private String content;

    public HttpMessage(String content) {
        this.content = content == null ? "" : content;
    }

    public String getContent() {
        return content;
    }

    public String getValue(String key) {
        String[] tokens = getContent().split("&");
        String value = null;
        for (String token : tokens)
            if (token.startsWith(key)) {
                int idx = token.indexOf("=");
                value = token.substring(idx + 1);
            }
        return value;
    }

    @NonNull
    @Override
    public String toString() {
        return getContent();
    }

}
