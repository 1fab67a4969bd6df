/*
 * Shows a report-period dialog with two editable dates, start and end. On confirmation it saves
 * both to app storage and launches the report intent given through setIntentReport, with the dates
 * as extras. Each date field can be typed by hand, is checked on every edit, or can be picked
 * through DialogFragmentDate, which calls back into this class for the field held in date. The
 * nested DialogMonth fills both fields at once with the first and last day of one month. Saved
 * values become the starting values the next time the dialog is built.
 */
package pl.com.rennemex.android.mobile.report;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DateDialogSetup;
import pl.com.rennemex.android.mobile.main.DialogFragmentDate;
import pl.com.rennemex.java.LibJava;

public class PeriodDialogFragment extends DialogFragment implements DateDialogSetup {

    @SuppressWarnings("unused")
    public final static String TAG = "PeriodDialogFragment";
    /**
     * Extra keys under which the confirmed start and end texts are put on the report intent.
     */
    public final static String TAG_DATE_FROM = "date_from";
    public final static String TAG_DATE_TO = "date_to";

    private Context context = null;
    private View view = null;
    private EditText period_from = null;
    private EditText period_to = null;
    /**
     * Intent launched by the positive button; when it is null the button only dismisses the dialog
     * and nothing is saved.
     */
    private Intent intentReport = null;

    public void setIntentReport(Intent value) {
        intentReport = value;
    }

