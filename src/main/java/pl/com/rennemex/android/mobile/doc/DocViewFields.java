/*
 * Holds a fixed table of fifteen integer constants in one public static array; this class declares
 * nothing else.
 */
package pl.com.rennemex.android.mobile.doc;

public final class DocViewFields {
    public static int fieldId[] = {
            2131296478,
            2131296477,
            2131296481,
            2131296482,
            2131296476,
            2131296479,
            2131296474,
            2131296470,
            2131296473,
            2131296466,
            2131296467,
            2131296471,
            2131296468,
            2131296472,
            2131296469
    };

}
