/*
 * Shows in an alert dialog the event rows of type 1 for one key, newest first: either a customer
 * id matched on event_cust_id, or a single event uuid matched on event_uuid. newInstance writes
 * the mode and the key straight into fields rather than into fragment arguments, so
 * setRetainInstance is what keeps them over configuration changes. A row click only stores its
 * position in the adapter, and onDestroyView releases the cursor queried in onCreateDialog.
 */
package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;

public class PhoneContactsDetailsDialogFragment extends DialogFragment {
    public static final String TAG = PhoneContactsDetailsDialogFragment.class.getName();

    /**
     * True filters by customer and uses the plural log title; false filters by one event uuid and
     * uses the singular title.
     */
    private boolean customerWide;
    private String id;
    private Context context;
    private PhoneContactsDetailsCursorAdapter adapter;

    public PhoneContactsDetailsDialogFragment() {
    }

    public static PhoneContactsDetailsDialogFragment newInstance(boolean customerWide, String id) {
        PhoneContactsDetailsDialogFragment instance = new PhoneContactsDetailsDialogFragment();
        instance.customerWide = customerWide;
        instance.id = id;
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed because customerWide and id live only in fields; without retaining, a rotation
        // would rebuild the fragment with id null and close it.
        setRetainInstance(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt by the system after a process restore, without its id: it closes.
        if (id == null) {
            dismissAllowingStateLoss();
            // The base dialog is returned only because this method must not return null.
            return super.onCreateDialog(savedInstanceState);
        }
        View view = LayoutInflater.from(this.context).inflate(R.layout.list_frame, null);
        ListView listView = view.findViewById(android.R.id.list);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((PhoneContactsDetailsCursorAdapter)parent.getAdapter()).setPosition(position);
            }
        });

        adapter = new PhoneContactsDetailsCursorAdapter(this.context);
        // Example: customerWide true gives "(event_type=?) and (event_cust_id=?)" with the
        // arguments "1" and the id.
        String selection = "(event_type=?) and ("
                + (customerWide ? "event_cust_id" : "event_uuid") + "=?)";
        String[] selectionArgs = { Integer.toString(1), id };
        // The query runs synchronously here, while the dialog is being built.
        adapter.swapCursor(this.context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                selection, selectionArgs, "event_date desc"));
        if (adapter.getCursor().getCount() < 1) {
            ((TextView)view.findViewById(android.R.id.empty)).setText(getString(R.string.no_task_log));
        }
        listView.setAdapter(adapter);

        return new AlertDialog.Builder(this.context)
                .setTitle(customerWide ? R.string.phone_calls_log_title : R.string.phone_call_log_title)
                .setIcon(R.drawable.info_outline_black_24dp)
                .setView(view)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is closed with the dialog; a rebuilt dialog queries again.
        if (adapter != null)
            adapter.changeCursor(null);
    }

}
