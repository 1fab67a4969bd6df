/*
 * Shows the items of one document in a simple alert dialog. The document's record id arrives
 * through newInstance, is kept in the arguments, and is read back in onCreate. onCreateDialog
 * queries the content provider directly for item rows with that document id and binds them to an
 * inner cursor adapter. That adapter parses each row's item XML into a name line and a
 * units-and-gross-amount line. The cursor is released again when the view is torn down.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Locale;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

public class DocEditHistoryItemsDialogFragment extends DialogFragment {

    @SuppressWarnings("hiding")
    public static final String TAG = DocEditHistoryItemsDialogFragment.class.getName();

    private Context context;
    private String docRecordId;


    public DocEditHistoryItemsDialogFragment() {
        super();
    }

    /**
     * The id is kept in a field and in the arguments bundle, from which a fragment the system
     * restores reads it back.
     */
    public static DocEditHistoryItemsDialogFragment newInstance(String docRecordId) {

        final DocEditHistoryItemsDialogFragment f = new DocEditHistoryItemsDialogFragment();

        f.docRecordId = docRecordId;
        final Bundle args = new Bundle();
        args.putString(TAG, docRecordId);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance survives configuration changes along with its fields, while the
        // dialog itself is still rebuilt through onCreateDialog.
        setRetainInstance(true);
        if (getArguments() != null)
            docRecordId = getArguments().getString(TAG);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(this.context);

        // With a null listener the button only dismisses the dialog.
        builder.setNeutralButton(android.R.string.ok, null);

        final ItemsCursorAdapter itemsCursorAdapter = new ItemsCursorAdapter(this.context);

        // The query runs synchronously on the calling thread. It fetches every item row whose
        // item_doc_id matches, in the provider's default order.
        final Cursor cursor =
                this.context.getContentResolver()
                        .query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?",
                                new String[] {this.docRecordId}, null);

        // The adapter now holds the only reference to this cursor, so it is released through the
        // adapter in onDestroyView.
        itemsCursorAdapter.changeCursor(cursor);

        // No click listener is given, so tapping an item triggers no action of this fragment.
        builder.setAdapter(itemsCursorAdapter, null);

        return builder.setTitle(R.string.document_items_header)
                .setIcon(R.drawable.dict_store).create();
    }

    @Override
    public void onDestroyView() {
        // The adapter's cursor is closed with the dialog; a rebuilt dialog queries anew.
        if (getDialog() != null)
            ((ItemsCursorAdapter) ((AlertDialog) getDialog()).getListView().getAdapter()).changeCursor(null);
        super.onDestroyView();
    }

    private class ItemsCursorAdapter extends CommonCursorAdapter {

        public ItemsCursorAdapter(Context context) {
            super(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View itemView = inflater.inflate(R.layout.list_double_row, parent,false);

            // The holder stores both row TextViews in the view's tag, so bindView can reuse them
            // on recycled views without looking them up again.
            final ViewHolder viewHolder = new ViewHolder();

            viewHolder.row1 = itemView.findViewById(R.id.row_1_id);
            viewHolder.row2 = itemView.findViewById(R.id.row_2_id);

            itemView.setTag(viewHolder);

            return itemView;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Each row keeps the whole item as XML in the item_XML column, and the display fields
            // are parsed from it on every bind.
            final DocumentItemClass item =
                    new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));

            final ViewHolder viewHolder = (ViewHolder) view.getTag();

            viewHolder.row1.setText(item.getItemName());

            // Decimal points in the units become commas. For example, units "2.5" give a second
            // line beginning "[2,5 ] ", followed by the gross amount as formatted by
            // LibJava.asNumber.
            viewHolder.row2
                    .setText(String.format(Locale.getDefault(), "[%s ] %s",
                            item.getItemUnits().replace('.', ','),
                            LibJava.asNumber(item.getItemTotalGrossAmount())));
        }

        private class ViewHolder {
            TextView row1;
            TextView row2;
        }

    }
}
