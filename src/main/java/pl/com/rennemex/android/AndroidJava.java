package pl.com.rennemex.android;

/**
 * Pure Java methods
 *
 */
@SuppressWarnings("unused")
public class AndroidJava {

    /**
     * String conversion to integer
     * @param value string value
     * @param defaultValue defaultValue if value is not correct
     * @return integer value
     */
    public static int asInteger(String value, int defaultValue)
    {
        int result;
        try {
            // Surrounding spaces are trimmed. Null, empty, non-numeric or out-of-range text, e.g.
            // "2147483648", returns defaultValue.
            result = Integer.parseInt(value.trim());
        }
        catch (Exception ex) {
            result = defaultValue;
        }
        return result;
    }
}
