/*
 * Builds and reads SOAP 1.2 envelopes as strings. Builder wraps a service element holding the
 * given body in Envelope and Body, and can add a default namespace to that element. getBody
 * pull-parses a response and returns what the Body holds. That is its text when the Body has only
 * text, or else its child elements rebuilt with AndroidXml.asTag. It returns null when there is no
 * Body or the parse fails.
 */
package pl.com.rennemex.android.http.socket;

import java.io.StringReader;
import java.util.ArrayDeque;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.AndroidXml;

public final class SoapMessage {

    public static class Builder {
        private String body;
        private String service;
        private String domain;

        /**
         * A null or empty domain means no namespace; any other value is stored as a ready-made
         * attribute string.
         */
        public Builder(String domain) {
            if (domain == null || domain.isEmpty())
                this.domain = null;
            else
                this.domain = "xmlns='" + domain + "'";
        }

        public String build() {
            String xml = "<?xml version='1.0' encoding='utf-8'?>";
            xml += "<soap:Envelope xmlns:soap='http://www.w3.org/2003/05/soap-envelope'>";
            // Without a service the Body is empty and body is ignored.
            xml += service != null ? "<soap:Body>" + AndroidXml.asTag(service, body) + "</soap:Body>" : "<soap:Body />";
            xml += "</soap:Envelope>";
            if (service != null && domain != null)
                xml = xml.replace("<" + service, "<" + service + " " + domain);
            return xml;
        }

        public Builder setService(String service) {
            this.service = service;
            return this;
        }

        public Builder setBody(String body) {
            this.body = body;
            return this;
        }

    }

    public static String getBody(String data) {
        StringBuilder sb = new StringBuilder();
        XmlPullParser parser = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // Namespace awareness makes getName return the local name, so "Body" matches whatever
            // prefix the envelope uses.
            factory.setNamespaceAware(true);
            parser = factory.newPullParser();
            parser.setInput(new StringReader(data));
            int type = parser.getEventType();
            String result = null;
            ArrayDeque<Integer> starts = new ArrayDeque<Integer>(); // where each open element's content begins
            while (type != XmlPullParser.END_DOCUMENT) // Find end of document
                switch (type) {
                    case XmlPullParser.START_TAG:
                        if (parser.getName().trim().equals("Body"))
                            sb = new StringBuilder(); // clean body
                        starts.push(sb.length());
                        type = parser.next();
                        break;
                    case XmlPullParser.TEXT:
                        if (!parser.isWhitespace()) // layout between elements is no content
                            result = parser.getText().trim();
                        type = parser.next();
                        break;
                    case XmlPullParser.END_TAG:
                        String name = parser.getName().trim();
                        // For <Body><r><a>1</a></r></Body>, closing a appends a's tag holding "1"
                        // at a's pushed offset. Closing r finds result null, cuts the output of
                        // r's children off sb, and appends it wrapped in r's tag.
                        int start = starts.pop();
                        if (!"Body".equals(name))
                            if (result == null) {
                                String content = sb.substring(start);
                                sb.setLength(start);
                                sb.append(AndroidXml.asTag(name, content.isEmpty() ? null : content));
                            } else {
                                sb.append(AndroidXml.asTag(name, result));
                                result = null;
                            }
                        else {
                            // A Body with only text returns that text; otherwise it returns the
                            // rebuilt child markup. The Envelope end tag is never reached.
                            if (result == null)
                                result = sb.toString();
                            // end of Body: done
                            return result;
                        }
                        type = parser.next();
                        break;
                    default:
                        type = parser.next();
                }
            // The document ended without a Body element.
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (parser != null)
                    parser.setInput(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached only after a parse error.
        return null;
    }


}
