package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.java.LibJava;

/**
 * <h1>Task event details fragment.</h1>
 * Implementation of the dialog to display task event details.
 */
public class MeetingDetailsDialogFragment extends DialogFragment {
    /** The tag that identifies this fragment in the fragment manager. */
    public static final String TAG = MeetingDetailsDialogFragment.class.getName();

    /** The cursor with a selected task event details. */
    private Cursor cursor;
	private Context context;

    /**
     * Creates an instance of a task event details fragment.
     * @param cursor            The cursor with a task event details.
     * @return                  The instance of a this fragment.
     */
    public static MeetingDetailsDialogFragment newInstance(Cursor cursor) {
        MeetingDetailsDialogFragment instance = new MeetingDetailsDialogFragment();
        // The cursor is held directly and never copied. The owner must keep it open on the same
        // row while this dialog exists, because the map buttons read it again at click time.
        instance.cursor = cursor;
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
		setRetainInstance(true);
	}

	@NonNull
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(context).inflate(R.layout.task_calendar_event_details, null);
        // With no cursor, the dialog is shown with an empty layout.
        if (cursor != null) {
            setupView(this, view);
        }

        return new AlertDialog.Builder(context)
                .setTitle(R.string.action_task_meeting_details)
                .setIcon(R.drawable.info_outline_black_24dp)
                .setView(view)
                .setNeutralButton(android.R.string.ok, null)
                .create();
    }

    /**
     * Displays the task event details.
     * @param dialog            The dialog fragment.
     * @param view              The details panel.
     */
    private void setupView(final DialogFragment dialog, View view) {
        final String name = cursor.getString(cursor.getColumnIndex("event_cust_name"));
        ((EditText) view.findViewById(R.id.task_event_customer)).setText(name);
        ((EditText) view.findViewById(R.id.task_event_address)).setText(cursor.getString(cursor.getColumnIndex("event_address")));
        // When there is no start date, the whole start row is hidden. Its text is still filled in
        // below.
        if (cursor.isNull(cursor.getColumnIndex("event_start_date"))) {
            view.findViewById(R.id.task_event_start_view).setVisibility(View.GONE);
        }
        ((EditText) view.findViewById(R.id.task_event_start)).setText(LibJava.getTimeAsString(cursor.getLong(cursor.getColumnIndex("event_start_date"))));
        view.findViewById(R.id.task_event_start_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the map is opened, whether or not a map app is found.
                dialog.dismiss();
                locationShowOnMap(name, cursor.getDouble(cursor.getColumnIndex("event_start_latitude")), cursor.getDouble(cursor.getColumnIndex("event_start_longitude")));
            }
        });
        if (cursor.isNull(cursor.getColumnIndex("event_end_date"))) {
            view.findViewById(R.id.task_event_end_view).setVisibility(View.GONE);
        }
        ((EditText) view.findViewById(R.id.task_event_end)).setText(LibJava.getTimeAsString(cursor.getLong(cursor.getColumnIndex("event_end_date"))));
        view.findViewById(R.id.task_event_end_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                locationShowOnMap(name, cursor.getDouble(cursor.getColumnIndex("event_end_latitude")), cursor.getDouble(cursor.getColumnIndex("event_end_longitude")));
            }
        });
        ((EditText) view.findViewById(R.id.task_event_status)).setText(CrmTask.getStatusLabel(context, cursor.getInt(cursor.getColumnIndex("event_status"))));
        ((EditText) view.findViewById(R.id.task_event_notes)).setText(cursor.getString(cursor.getColumnIndex("event_notes")));
    }

    /**
     * Try to start the map application to show location of meeting.
     * @param mark          Label of the location.
     * @param latitude      The event latitude.
     * @param longitude     The event longitude.
     */
    private void locationShowOnMap(String mark, double latitude, double longitude) {
        // %s formats the Double with toString, so the decimal separator is always a dot in any
        // locale. Example: 52.4, 16.9, "Shop" gives geo:0,0?q=52.4,16.9(Shop).
        String intentString = "geo:" + String.format("0,0?q=%s,%s(%s)", latitude, longitude, mark);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentString));
        // Checking for a handler first avoids ActivityNotFoundException when no map app is
        // installed.
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            startActivity(intent);
        }
        else {
            Toast.makeText(context, R.string.no_intent_found, Toast.LENGTH_SHORT).show();
        }
    }

}