    public Intent getIntentReport() {
        return intentReport;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // When the dialog is built again on the same fragment instance, the earlier view still
        // exists, so its field texts are written into the held EditText references before a new
        // layout is inflated and those references are rebound below.
        if (view != null) {
            if (period_from != null) {
                period_from.setText(((EditText) view.findViewById(R.id.period_date_from_id)).getText());
            }
            if (period_to != null) {
                period_to.setText(((EditText) view.findViewById(R.id.period_date_to_id)).getText());
            }
        }

        view = LayoutInflater.from(context).inflate(R.layout.dialog_date_period, null);

        // The month button hands the current layout to a DialogMonth, which acts as its own date
        // setup and writes straight into both fields of that layout.
        view.findViewById(R.id.btn_date_month_year_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogMonth dialogDate = new DialogMonth();
                dialogDate.setDateDialogSetup(dialogDate);
                dialogDate.setView(PeriodDialogFragment.this.view);
                // With no fragment manager the fragment is not attached, so no picker is shown.
                if (getFragmentManager() != null) {
                    dialogDate.show(getFragmentManager(), DialogMonth.TAG + "01");
                }
            }
        });

        // First build: the start date comes from storage, or the current time if nothing was
        // saved, and is passed through asDate and getDateAsString so the field shows it in
        // LibJava's date format.
        if (period_from == null) {
            period_from = (EditText) view.findViewById(R.id.period_date_from_id);
            String pfStr = Android.storage(context).getString(context.getString(R.string.rep_period_start_key),
                    LibJava.getTimeNowAsString());
            period_from.setText(LibJava.getDateAsString(LibJava.asDate(pfStr)));
        } else {
            ((EditText) view.findViewById(R.id.period_date_from_id))
                    .setText(period_from.getText());
            // The held field's text has just been copied into the new layout's field, and only now
            // is period_from rebound; rebinding first would copy the new field onto itself and
            // lose the old text.
            period_from = (EditText) view.findViewById(R.id.period_date_from_id);
        }

        view.findViewById(R.id.btn_date_from_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDate(R.id.period_date_from_id);
            }
        });
        // Each edit clears the error and sets it again when the trimmed text fails LibJava.isDate;
        // the positive button does not look at this error.
        period_from.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                period_from.setError(null);
                if (!LibJava.isDate(s.toString().trim())) {
                    period_from.setError(getString(R.string.date_format_error));
                }
            }
        });

        // Same set-up for the end date, read from its own storage key with the same current-time
        // default.
        if (period_to == null) {
            period_to = (EditText) view.findViewById(R.id.period_date_to_id);
            String ptStr = Android.storage(context).getString(context.getString(R.string.rep_period_end_key),
                    LibJava.getTimeNowAsString());
            period_to.setText(LibJava.getDateAsString(LibJava.asDate(ptStr)));
        } else {
            ((EditText) view.findViewById(R.id.period_date_to_id))
                    .setText(period_to.getText());
            period_to = (EditText) view.findViewById(R.id.period_date_to_id);
        }
        period_to.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                period_to.setError(null);
                if (!LibJava.isDate(s.toString().trim())) {
                    period_to.setError(getString(R.string.date_format_error));
                }
            }
        });

        view.findViewById(R.id.btn_date_to_id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setDate(R.id.period_date_to_id);
            }
        });

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.report_period_title)
                .setIcon(R.drawable.reports_title)
                .setView(view)
                .setPositiveButton(R.string.report_001_period_positive_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                        // Both texts are saved exactly as shown, so whatever the user confirmed
                        // becomes the starting value next time; the start text goes on the intent
                        // unchanged and the end text gets a time suffix.
                        if (getIntentReport() != null) {
                            Android.storage(context).edit()
                                    .putString(context.getString(R.string.rep_period_start_key),
                                            period_from.getText().toString())
                                    .apply();
                            Android.storage(context).edit()
                                    .putString(context.getString(R.string.rep_period_end_key),
                                            period_to.getText().toString())
                                    .apply();
                            // the end date covers the whole last day
                            startActivity(getIntentReport()
                                    .putExtra(TAG_DATE_FROM, period_from.getText().toString())
                                    .putExtra(TAG_DATE_TO, period_to.getText().toString() + " 23:59:59"));
                        }
                    }
                })
                .setNegativeButton(R.string.report_001_period_negative_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                })
                .create();

        // Touching outside does not close the dialog, so it ends through a button or the back key.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Field the date picker currently edits; setDate assigns it before showing DialogFragmentDate,
     * and the four callbacks below read it, so they rely on setDate having run first.
     */
    private EditText date = null;

    @Override
    public Calendar getDialogDate() {
        return LibJava.asDate(date.getText().toString());
    }

    @Override
    public void setDialogDate(Calendar date) {
        this.date.setText(LibJava.getDateAsString(date));
    }

    @Override
    public int getDateDialogTitle() {
        // Title follows the field being edited: the end field gets the end title and any other id
        // gets the start title.
        return date.getId() == R.id.period_date_to_id ? R.string.period_to_title : R.string.period_from_title;
    }

    @Override
    public Boolean daySpinnerOff() {
        // Answers false here and true in DialogMonth, the one setup that sets the day itself.
        return false;
    }

    /**
     * Looks the field up in the current layout rather than using period_from or period_to, so the
     * picker writes to whatever is on screen; nothing happens before the view exists or when the
     * id is not found in it.
     */
    private void setDate(int resId) {
        if (view != null) {
            date = (EditText) view.findViewById(resId);
            if (date != null && getFragmentManager() != null) {
                DialogFragmentDate dialogDate = new DialogFragmentDate();
                dialogDate.setDateDialogSetup(this);
                dialogDate.show(getFragmentManager(), DialogFragmentDate.TAG);
            }
        }
    }

    /**
     * Month picker that reads its starting month from the start field and writes a whole month
     * into both fields; without setView, setDialogDate does nothing and getDialogDate starts from
     * the current month.
     */
    public static class DialogMonth extends DialogFragmentDate implements DateDialogSetup {

        private View view = null;
        EditText period_from = null;
        EditText period_to = null;

        public void setView(View view) {
            this.view = view;
            if (view != null) {
                period_from = (EditText) view.findViewById(R.id.period_date_from_id);
                period_to = (EditText) view.findViewById(R.id.period_date_to_id);
            }
        }

        @Override
        public Calendar getDialogDate() {
            Calendar date;
            if (view == null) {
                date = Calendar.getInstance();
            } else {
                // The start field is parsed, then the day is forced to 1, so the picker opens on
                // that month whatever day was typed.
                date = LibJava.asDate(period_from.getText().toString());
            }
            date.set(Calendar.DAY_OF_MONTH, 1);
            return date;
        }

        @Override
        public void setDialogDate(Calendar date) {
            if (view != null) {
                // Writes day 1 to the start field, then moves the same Calendar to its last day
                // for the end field; a 30-day month gives day 1 and day 30, and February in a leap
                // year gives day 29. The passed Calendar is changed in place.
                date.set(Calendar.DAY_OF_MONTH, 1);
                period_from.setText(LibJava.getDateAsString(date));
                date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));
                period_to.setText(LibJava.getDateAsString(date));
            }
        }

        @Override
        public Boolean daySpinnerOff() {
            return true;
        }

        @Override
        public int getDateDialogTitle() {
            return R.string.period_month_year_title;
        }

    }
}
