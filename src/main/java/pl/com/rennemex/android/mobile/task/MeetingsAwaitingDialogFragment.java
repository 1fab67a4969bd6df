/*
 * Shows a read-only list of upcoming meetings: event rows whose type is null or 0 and whose date
 * is not before the start of today, sorted by event_date. The query runs once, when the dialog is
 * built. Tapping a row only marks it in the adapter, and OK just closes the dialog. The adapter
 * owns the cursor, which is released in onDestroyView.
 */
package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerEventsCursorAdapter;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;

public class MeetingsAwaitingDialogFragment extends DialogFragment {
    private Context context;
    private CustomerEventsCursorAdapter adapter;

    public static MeetingsAwaitingDialogFragment newInstance() {
        return new MeetingsAwaitingDialogFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_frame, null);
        adapter = new CustomerEventsCursorAdapter(context, "event_cust_name");
        // Rows with no type count as meetings, together with type 0. The date bound is the value
        // LibJava.setToDayStart returns for the current time, so a meeting earlier today still
        // shows.
        String selection = "((event_type is null) or (event_type=?)) and (event_date>=?)";
        String[] selectionArgs = new String[]{Integer.toString(0),
                Long.toString(LibJava.setToDayStart(Calendar.getInstance()).getTimeInMillis())};
        Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI,
                null, selection, selectionArgs, "event_date");
        adapter.changeCursor(cursor);
        // The empty-list text is set only when the query returned no rows.
        if (adapter.getCursor().getCount() < 1) {
            TextView empty = (TextView) view.findViewById(android.R.id.empty);
            empty.setText(getString(R.string.no_awaiting_meetings));
        }
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setPadding(6,6,6,6);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 // Only stores the tapped position in the adapter; nothing else happens until OK
                 // is pressed.
                 adapter.setPosition(position);
             }
        });
        return new AlertDialog.Builder(context)
                .setTitle(R.string.awaiting_meetings_title)
                .setIcon(R.drawable.ic_group_black_24dp)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The list's cursor is closed with the dialog.
        if (adapter != null)
            adapter.changeCursor(null);
    }
}
