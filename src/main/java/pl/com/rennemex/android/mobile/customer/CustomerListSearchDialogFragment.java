/*
 * Shows a dialog that lists customers from the local database with a search box that filters them
 * by name. Clicking a row only records its position in the adapter. The positive button then
 * builds a CustomerModel from that row's XML and hands it to the callback given to newInstance.
 * Each change of the filter restarts the loader, and the loader's query reads the current filter.
 * When the new cursor arrives, the stored position is reset and the cursor is swapped into the
 * adapter.
 */
package pl.com.rennemex.android.mobile.customer;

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
import androidx.loader.content.Loader;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Database;
import pl.com.rennemex.android.sqlite.DatabaseCursorInterface;
import pl.com.rennemex.android.sqlite.DatabaseCursorLoader;

public class CustomerListSearchDialogFragment extends DialogFragment {
    /**
     * Receives the customer chosen when the add-meeting button is pressed.
     */
    public interface OnCustomerSelectedInterface {
        void addTaskMeeting(CustomerModel customerModel);
    }

    /**
     * Saved in onAttach, which runs before onCreateDialog, and used for inflating, the adapter and
     * the loader.
     */
    private Context context;
    /**
     * Null or empty means every customer is listed.
     */
    private String filter = null;
    /**
     * Stays null until onCreateDialog, which is why refreshList checks it before loading.
     */
    private ListView listView = null;
    private OnCustomerSelectedInterface customerSelectedInterface = null;

    /**
     * The callback is kept only in a field, not in the fragment arguments, so a dialog recreated
     * by the system has none.
     */
    public static CustomerListSearchDialogFragment newInstance(OnCustomerSelectedInterface customerSelectedInterface) {
        CustomerListSearchDialogFragment customerListSearchDialogFragment = new CustomerListSearchDialogFragment();

        customerListSearchDialogFragment.customerSelectedInterface = customerSelectedInterface;

        return customerListSearchDialogFragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    private void refreshList() {
        if (listView != null) {
            // Restarting loader 1 drops the previous query and runs a new one, so the newest
            // filter always wins.
            LoaderManager.getInstance(this).restartLoader(1, null, new LoaderManager.LoaderCallbacks<Cursor>() {
                @NonNull
                @Override
                public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
                    return DatabaseCursorLoader.getInstance(context, new DatabaseCursorInterface() {
                        @Override
                        public Cursor getCursor() {
                            String sql = "select * from customers";
                            String[] selectionArgs = null;

                            // The filter is upper-cased in the default locale and compared with
                            // cust_name_upper inside wildcards, so "kow" becomes "%KOW%" and
                            // matches any name containing it.
                            if (filter != null && !filter.isEmpty()) {
                                sql += " where cust_name_upper like ?";
                                selectionArgs = new String[] {"%" + filter.toUpperCase(Locale.getDefault()) + "%"};
                            }

                            return Database.getInstance().getReadableDatabase().rawQuery(sql, selectionArgs);
                        }
                    });
                }

                @Override
                public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
                    // The adapter is set in onCreateDialog before the first refreshList call.
                    CommonCursorAdapter commonCursorAdapter = (CommonCursorAdapter) listView.getAdapter();
                    if (commonCursorAdapter != null) {
                        // The new rows are others, so a row clicked before no longer counts.
                        commonCursorAdapter.setPosition(ListView.INVALID_POSITION);
                        commonCursorAdapter.swapCursor(cursor);
                    }
                }

                @Override
                public void onLoaderReset(@NonNull Loader<Cursor> loader) {
                    // Releases the old cursor from the adapter when the loader is reset.
                    CommonCursorAdapter commonCursorAdapter = (CommonCursorAdapter) listView.getAdapter();
                    if (commonCursorAdapter != null) {
                        commonCursorAdapter.swapCursor(null);
                    }
                }
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.search_list_layout, null);
        listView = view.findViewById(android.R.id.list);

        // newView keeps the row's TextView in the view tag, so bindView reuses it without another
        // lookup.
        listView.setAdapter(new CommonCursorAdapter(context) {
            private TextView contentView;

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                View v = LayoutInflater.from(context).inflate(R.layout.common_list_item_layout, parent, false);

                contentView = v.findViewById(R.id.content_text);
                v.setTag(contentView);

                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                contentView = (TextView) view.getTag();

                if (context != null) {
                    CustomerModel customerModel = new CustomerModel(
                            cursor.getString(cursor.getColumnIndex("cust_xml"))
                    );

                    // Each row shows the customer's name and address on separate lines, both read
                    // from the cust_xml column.
                    String content = customerModel.getName() + Android.lineSeparator() + customerModel.getAddress();
                    contentView.setText(content);
                    // Highlights only the row whose cursor position equals the position stored in
                    // the adapter on the last click.
                    LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // A click only marks the row; the customer is read from it when the positive
                // button is pressed.
                CommonCursorAdapter commonCursorAdapter = (CommonCursorAdapter) listView.getAdapter();
                if (commonCursorAdapter != null) {
                    commonCursorAdapter.setPosition(position);
                }
            }
        });

        refreshList();

        SearchView searchView = view.findViewById(R.id.search_id);
        // Clears any filter left in this object, so the search starts from the full list.
        filter = null;
        searchView.setQuery(null,true);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit handling to the SearchView, since filtering
                // already happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                boolean result = false;

                // Reloads only on a real change. Going from null to "" does nothing, and "abc" to
                // "ABC" does nothing because the query upper-cases the filter anyway.
                if ((filter == null && !newText.isEmpty()) || (filter != null && !filter.equalsIgnoreCase(newText))) {
                    filter = newText;
                    refreshList();
                    result = true;
                }

                return result;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.customer_list_label)
                .setIcon(R.drawable.ic_person_black_24dp)
                .setView(view)
                .setPositiveButton(R.string.action_task_meeting_add_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the customer at the stored position from the adapter's current
                        // cursor.
                        CommonCursorAdapter commonCursorAdapter = (CommonCursorAdapter) listView.getAdapter();
                        if (commonCursorAdapter != null && customerSelectedInterface != null) {
                            Cursor cursor = commonCursorAdapter.getCursor();
                            // If the stored position is not a row of the current cursor, for
                            // example when no row was clicked since the list last loaded,
                            // moveToPosition fails and nothing is added.
                            if (cursor != null && cursor.moveToPosition(commonCursorAdapter.getPosition())) {
                                customerSelectedInterface.addTaskMeeting(new CustomerModel(
                                        cursor.getString(cursor.getColumnIndex("cust_xml"))
                                ));
                            }
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        Android.HideSoftKeyboard(view);

        // A restored dialog is closed right away
        if (savedInstanceState != null) {
            dismiss();
        }

        return builder.create();
    }
}
