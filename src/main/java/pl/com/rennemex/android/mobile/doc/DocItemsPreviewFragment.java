package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Document;

/**
 *   Implementation of the fragment which lists the details of the side document:
 *     products / item, quantities, sums, balances.
 */

public class DocItemsPreviewFragment extends ListFragment
      implements LoaderManager.LoaderCallbacks<Cursor> {

    private Context context;
    /**
     * -1 stands for no document selected.
     */
    private Long docRecordId;
    private Document.DgcsDocType dgcsDocType = Document.DgcsDocType.docTypeNull;

    /**
     * Sets value received from the calling.
     * @param recordId - document ID whose items are listed
     * @param dgcsDocType - document type
     */
    public void setDocInfo(Long recordId, Document.DgcsDocType dgcsDocType) {
        // null is stored as -1.
        docRecordId = recordId == null ? -1 : recordId;
        this.dgcsDocType = dgcsDocType;

        // The adapter exists only after onActivityCreated, which passes the type kept above on to
        // it. The loader restarts either way.
        DocItemsCursorAdapter adapter = (DocItemsCursorAdapter) getListAdapter();
        if (adapter != null) {
            adapter.setDgcsDocType(dgcsDocType);
        }
        // restartLoader drops the running query, and onCreateLoader reads docRecordId anew. The id
        // must therefore be assigned before this call.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    /**
     * Stores the context of the call.
     * @param activity - context
     */
    @Override
    public void onAttach(@NonNull Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    /**
     * Creates a view for fragment.
     * @param inflater - tool for creating view from the layout file
     * @param container - parent view that will accommodate our "view"
     * @param savedInstanceState - Activity information on rebuilding the previous view.
     * @return view - layout
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        view = inflater.inflate(R.layout.list_frame, container, false);
        // ListFragment shows the view with android.R.id.empty when the list has no rows.
        TextView emptySetText = view.findViewById(android.R.id.empty);
        emptySetText.setText(R.string.doc_items_list_empty);

        return view;
    }

    /**
     * Creates details that are not created in the xml file.
     * For example, we can create the adapter.
     * @param savedInstanceState - Activity information.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Specially initialized (most undefined value), unless a document was already set:
        if (docRecordId == null)
            docRecordId = -1L;

        // We create an adapter from mapping between set values and TextBoxes (defined in layout):
        DocItemsCursorAdapter adapter = new DocItemsCursorAdapter(context);
        adapter.setDgcsDocType(dgcsDocType);
        setListAdapter(adapter);

        // Asynchronous upload of data from the database - and mapping of values in adapter's field:
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    /**
     * Creates an asynchronous task that looks at the database table for document items (products).
     * @param id - number for our "loader" (if we are to group the tasks; we have only one)
     * @param args - optional arguments
     * @return an object ready to run
     */
    @Override
    @NonNull
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // A null projection returns all columns, which includes item_XML, needed by the adapter.
        Uri uri = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
        String whereDocID = "item_doc_id=?";
        String[] selectionArgs = {Long.toString(docRecordId)};

        return new CursorLoader(context,
                uri, null,
                whereDocID, selectionArgs,
                null);
    }

    /**
     * Reset the old cursor (if exists) and set new cursor as current.
     * @param cursorLoader - reference to the task
     * @param data - reference to the database results
     */
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor data) {
        DocItemsCursorAdapter adapter = (DocItemsCursorAdapter) getListAdapter();
        if (adapter != null){
            // The loader owns its cursors, so swapCursor is used because it does not close the old
            // one.
            adapter.swapCursor(data);
        }
    }

    /**
     * Reset the old cursor.
     * @param loader - reference to the task
     */
    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        DocItemsCursorAdapter adapter = (DocItemsCursorAdapter) getListAdapter();
        if (adapter != null){
            // The adapter drops its reference before the loader closes the cursor.
            adapter.swapCursor(null);
        }
    }
}
