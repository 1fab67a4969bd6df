/*
 * Callback that receives a picked date as year, month and day.
 */
package pl.com.rennemex.android.mobile.task;

public interface OnCalendarListener {
    void onDateChange(int year, int month, int dayOfMonth);
}
