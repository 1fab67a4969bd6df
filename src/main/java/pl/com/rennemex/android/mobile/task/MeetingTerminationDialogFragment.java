/*
 * Shows a notes dialog that closes one meeting and can also pick the date of a next meeting.
 * Callers must build it through newInstance, which sets the meeting, status, location and
 * callbacks directly on the fields. The OK button runs a SimpleAsyncTask that writes the status,
 * the notes and any missing end time or end position into the meeting's event row, then reports
 * success or failure through OnTerminationInterface. The neutral button opens
 * MeetingNextDialogFragment, and the date it returns is kept in nextDate until OK forwards it
 * through onNextMeeting.
 */
package pl.com.rennemex.android.mobile.task;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Calendar;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.android.mobile.models.CrmTaskMeetingClass;

public class MeetingTerminationDialogFragment extends DialogFragment {
    public static String TAG = "pl.com.rennemex.android.mobile.task.MeetingTerminationDialogFragment";
    private CrmTaskMeetingClass meeting;
    /**
     * Written as the event status when OK is pressed.
     */
    private int terminationStatus;
    /**
     * May be null; it is used only when the meeting has no end coordinates yet.
     */
    private Location location;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateDialog, so it is ready for
     * both the dialog builder and the background update.
     */
    private Context context;
    private OnTerminationInterface terminationInterface = null;
    /**
     * Null until the neutral button is first pressed, which seeds it with the current time. The
     * picker's accept callback replaces it, and accept(null) clears it again. OK reports a next
     * meeting only while it is non-null.
     */
    private Calendar nextDate = null;

    /**
     * Nothing is put into an arguments Bundle, so these values exist only on this instance and are
     * gone if the system recreates the fragment.
     */
    public static MeetingTerminationDialogFragment
    newInstance(CrmTaskMeetingClass meeting, int status, Location location, OnTerminationInterface terminationInterface) {
        MeetingTerminationDialogFragment fragment = new MeetingTerminationDialogFragment();
        fragment.meeting = meeting;
        fragment.terminationStatus = status;
        fragment.location = location;
        fragment.terminationInterface = terminationInterface;

        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt by the system (rotation, process restore) without its meeting: it closes.
        if (meeting == null) {
            dismissAllowingStateLoss();
            return super.onCreateDialog(savedInstanceState);
        }

        View view = LayoutInflater.from(getContext()).inflate(R.layout.edit_text, null);
        ((TextInputLayout) view.findViewById(R.id.text_hint)).setHint(context.getString(R.string.task_event_notes_label));
        final EditText editTextNotes = (EditText) view.findViewById(R.id.text_value);
        editTextNotes.setText(meeting.getNotes());

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The buttons get null listeners here; their real click handlers are attached in onShow.
        // Replacing a button's View.OnClickListener keeps AlertDialog from closing by itself, so
        // the neutral button leaves this dialog open under the picker. The negative button keeps
        // the default behaviour and simply closes.
        builder.setTitle(R.string.action_task_meeting_done)
                .setIcon(R.drawable.ic_edit_black_24dp)
                .setView(view)
                .setNeutralButton(R.string.action_task_add_next_meeting, null)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null);

        final Dialog dialog = builder.create();
        // AlertDialog.getButton returns the buttons only once the dialog is shown, so the handlers
        // are wired here rather than right after create().
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                AlertDialog dialogAlert = (AlertDialog) dialog;
                Button button = dialogAlert.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The update runs through SimpleAsyncTask, and the dialog is dismissed
                        // right after execute(), without waiting for the result; the outcome
                        // reaches the caller only through terminationInterface.
                        SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                            @Override
                            public String inBackground(AlertDialog alertDialog) {
                                ContentValues contentValues = new CrmTask.ContentBuilder()
                                        .setStatus(terminationStatus)
                                        .setDate("event_exported", null)
                                        .setNotes(editTextNotes.getText().toString().trim())
                                        .build();
                                // An end time already recorded on the meeting is kept; only an
                                // empty one is set to the moment OK is pressed.
                                if (meeting.getEndDate().isEmpty()) {
                                    contentValues.put("event_end_date", Calendar.getInstance().getTimeInMillis());
                                }
                                // if not provided update location
                                if ((meeting.getMeetingEndLatitude().isEmpty() || meeting.getMeetingEndLongitude().isEmpty()) && location != null) {
                                    // Both coordinates are written together, even when only one of
                                    // them was missing.
                                    contentValues.put("event_end_latitude", location.getLatitude());
                                    contentValues.put("event_end_longitude", location.getLongitude());
                                }
                                // Updates exactly the event row whose _id equals the meeting's id.
                                context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI,
                                        contentValues, "_id=?",
                                        new String[]{meeting.getId()});
                                // The next-meeting callback is made inside inBackground, after the
                                // row update, and is skipped when no date was chosen or no
                                // callback was given.
                                if (nextDate != null && terminationInterface != null)
                                    terminationInterface.onNextMeeting(nextDate);
                                return null;
                            }

                            @Override
                            public void onPostExecute() {
                                if (terminationInterface != null) {
                                    terminationInterface.onSuccess();
                                }
                            }

                            @Override
                            public void onMessage(@NonNull String message) {
                                if (terminationInterface != null) {
                                    terminationInterface.onFailure(message);
                                }
                            }
                        }).execute();
                        // Closes the dialog as soon as the task is started.
                        dialog.dismiss();
                    }
                });

                button = dialogAlert.getButton(AlertDialog.BUTTON_NEUTRAL);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (nextDate == null) {
                            nextDate = Calendar.getInstance();
                        }

                        // getFragmentManager is null once the fragment is detached, and then the
                        // picker is not shown.
                        if (getFragmentManager() != null) {
                            MeetingNextDialogFragment.newInstance(nextDate, new MeetingNextDialogFragment.OnNextDate() {

                                @Override
                                public void accept(Calendar date) {
                                    nextDate = date;
                                    // A chosen date adds a " (+)" marker to the title, so "Meeting
                                    // done" becomes "Meeting done (+)". accept(null) restores the
                                    // plain title.
                                    String title = getString(R.string.action_task_meeting_done) + ((date == null) ? "" : " (+)");
                                    ((Dialog) dialog).setTitle(title);
                                }
                            }).show(getFragmentManager(), getClass().getSimpleName());
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     * Callbacks a caller supplies through newInstance. onSuccess and onFailure report the row
     * update; onNextMeeting passes on the next date chosen with the neutral button.
     */
    public interface OnTerminationInterface {
         void onSuccess();
         void onFailure(String message);
         void onNextMeeting(Calendar date);
    }

}
