/*
 * Callbacks a store list host implements: selection and preview pass product XML, editing passes a
 * database Cursor.
 */
package pl.com.rennemex.android.mobile.store;

import android.database.Cursor;

public interface OnStoreListAction {

    void onItemSelected(String xml);

    void onPreview(String xml);

    void onNew();

    void onEdit(Cursor cursor);

}
