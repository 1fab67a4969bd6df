/*
 * Lists customers from the content provider's customer table, filtered by the search box text, and
 * passes the user's choices to the host activity. The loader callbacks fill the adapter; each
 * filter change restarts the loader, whose new query is built from the current filter. A tap or
 * long press stores the row position in the adapter, and every menu action later reads the row at
 * that stored position and either notifies the host, opens the document list, or deletes the row
 * after confirmation. The filter and the stored position are saved and restored when the fragment
 * is recreated. onAttach must run first, since it sets the context and callback that the later
 * steps use.
 */
package pl.com.rennemex.android.mobile.customer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocListActivity;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.OnListActionsInterface;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.task.TaskEvents;

/**
 * The fragment with a list of customers available.
 */
public class CustomersListFragment extends ListFragment implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<Cursor> {

  /**
   * The class name serves as a prefix for the bundle keys below, so they don't clash with keys
   * saved by other components.
   */
  private final static String TAG = CustomersListFragment.class.getName();

  /**
   * Bundle keys for the selected row position and the search filter.
   */
  private final static String TAG_SP = TAG + ".sp";
  private final static String TAG_FILTER = TAG + ".filter";

  /**
   * Captured in onAttach and used for the adapter, the loader, the dialogs and the content
   * resolver.
   */
  private Context context;

  private SearchView searchView;

  /**
   * Null means no filter, so the query returns every customer; the search view sets it and
   * onCreateLoader reads it.
   */
  private String filter = null;

  /**
   * The host activity's callback, set in onAttach, which receives every select, add, edit, preview
   * and events action.
   */
  private OnListActionsInterface onListActionsInterface;

  @Override
  public void onAttach(@NonNull Context context) {
    super.onAttach(context);

    this.context = context;
    // The callback is assigned only when the context is an Activity; otherwise the field stays
    // null.
    if (context instanceof Activity) {
      Activity activity = (Activity) context;
      // This makes sure that the container activity has implemented
      // the callback interface. If not, it throws an exception
      try {
        onListActionsInterface = (OnListActionsInterface) activity;
      } catch (ClassCastException e) {
        // Rethrows with a message naming the host class and the interface it lacks.
        throw new ClassCastException(activity.getClass().getSimpleName() + " must implement " +
            OnListActionsInterface.class.getSimpleName());
      }
    }
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // There is our own menu on the fragment
    setHasOptionsMenu(true);
  }

  @Override
  public void onSaveInstanceState(@NonNull Bundle outState) {
    super.onSaveInstanceState(outState);

    // The filter is saved only when set, so a missing key restores as null through getString.
    if (filter != null) {
      outState.putString(TAG_FILTER, filter);
    }

    // store selected position
    if (getListAdapter() != null) {
      // Saves the position the adapter remembers from the last tap or long press.
      outState.putInt(TAG_SP, ((CustomerCursorAdapter) getListAdapter()).getPosition());
    }
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    return inflater.inflate(R.layout.list_frame, container, false);
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    // The adapter starts with no cursor; rows appear once onLoadFinished swaps one in.
    setListAdapter(new CustomerCursorAdapter(context));

    // Listen for list item selection
    getListView().setOnItemClickListener(this);
    getListView().setOnItemLongClickListener(this);

    // Set empty list label
    TextView empty = (TextView) getListView().getEmptyView();
    // The layout's empty view is cast to TextView, so list_frame must supply one.
    empty.setText(R.string.no_contacts);

    // The filter is cleared on each creation, so only a filter saved in the bundle survives.
    filter = null;
    int selectedPosition = -1;
    if (savedInstanceState != null) {
      // restore filter
      filter = savedInstanceState.getString(TAG_FILTER);

      // restore selected position
      if (getListAdapter() != null) {
        // Defaults to -1 when no position was saved.
        selectedPosition = savedInstanceState.getInt(TAG_SP, -1);
        ((CustomerCursorAdapter) getListAdapter()).setPosition(selectedPosition);
      }
    }

    // Starts the first load, using the restored filter if there is one.
    refreshCursor();
  }

  @Override
  public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    // The position is recorded before the cursor is read, so later menu actions work on this row.
    customerCursorAdapter.setPosition(position);

