/*
 * Shows a dialog for picking a report date range with one shared date picker that edits either the
 * start or the end bound, chosen by dateStartOn. Each picker change goes through onDateChanged,
 * which checks that the start stays at or before the end, writes the accepted bound to storage and
 * highlights the field being edited. The start and end buttons switch the bound being edited, and
 * the neutral button fills in the Monday-to-Sunday week around the picked day. OK runs the
 * callback and then closes the dialog.
 */
package pl.com.rennemex.android.mobile.task;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.java.LibJava;

/**
 * <h1>Dialog fragment for date range selection.</h1>
 * A dialog for date range selection can be created out of this fragment.
 */
public class DateRangeDialogFragment extends DialogFragment implements DatePicker.OnDateChangedListener {
	/** The tag that identifies this fragment in the fragment manager. */
	public static final String TAG = DateRangeDialogFragment.class.getName();

	/**
	 * Set in onAttach and used by every storage, toast and colour lookup, so the dialog can only
	 * be built after the fragment is attached.
	 */
	private Context context;

    private EditText dateStartText;
    /**
     * Start and end bounds in epoch milliseconds, kept so that dateStart is no later than dateEnd
     * for every value onDateChanged accepts.
     */
    private long dateStart;
    private EditText dateEndText;
    private long dateEnd;

    /**
     * True while picker changes edit the start bound and false while they edit the end bound.
     */
    private boolean dateStartOn;
    private DatePicker datePickerWidget;

	private OnButtonPressed onButtonPressed;

	 /** Interface for a callback. */
	public interface OnButtonPressed {
		/** Callback for positive button pressed. */
		void onButtonPositive();
	}

    /**
     * Creates an instance of a dialog fragment.
     * @param onButtonPressed The implementation of the callback.
     * @return      The instance of a dialog fragment.
     */
    public static DateRangeDialogFragment newInstance(OnButtonPressed onButtonPressed) {
        DateRangeDialogFragment instance = new DateRangeDialogFragment();
	    instance.onButtonPressed = onButtonPressed;
        // Matches onCreateDialog, where the picker first shows the start date.
        instance.dateStartOn = true;
        return instance;
    }

    /**
     * Triggered when user changes a date in a date picker widget.
     * @param view          The date picker widget.
     * @param year          The new year.
     * @param monthOfYear   The new month.
     * @param dayOfMonth    The new day.
     */
    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        Calendar setDate = Calendar.getInstance();
        setDate.set(year, monthOfYear, dayOfMonth);
        // The start is moved to the beginning of its day and the end to the end of its day, so
        // picking the same day for both still passes the checks below.
        setDate = dateStartOn ? LibJava.setToDayStart(setDate) : LibJava.setToDayEnd(setDate);
        long date = setDate.getTimeInMillis();
        if (dateStartOn) {
            // A start later than the current end is rejected with a toast, and the old value is
            // kept.
            if (date <= dateEnd) {
                dateStart = date;
                dateStartText.setText(LibJava.getDateAsString(dateStart));
	            // Each accepted bound is saved at once, so the range survives the dialog even when
	            // it is cancelled.
	            Android.storage(context).edit().putLong(context.getString(R.string.task_events_report_period_start_key), dateStart).apply();
            }
            else {
                Toast.makeText(context, R.string.task_events_report_date_invalid, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            if (dateStart <= date) {
                dateEnd = date;
                dateEndText.setText(LibJava.getDateAsString(dateEnd));
	            Android.storage(context).edit().putLong(context.getString(R.string.task_events_report_period_end_key), dateEnd).apply();
            }
            else {
                Toast.makeText(context, R.string.task_events_report_date_invalid, Toast.LENGTH_SHORT).show();
            }
        }
        // The highlight is refreshed even after a rejected date, so it always marks the bound
        // being edited.
        dateStartText.setBackgroundColor(ContextCompat.getColor(context, dateStartOn ? R.color.colorAccent : android.R.color.transparent));
        dateEndText.setBackgroundColor(ContextCompat.getColor(context, dateStartOn ? android.R.color.transparent : R.color.colorAccent));
    }

    /**
     * Resets the date picker to the new selection.
     * @param start         True, if the date selected is the start date.
     */
    private void resetDate(boolean start) {
        dateStartOn = start;
        // Moves the picker to the stored date of the chosen bound, so the next change edits that
        // bound from its current value.
        Calendar reset = LibJava.asCalendar(start ? dateStart : dateEnd);
        datePickerWidget.updateDate(reset.get(Calendar.YEAR), reset.get(Calendar.MONTH), reset.get(Calendar.DAY_OF_MONTH));
    }

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		this.context = context;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the instance across configuration changes. Without this, onButtonPressed, which is
		// set only in newInstance and never saved, would be lost.
		setRetainInstance(true);
	}

