/*
 * Shows the other proforma documents of the customer whose document is being edited, newest first,
 * and on a menu action opens a dialog with the items of the selected row. The current document's
 * record id and customer id come from the document settings XML on first creation and from the
 * saved state afterwards. Each refresh restarts the loader, which builds its query from those two
 * fields and hands the resulting cursor to the list adapter. A list click records the row's
 * position in the adapter, and the menu action later reads it back.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;

/**
 * Doc History List Fragment
 */
public class DocEditHistoryFragment extends ListFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    @SuppressWarnings("hiding")
    private static final String TAG = DocEditHistoryFragment.class.getName();

    private static final String DOC_ID = TAG + ".doc.id";
    private static final String CUST_ID = TAG + ".cust.id";

    /**
     * Set in onAttach, so every method below that uses it assumes the fragment is attached.
     */
    private Context context;

    /**
     * Both ids start as "-1" and are saved and restored as strings, because they are passed
     * straight into the query's selection arguments.
     */
    private String docRecordId = "-1";
    private String custRecordId = "-1";

    public DocEditHistoryFragment() {
        super();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(DOC_ID, this.docRecordId);
        outState.putString(CUST_ID, this.custRecordId);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_frame, container, false);
    }

    /**
     * Re-reads the current document from its stored XML, so the history follows whatever document
     * is now being edited, then reloads the list with the new ids.
     */
    public void refreshFragment() {
        final DocumentClass doc = new DocumentClass(this.context, DocSettings.getDocXml(this.context));

        this.docRecordId = doc.getDhRecordID();
        this.custRecordId = doc.getCustomerId();

        refreshList();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter has to exist before the first load, because onLoadFinished only swaps a
        // cursor into an adapter that is already set.
        setListAdapter(new DocListCursorAdapter(this.context));
        getListView().setOnItemClickListener(this);

        ((TextView)getListView().getEmptyView())
                .setText(getString(R.string.doc_history_list_empty));

        // On a fresh start the ids are taken from the current document. After recreation the saved
        // ids are used, falling back to "-1" when a key is missing.
        if (savedInstanceState == null) {
            refreshFragment();
        } else {
            this.docRecordId = savedInstanceState.getString(DOC_ID, "-1");
            this.custRecordId = savedInstanceState.getString(CUST_ID, "-1");

            refreshList();
        }
    }

    private void refreshList() {
        // restartLoader drops any existing loader with id 1, so onCreateLoader runs again with the
        // current ids. initLoader would keep handing back the old query's results.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onListItemClick(@NonNull ListView list, @NonNull View view, int index, long id) {
        final DocListCursorAdapter adapter = (DocListCursorAdapter)getListAdapter();
        if (adapter != null) {
            // The clicked position is stored in the adapter, and the history switcher menu action
            // reads it back with getPosition.
            adapter.setPosition(index);
        }
        super.onListItemClick(list, view, index, id);
    }

    /**
     * Registering this fragment as the list's click listener replaces the one ListFragment
     * installs, so clicks are sent back into onListItemClick by hand.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(getListView(), view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.btn_document_history_switcher) {

            final DocListCursorAdapter adapter = (DocListCursorAdapter)getListAdapter();
            if (adapter != null) {
                final Cursor cursor = adapter.getCursor();
                // If the stored position is not a valid row, moveToPosition fails and no dialog
                // opens. The menu item still counts as handled.
                if ((cursor != null) && cursor.moveToPosition(adapter.getPosition())) {

                    final FragmentManager fm = getFragmentManager();
                    if (fm != null) {

                        final DocEditHistoryItemsDialogFragment dlg =
                                DocEditHistoryItemsDialogFragment
                                        .newInstance(cursor.getString(cursor.getColumnIndex("_id")));

                        dlg.show(fm, DocEditHistoryItemsDialogFragment.TAG);
                    }

                }
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Selects rows other than the current document that belong to the same customer and have
        // the proforma type. The three placeholders are filled in order from whereParams.
        final String whereClause =
                "(_id<>?) and " +
                "(doc_cust_id=?) and " +
                "(doc_type=?)";

        final String[] whereParams = new String[] {
                this.docRecordId,
                this.custRecordId,
                Document.DgcsDocType.docTypeProforma.toString()
        };

        // Sorting by customer first changes nothing while the filter fixes a single customer, so
        // in practice rows come back newest-modified first.
        final String orderBy = "doc_cust_id," +
                "doc_modified desc";

        return new CursorLoader(this.context,
                DatabaseContentProvider.TABLE_DOCUMENT_URI, null,
                whereClause, whereParams, orderBy);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        final DocListCursorAdapter adapter = (DocListCursorAdapter)getListAdapter();
        if (adapter != null) {
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        final DocListCursorAdapter adapter = (DocListCursorAdapter)getListAdapter();
        if (adapter != null) {
            // Removing the cursor here means the list stops using it before the loader releases
            // it.
            adapter.swapCursor(null);
        }
    }

}
