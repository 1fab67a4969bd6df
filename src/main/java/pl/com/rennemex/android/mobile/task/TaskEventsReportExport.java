/*
 * Builds a semicolon-separated report of events in a stored date range and saves it as a .csv file
 * named by TaskEvents. createAndSave reads the range bounds from Android.storage and queries
 * events whose type is null or 0 in date order. It then writes three title lines, a blank line, a
 * column header, another blank line and one line per event, each through newLine. Finally it
 * writes the text to the stream from Android.getFileOutputStream.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.Context;
import android.database.Cursor;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.java.LibJava;

public class TaskEventsReportExport {
    private static final String TAG = "TaskEventsReportExport";
    /**
     * Each item is followed by a semicolon, also a null or empty one, so columns stay aligned;
     * line separators and semicolons inside a value become spaces. Example: {"a;b", null} gives "a
     * b;;" plus the separator, while an empty array gives a blank line.
     */
    private static String newLine(String[] items) {
        StringBuilder line = new StringBuilder();
        for (String item : items) {
            if (item != null && !item.isEmpty()) {
                line.append(
                        item.replaceAll(Android.lineSeparator(), " ")
                                .replaceAll(";", " ")
                );
            }
            line.append(";");
        }
        return line.append(Android.lineSeparator()).toString();
    }

    public static String createAndSave(Context context) {
        StringBuilder eventsStringBuilder = new StringBuilder();
        // Without stored values both bounds default to the current time, so the range covers only
        // the moment between the two calls.
        long startReportDate = Android.storage(context)
                .getLong(context.getString(R.string.task_events_report_period_start_key),
                        Calendar.getInstance().getTimeInMillis());
        long endReportDate = Android.storage(context)
                .getLong(context.getString(R.string.task_events_report_period_end_key),
                        Calendar.getInstance().getTimeInMillis());
        // event_type 0 goes in as the third argument; rows with no type match too, and between
        // includes both bounds.
        String[] selectionArgs = {Long.toString(startReportDate), Long.toString(endReportDate), Integer.toString(0) };
        // Sorted by event_date ascending, so the row numbers follow time order.
        Cursor events = context.getContentResolver()
                .query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                        "(event_date between ? and ?)" + " and ("
                                + "(event_type is null)" + " or ("
                                + "event_type=?"
                                + ")" + ")",
                        selectionArgs,
                        "event_date");
        if (events != null) {
            // Headers are written only when at least one event matches, so an empty range leaves
            // the builder empty and the failure text is returned.
            if (events.moveToFirst()) {
                // Start of today: events dated before it are passed to getStatusLabel as past.
                Calendar now = LibJava.setToDayStart(Calendar.getInstance());
                eventsStringBuilder.append(newLine(new String[] { DocSettings.getSellerName(context) + " (" + DocSettings.getUserLogin(context) + ")" }));
                eventsStringBuilder.append(newLine(new String[] { context.getString(R.string.task_events_report_excel_title) + ": " + LibJava.getDateAsString(Calendar.getInstance(), "dd.MM.yyyy") }));
                eventsStringBuilder.append(newLine(new String[] { context.getString(R.string.task_events_report_excel_date_range) + " " + LibJava.getDateAsString(startReportDate, "dd.MM.yyyy") + " : " + LibJava.getDateAsString(endReportDate, "dd.MM.yyyy") }));
                eventsStringBuilder.append(newLine(new String[0]));
                // Ten column titles, matching the ten values written for each event below.
                eventsStringBuilder.append(newLine(new String[] {
                        context.getString(R.string.task_events_report_excel_no),
                        context.getString(R.string.task_events_report_excel_date),
                        context.getString(R.string.task_events_report_excel_start),
                        context.getString(R.string.task_events_report_excel_end),
                        context.getString(R.string.task_events_report_excel_customer),
                        context.getString(R.string.task_events_report_excel_customer_address),
                        context.getString(R.string.task_events_report_excel_status),
                        context.getString(R.string.task_events_report_excel_notes),
                        context.getString(R.string.task_events_report_excel_start_address),
                        context.getString(R.string.task_events_report_excel_end_address),
                }));
                eventsStringBuilder.append(newLine(new String[0]));
                do {
                    long eventTime = events.getLong(events.getColumnIndex("event_date"));
                    Calendar event = LibJava.asCalendar(eventTime);
                    // A null start latitude gives an empty position; longitude is read only
                    // together with latitude.
                    String startPosition = events.isNull(events.getColumnIndex("event_start_latitude"))
                            ? "" : LibJava.getLocationInDegree(
                            events.getDouble(events.getColumnIndex("event_start_latitude")),
                            events.getDouble(events.getColumnIndex("event_start_longitude")));
                    String endPosition = events.isNull(events.getColumnIndex("event_end_latitude"))
                            ? "" : LibJava.getLocationInDegree(
                            events.getDouble(events.getColumnIndex("event_end_latitude")),
                            events.getDouble(events.getColumnIndex("event_end_longitude")));
                    eventsStringBuilder.append(newLine(new String[] {
                            Integer.toString(events.getPosition() + 1),
                            LibJava.getDateAsString(eventTime, "dd.MM.yyyy"),
                            events.isNull(events.getColumnIndex("event_start_date"))
                                    ? "" : LibJava.getTimeAsString(events.getLong(events.getColumnIndex("event_start_date")), "dd.MM.yyyy HH:mm:ss"),
                            events.isNull(events.getColumnIndex("event_end_date"))
                                    ? "" : LibJava.getTimeAsString(events.getLong(events.getColumnIndex("event_end_date")), "dd.MM.yyyy HH:mm:ss"),
                            events.getString(events.getColumnIndex("event_cust_name")),
                            events.getString(events.getColumnIndex("event_address")),
                            CrmTask.getStatusLabel(context, 0, events.getInt(events.getColumnIndex("event_status")), event.before(now)),
                            events.getString(events.getColumnIndex("event_notes")),
                            startPosition,
                            endPosition,
                    }));
                } while (events.moveToNext());
            }
            events.close();
        }

        // The return value is null on success. It is the failure text when nothing was produced,
        // the storage text when no file could be opened, or the exception message on an IOException.
        String result = context.getString(R.string.task_events_report_failure);
        // With no text built, no file is created and the failure text stays as the result.
        if (eventsStringBuilder.length() > 0) {
            // The stream is closed on leaving the try, also after a failed write.
            try (FileOutputStream fileWriter = Android.getFileOutputStream(context.getApplicationContext(),
                        TaskEvents.getTaskCalendarReportFileName(context, ".csv"))) {
                // A null stream means no file could be opened and yields the storage text.
                if (fileWriter != null) {
                    // getBytes encodes with the platform default charset.
                    fileWriter.write(eventsStringBuilder.toString().getBytes());
                    fileWriter.flush();
                    // Cleared only after write and flush returned without an exception.
                    result = null;
                } else
                    result = context.getString(R.string.ext_storage_unavailable);
            } catch (IOException e) {
                result = e.getLocalizedMessage();
            }
        }

        return result;
    }
}
