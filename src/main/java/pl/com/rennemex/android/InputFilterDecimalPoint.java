/*
 * Input filter that turns every comma typed or pasted into a dot, so either key gives the same
 * separator.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class InputFilterDecimalPoint implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // change , to .
        char[] chars = new char[end - start];
        TextUtils.getChars(source, start, end, chars, 0);
        String replaced = new String(chars).replace(",", ".");

        // Styled input keeps its spans, copied at the same offsets, which still fit because the
        // replacement keeps the length.
        if (source instanceof Spanned) {
            SpannableString sp = new SpannableString(replaced);
            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
            return sp;
        } else {
            return replaced;
        }
    }

}