    Cursor cursor = customerCursorAdapter.getCursor();
    // moveToPosition returns false when the position is outside the current cursor, for example
    // after a reload returned fewer rows.
    if (cursor == null || !cursor.moveToPosition(position)) return;

    long cust_id = cursor.getLong(cursor.getColumnIndex("_id"));
    // The model is parsed from the stored XML, and the row's _id is then set on it, so the XML
    // handed to the host carries the database id.
    CustomerModel cust = new CustomerModel(cursor.getString(cursor.getColumnIndex("cust_xml")));
    cust.setId(Long.toString(cust_id));
    onListActionsInterface.onListItemAction(OnListActionsInterface.ActionType.select, cust_id, cust.toXML());
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Both click paths share the selection logic in onListItemClick.
    onListItemClick(getListView(), view, position, id);
  }

  @Override
  public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    // The long press first selects the row, so the popup actions apply to it.
    onListItemClick(getListView(), view, position, id);

    PopupMenu popupMenu = Android.getPopupMenu(R.menu.customer_popup_menu, view);

    MenuItem btn_customer_preview = popupMenu.getMenu().findItem(R.id.btn_customer_preview);
    if (btn_customer_preview != null)
      btn_customer_preview.setVisible(!LibAndroid.isDualPane(context));

    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem menuItem) {
        return onMenuItemAction(menuItem);
      }
    });

    popupMenu.show();

    // Returning true consumes the long press.
    return true;
  }

  public void refreshCursor() {
    // restartLoader with id 1 drops any earlier loader and calls onCreateLoader again, so each
    // call runs a query built from the current filter.
    LoaderManager.getInstance(this).restartLoader(1, null, this);
  }

  @NonNull
  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    String selection = null;
    String[] selectionArgs = null;

    if (filter != null) {
      // A filter "ab" gives the pattern "%AB%", which is matched against the upper-case name, the
      // VAT id and the address. An empty filter gives "%%", which matches any non-null value.
      String pattern = "%" + filter.toUpperCase(Locale.getDefault()) + "%";

      selectionArgs = new String[]
          {pattern, pattern, pattern};

      // The three placeholders are bound in order to the three equal patterns.
      selection = "(cust_name_upper like ?)" +
          " or (cust_vat_id like ?)" +
          " or (cust_address like ?)";
    }

    // A null projection requests all columns, which is needed because the click handlers read _id,
    // cust_xml and cust_name. Rows are sorted by upper-case name.
    return new CursorLoader(context,
        DatabaseContentProvider.TABLE_CUSTOMER_URI,
        null,
        selection, selectionArgs,
        "cust_name_upper");
  }

  @Override
  public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter != null) {
      // The loader owns the cursor; the adapter only receives it for display.
      customerCursorAdapter.swapCursor(cursor);
    }
  }

  @Override
  public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter != null) {
      // The adapter drops its cursor reference when the loader releases its data.
      customerCursorAdapter.swapCursor(null);
    }
  }

  @Override
  public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    inflater.inflate(R.menu.dictionary_customer_list_menu, menu);

    MenuItem searchMenuItem = menu.findItem(R.id.btn_search);
    searchView = (SearchView) searchMenuItem.getActionView();

    // When the menu is rebuilt with a saved filter, the search is shown expanded with that text.
    // The listener is attached only afterwards, so setting the text here triggers no reload.
    if ((filter != null) && !filter.isEmpty()) {
      searchMenuItem.expandActionView();
      searchView.setQuery(filter, true);
    }
    else
      searchView.setQuery(null, false);

    searchView.setQueryHint(getString(R.string.customer_search_hint));
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView; filtering happens on each text
        // change instead.
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // A reload happens only when the text really changes, ignoring letter case, since the
        // pattern is upper-cased anyway. With a null filter, "" causes no reload, but clearing
        // "ab" to "" sets the filter to "" and reloads with "%%".
        if (((filter == null) && !newText.isEmpty()) ||
            ((filter != null) && !filter.equalsIgnoreCase(newText))) {
          filter = newText;
          refreshCursor();
          return true;
        }
        return false;
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(@NonNull MenuItem item) {
    return onMenuItemAction(item);
  }

  /**
   * Shared by the options menu and the row popup menu. It returns false for ids it does not
   * handle, so the menu system can process them elsewhere.
   */
  private boolean onMenuItemAction(MenuItem menuItem) {
    boolean ret = true;

    switch (menuItem.getItemId()) {
      case R.id.btn_customer_add:
        onClickAdd();
        break;
      case R.id.btn_customer_edit:
        onClickEdit();
        break;
      case R.id.btn_customer_delete:
        onClickDelete();
        break;
      case R.id.btn_customer_document:
        onEventDocument();
        break;
      case R.id.btn_customer_preview:
        onClickPreview();
        break;
      case R.id.btn_customer_events:
        onClickCalendarEvents();
        break;
      default:
        ret = false;
        break;
    }

    return ret;
  }

  private void onEventDocument() {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    Cursor cursor = customerCursorAdapter.getCursor();
    // Uses the position stored by the last click, not the cursor's current position, which other
    // code may have moved.
    if (cursor == null || !cursor.moveToPosition(customerCursorAdapter.getPosition())) return;

    startActivity(new Intent(context, DocListActivity.class)
        .putExtra(DocListActivity.TAG_CUSTOMER_ID, cursor.getLong(cursor.getColumnIndex("_id"))));
  }

  /*
   * Open selected customer preview window
   */
  public void onClickPreview() {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    Cursor cursor = customerCursorAdapter.getCursor();
    if (cursor == null || !cursor.moveToPosition(customerCursorAdapter.getPosition())) return;

    onListActionsInterface.onListItemAction(OnListActionsInterface.ActionType.preview,
          cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("cust_xml")));
  }

  /*
   * Open calendar events of the selected customer
   */
  private void onClickCalendarEvents() {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    Cursor cursor = customerCursorAdapter.getCursor();
    if (cursor == null || !cursor.moveToPosition(customerCursorAdapter.getPosition())) return;

    onListActionsInterface.onListItemAction(OnListActionsInterface.ActionType.events,
        cursor.getLong(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("cust_xml")));
  }

  /*
   * Request adding a new customer
   */
  private void onClickAdd() {
    // A new customer has no row yet, so -1 and empty XML are passed.
    onListActionsInterface.onListItemAction(OnListActionsInterface.ActionType.add, -1L, "");
  }

  /*
   * Open edit dialog for the currently selected customer
   */
  private void onClickEdit() {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    Cursor cursor = customerCursorAdapter.getCursor();
    if (cursor == null || !cursor.moveToPosition(customerCursorAdapter.getPosition())) return;

    onListActionsInterface.onListItemAction(OnListActionsInterface.ActionType.edit, cursor.getLong(cursor.getColumnIndex("_id")),
        cursor.getString(cursor.getColumnIndex("cust_xml")));
  }

  /*
   * Delete the current customer
   */
  private void onClickDelete() {
    CustomerCursorAdapter customerCursorAdapter = (CustomerCursorAdapter) getListAdapter();
    if (customerCursorAdapter == null) return;

    Cursor cursor = customerCursorAdapter.getCursor();
    if (cursor == null || !cursor.moveToPosition(customerCursorAdapter.getPosition())) return;

    // The id is read as a string because it is bound as the delete selection argument and passed
    // to the event deletion.
    final String id = cursor.getString(cursor.getColumnIndex("_id"));

    // The dialog shows the customer's name. The listener uses the captured id rather than the
    // cursor, which may be swapped while the dialog is open.
    new AlertDialog.Builder(context)
        .setTitle(R.string.action_customer_delete)
        .setIcon(R.drawable.delete_black_24dp)
        .setMessage(cursor.getString(cursor.getColumnIndex("cust_name")))
        .setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int whichButton) {
            // The dialog is closed before the background deletion starts.
            dialog.dismiss();

            SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
              @Override
              public String inBackground(AlertDialog dialog) {
                // Runs through SimpleAsyncTask: it deletes the customer row by _id and then the
                // calendar events for the same id.
                context.getContentResolver().delete(DatabaseContentProvider.TABLE_CUSTOMER_URI, "_id=?",
                    new String[]{id});
                // delete calendar events
                TaskEvents.deleteCustomerEvents(context, id);
                return null;
              }

              @Override
              public void onPostExecute() {
                // Reloads the list so the deleted customer disappears.
                refreshCursor();
              }

              @Override
              public void onMessage(String msg) {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
              }
            }).execute();
          }
        })
        .setNegativeButton(R.string.cancel_delete, null).show();
  }
}
