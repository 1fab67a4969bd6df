package pl.com.rennemex.java;

/**
 * Builds the exchanged XML by hand: elements and escaped element text.
 */
public final class LibXML {

    /**
     * Wraps content, which is already XML, in an element: "<name>content</name>". Null content
     * gives the empty element "<name/>".
     */
    public static String asTag(String name, String content) {
        if (content == null) {
            return "<" + name + "/>";
        }

        return "<" + name + ">" + content + "</" + name + ">";
    }

    /**
     * Escapes text for use as element content: &amp;, &lt;, &gt; and &quot;. Null gives "".
     */
    public static String textToXML(String text) {
        if (text == null) {
            return "";
        }

        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
