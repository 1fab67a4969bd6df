/*
 * Static helpers around the task event table that share no state. They add a planned meeting,
 * delete all events of a customer together with their log rows, name report files, write the
 * status dictionary as XML and format a phone call's details as text. Database work goes through
 * the ContentResolver with DatabaseContentProvider URIs.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.UUID;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.CrmTask;
import pl.com.rennemex.android.mobile.models.CrmTaskPhoneClass;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.LibXML;

public class TaskEvents {

    public static void insertNewMeeting(Context context, Calendar startDate, String notes, String[] customerFields) {
        // A new meeting always starts as planned, with a random uuid and with event_date taken
        // from startDate.
        ContentValues cv = new CrmTask.ContentBuilder(CrmTaskDatabaseRecord.crmTaskTypeMeeting)
                .setStatus(CrmTaskDatabaseRecord.crmTaskStatusPlanned)
                .setUuid(UUID.randomUUID().toString())
                .setDate("event_date", startDate)
                .setNotes(notes)
                .setCustomerFields(customerFields)
                .build();
        Uri uri = context.getContentResolver().insert(DatabaseContentProvider.TABLE_EVENT_URI, cv);
        // The returned URI ends with the new row id; without a URI no follow-up update is made.
        String id = uri == null ? null : uri.getLastPathSegment();
        if (id != null) {
            // Cleared so the update writes only event_day_priority, set to the new row id, which
            // is known only after the insert.
            cv.clear();
            cv.put("event_day_priority", id);
            context.getContentResolver().update(DatabaseContentProvider.TABLE_EVENT_URI, cv, "_id=?", new String[] { id });
        }
    }

    public static void deleteCustomerEvents(Context context, String customerId) {
        // A null or empty id returns without querying.
        if ((customerId != null) && (!customerId.isEmpty())) {
            ContentResolver cr = context.getContentResolver();
            Cursor items = cr.query(DatabaseContentProvider.TABLE_EVENT_URI,
                    null, "event_cust_id=?",
                    new String[]{customerId}, null);
            if (items != null) {
                if (items.moveToFirst()) {
                    String uuid;
                    do {
                        uuid = items.getString(items.getColumnIndex("event_uuid"));
                        // Log rows are matched by the event uuid and removed before the event row
                        // itself.
                        cr.delete(DatabaseContentProvider.TABLE_LOG_URI,
                                "log_task_uuid=?", new String[]{uuid});
                        cr.delete(DatabaseContentProvider.TABLE_EVENT_URI,
                                "event_uuid=?", new String[]{uuid});
                    } while (items.moveToNext());
                }
                // Closed whether or not any row was found.
                items.close();
            }
        }
    }

    public static String getTaskCalendarReportFileName(Context context) {
        return getTaskCalendarReportFileName(context, ".xls");
    }

    public static String getTaskCalendarReportFileName(Context context, String extension) {
        // Example: login abc with the default extension gives ter_abc_ followed by the current
        // time as yyyy_MM_dd_HH_mm_ss_SSS and then .xls; the milliseconds tell apart names made
        // within one second.
        return "ter_" + DocSettings.getUserLogin(context) + "_" + LibJava.getTimeNowAsString("yyyy_MM_dd_HH_mm_ss_SSS") + extension;
    }

    /**
     * Wraps the numeric code and its label as StatusCode and StatusName inside one Status tag.
     */
    private static String statusToXml(int status, String statusName) {
        return LibXML.asTag("Status", LibXML.asTag("StatusCode", Integer.toString(status))
                + LibXML.asTag("StatusName", statusName));
    }

    public static String statusDictionaryToXml(Context context) {
        // Six statuses in a fixed order; the phone contact label comes from CrmTaskPhoneClass, the
        // meeting labels from CrmTask.
        return LibXML.asTag("StatusList",
                statusToXml(CrmTaskDatabaseRecord.crmTaskStatusPlanned, CrmTask.getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskStatusPlanned))
                        + statusToXml(CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled, CrmTask.getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled))
                        + statusToXml(CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted, CrmTask.getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted))
                        + statusToXml(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithOrder, CrmTask.getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithOrder))
                        + statusToXml(CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithoutOrder, CrmTask.getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithoutOrder))
                        + statusToXml(CrmTaskDatabaseRecord.crmTaskStatusPhoneContact,
                        CrmTaskPhoneClass.getPhoneCallStatusString(context, CrmTaskDatabaseRecord.crmTaskStatusPhoneContact))
        );
    }

    /**
     * Expects at least six entries: phone number, contact name, time in milliseconds, two integers
     * mapped together to a call status, and duration text, with value[5] not null. The numeric
     * entries are read with 0 given as the default.
     */
    public static String phoneDetails(Context context, String[] value) {
        String taskContact = value[0];
        String taskContactName = value[1];
        String timeInfo = LibJava.getTimeAsString(LibJava.asLong(value[2], 0L));
        int callStatus = CrmTaskPhoneClass.mapPhoneCallToStatus(
                LibJava.asInteger(value[3], 0), LibJava.asInteger(value[4], 0));
        // Each resource label is joined into the format string, which is filled in order with
        // name, number, status text and time; every line ends with the platform separator.
        String msg = String.format(context.getString(R.string.contact_name_title) + ": %s"
                + Android.lineSeparator()
                + context.getString(R.string.contact_phone_number_title) + ": %s"
                + Android.lineSeparator()
                + context.getString(R.string.contact_box_title) + ": %s"
                + Android.lineSeparator()
                + context.getString(R.string.contact_date_title) + ": %s"
                + Android.lineSeparator(),
                    taskContactName, taskContact, CrmTaskPhoneClass.getPhoneCallStatusString(context, callStatus), timeInfo);
        // The duration line is added only when value[5] has text, and it gets no trailing
        // separator.
        if (!value[5].isEmpty()) {
            msg += String.format(context.getString(R.string.contact_duration_title) + ": %s", value[5]);
        }
        return msg;
    }

}
