/*
 * Shows a dialog for picking a product from the product table, filtered while typing by name or
 * bar code. refreshList restarts loader 1 with anonymous callbacks that build the query from
 * filter and swap each result into the list's CommonCursorAdapter, resetting the marked row. A
 * click marks a row through the adapter's position. The positive button hands the cursor, moved to
 * that row, to the callback given in newInstance, and the dialog stays open. The callback lives
 * only in a field, so a dialog recreated from saved state dismisses itself.
 */
package pl.com.rennemex.android.mobile.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;

/**
 * Dialog for searching a product in the product table.
 */
public class StoreListSearchDialogFragment extends DialogFragment 
{
	/**
	 * Context from onAttach; onCreateDialog needs it, so it is always set by the time the dialog
	 * is built.
	 */
	private Context					context;
	/**
	 * Stays null until onCreateDialog inflates the layout; refreshList does nothing before that.
	 */
	private ListView				list;
	/**
	 * Text the query filters by; null means every product is listed.
	 */
	private String					filter			= null;
	/**
	 * Set only by newInstance and not stored in the arguments, so an instance the system recreates
	 * has none.
	 */
	private OnListItemSelectedInterface onListItemSelectedInterface;
	
	
	/**
	 * Callback interface to return selected product.
	 */
    public interface OnListItemSelectedInterface
    {
        /**
         * Receives the cursor moved to the chosen row, or null when no row is marked.
         */
        public void onItemSelected(Cursor cursor);
    }
    
	
	/**
	 * Static builder with selection listener argument.
	 * 
	 * @return
	 */
	public static StoreListSearchDialogFragment newInstance(OnListItemSelectedInterface onStockItemSelectedInterface) 
	{
		StoreListSearchDialogFragment fragment = new StoreListSearchDialogFragment();
		// The listener is kept in a plain field, so it does not survive recreation.
		fragment.onListItemSelectedInterface = onStockItemSelectedInterface;
		return fragment; 
	}

	
    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(@NonNull Context context) 
    {
        super.onAttach(context);
        this.context = context;
    }

    
    /**
     * Refresh list filtering by {@link #filter}.
     */
    private void refreshList()
    {
    	if (list != null)
    	{
            // Loader id 1 is restarted on each call, so onCreateLoader reads the current filter
            // every time.
            LoaderManager.getInstance(StoreListSearchDialogFragment.this).restartLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() 
            {
                @NonNull
                @Override
                public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) 
            	{
                    String selection	= null;
                    String[] arguments	= null;
                	if (filter != null)
                	{
            			// Builds the same query as the store list: the upper-cased filter between
            			// % signs, matched against the name and the bar code.
            			String like	= "%" + filter.toUpperCase(Locale.getDefault()) + "%";
                        selection	= "(prod_name_upper like ?) or (prod_bar_code like ?)";
                        arguments	= new String[] { like, like };
                	}
                    return new CursorLoader(context, 
                                            DatabaseContentProvider.TABLE_PRODUCT_URI, 
                                            null,     
                                            selection,      
                                            arguments, 
                                            "prod_name_upper");
                }
                
                @Override
                public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) 
            	{
                    CommonCursorAdapter adapter = (CommonCursorAdapter) list.getAdapter();
                    if (adapter != null)
                    {
                        // The new rows are others, so a row clicked before no longer counts.
                        adapter.setPosition(ListView.INVALID_POSITION);
                        adapter.swapCursor(data);
                    }
                }

                
            	@Override
            	public void onLoaderReset(@NonNull Loader<Cursor> loader) 
            	{
                    CommonCursorAdapter adapter = (CommonCursorAdapter) list.getAdapter();
                    if (adapter != null)
                    {
                        // Drops the adapter's reference before the loader closes the cursor.
                        adapter.swapCursor(null);
                    }
            	}
    		});
    	}
    }

    
    /* (non-Javadoc)
     * @see androidx.fragment.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) 
    {
        LayoutInflater inflater	= LayoutInflater.from(context);
        // A null parent is enough because the view is handed to the AlertDialog through setView.
        View view				= inflater.inflate(R.layout.search_list_layout, null);
        list					= view.findViewById(android.R.id.list);
        list.setAdapter(new CommonCursorAdapter(context) 
        {
        	// Holds only the view created or bound last; each row keeps its own TextView in its
        	// tag.
        	private TextView	contentView;

			@Override
            public View newView(Context context, Cursor cursor, ViewGroup parent)
            {
                View itemView	= LayoutInflater.from(context).inflate(R.layout.common_list_item_layout, parent, false);
                contentView	= itemView.findViewById(R.id.content_text);
                // The tag stores the TextView so that bindView does not need to look it up again.
                itemView.setTag(contentView);
                return itemView;
            }

        	
			@Override
            public void bindView(View view, Context context, Cursor cursor)
            {
				contentView	= (TextView) view.getTag();
            	if (context != null)
            	{
    				ProductModel product	= new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml")));
					// Shows the product name, then its bar codes on the next line.
					contentView.setText(product.getName() + Android.lineSeparator() + product.getBarCodes());
					// Highlights the row whose cursor position equals the adapter's marked
					// position.
					LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
            	}
            }
        });
        // Remember the clicked row as the selected one
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
            /* (non-Javadoc)
             * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
             */
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
            {
                CommonCursorAdapter adapter = (CommonCursorAdapter) list.getAdapter();
                if (adapter != null)
                {
                    adapter.setPosition(position);
                }
            }
        });
        // Refresh the list first time
        refreshList();
        // The filter is reset to null so that the first non-empty text typed counts as a change.
        filter = null;
        // Filter the list while typing; submitting does nothing
        SearchView searchView = view.findViewById(R.id.search_id);
		searchView.setQueryHint(getString(R.string.doc_items_search_hint));
		// The text is cleared before the listener is attached, so this triggers no filtering.
		searchView.setQuery(null, true);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{
			/* (non-Javadoc)
			 * @see android.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
			 */
			@Override
			public boolean onQueryTextSubmit(String newText) 
			{
                // Filtering already follows typing, so a submit is not handled.
                return false;
			}

			/* (non-Javadoc)
			 * @see android.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
			 */
			@Override
			public boolean onQueryTextChange(String newText) 
			{
				// Reloads only on a real change. For example, with no filter, typing "x" sets the
				// filter and reloads; changing it to "X" matches ignoring case, so nothing
				// happens.
				if ((filter == null && !newText.isEmpty()) ||
					(filter != null && !filter.equalsIgnoreCase(newText)))
				{
					filter = newText;
    				refreshList();
					return true;
				}
				else
				{
					// The text matches the filter, so do nothing!
					return false;
				}
			}
		});
        // Build dialog by hand.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.store_list_title)
               .setIcon(R.drawable.list_item_store)
               .setView(view)
               .setPositiveButton(R.string.action_stockatking_add, null)
               .setNegativeButton(R.string.action_stockatking_exit, null);
        
        // Create the AlertDialog object and return it	
        Dialog dialog = builder.create();
        
        // AlertDialog buttons exist only once the dialog is shown, so the positive button is wired
        // up here.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() 
        {
            @Override
            public void onShow(DialogInterface dialog) 
            {
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() 
                {
                    @Override
                    public void onClick(View view) 
                    {
                    	// Interface to receive event
                    	if (onListItemSelectedInterface != null)
                    	{
                            CommonCursorAdapter adapter = (CommonCursorAdapter) list.getAdapter();
                            if (adapter != null)
                            {
                                Cursor cursor = adapter.getCursor();
                                // With no cursor loaded yet, nothing is reported and the dialog
                                // stays open.
                                if (cursor != null)
                                {
                                    // When no row is marked, the position is INVALID_POSITION
                                    // (-1); moveToPosition(-1) returns false, so the callback
                                    // receives null.
                                    onListItemSelectedInterface.onItemSelected(cursor.moveToPosition(adapter.getPosition()) ? cursor : null);
                                }
                            }
                    	}
                    	else
                    	{
                    		// Nobody to receive the selection, just close
                    		dialog.dismiss();
                    	}
					}
				});
            }
        });
        // Do not keep the dialog after it is recreated
        if (savedInstanceState != null)
        {
            // A recreated instance has no selection callback and the list state is gone, so it
            // closes immediately.
            dismiss();
        }
        return dialog;
    }


}
