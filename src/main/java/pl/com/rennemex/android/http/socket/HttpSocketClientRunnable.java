/*
 * Runnable that makes one request through HttpURLConnection to a fixed URL and hands the outcome
 * to a subclass. The subclass sets up the connection and may return a body from setupRequest. It
 * then receives the response text in consumeResponse or an error text in consumeException.
 * Connection, write and read failures all arrive as error texts through consumeException.
 */
package pl.com.rennemex.android.http.socket;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

abstract public class HttpSocketClientRunnable implements Runnable {
    private URL url = null;

    /**
     * A malformed address leaves url null, and run then does nothing, calling neither consumer.
     */
    public HttpSocketClientRunnable(String address) {
        try {
            this.url = new URL(address);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lines are joined without separators, so a multi-line body comes back as one line. A read
     * failure returns an empty string.
     */
    private String getInput(InputStream in) {
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null)
                sb.append(line);
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void run() {
        if (url != null)
            try {
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                try {
                    conn.setConnectTimeout(10000);
                    String req = setupRequest(conn);
                    conn.setDoInput(true);
                    // Output is enabled only when there is a body, so a null or empty return sends
                    // none.
                    if (req != null && !req.isEmpty()) {
                        conn.setDoOutput(true);
                        OutputStream out = conn.getOutputStream();
                        out.write(req.getBytes());
                        out.flush();
                    }
                    // Completes the request before the streams are chosen. For an error status the
                    // error stream is non-null, and its body goes to consumeException instead of
                    // consumeResponse.
                    conn.getResponseCode();
                    if (conn.getErrorStream() != null)
                        consumeException(getInput(conn.getErrorStream()));
                    else
                        consumeResponse(getInput(conn.getInputStream()));
                } catch (Exception ex) {
                    consumeException(ex.getLocalizedMessage());
                }
                conn.disconnect();
            } catch (Exception e) {
                consumeException(e.getLocalizedMessage());
            }
    }

    @NonNull
    @Override
    public String toString() {
        return url == null ? "" : url.toString();
    }

    public abstract String setupRequest(HttpURLConnection conn);

    public abstract void consumeResponse(String response);

    public abstract void consumeException(String exception);
}
