/*
 * Android input filter that limits how many characters may come before the decimal separator,
 * treating comma and dot as the same separator. It builds the text the edit would produce and
 * rejects the edit by returning an empty string, or keeps it as typed by returning null.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class InputFilterBeforeDecimalPoint implements InputFilter {
    final char comma = ',';
    final char dot = '.';
    private int digits;

    public InputFilterBeforeDecimalPoint(int digits) {
        this.digits = digits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String insertText = source.subSequence(start, end).toString().replace(comma, dot);
        String rest = TextUtils.concat(dest.subSequence(0, dstart),dest.subSequence (dend, dest.length())).toString().replace(comma, dot);
        // A second separator is refused: inserting "," into "1.5" leaves a rest that already holds
        // '.', so the edit is dropped.
        if (insertText.indexOf(dot) != -1 && rest.indexOf(dot) != -1) return "";
        String copy = (dest.subSequence(0, dstart) + insertText +  dest.subSequence (dend, dest.length())).replace(comma, dot);
        int decimalSeparator = copy.indexOf(dot);
        // With no separator the whole length counts: with digits 3, "1234" gives 4 > 3 and is
        // rejected.
        if (decimalSeparator == -1) decimalSeparator = copy.length();
        if (decimalSeparator > digits) return "";
        return null;
    }
}
