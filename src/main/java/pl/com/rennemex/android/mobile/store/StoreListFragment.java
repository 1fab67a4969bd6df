/*
 * Shows the product table as a list, optionally filtered by name or bar code, and reports
 * selection, edit, preview, delete and new actions to the host activity, which must implement
 * OnStoreListAction. Data flows from refreshCursor, which restarts loader 1, through
 * onCreateLoader, which builds the query from filter, to onLoadFinished, which swaps the cursor
 * into the adapter. The adapter's stored position is the selected row: clicks set it, and the
 * edit, preview and delete handlers move the cursor back to it. The filter and the position
 * survive recreation through the saved state. The search action view filters either while typing
 * or on submit, depending on DocSettings.isButtonScanEnabled; a scanned bar code is typed into it.
 */
package pl.com.rennemex.android.mobile.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.vision.camera.Barcodes;
import pl.com.rennemex.android.vision.camera.Cameras;

public class StoreListFragment 
				extends ListFragment
				implements AdapterView.OnItemClickListener, 
						   AdapterView.OnItemLongClickListener,
						   LoaderManager.LoaderCallbacks<Cursor> 
{

    /**
     * Bundle key for the adapter's selected position; it is written in onSaveInstanceState and
     * read back in onActivityCreated.
     */
    private static final String TAG_CP = "cp";
	/**
	 * Host activity cast in onAttach; it is assigned only when the attached context is an
	 * Activity.
	 */
	private OnStoreListAction		action;
	/**
	 * Context from onAttach, used for the adapter, loaders, dialogs and toasts.
	 */
	private Context					context;
	/**
	 * Set in onCreateOptionsMenu; onActivityResult needs this view and the menu item below to put
	 * a scanned bar code into the search.
	 */
	private SearchView				searchView;
	private MenuItem				searchItem;

	/**
	 * Current search text; null means unfiltered, and any non-null value is used in the LIKE query
	 * and saved across recreation.
	 */
	private String					filter = null;

	

	/* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onAttach(android.content.Context)
     */
    @Override
    public void onAttach(@NonNull Context context) 
    {
        super.onAttach(context);
		this.context = context;
		// Only an Activity host is cast, so other contexts leave action unassigned.
		if (context instanceof Activity) 
		{
	        Activity activity = (Activity) context;
			try 
			{
				action = (OnStoreListAction) activity;
			}
			catch (ClassCastException e) 
			{
				// Rethrown with a message that names the activity and the interface it lacks, so
				// the failure shows at attach time.
				throw new ClassCastException(activity.toString() + " must implement " + OnStoreListAction.class.getSimpleName());
			}
		}
    }
	
	

	/* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) 
    {
        super.onSaveInstanceState(outState);
        // The filter is stored only when it is set, so on restore getString returns null and the
        // list comes back unfiltered.
        if (isFilterModeOn())
        {
	        outState.putString(SearchManager.QUERY, filter);
        }
        if (getListAdapter() != null)
        {
        	// Keeps the selected row so edit, preview and delete still target it after recreation.
        	outState.putInt(TAG_CP, ((StoreListCursorAdapter) getListAdapter()).getPosition());
        }
    }



	/* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.list_frame, container, false);
    }



	/* (non-Javadoc)
     * @see androidx.fragment.app.Fragment#onActivityCreated(android.os.Bundle)
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and neither the search nor the scan item
        // appears.
        setHasOptionsMenu(true);
        // The adapter must exist before refreshCursor runs, because onLoadFinished swaps the
        // loaded cursor into it.
        setListAdapter(new StoreListCursorAdapter(context));
        ((TextView) getListView().getEmptyView()).setText(R.string.storelist_empty);
        // Both clicks and long clicks go to this fragment; onItemClick forwards to
        // onListItemClick.
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
		// The filter and position are restored before refreshCursor, so the first load already
		// uses the saved filter.
		if (savedInstanceState != null)
		{
	        // Recovering the instance state
			filter				= savedInstanceState.getString(SearchManager.QUERY);
	        if (getListAdapter() != null)
	        {
	        	((StoreListCursorAdapter) getListAdapter()).setPosition(savedInstanceState.getInt(TAG_CP, ListView.INVALID_POSITION));
	        }
		}
        refreshCursor();
    }



	/**
     * Criterion for an index cursor.
     * 
     * @return
     */
    private Boolean isFilterModeOn() 
    {
        // True for any non-null filter, so a filter cleared to an empty string still counts as
        // filter mode.
        return (filter != null);
    }



	/* (non-Javadoc)
     * @see androidx.fragment.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
     */
    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id)
    {
        // Get product (xml) from the cursor.
        StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
        if (adapter != null)
        {
        	// Records the row so that later popup or menu actions work on it.
        	adapter.setPosition(position);
            Cursor cursor = adapter.getCursor();
            String xml = null;
            // If the cursor is missing or cannot reach the row, xml stays null and the listener
            // receives null.
            if (cursor != null && cursor.moveToPosition(position))
            {
                xml = cursor.getString(cursor.getColumnIndex("prod_xml"));
            }
            // And fire action listener
            action.onItemSelected(xml);
        }
    }

    
    /**
     * A long press first selects the row, exactly as a click does, then offers actions for it in a
     * popup; returning true consumes the press.
     */
    public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) 
    {
        // We check-select row
        onListItemClick(getListView(), view, position, id);
        // And do context panel
        PopupMenu popupMenu = Android.getPopupMenu(R.menu.store_popup_menu, view);
        MenuItem item = popupMenu.getMenu().findItem(R.id.btn_store_item_preview);
        if (item != null)
        {
            // Preview is offered only when the layout is not dual pane.
            item.setVisible(!LibAndroid.isDualPane(context));
        }
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() 
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) 
            {
                // Popup items go through the same dispatcher as the options menu.
                return onMenuItemAction(item);
            }
        });
        popupMenu.show();
        return true;
    }

    
    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     */
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
    {
        onListItemClick(getListView(), view, position, id);
    }


    /**
     * Moves the adapter's cursor to the selected row and hands over the cursor itself; nothing
     * happens if no row is selected or the position is out of range.
     */
    private void onClickEdit()
    {
        StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
        if (adapter != null)
        {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToPosition(adapter.getPosition()))
            {
                action.onEdit(cursor);
            }
        }
    }


    private void onClickPreview()
    {
        StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
        if (adapter != null)
        {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToPosition(adapter.getPosition()))
            {
                // Passes only the product XML of the selected row, not the cursor.
                action.onPreview(cursor.getString(cursor.getColumnIndex("prod_xml")));
            }
        }
    }
    
    private void onClickDelete()
    {
        StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
        if (adapter != null)
        {
            Cursor cursor = adapter.getCursor();
            if (cursor != null && cursor.moveToPosition(adapter.getPosition()))
            {
                // The product is parsed only to show its name and classification in the
                // confirmation message.
                ProductModel product = new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml")));
                // Captured as final so the background delete can use it after this method returns.
                final String id = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
    			new AlertDialog.Builder(context)
    				.setTitle(R.string.action_store_item_delete)
    				.setIcon(R.drawable.delete_black_24dp)
    				.setMessage(String.format("%s\n%s", product.getName(), product.getClassification()).trim())
    				.setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() 
    				{
    					@Override
    					public void onClick(DialogInterface dialog, int which) 
    					{
    					    dialog.dismiss();
    					    // The delete runs in SimpleAsyncTask's inBackground; onPostExecute
    					    // then reloads the list so the removed row disappears.
    					    SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask()
                            {
                                public String inBackground(AlertDialog alertDialog)
                                {
                                    // Deletes the single row whose _ID matches, with the id passed
                                    // as a bound argument.
                                    context.getContentResolver().delete(DatabaseContentProvider.TABLE_PRODUCT_URI, 
                                                                        BaseColumns._ID + "=?",
                                                                        new String[] {id});
                                    return null;
                                }
                                
                                public void onPostExecute()
                                {
                                    refreshCursor();
                                }

                                public void onMessage(@NonNull String message)
                                {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            }).execute();
    					}
    				})
    				.setNegativeButton(R.string.cancel_delete, new DialogInterface.OnClickListener()
				    {
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
						    dialog.dismiss();
						}
					})
					.show();
                
            }
        }
    }


	/**
	 * Request code 9001 matches the one used to start BarcodeCaptureActivity in onMenuItemAction.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
        // 9001: barcode reader request
        if (requestCode == 9001)
        {
            if (resultCode == CommonStatusCodes.SUCCESS) 
            {
                String barcode = Barcodes.getBarcode(data);
                if (barcode != null)
                {
                    // The item is expanded first so the query is visible. setQuery with
                    // submit=true fires both listeners, and whichever mode is active applies the
                    // bar code as the filter.
                    searchItem.expandActionView();
                    searchView.setQuery(barcode, true);
                }
                else
                {
                    Toast.makeText(context, R.string.scan_failed, Toast.LENGTH_SHORT).show();
                }
            } 
            else 
            {
                // The message includes the readable name of the status code returned by the
                // scanner.
                Toast.makeText(context, String.format(getString(R.string.barcode_error),
                                                      CommonStatusCodes.getStatusCodeString(resultCode)),
                               Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Other request codes fall through to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    
	/**
	 * Shared by the options menu and the row popup; returns true only for items it handles.
	 */
	private boolean onMenuItemAction(MenuItem item)
	{
        boolean result = true;
        switch (item.getItemId())
        {
        case R.id.btn_scan:
            // The result comes back through onActivityResult with request code 9001.
            startActivityForResult(new Intent(context, BarcodeCaptureActivity.class), 9001);
            break;
        case R.id.btn_store_item_edit:
            onClickEdit();
            break;
        case R.id.btn_store_item_insert:
            // Creating a new item does not need a selected row.
            action.onNew();
            break;
        case R.id.btn_store_item_delete:
            onClickDelete();
            break;
        case R.id.btn_store_item_preview:
            onClickPreview();
            break;
        default:
            // We don't consume the menu item at all.
            result = false; 
        }
        return result;
	}
	

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) 
	{
	    return onMenuItemAction(item);
	}



	/* (non-Javadoc)
	 * @see androidx.fragment.app.Fragment#onCreateOptionsMenu(android.view.Menu, android.view.MenuInflater)
	 */
	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.dictionary_store_list_menu, menu);
		// Can I have the back camera
		MenuItem menuItem = menu.findItem(R.id.btn_scan);
		if (menuItem != null)
		{
		    // The scan item is shown only on devices that have a back-facing camera.
		    menuItem.setVisible(Cameras.hasFacingBack(context));
		}
        // Get the search view
		searchItem	= menu.findItem(R.id.btn_search);
		// Assumes the menu contains btn_search with an appcompat SearchView as its action view.
		searchView	= (SearchView) searchItem.getActionView();
		if (isFilterModeOn())
		{
			// When a filter was restored, the view is expanded and the query resubmitted so that
			// the search text matches the filtered list.
			searchItem.expandActionView();
			searchView.setQuery(filter, true);
		}
		else
		{
			// Clears the text without submitting, so the list is not reloaded.
			searchView.setQuery(null, false);
		}
		searchView.setQueryHint(getString(R.string.store_search_hint));
		// This flag decides the filtering mode in both listeners below: with the button enabled,
		// filtering waits for submit; otherwise it follows typing.
		searchView.setSubmitButtonEnabled(DocSettings.isButtonScanEnabled(context));
        // Let's hook the filter
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
		{
			/* (non-Javadoc)
			 * @see androidx.appcompat.widget.SearchView.OnQueryTextListener#onQueryTextSubmit(java.lang.String)
			 */
			@Override
			public boolean onQueryTextSubmit(String newText) 
			{
				// Applies the filter only in submit mode.
				if (searchView.isSubmitButtonEnabled())
				{
                    filter = newText;
                    refreshCursor();
                    return true;
				}
				else
				{
                    // Filtering is done while typing, so do nothing!
                    return false;
                }
			}

			/* (non-Javadoc)
			 * @see androidx.appcompat.widget.SearchView.OnQueryTextListener#onQueryTextChange(java.lang.String)
			 */
			@Override
			public boolean onQueryTextChange(String newText) 
			{
				// Typing mode reloads only on a real change. For example, with no filter, typing
				// "a" sets the filter to "a" and reloads; changing it to "A" matches ignoring
				// case, so nothing happens; an empty text with no filter is also ignored.
				if (!searchView.isSubmitButtonEnabled() &&
                    (
                        (!isFilterModeOn() && !newText.isEmpty()) ||
                        (isFilterModeOn() && !filter.equalsIgnoreCase(newText))
                    ) 
                   )
				{
					filter = newText;
					refreshCursor();
					return true;
				}
				else
				{
					// Filtering waits for submit, or the text matches the filter.
					// So, do nothing!
					return false;
				}
			}
		});
	}

	
	
	/////////////////////////////////////////////
	// Implementation of LoaderCallbacks
	/////////////////////////////////////////////

	/* (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	@NonNull
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
        // With no filter, the null selection and null arguments return every product row.
        String selection	= null;
        String[] arguments	= null;
        // Filter by name or bar code
		if (isFilterModeOn())
		{
            // The filter is upper-cased to match prod_name_upper; for example, "ab" becomes
            // "%AB%", and the same pattern is applied to the bar code.
            String like	= "%" + filter.toUpperCase(Locale.getDefault()) + "%";
            selection	= "(prod_name_upper like ?) or (prod_bar_code like ?)";
            arguments	= new String[] { like, like };
		}
		// A null projection returns all columns; rows are sorted by the upper-case name.
		return new CursorLoader(context, 								// The context
								DatabaseContentProvider.TABLE_PRODUCT_URI, 	// The tasty content-uri
								null,										// Columns
								selection,									// The where clause
								arguments,									// The arguments
								"prod_name_upper");  				// Sort list.
	}

	/* (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx.loader.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) 
	{
	    StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
		if (adapter != null)
		{
			// swapCursor leaves the old cursor open, since the loader owns and closes it.
			adapter.swapCursor(data);
		}
	}

	/* (non-Javadoc)
	 * @see androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx.loader.content.Loader)
	 */
	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) 
	{
	    StoreListCursorAdapter adapter = (StoreListCursorAdapter) getListAdapter();
        if (adapter != null)
        {
            // Drops the adapter's reference before the loader closes its cursor.
            adapter.swapCursor(null);
        }
	}

    
    private void refreshCursor()
    {
    	// Restarting loader 1 discards the previous query and calls onCreateLoader again, so the
    	// current filter is read.
    	LoaderManager.getInstance(StoreListFragment.this).restartLoader(1, null, StoreListFragment.this);
    }

}
