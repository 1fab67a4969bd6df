/*
 * Input filter that lets the given character appear at most once in the field.
 */
package pl.com.rennemex.android;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

public class InputFilterSingular implements InputFilter {
    private final char singleton;

    public InputFilterSingular(char singleton) {
        super();
        this.singleton = singleton;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        String insertText = source.subSequence(start, end).toString();
        String rest = TextUtils.concat(dest.subSequence(0, dstart),dest.subSequence (dend, dest.length())).toString();
        // Only the text outside the replaced range is checked, so retyping over the single
        // existing copy passes; "" drops the edit, null keeps it.
        if (insertText.indexOf(singleton) != -1 && rest.indexOf(singleton) != -1) return "";
        return null;
    }
}
