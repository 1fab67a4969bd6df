/*
 * Declares one callback, onItemSelected, which receives a document id and its
 * Document.DgcsDocType.
 */
package pl.com.rennemex.android.mobile.doc;

import pl.com.rennemex.android.mobile.models.Document;

public interface OnDocListAction {

    void onItemSelected(Long id, Document.DgcsDocType docType);

}
