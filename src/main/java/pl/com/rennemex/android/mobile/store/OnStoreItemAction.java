/*
 * Callback the edition form uses to hand its host the verified product XML.
 */
package pl.com.rennemex.android.mobile.store;

public interface OnStoreItemAction {

    void onStoreItemSave(String xml);

}
