/*
 * Contract a date dialog uses to read, store and title its Calendar date.
 */
package pl.com.rennemex.android.mobile.main;

import java.util.Calendar;

public interface DateDialogSetup {
  Boolean daySpinnerOff();

  Calendar getDialogDate();

  void setDialogDate(Calendar calendar);

  int getDateDialogTitle();
}
