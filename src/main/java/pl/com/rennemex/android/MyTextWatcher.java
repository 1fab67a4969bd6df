/*
 * Text watcher base that ignores the before-change and on-change callbacks and passes only the
 * after-change event to one abstract method, so a subclass has only one method to implement.
 */
package pl.com.rennemex.android;

import android.text.Editable;
import android.text.TextWatcher;

public abstract class MyTextWatcher implements TextWatcher {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    @Override public void afterTextChanged(Editable editable) {
        onAfterTextChanged(editable);
    }
    public abstract void onAfterTextChanged(Editable editable);
}
