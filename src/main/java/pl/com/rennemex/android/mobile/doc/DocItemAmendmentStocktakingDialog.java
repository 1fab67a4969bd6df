package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnDialogOk;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

/**
 *   Special case of dialog for editing asked number of a product.
 */

public class DocItemAmendmentStocktakingDialog extends DialogFragment {

    /**
     * Must be set before the dialog is created, because onCreateDialog reads it straight away and
     * the save step changes its quantity.
     */
    private DocumentItemClass item;      // item (selected by user, operation will be on it)
    private OnDialogOk onDialogOk = null;      // method called on dialog return
    private EditText itemUnitsView;
    private Context context = null;
    /**
     * -1 means no row yet. A negative value makes the save insert a new row, and any other value
     * updates the row with this _id.
     */
    private long itemRecordId = -1;
    private long docRecordId = -1;
    /**
     * Used only when a new row is inserted, as item_store_id and as the merge key together with
     * docRecordId.
     */
    private long prodRecordId = -1;

    /**
     * Creates a dialog fragment.
     * @return instance of the dialog.
     */
    public static DocItemAmendmentStocktakingDialog newInstance(){
        return new DocItemAmendmentStocktakingDialog();
    }

    /**
     * Sets value received from the calling.
     * @param onDialog - callback run after the data has been saved
     */
    public void setOnDialogOk(OnDialogOk onDialog) {
        onDialogOk = onDialog;
    }

    /**
     * Sets value received from the calling.
     * @param i - product/item
     */
    public void setItem(DocumentItemClass i){
        item = i;
    }

    /**
     * Sets value received from the calling.
     * @param recordId - row ID for editing
     */
    public void setItemRecordId(long recordId) {
        this.itemRecordId = recordId;
    }

    /**
     * Sets value received from the calling.
     * @param recordId - row ID for editing the document from which the item
     */
    public void setDocRecordId(long recordId) {
        docRecordId = recordId;
    }

    /**
     * Sets value received from the calling.
     * @param prodId - optional access by product.
     */
    public void setProdRecordId(long prodId) {
        this.prodRecordId = prodId;
    }

    /**
     * Stores the context of the call.
     * @param activity - context
     */
    @Override
    public void onAttach(@NonNull Context activity) {
        super.onAttach(activity);
        // Kept for onCreateDialog and for the background save, which both need a Context after
        // attach.
        context = activity;
    }

    /**
     * Creates our dialog.
     * Sets the layout display, handles context menu behavior (listeners)
     *    and prepares task to be run in the background.
     * @param savedInstanceState - Activity information on rebuilding the previous view.
     * @return a reference to the object ready for display
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater mainInflater = LayoutInflater.from(context);
        final View view = mainInflater.inflate(R.layout.stocktaking_item_layout, null);
        EditText tmpEdit = view.findViewById(R.id.item_edit_unitMeasure_id);
        tmpEdit.setText(item.getItemUM());
        tmpEdit = view.findViewById(R.id.item_edit_name_id);
        tmpEdit.setText(item.getItemName());
        tmpEdit = view.findViewById(R.id.item_edit_net_price_id);
        tmpEdit.setText(LibJava.asDoubleForEdit(item.getItemPriceNet()));
        tmpEdit = view.findViewById(R.id.item_edit_gross_price_id);
        tmpEdit.setText(LibJava.asDoubleForEdit(item.getItemPriceGross()));
        tmpEdit = view.findViewById(R.id.item_edit_quantity_id);
        // Quantity is shown with a comma as the decimal separator, e.g. "2.5" becomes "2,5". The
        // save step turns it back with a dot.
        tmpEdit.setText(item.getItemUnits().replace('.', ','));
        itemUnitsView = tmpEdit;

        // We check the value on the fly:
        itemUnitsView.addTextChangedListener(new MyTextWatcher() {
            public void onAfterTextChanged(Editable s) {
                // The old error is cleared first, so a corrected value no longer shows it.
                itemUnitsView.setError(null);

                String data = s.toString().trim();
                // Any non-null result from LibJava.isNumber counts as invalid input.
                if (LibJava.isNumber(data) != null) {
                    itemUnitsView.setError(getText(R.string.number_error));
                }
            }
        });

        // Max four digits after the decimal point:
        InputFilter[] fArray = new InputFilter[1];
        // setFilters replaces the whole filter array, so any filter given in the layout no longer
        // applies to this field.
        fArray[0] = new InputFilterAfterDecimalPoint(4);
        itemUnitsView.setFilters(fArray);

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden while the view still belongs to the open dialog.
                Android.HideSoftKeyboard(view);
                dialog.dismiss();

                // We start asynchronous task to update data on the "main" screen:
                SimpleAsyncTask.newInstance(getFragmentManager(),
                    new OnSimpleTask() {

                        @Override
                        public String inBackground(AlertDialog dialog) {
                            String serialXML;
                            // The comma goes back to a dot before parsing, e.g. "2,5" gives 2.5.
                            // Text that cannot be parsed becomes 0, so nothing is saved.
                            double itemUn = LibJava.asDouble(itemUnitsView.getText().toString().replace(',', '.'), 0.);
                            // The item is changed even when the quantity is 0 and no row is
                            // written.
                            item.setItemUnits(LibJava.asNumber(itemUn, 4));

                            ContentResolver resolver = context.getContentResolver();
                            if (resolver != null) {
                                // A zero or negative quantity writes nothing and leaves any
                                // existing row as it is. The task then returns "".
                                if (itemUn > 0.) {
                                    Uri documentItemTableURI = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
                                    ContentValues dataRow = new ContentValues();
                                    if (itemRecordId < 0) {
                                        //Doc item is added:
                                        if (DocSettings.isMergeDocItemOn(context)) {
                                            String filterItem = "item_doc_id=? and item_store_id=?";
                                            resolver.delete(documentItemTableURI, filterItem, new String[]{Long.toString(docRecordId),
                                                    Long.toString(prodRecordId)});
                                        }
                                        serialXML = item.toXML();
                                        dataRow.put("item_XML", serialXML);
                                        dataRow.put("item_doc_id", docRecordId);
                                        dataRow.put("item_store_id", prodRecordId);
                                        resolver.insert(documentItemTableURI, dataRow);
                                    }
                                    else {
                                        //Document is amended:
                                        serialXML = item.toXML();
                                        dataRow.put("item_XML", serialXML);
                                        resolver.update(documentItemTableURI, dataRow, "_id=?",
                                                new String[]{Long.toString(itemRecordId)});
                                    }

                                    // null is returned only after an insert or update. Every other
                                    // path returns "".
                                    return null;
                                }
                            }

                            return "";
                        }
                        @Override
                        public void onMessage(@NonNull String message) { }

                        @Override
                        public void onPostExecute(){
                            // Notify the caller that the item has been saved:
                            if (onDialogOk != null) {
                                onDialogOk.onAfterDone();
                            }
                        }
                }).execute();
            }
        };

        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Android.HideSoftKeyboard(view);
                dialog.dismiss();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.item_edit_title)
                .setIcon(R.drawable.btn_documents_default)
                .setView(view)
                .setPositiveButton(R.string.positive_text, positiveListener);
        // The label of the second button depends on whether an existing row is being edited or a
        // new one is being added.
        if (itemRecordId != -1L) {
            builder.setNegativeButton(R.string.negative_text, negativeListener);
        } else {
            builder.setNegativeButton(R.string.cancel, negativeListener);
        }
        return builder.create();
    }
}
