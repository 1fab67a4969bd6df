/*
 * Lists phone contact events (event_type 1) with one row per customer and a count of its contacts,
 * loaded through a CursorLoader on SELECTION_URI. The adapter holds the selected row position:
 * clicks set it, onSaveInstanceState saves it and onActivityCreated restores it before the first
 * load. The details menu item reads event_cust_id from the selected row and opens
 * PhoneContactsDetailsDialogFragment for that customer. refreshCursor restarts the loader, so each
 * call queries again.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.Context;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

public class PhoneContactsListFragment extends ListFragment implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {
    private final String TAG = PhoneContactsListFragment.class.getName();
    private final String TAG_CP = TAG + ".cp"; // cursor position
    private Context context;

    public PhoneContactsListFragment() {
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getListAdapter() != null) {
            // Saved only when the adapter exists, which is from onActivityCreated on.
            outState.putInt(TAG_CP, ((PhoneContactsCursorAdapter)getListAdapter()).getPosition());
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_frame, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // The adapter is set before the loader starts, so onLoadFinished finds it to swap cursors
        // into.
        setListAdapter(new PhoneContactsCursorAdapter(this.context));
        // This replaces the list's click listener with the fragment; onItemClick forwards to
        // onListItemClick, so the position is still recorded.
        getListView().setOnItemClickListener(this);
        ((TextView)getListView().getEmptyView()).setText(R.string.no_tasks);

        // A missing key restores -1, meaning no row is selected.
        if (savedInstanceState != null) {
            if (getListAdapter() != null) {
                ((PhoneContactsCursorAdapter) getListAdapter()).setPosition(savedInstanceState.getInt(TAG_CP, -1));
            }
        }

        refreshCursor();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.task_phone_list_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.btn_task_details) {
            PhoneContactsCursorAdapter adapter = (PhoneContactsCursorAdapter)getListAdapter();
            if (adapter != null) {
                Cursor cursor = adapter.getCursor();
                // moveToPosition fails for a position outside the rows, for example -1 when
                // nothing was selected, so no dialog opens.
                if ((cursor != null)
                        && cursor.moveToPosition(adapter.getPosition())
                        && (getFragmentManager() != null)) {
                    PhoneContactsDetailsDialogFragment.newInstance(true, cursor.getString(cursor.getColumnIndex("event_cust_id")))
                            .show(getFragmentManager(),
                                    PhoneContactsDetailsDialogFragment.TAG);
                }
            }

            // The item counts as handled even when no dialog was shown.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshCursor() {
        // restartLoader drops any loader with id 1 and builds a new one, so data is reloaded even
        // when a loader already exists.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] selectionArgs = { Integer.toString(1) };
        // The whole SQL statement is passed as the selection, with projection and sort order null;
        // grouping by event_cust_id gives one row per customer, and count(*) fills the contacts
        // column.
        return new CursorLoader(this.context,
                DatabaseContentProvider.SELECTION_URI,
                null,
                "select count(*) as contacts,* from task_events where event_type=?"
                        + " group by event_cust_id"
                        + " order by event_date desc",
                selectionArgs,
                null);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        PhoneContactsCursorAdapter adapter = (PhoneContactsCursorAdapter)getListAdapter();
        if (adapter != null) {
            // swapCursor does not close the old cursor, which stays owned by the loader.
            adapter.swapCursor(data);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
        PhoneContactsCursorAdapter adapter = (PhoneContactsCursorAdapter)getListAdapter();
        if (adapter != null) {
            adapter.swapCursor(null);
        }
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {
        PhoneContactsCursorAdapter adapter = (PhoneContactsCursorAdapter)getListAdapter();
        if (adapter != null) {
            // The row position is recorded before the base handler runs.
            adapter.setPosition(position);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onListItemClick(getListView(), view, position, id);
    }
}
