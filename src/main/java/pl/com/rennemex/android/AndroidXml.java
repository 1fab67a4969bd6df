package pl.com.rennemex.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import pl.com.rennemex.java.LibXML;

public final class AndroidXml {

    public static String asTag(String name, String content) {
        return LibXML.asTag(name, content);
    }

    /**
     * Transforms xml with the XSL stylesheet at xslAssetPath in the app's assets and returns the
     * result as text. Empty xml gives "" without reading the stylesheet.
     */
    public static String xmlTransformation(Context context, String xslAssetPath, String xml)
            throws IOException, TransformerException {
        if (xml.isEmpty()) {
            return "";
        }

        try (InputStream xsl = context.getAssets().open(xslAssetPath)) {
            StringWriter result = new StringWriter();
            TransformerFactory.newInstance()
                    .newTransformer(new StreamSource(xsl))
                    .transform(new StreamSource(new StringReader(xml)), new StreamResult(result));
            return result.toString();
        }
    }
}
