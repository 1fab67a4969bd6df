/*
 * Small HTTP server. A listening thread accepts connections on a port and starts one handler
 * thread per socket. Each handler parses the request line, the header lines and a body of
 * Content-Length size. It passes these to the ServiceProvider, writes back the bytes of its
 * HttpRespond, then closes the socket. With no provider nothing is written; a null response
 * becomes an empty 400. A request line without exactly three tokens leaves an empty header and
 * body.
 */
package pl.com.rennemex.android.http.socket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import pl.com.rennemex.android.AndroidJava;

public class HttpSocketServerThread extends Thread {
    private final int httpServerPort;
    /**
     * Read by handler threads without synchronization; setting it before start() makes it visible
     * to them.
     */
    private ServiceProvider serviceProvider;

    private class HandleSocketThread extends Thread {
        private Socket socket;

        HandleSocketThread(Socket socket) {
            this.socket = socket;
        }

        /**
         * Estimates how many UTF-8 bytes a char took, so the body loop can stop after
         * Content-Length bytes rather than chars. 'a' counts 1, 'é' 2 and '€' 3. Each half of a
         * surrogate pair counts 2, so a pair counts 4.
         */
        private int byteLength(char c) {
            if (c < 0x80)
                return 1;
            if (c < 0x800 || Character.isSurrogate(c))
                return 2;
            return 3;
        }

        @Override
        public void run() {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                HttpHeaderMain hhm = new HttpHeaderMain();
                ArrayList<HttpHeaderLines> hhl = new ArrayList<HttpHeaderLines>();
                HttpMessage hmg = new HttpMessage(null);
                String initialRequest = in.readLine();
                if (initialRequest != null) {
                    StringTokenizer tokens = new StringTokenizer(initialRequest, " ");
                    // Any other count, such as a URI containing a space, skips header and body
                    // reading.
                    if (tokens.countTokens() == 3) {
                        hhm = new HttpHeaderMain(
                                tokens.nextToken(),     // Method
                                tokens.nextToken(),     // Uri
                                tokens.nextToken());    // Version
                        int leng = 0;
                        String line;
                        while ((line = in.readLine()) != null) {
                            // An empty line ends the headers; any POST/PUT data follows it
                            if (line.equals(""))
                                break;
                            // In the case of a Content Length Header we need the length (so that exactly the same length could be read)
                            if (line.regionMatches(true, 0, Http.HTTP_HD_CONTENT_LENGTH, 0, Http.HTTP_HD_CONTENT_LENGTH.length())) {
                                String nr = line.substring(line.indexOf(':')+1).trim();
                                leng = AndroidJava.asInteger(nr,0);
                            }
                            hhl.add(new HttpHeaderLines(line));
                        }
                        // POST | PUT method?
                        if (leng > 0) {
                            StringBuilder s = new StringBuilder();
                            int read = -1;
                            int bytesRead = 0;
                            // Reads one char at a time; end of stream stops early and leaves a
                            // shorter body.
                            while (bytesRead < leng && (read = in.read()) != -1) {
                                char c = (char) read;
                                s.append(c);
                                bytesRead += byteLength(c);
                            }
                            hmg = new HttpMessage(s.toString());
                        }
                    }
                }
                OutputStream out = socket.getOutputStream();
                if (serviceProvider != null) {
                    HttpRespond respond = serviceProvider.handle(hhm, hhl, hmg);
                    if (respond == null)
                        respond = new HttpRespond.Builder().setEmptyRespond(Http.HTTP_400).build();
                    out.write(respond.toBytes());
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    socket.close(); // and close, just send the output to client, keep-alive is ignored
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    public HttpSocketServerThread(int httpServerPort) {
        this.httpServerPort = httpServerPort;
        serviceProvider = null;
    }

    public void setServiceProvider(ServiceProvider serviceProvider) {
        this.serviceProvider = serviceProvider;
    }

    @Override
    public void run() {
        // With no target Runnable, Thread.run returns at once.
        super.run();
        ServerSocket sSocket = null;
        try {
            sSocket = new ServerSocket(httpServerPort);
            // The flag is checked only between connections, because accept blocks and is not woken
            // by an interrupt.
            while (!isInterrupted()) {
                Socket socket = sSocket.accept();
                // Each connection gets its own thread, so a slow client does not hold up accept.
                new HandleSocketThread(socket).start();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (sSocket != null)
                try {
                    sSocket.close();
                } catch (Exception e) {
                }
        }
    }
}
