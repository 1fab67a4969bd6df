/*
 * Shows archived documents, meaning rows whose export time is set and later than their last
 * change, in a list the user can narrow with a search filter, and lets the user preview, restore
 * or delete the selected one. The hosting activity is cast to OnDocListAction in onAttach and is
 * told of each selection change. onActivityCreated installs a DocListCursorAdapter and starts the
 * loader, whose results arrive in onLoadFinished. The selected row is held as a position inside
 * the adapter: item clicks set it, the saved instance state carries it across recreation, and the
 * restore, delete and preview actions read it back through the adapter's cursor. Changing the
 * search text restarts the loader so that the query is rebuilt with the new filter.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Locale;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.java.LibJava;

public class DocListArchiveFragment extends ListFragment
                                    implements AdapterView.OnItemClickListener,
                                               AdapterView.OnItemLongClickListener,
                                               LoaderManager.LoaderCallbacks<Cursor>
{
    private static final String TAG     = DocListArchiveFragment.class.getName();
    /**
     * Bundle key under which the adapter's selected position is saved and later restored.
     */
    private static final String TAG_SP  = TAG + ".sp";
        
    /**
     * Context stored in onAttach; the adapter, the loader, the dialogs and the content resolver
     * calls all use it.
     */
    private Context             context;
    /**
     * Current search text, already trimmed. It stays null until onQueryTextChange first changes
     * it, and onCreateLoader treats both null and an empty string as no filter.
     */
    private String              filter;
   
    // The callback interface
    private OnDocListAction     action;
        
    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        
        this.context = context;
        
        // Check if the activity that creates this fragment
        // implements the required callback interface
        if (context instanceof Activity)
        {
            Activity activity = (Activity)context;
            
            try
            {
                // Casting the activity to the callback interface will
                // throw a ClassCastException if that interface has not been
                // implemented by the activity, preventing undefined behavior
                action = (OnDocListAction)activity;
            }
            catch (ClassCastException e)
            {
                throw new ClassCastException(
                        activity.toString() +
                        " must implement " +
                        OnDocListAction.class.getSimpleName());
            }
        }
    }
    
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        super.onSaveInstanceState(outState);
        
        // The adapter exists only after onActivityCreated, so a save before that point stores
        // nothing and the restore then falls back to -1.
        if (getListAdapter() != null) 
        {
            outState.putInt(TAG_SP, ((DocListCursorAdapter) getListAdapter()).getPosition());
        }
    }
    
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_frame, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        // The adapter has to be installed before the saved position is put into it below and
        // before the loader delivers rows.
        setListAdapter(new DocListCursorAdapter(this.context));
        
        ((TextView)getListView().getEmptyView()).setText(R.string.doc_list_empty);
                
        getListView().setOnItemClickListener(this);
        
        getListView().setOnItemLongClickListener(this);
        
        // The selection is restored before the loader starts, so that onLoadFinished can select
        // the same row again. A value of -1 means no selection.
        if ((savedInstanceState != null) && (getListAdapter() != null)) 
        {
            ((DocListCursorAdapter) getListAdapter()).setPosition(savedInstanceState.getInt(TAG_SP, -1));
        }
       
        // The first load happens here, once the adapter is ready to receive the cursor.
        refreshCursor();
    }
    
    // Handles a click on an item of the archived document list.
    @Override
    public void onListItemClick(@NonNull ListView lv,
                                @NonNull View v,
                                int position,
                                long id)
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            // The position is stored before the activity is notified, so that restore, delete and
            // preview later act on this row. The activity receives the row's _id and the type
            // decoded from doc_type.
            listAdapter.setPosition(position);
            
            Cursor cursor = listAdapter.getCursor();
            
            if ((cursor != null) && cursor.moveToPosition(position))
            {
                action.onItemSelected(cursor.getLong(cursor.getColumnIndex("_id")),
                        Document.DgcsDocType.getDocType(cursor.getInt(cursor.getColumnIndex("doc_type"))));
            }
        }

        super.onListItemClick(lv, v, position, id);
    }
    
    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id)
    {
        // Clicks from the list view are routed through onListItemClick, so the selection and
        // callback logic stays in one place.
        onListItemClick(getListView(), v, position, id);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> a, View v, int position, long id) 
    {
        // A long press first selects the row and then asks to restore it. Returning true consumes
        // the press, so no ordinary click follows.
        onListItemClick(getListView(), v, position, id);
        
        onClickRestore();

        return true;
    }

    /**
     * restartLoader discards any loader with id 1 and calls onCreateLoader again, so the current
     * filter is read each time. Reusing the existing loader would keep running the old query.
     */
    private void refreshCursor()
    {
        // Prepare the loader. If it doesn't already exist, it will be created.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }
    
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        Uri         uri;
        String      selection;
        String[]    selectionArgs;
        
        // Without a filter, the document table is queried with a plain WHERE clause: the export
        // time is set and is newer than the last modification.
        uri             = DatabaseContentProvider.TABLE_DOCUMENT_URI;
        selection       = "(doc_exported is not null) and (doc_exported > doc_modified)";
        selectionArgs   = null;
        
        // With a filter, a complete SQL statement that joins customers is passed as the selection
        // to SELECTION_URI. The filter is upper-cased with the default locale and wrapped in
        // wildcards, so "ab" becomes "%AB%". It is matched against doc_id and cust_name_upper, and
        // both placeholders take the same value.
        if ((this.filter != null) && !this.filter.isEmpty())
        {
            String  optValue;
            
            optValue        = "%" + this.filter.toUpperCase(Locale.getDefault()) + "%";
            uri             = DatabaseContentProvider.SELECTION_URI;
            selection       = "select * from documents"
                                + " left join customers"
                                + " on (documents.doc_cust_id=customers._id)"
                                + " where (doc_exported is not null)"
                                + " and (doc_exported > doc_modified)"
                                + " and ((doc_id like ?) or (cust_name_upper like ?))";
            selectionArgs   = new String[] { optValue, optValue };
        }

        // Both queries sort newest change first, then by type, then by number.
        return new CursorLoader(
                    this.context,
                    uri,
                    null,
                    selection,
                    selectionArgs,
                    "doc_modified desc,doc_type,doc_number");
    }
    
    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor)
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            listAdapter.swapCursor(cursor);
            
            // After each load the stored position is checked against the new rows. If that row
            // exists, the activity is told about it. Otherwise, for a null cursor, a position of
            // -1, or fewer rows than before, the activity gets a null id with docTypeNull and the
            // selection is cleared. For example, if row 5 was selected and the filter now leaves 3
            // rows, moveToPosition(5) fails and the selection is reset.
            if ((cursor != null) && cursor.moveToPosition(listAdapter.getPosition()))
            {
                action.onItemSelected(cursor.getLong(cursor.getColumnIndex("_id")),
                        Document.DgcsDocType.getDocType(cursor.getInt(cursor.getColumnIndex("doc_type"))));
            }
            else
            {
                action.onItemSelected(null, Document.DgcsDocType.docTypeNull);
                
                listAdapter.setPosition(-1);
            }
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader)
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            // Takes the cursor out of the adapter when the loader resets, so the list stops
            // reading from it.
            listAdapter.swapCursor(null);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        
        // Inflate the menu, this adds items to the action bar if it is present.
        inflater.inflate(R.menu.dictionary_doclist_archive_menu, menu);
        
        MenuItem    searchItem;
        SearchView  searchView;
        
        searchItem  = menu.findItem(R.id.btn_search);
        searchView  = (SearchView)searchItem.getActionView();
        
        // A filter that survives a menu rebuild is shown again with the search view expanded. The
        // listener is attached after this, so restoring the query does not reach it.
        if (this.filter != null)
        {
            searchItem.expandActionView();
            searchView.setQuery(this.filter, true);
        }
        else
        {
            searchView.setQuery(null, false);
        }
        
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
                {
                    @Override
                    public boolean onQueryTextSubmit(String query)
                    {
                        // Returning false leaves submit to the SearchView's default handling;
                        // filtering happens only as the text changes.
                        return false;
                    }
    
    
                    @Override
                    public boolean onQueryTextChange(String query)
                    {
                        String  filterNew;
                                            
                        filterNew = query.trim();
                        
                        // The list reloads only on a real change, ignoring case and surrounding
                        // spaces. From null, any non-blank text counts; otherwise any text that
                        // differs ignoring case counts. For example, filter "abc" with query "ABC
                        // " causes no reload, and filter null with query "  " leaves the filter
                        // null.
                        if (((filter == null) && !filterNew.isEmpty()) || ((filter != null) && !filter.equalsIgnoreCase(filterNew)))
                        {
                            filter = filterNew;
                        
                            refreshCursor();
                            
                            return true;
                        }
                        
                        return false;
                    }
                });
    }
    
    
    
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // Preview and delete both act on the row last stored as the adapter position.
        switch (item.getItemId())
        {
            case R.id.btn_document_preview:
                this.onClickPreview();
                return true;
                
            case R.id.btn_document_delete:
                this.onClickDelete();
                return true;
                
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Asks for confirmation and then, on a background task, clears doc_exported, sets doc_key to
     * "-1" and stamps doc_modified with the current time for the selected row. With doc_exported
     * null the row no longer matches the archive selection. Nothing happens when the stored
     * position does not point at a row.
     */
    public void onClickRestore()
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            Cursor  cursor = listAdapter.getCursor();
            
            if ((cursor != null) && cursor.moveToPosition(listAdapter.getPosition()))
            {
                final String    id;
                
                // The id is captured now, so the dialog's listener updates this row even if the
                // cursor moves before the user answers.
                id = cursor.getString(cursor.getColumnIndex("_id"));
        
                new AlertDialog.Builder(this.context)
                    .setTitle(R.string.action_document_return)
                    .setIcon(R.drawable.ic_edit_black_24dp)
                    .setMessage(Document.getDocIdentifier(this.context, new DocumentClass(this.context,
                            cursor.getString(cursor.getColumnIndex("doc_xml")))))
                    .setPositiveButton(R.string.yes_return,
                            new DialogInterface.OnClickListener()
                    {
                        // Execute this code when the user confirms the document restore
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            dialog.dismiss();
                
                            SimpleAsyncTask.newInstance(getFragmentManager(),
                                    new OnSimpleTask()
                                    {
                                        @Override
                                        public String inBackground(AlertDialog ad)
                                        {
                                            ContentValues   values = new ContentValues();
                
                                            values.putNull("doc_exported");
                                            values.put("doc_key", "-1");
                                            values.put("doc_modified", LibJava.getTimeNowAsString());
                
                                            context.getContentResolver().update(
                                                    DatabaseContentProvider.TABLE_DOCUMENT_URI,
                                                    values,
                                                    "_id=?",
                                                    new String[] { id });
                
                                            return null;
                                        }
                                        
                                        @Override
                                        public void onPostExecute()
                                        {
                                            // nothing
                                        }
                                        
                                        @Override
                                        public void onMessage(@NonNull String message)
                                        {
                                            // nothing
                                        }
                                    })
                                .execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel_return,
                            new DialogInterface.OnClickListener()
                    {
                        // Execute this code when the user clicks on these negative action
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        }
    }
    
    /**
     * Asks for confirmation and then, on a background task, deletes the selected document row by
     * _id followed by its item rows by item_doc_id. It reloads the list when done and shows any
     * message from the task as a toast.
     */
    public void onClickDelete()
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            Cursor  cursor = listAdapter.getCursor();
            
            // A fragment manager is also required here, because SimpleAsyncTask is created with
            // it.
            if ((cursor != null) && cursor.moveToPosition(listAdapter.getPosition()) && (getFragmentManager() != null))
            {
                final String    id;
                
                id = cursor.getString(cursor.getColumnIndex("_id"));
        
                new AlertDialog.Builder(this.context)
                    .setTitle(R.string.document_deletion)
                    .setIcon(R.drawable.delete_black_24dp)
                    .setMessage(Document.getDocIdentifier(this.context, new DocumentClass(this.context,
                            cursor.getString(cursor.getColumnIndex("doc_xml")))))
                    .setPositiveButton(R.string.yes_delete,
                            new DialogInterface.OnClickListener()
                    {
                        // Execute this code when the user clicks on document deletion
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            dialog.dismiss();
                
                            SimpleAsyncTask.newInstance(getFragmentManager(),
                                    new OnSimpleTask()
                                    {
                                        @Override
                                        public String inBackground(AlertDialog ad)
                                        {
                                            context.getContentResolver().delete(
                                                    DatabaseContentProvider.TABLE_DOCUMENT_URI,
                                                    "_id=?",
                                                    new String[] { id });
                
                                            context.getContentResolver().delete(
                                                    DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                                                    "item_doc_id=?",
                                                    new String[] { id });
                
                                            return null;
                                        }
                                        
                                        @Override
                                        public void onPostExecute()
                                        {
                                            // Reloads the list so the deleted document disappears
                                            // and the selection is checked again in
                                            // onLoadFinished.
                                            refreshCursor();
                                        }
                                        
                                        @Override
                                        public void onMessage(@NonNull String message)
                                        {
                                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                        }
                                    })
                                .execute();
                        }
                    })
                    .setNegativeButton(R.string.cancel_delete,
                            new DialogInterface.OnClickListener()
                    {
                        // Execute this code when the user clicks on these negative action
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int whichButton)
                        {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
        }
    }
    
    /**
     * Stores the selected row's XML in DocSettings and starts DocPreviewIntentService, which reads
     * it back on its worker thread. The toast tells the user that a preview is being prepared.
     */
    public void onClickPreview()
    {
        DocListCursorAdapter    listAdapter;
        
        listAdapter = (DocListCursorAdapter) getListAdapter();
        
        if (listAdapter != null) 
        {
            Cursor  cursor = listAdapter.getCursor();
            
            if ((cursor != null) && cursor.moveToPosition(listAdapter.getPosition()))
            {
                // The document XML is handed to the preview service through DocSettings
                Toast.makeText(this.context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
                
                DocSettings.setDocXml(this.context, cursor.getString(cursor.getColumnIndex("doc_xml")));
            
                context.startService(new Intent(this.context, DocPreviewIntentService.class));
            }
        }
    }
}
