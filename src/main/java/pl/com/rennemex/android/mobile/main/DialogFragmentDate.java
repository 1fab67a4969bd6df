/*
 * Shows a date-picker dialog and passes the picked date to a DateDialogSetup. The starting date is
 * taken from the picker of this fragment's previous dialog, then from the setup, and otherwise is
 * today. The setup can also hide the day column and set the title. It must be set with
 * setDateDialogSetup before the dialog is created; without a setup the dialog opens on today and
 * the chosen date goes nowhere.
 */
package pl.com.rennemex.android.mobile.main;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.lang.reflect.Field;
import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;

public class DialogFragmentDate extends DialogFragment {
  public static final String TAG = DialogFragmentDate.class.getSimpleName();

  private Context context;
  /**
   * Kept after creation so that a dialog built again by this same fragment reopens on the date the
   * user last scrolled to, not on the setup's date.
   */
  private DatePickerDialog dialog = null;
  private DateDialogSetup dateDialogSetup;

  public void setDateDialogSetup(final DateDialogSetup dateDialogSetup) {
    this.dateDialogSetup = dateDialogSetup;
  }

  @Override
  public void onAttach(@NonNull final Context context) {
    super.onAttach(context);
    this.context = context;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
    Calendar date = Calendar.getInstance();

    if (dialog != null) {
      date.set(dialog.getDatePicker().getYear(), dialog.getDatePicker().getMonth(), dialog.getDatePicker().getDayOfMonth());
    } else if (dateDialogSetup != null) {
      // This replaces the Calendar object itself, so getDialogDate must return a non-null Calendar
      // or the date.get calls below will fail.
      date = dateDialogSetup.getDialogDate();
    }

    dialog = new DatePickerDialog(context,
        new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(final DatePicker datePicker, final int year, final int month, final int day) {
            // Only year, month and day are replaced, so the time of day stays the current one. The
            // month is 0-based as DatePicker gives it (March is 2) and is passed to Calendar.set
            // unchanged.
            final Calendar date = Calendar.getInstance();
            date.set(year, month, day);
            if (dateDialogSetup != null) {
              dateDialogSetup.setDialogDate(date);
            }
          }
        },
        date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));

    // hide the day picker through reflection on the dialog's internal fields
    if (dateDialogSetup != null && dateDialogSetup.daySpinnerOff()) {
      try {
        final Field[] datePickerDialogFields = dialog.getClass().getDeclaredFields();
        for (final Field datePickerDialogField : datePickerDialogFields) {
          // The lookup is by field name only; if no declared field has this name the loop finds
          // nothing and the day column simply stays visible.
          if (datePickerDialogField.getName().equals("mDatePicker")) {
            datePickerDialogField.setAccessible(true);
            final DatePicker datePicker = (DatePicker)datePickerDialogField.get(dialog);
            final Field datePickerFields[] = datePickerDialogField.getType().getDeclaredFields();
            for (final Field datePickerField : datePickerFields) {
              // Both names are checked so the day column is found under either field name; any
              // other names match nothing.
              if ("mDayPicker".equals(datePickerField.getName()) || "mDaySpinner".equals(datePickerField.getName())) {
                datePickerField.setAccessible(true);
                final Object dayPicker = datePickerField.get(datePicker);
                ((View)dayPicker).setVisibility(View.GONE);
              }
            }
          }
        }
      } catch (Exception ex) {
        // Any reflection failure is only logged, and the dialog is still returned with its day
        // column shown.
        Log.e(TAG, ex.getMessage());
      }
    }

    if (dateDialogSetup != null) {
      dialog.setTitle(dateDialogSetup.getDateDialogTitle());
    }
    dialog.setIcon(R.drawable.ic_date_range_black_24dp);
    dialog.setCanceledOnTouchOutside(false);
    if (getView() != null) {
      Android.HideSoftKeyboard(getView());
    }

    // The setup is a plain field and is not saved in the Bundle, so an instance re-created from
    // saved state dismisses itself instead of showing a dialog with no setup.
    if (savedInstanceState != null) {
      dismiss();
    }

    return dialog;
  }
}