	@SuppressLint("InflateParams")
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final View view = LayoutInflater.from(context).inflate(R.layout.task_calendar_report_period, null);
		// If nothing is stored yet, both bounds fall back to the current time. That value is only
		// moved to the start or end of its day once it passes through onDateChanged.
		dateStart = Android.storage(context).getLong(context.getString(R.string.task_events_report_period_start_key), Calendar.getInstance().getTimeInMillis());
		dateStartText = view.findViewById(R.id.task_events_report_start);
		dateStartText.setText(LibJava.getDateAsString(dateStart));
		dateEnd = Android.storage(context).getLong(context.getString(R.string.task_events_report_period_end_key), Calendar.getInstance().getTimeInMillis());
		dateEndText = view.findViewById(R.id.task_events_report_end);
		dateEndText.setText(LibJava.getDateAsString(dateEnd));
		final Calendar c = LibJava.asCalendar(dateStart);
		// Reset here because a retained instance may still be editing the end bound from an
		// earlier dialog.
		dateStartOn = true;
        datePickerWidget = view.findViewById(R.id.task_events_report_date);
		Android.correctTextSizeInCalendarView(datePickerWidget.getCalendarView());
		// Registering this fragment as the listener routes every later updateDate or user change
		// through onDateChanged.
		datePickerWidget.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), this);
		view.findViewById(R.id.task_events_report_button_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDate(true);
			}
		});
		view.findViewById(R.id.task_events_report_button_end).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetDate(false);
			}
		});
		final Dialog dialog = new AlertDialog.Builder(context)
				.setTitle(R.string.task_events_report_range_label)
				.setIcon(R.drawable.dict_reports)
				.setView(view)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.setNeutralButton(R.string.period_week_button, null)
				.create();
		// Button listeners are set in onShow because getButton returns the buttons only once the
		// dialog is shown. Replacing their click listeners also turns off automatic dismissal, so
		// the neutral button leaves the dialog open.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog d = (AlertDialog) dialog;
				d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        // The callback gets no arguments, since the range was already written to
                        // storage as each bound was accepted.
                        if (DateRangeDialogFragment.this.onButtonPressed != null) {
                            DateRangeDialogFragment.this.onButtonPressed.onButtonPositive();
                        }
						dialog.dismiss();
					}
				});
				d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Calendar c = Calendar.getInstance();
						c.set(datePickerWidget.getYear(), datePickerWidget.getMonth(), datePickerWidget.getDayOfMonth());
						// Steps back one day at a time to Monday. For example, from a Thursday it
						// steps back three days, and from a Monday it does not move.
						while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
							c.add(Calendar.DAY_OF_MONTH, -1);
						}
						// The start must be set before the end. Each updateDate fires
						// onDateChanged with the current dateStartOn, and the end check compares
						// against the new start.
						dateStartOn = true;
						datePickerWidget.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
						// Six days after Monday gives the Sunday that closes the week.
						c.add(Calendar.DAY_OF_MONTH, 6);
						dateStartOn = false;
						datePickerWidget.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					}
				});
			}
		});
		return dialog;
	}

}
