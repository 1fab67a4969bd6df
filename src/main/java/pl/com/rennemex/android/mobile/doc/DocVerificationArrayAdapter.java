/*
 * Shows the items of the current document as a selectable list in which each row's verified
 * quantity, batch number and packaging codes can be edited. The constructor reads the document's
 * item rows from the local database, builds an item from each row's XML and, when asked, leaves
 * out items whose verification is already positive. Every row listener finds its ViewHolder by
 * walking up the view tree, so the position that getView last stored in the holder decides which
 * item a tap acts on and which row becomes selected. Only the selected row shows its buttons. Each
 * verified-quantity change goes through setVerifiedQuantity, which marks the document modified,
 * re-reads the document's rows to count items and differences, and broadcasts both counts locally
 * under TAG_BROADCAST_STAT.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Database;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

public class DocVerificationArrayAdapter extends ArrayAdapter<DocumentItemClass> {
    private static final String TAG = "pl.com.rennemex.android.mobile.doc.DocVerificationArrayAdapter";
    /**
     * Action and extra keys for the statistics broadcast, all built from TAG; receivers register
     * for TAG_BROADCAST_STAT and read the two int extras TAG_STAT_TOTAL and TAG_STAT_DIFF.
     */
    public static final String TAG_BROADCAST_STAT;
    public static final String TAG_STAT_TOTAL;
    public static final String TAG_STAT_DIFF;
    static {
        TAG_BROADCAST_STAT = TAG + ".verification.statistics";
        TAG_STAT_TOTAL = TAG + ".no.of.items";
        TAG_STAT_DIFF = TAG + ".no.of.differences";
    }

    private LocalBroadcastManager broadcastManager;
    /**
     * Adapter position of the selected row; with the initial -1 no position matches, so no row
     * shows its buttons until one is touched or clicked.
     */
    private int selected = (-1);
    /**
     * Step that the increase and decrease buttons add to or subtract from the verified quantity.
     */
    private double changeBy; // by how much to increase / decrease
    /**
     * Held only around the statistics query in refreshStatistics.
     */
    private final Object lock = new Object();
    /**
     * The batch, packaging and quantity dialogs all assign this field when they open, and their OK
     * handlers read the field at click time, so each handler sees the edit text of the dialog
     * opened most recently.
     */
    private EditText dialogEditText; // binding edit text with AlertDialog
    public DocVerificationArrayAdapter(@NonNull Context context, boolean hideVerified, double changeBy) {
        // Resource id 0 is passed because getView inflates its own layout and never uses a
        // resource from the base class.
        super(context, 0);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        this.changeBy = changeBy;
        clear();
        // The document record id from DocSettings selects the rows by item_doc_id;
        // refreshStatistics runs the same query.
        String args[] = {Long.toString(DocSettings.getDocRecID(getContext()))};
        Cursor cursor = Database.getInstance().getReadableDatabase().rawQuery("select * from items where item_doc_id=?", args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are looked up once and reused for every row of the cursor.
                int idColumnIndex = cursor.getColumnIndex(BaseColumns._ID);
                int xmlColumnIndex = cursor.getColumnIndex("item_XML");
                do {
                    DocumentItemClass dic = new DocumentItemClass(cursor.getString(xmlColumnIndex));
                    dic.setItemId(cursor.getString(idColumnIndex));
                    // if hideVerified and item is positively verified then do not add; show it on the list otherwise
                    if (!hideVerified || !dic.isUnitsVerificationPositive()) add(dic);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Called at the end of construction so listeners receive the initial counts before any
        // edit.
        refreshStatistics();
    }
    private int getSelected() {
        return selected;
    }
    private void setSelected(int selected) {
        this.selected = selected;
        // Invalidating makes the list rebind every visible row, which moves the buttons and the
        // selected-row shape to the new position.
        notifyDataSetInvalidated();
    }
    // view must not be null; looks for the holder in the view and then in its parents
    private ViewHolder getViewHolder(View view) {
        // The buttons and edit fields carry no tag of their own, so the search climbs through the
        // parents until it reaches the row root, whose tag getView set; the result is null when no
        // ancestor has a tag.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        ViewParent parent = view.getParent();
        while (parent != null && viewHolder == null) {
            if (parent instanceof View) viewHolder = (ViewHolder) ((View) parent).getTag();
            if (viewHolder == null) parent = parent.getParent();
        }
        return viewHolder;
    }
    // counts total number of items and number of differences, then broadcasts them
    private void refreshStatistics() {
        // Counts cover every row of the document, not only the rows shown. For example, 10 rows of
        // which 3 are not positive give total 10 and differences 3, even when hideVerified shows
        // only those 3.
        int differences = 0;
        int items = 0;
        synchronized (lock) {
            String args[] = {Long.toString(DocSettings.getDocRecID(getContext()))};
            Cursor cursor = Database.getInstance().getReadableDatabase().rawQuery("select * from items where item_doc_id=?", args);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    // Both counts stay 0 when the cursor is null or has no rows.
                    items = cursor.getCount();
                    DocumentItemClass dic;
                    int xmlColumnIndex = cursor.getColumnIndex("item_XML");
                    do {
                        dic = new DocumentItemClass(cursor.getString(xmlColumnIndex));
                        if (!dic.isUnitsVerificationPositive()) differences++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        }
        // Redraws the rows so that a new verified quantity and its background colour appear.
        notifyDataSetChanged();
        broadcastManager.sendBroadcast(new Intent(TAG_BROADCAST_STAT).putExtra(TAG_STAT_TOTAL, items).putExtra(TAG_STAT_DIFF, differences));
    }
    // set verified quantity of item, set modification flag and refresh GUI statistics
    private void setVerifiedQuantity(DocumentItemClass item, double quantity) {
        // A result of 0 or below is stored as an empty string, never as a negative number; the
        // value is rounded with 4 passed as the decimal count. For example, with verified "1.0"
        // and changeBy 1, a decrease gives 0.0 and stores "", and the next decrease reads "" as
        // 0.0, gets -1.0 and stores "" again.
        item.setItemVerifiedUnits((quantity <= 0) ? "" : Double.toString(LibJava.asRoundedDouble(quantity, 4)));
        // The document record id is passed so the item update is tied to the current document and
        // that document is flagged as modified.
        item.updatedAndSetDocumentModified(Long.toString(DocSettings.getDocRecID(getContext())));
        refreshStatistics();
    }
    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull final ViewGroup parent) {
        View view = convertView;
        ViewHolder viewHolder;
        // Listeners are attached only when a row is first inflated. They resolve the item through
        // the holder's position at click time, so they stay correct when the row is recycled for
        // another position.
        if (view == null) {
            // setup new view and new view holder
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.document_verification_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = view.findViewById(R.id.document_item_name_id);
            viewHolder.barcode = view.findViewById(R.id.document_item_barcode_id);
            viewHolder.batchNo = view.findViewById(R.id.document_item_batch_no);
            viewHolder.packagingCodes = view.findViewById(R.id.document_item_package_codes);
            viewHolder.measure = view.findViewById(R.id.document_item_measure_unit);
            viewHolder.quantity = view.findViewById(R.id.document_item_quantity);
            viewHolder.verifiedQuantity = view.findViewById(R.id.document_item_quantity_verified);
            viewHolder.docItemView = view.findViewById(R.id.document_item_verification);
            viewHolder.buttons = view.findViewById(R.id.document_item_buttons);
            viewHolder.batchNoLayout = view.findViewById(R.id.document_item_batch_no_layout);
            viewHolder.packagingCodesLayout = view.findViewById(R.id.document_item_package_codes_layout);
            // Any touch event on the row selects it, and the listener then returns the result of
            // performClick.
            viewHolder.docItemView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // callback on touch events, if viewHolder not null do selection and refresh
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        setSelected(vh.position);
                        notifyDataSetChanged();
                    }
                    return v.performClick();
                }
            });
            // Visibility is read from DocSettings only when the row is created, so a recycled row
            // keeps the visibility it was given when it was inflated.
            viewHolder.batchNoLayout.setVisibility(DocSettings.isBatchOn(getContext()) ? View.VISIBLE : View.GONE);
            viewHolder.batchNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        setSelected(vh.position);
                        final DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            // The parent is used only for layout parameters; the view is not
                            // attached and becomes the dialog's content.
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.edit_text, parent, false);
                            ((TextInputLayout) view.findViewById(R.id.text_hint)).setHint(getContext().getString(R.string.item_edit_batch_label));
                            dialogEditText = view.findViewById(R.id.text_value);
                            dialogEditText.setText(item.getItemBatchNumber());
                            new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_input_black_24dp).setTitle(item.getItemName()).setView(view)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Saving the batch number marks the document
                                                    // modified and redraws the rows but does not call
                                                    // refreshStatistics, so the broadcast counts are not
                                                    // sent again.
                                                    item.setItemBatchNumber(dialogEditText.getText().toString().trim());
                                                    item.updatedAndSetDocumentModified(Long.toString(DocSettings.getDocRecID(getContext())));
                                                    notifyDataSetChanged();
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }
                }
            });
            viewHolder.packagingCodesLayout.setVisibility(DocSettings.isPackagingOn(getContext()) ? View.VISIBLE : View.GONE);
            viewHolder.packagingCodes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        setSelected(vh.position);
                        final DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.edit_text, parent, false);
                            ((TextInputLayout) view.findViewById(R.id.text_hint)).setHint(getContext().getString(R.string.item_edit_package_label));
                            dialogEditText = view.findViewById(R.id.text_value);
                            // Codes are shown in the form produced by Document.codesSeparation and
                            // converted back with codesReSeparation when saved.
                            dialogEditText.setText(Document.codesSeparation(item.getItemPackagingCodes()));
                            new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_input_black_24dp).setTitle(item.getItemName()).setView(view)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    item.setItemPackagingCodes(Document.codesReSeparation(dialogEditText.getText().toString().trim()));
                                                    item.updatedAndSetDocumentModified(Long.toString(DocSettings.getDocRecID(getContext())));
                                                    notifyDataSetChanged();
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    }
                }
            });
            viewHolder.verifiedQuantity.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        setSelected(vh.position);
                        final DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            View view = LayoutInflater.from(getContext()).inflate(R.layout.edit_number, parent, false);
                            ((TextInputLayout) view.findViewById(R.id.number_hint)).setHint(getContext().getString(R.string.item_verification_quantity_label));
                            dialogEditText = view.findViewById(R.id.number_value);
                            // The stored value uses a dot while the dialog shows a comma, so "2.5"
                            // appears as "2,5".
                            dialogEditText.setText(item.getItemVerifiedUnits().replace('.', ','));
                            dialogEditText.addTextChangedListener(new MyTextWatcher() {
                                @Override
                                public void onAfterTextChanged(Editable s) {
                                    dialogEditText.setError(null);
                                    // A non-null result from LibJava.isNumber is treated as a
                                    // parse failure and sets the error text; null clears it.
                                    if (LibJava.isNumber(s.toString().trim()) != null)
                                        dialogEditText.setError(getContext().getString(R.string.number_error));
                                }
                            });
                            // The filter is given 4, the same decimal count that
                            // setVerifiedQuantity uses when rounding.
                            dialogEditText.setFilters(new InputFilter[]{new InputFilterAfterDecimalPoint(4)});
                            new AlertDialog.Builder(getContext()).setIcon(R.drawable.ic_input_black_24dp).setTitle(item.getItemName()).setView(view)
                                    .setPositiveButton(android.R.string.ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    final String s = dialogEditText.getText().toString().trim();
                                                    // The quantity changes only when isNumber returns
                                                    // null; otherwise OK closes the dialog and leaves
                                                    // the stored value as it was.
                                                    if (LibJava.isNumber(s) == null) setVerifiedQuantity(item, LibJava.asDouble(s, 0.0));
                                                    // Both buttons empty the shared edit text after use.
                                                    dialogEditText.setText(null);
                                                }
                                            })
                                    .setNegativeButton(android.R.string.cancel,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialogEditText.setText(null);
                                                }
                                            })
                                    .show();
                        }
                    }
                }
            });
            // Unparsable verified units count as 0.0. For example, with changeBy 0.5 and verified
            // "1.5", increase stores "2.0" and decrease stores "1.0".
            view.findViewById(R.id.document_item_increase).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            // Selection is set first, and setVerifiedQuantity then refreshes the
                            // counts and redraws the rows.
                            setSelected(vh.position);
                            setVerifiedQuantity(item, LibJava.asDouble(item.getItemVerifiedUnits(), 0.0) + changeBy);
                        }
                    }
                }
            });
            view.findViewById(R.id.document_item_decrease).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            setSelected(vh.position);
                            setVerifiedQuantity(item, LibJava.asDouble(item.getItemVerifiedUnits(), 0.0) - changeBy);
                        }
                    }
                }
            });
            view.findViewById(R.id.document_item_verified).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = getViewHolder(v);
                    if (vh != null) {
                        DocumentItemClass item = getItem(vh.position);
                        if (item != null) {
                            setSelected(vh.position);
                            // Copies the item's expected units into its verified units, with empty
                            // or unparsable units read as 0.0 and so stored as "".
                            setVerifiedQuantity(item, LibJava.asDouble(item.getItemUnits(), 0.0));
                        }
                    }
                }
            });
            // The tag goes on the row root, which is where getViewHolder looks for it when a child
            // is clicked.
            view.setTag(viewHolder);
        }
        viewHolder = (ViewHolder) view.getTag();
        DocumentItemClass item = getItem(position);
        if (item != null) {
            viewHolder.buttons.setVisibility((position == getSelected()) ? View.VISIBLE : View.GONE);
            // The position is refreshed on every bind so that a recycled row's listeners act on
            // the item it now shows.
            viewHolder.position = position;
            viewHolder.name.setText(item.getItemName());
            viewHolder.barcode.setText(item.getItemExtraBarcode());
            viewHolder.batchNo.setText(item.getItemBatchNumber());
            viewHolder.packagingCodes.setText(Document.codesSeparation(item.getItemPackagingCodes()));
            viewHolder.measure.setText(item.getItemUM());
            viewHolder.quantity.setText(item.getItemUnits());
            viewHolder.verifiedQuantity.setText(item.getItemVerifiedUnits());
            // The background is picked from isUnitsVerificationPositive, so a row's colour tracks
            // whether its verification is positive.
            viewHolder.verifiedQuantity.setBackground(ContextCompat.getDrawable(getContext(), item.isUnitsVerificationPositive() ? R.drawable.rounded_shape_1 : R.drawable.rounded_shape_2));
            LibAndroid.setListItemShape(viewHolder.docItemView, (position == getSelected()));
        }
        return view;
    }
    /**
     * Caches the row's child views and the adapter position currently bound to the row.
     */
    private class ViewHolder {
        TextView name;
        TextView barcode;
        TextInputEditText batchNo;
        TextInputEditText packagingCodes;
        TextView measure;
        TextView quantity;
        TextView verifiedQuantity;
        LinearLayout buttons;
        TextInputLayout batchNoLayout;
        TextInputLayout packagingCodesLayout;
        View docItemView; // verification item
        /**
         * Position of the item last bound by getView; the listeners read it to find their item.
         */
        int position = 0;
    }
}
