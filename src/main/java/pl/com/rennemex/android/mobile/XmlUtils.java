package pl.com.rennemex.android.mobile;

import pl.com.rennemex.java.LibXML;

/**
 * XML helpers of the exchange models; the work is done by LibXML.
 */
public final class XmlUtils {
	/**
	 * The grouping separator that locale number formatting (LibJava.asNumber) puts into stored
	 * values under Polish settings: a no-break space, as in "1 234,50".
	 */
	public	static	final	String	groupSeparator				= "\u00A0";
	/**
	 * Exported numbers carry no grouping, so "1 234,50" is written as "1234,50".
	 */
	public	static	final	String	groupSeparatorReplacement	= "";

	public static String asTag(String name, String content) {
		return LibXML.asTag(name, content);
	}

	public static String textToXML(String text) {
		return LibXML.textToXML(text);
	}
}
