/*
 * Imports phone calls, SMS and MMS messages into the log table, then groups the log rows into
 * event rows. Each scan keeps its own last-sync time in shared preferences and imports only rows
 * from the query made with that time. The import runs only while the phone-contact switch is on.
 * taskRegister then gives every unlinked log row a task. A known customer gets a new phone-contact
 * event per row, and an unknown number goes to one catch-all event, whose uuid is also kept in
 * shared preferences.
 */
package pl.com.rennemex.android.mobile.task;

import android.Manifest;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.text.format.DateUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.UUID;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.PhoneLogDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.ContactsCalls;
import pl.com.rennemex.android.mobile.main.ContactsMMS;
import pl.com.rennemex.android.mobile.main.ContactsSMS;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibContacts;

/**
 * Import phone contacts: phone calls, SMS and MMS messages from last sync date
 * to event details list (log table)
 * for each contact create a task record (events table)
 * Update details list with apriopriate task uuid
 * If contact is unknown (not in contacts list) put it in unknown task (specific uuid): -
 */
public class PhoneCallsToCrmTaskIntentService extends IntentService {

    public PhoneCallsToCrmTaskIntentService() {
        super(PhoneCallsToCrmTaskIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // IntentService runs this on a worker thread, one intent at a time.
        SharedPreferences sp = Android.storage(this);
        if (sp.getBoolean(getString(R.string.crm_phone_contact_switcher_key), false)) {
            // The three scans run before taskRegister, so rows imported in this pass are linked in
            // the same pass.
            scanCalls();
            scanSms();
            scanMms();
            taskRegister();
        }
    }

    /**
     * Construct tasks registrations on a based on contacts list from import above
     * Create catch call tasks registration if not exist (uuid is in shared preferences)
     * - if looks for records with null event uuid in details list: no event is assigned
     */
    private void taskRegister() {
        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        // The catch-all uuid is created once and reused on later runs.
        String eventUuid = Android.storage(this).getString(getString(R.string.unknown_customer_uuid_key), null);
        if (eventUuid == null) {
            eventUuid = UUID.randomUUID().toString();
            cv.put("event_uuid", eventUuid);
            cv.put("event_type", CrmTaskDatabaseRecord.crmTaskTypeContactPhone);
            cv.put("event_status", CrmTaskDatabaseRecord.crmTaskStatusPhoneContact);
            // Long.MAX_VALUE places the catch-all after every dated event when rows are ordered by
            // event_date.
            cv.put("event_date", Long.MAX_VALUE);
            cv.put("event_cust_id", "-1");
            cv.put("event_cust_name", getString(R.string.task_catch_all_name));
            cv.put("event_notes", getString(R.string.task_catch_all_notes));
            // The uuid is saved only if the insert returned a row URI; otherwise a new one is
            // generated on the next run.
            if (cr.insert(DatabaseContentProvider.TABLE_EVENT_URI, cv) != null) {
                Android.storage(this).edit().putString(getString(R.string.unknown_customer_uuid_key), eventUuid).apply();
            }
        }
        // detach details from the catch all task, so they are matched again below
        cv.clear();
        cv.putNull("log_task_uuid");
        // This detaching makes a number that has since been added to the contacts get its own task
        // instead of staying in the catch-all.
        getContentResolver().update(DatabaseContentProvider.TABLE_LOG_URI, cv, "log_task_uuid=?", new String[]{eventUuid});
        // iterate all lost details
        Cursor cursor = cr.query(DatabaseContentProvider.TABLE_LOG_URI,  null, "log_task_uuid is null", null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String phoneNumber = cursor.getString(cursor.getColumnIndex("log_phone_number"));
                    // A null result means the number belongs to no known customer, and the row
                    // keeps the catch-all uuid and customer id "-1".
                    CustomerModel customer = LibContacts.getCustomerByPhoneNumber(this, phoneNumber);
                    String customerId = "-1";
                    String recordId = eventUuid;
                    // catch all contacts, generate uuid here for new task event
                    boolean linkLogRow = customer == null;
                    if (customer != null) {
                        customerId = customer.getId();
                        // Every log row of a known customer gets its own new event; rows are not
                        // merged per customer.
                        recordId = UUID.randomUUID().toString();
                        long date = cursor.getLong(cursor.getColumnIndex("log_date"));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(date);
                        cv.clear();
                        cv.put("event_uuid", recordId);
                        cv.put("event_type", CrmTaskDatabaseRecord.crmTaskTypeContactPhone);
                        cv.put("event_status", CrmTaskDatabaseRecord.crmTaskStatusPhoneContact);
                        cv.put("event_date", date);
                        cv.put("event_year", calendar.get(Calendar.YEAR));
                        // Calendar months count from 0, so a March date stores 2 here.
                        cv.put("event_month", calendar.get(Calendar.MONTH));
                        cv.put("event_day", calendar.get(Calendar.DAY_OF_MONTH));
                        cv.put("event_start_date", date);
                        // The stored duration is in seconds. For example, a log_date of 1,000,000
                        // ms with a log_duration of 90 gives an end of 1,090,000 ms.
                        cv.put("event_end_date",
                                date + cursor.getLong(cursor.getColumnIndex("log_duration")) * DateUtils.SECOND_IN_MILLIS);
                        cv.put("event_cust_id", customerId);
                        cv.put("event_cust_name", customer.getName());
                        cv.put("event_start_latitude", cursor.getInt(cursor.getColumnIndex("log_carrier")));  //SMS, MMS, call (0)
                        cv.put("event_start_longitude", cursor.getInt(cursor.getColumnIndex("log_box"))); //SMS, MMS inbox (1) or outbox (2)
                        cv.put("event_phones", phoneNumber);
                        cv.put("event_address", cursor.getString(cursor.getColumnIndex("log_notes"))); // contact name, if exist
                        // Holds the call duration in seconds (null for SMS and MMS);
                        // PhoneContactsDetailsCursorAdapter shows it as an extra line.
                        int duration = cursor.getColumnIndex("log_duration");
                        cv.put("event_end_latitude", cursor.isNull(duration) ? null : cursor.getInt(duration));
                        // A known customer's row is linked only if its task insert succeeded;
                        // unknown numbers always go to the catch-all.
                        linkLogRow = cr.insert(DatabaseContentProvider.TABLE_EVENT_URI, cv) != null;
                    }

                    // A row that stays unlinked keeps a null log_task_uuid and is tried again on
                    // the next run.
                    if (linkLogRow) {
                        // assign relations to a call log record
                        cv.clear();
                        cv.put("log_task_uuid", recordId);
                        // For a known customer this is the customer id; for the catch-all it is
                        // "-1".
                        cv.put("log_task_record_id", customerId);
                        String[] selectionArgs = new String[]{cursor.getString(cursor.getColumnIndex("_id"))};
                        cr.update(DatabaseContentProvider.TABLE_LOG_URI, cv, "_id=?", selectionArgs);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Every log row starts with its carrier and a null duration. Only scanCalls overwrites the
     * duration, so SMS and MMS rows keep it null.
     */
    private ContentValues prepareContentRecord(int carrier) {
        ContentValues cv = new ContentValues();
        cv.put("log_carrier", carrier);
        cv.putNull("log_duration");
        return cv;
    }

    private void scanCalls() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = getContentResolver();
            // A default of 0 means the first run passes 0 as the sync-time argument.
            long timeLast = Android.storage(this).getLong(getString(R.string.sync_time_phone_key), 0);
            Cursor cursor = resolver.query(ContactsCalls.CONTENT_URI, ContactsCalls.PROJECTION,
                    ContactsCalls.SELECTION_DATE,
                    new String[]{Long.toString(timeLast)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues cv = prepareContentRecord(PhoneLogDatabaseRecord.carrierPhone);
                        cv.put("log_box", cursor.getLong(ContactsCalls.TYPE));
                        cv.put("log_phone_number", cursor.getString(ContactsCalls.NUMBER));
                        cv.put("log_notes", LibContacts.getContactNameForPhone(this, cursor.getString(ContactsCalls.NUMBER)));
                        Long time = cursor.getLong(ContactsCalls.DATE);
                        cv.put("log_date", time);
                        cv.put("log_duration", cursor.getLong(ContactsCalls.DURATION));
                        resolver.insert(DatabaseContentProvider.TABLE_LOG_URI, cv);
                        // Keeps the newest call time seen. For example, calls at 100, 250 and 180
                        // leave 250 stored for the next run.
                        if (timeLast < time) {
                            timeLast = time;
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
                // The new sync time is saved only when the query returned a cursor.
                Android.storage(this).edit().putLong(getString(R.string.sync_time_phone_key), timeLast).apply();
            }
        } else {
            // The toast is posted to the main looper because this method runs on the IntentService
            // worker thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.no_read_call_log_permission, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void scanSms() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = getContentResolver();
            // SMS sync time is kept under its own key, separate from calls and MMS.
            long timeLast = Android.storage(this).getLong(getString(R.string.sync_time_sms_key), 0);
            Cursor cursor = resolver.query(ContactsSMS.CONTENT_URI, ContactsSMS.PROJECTION,
                    ContactsSMS.SELECTION_DATE,
                    new String[]{Long.toString(timeLast)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        Long time = cursor.getLong(ContactsSMS.DATE);
                        ContentValues cv = prepareContentRecord(PhoneLogDatabaseRecord.carrierSms);
                        cv.put("log_box", cursor.getLong(ContactsSMS.TYPE));
                        cv.put("log_phone_number", cursor.getString(ContactsSMS.ADDRESS));
                        cv.put("log_notes", LibContacts.getContactNameForPhone(this, cursor.getString(ContactsSMS.ADDRESS)));
                        cv.put("log_date", time);
                        resolver.insert(DatabaseContentProvider.TABLE_LOG_URI, cv);
                        if (timeLast < time) {
                            timeLast = time;
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
                Android.storage(this).edit().putLong(getString(R.string.sync_time_sms_key), timeLast).apply();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.no_read_call_log_permission, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Needs READ_SMS, the same permission as the SMS scan.
     */
    private void scanMms() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = getContentResolver();
            long timeLast = Android.storage(this).getLong(getString(R.string.sync_time_mms_key), 0);
            Cursor cursor = resolver.query(ContactsMMS.CONTENT_URI, ContactsMMS.PROJECTION,
                    ContactsMMS.SELECTION_DATE,
                    new String[]{Long.toString(timeLast)}, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues cv = prepareContentRecord(PhoneLogDatabaseRecord.carrierMms);
                        int type = cursor.getInt(ContactsMMS.TYPE);
                        // address type depends on the message box: sent or incoming
                        String phoneNumber = LibContacts
                                .getMmsNumber(this, cursor.getString(ContactsMMS.ID),
                                        (type == Telephony.BaseMmsColumns.MESSAGE_BOX_SENT) ? 151 : 137);
                        // The raw MMS box value is stored, so log_box follows the MMS provider's
                        // numbering.
                        cv.put("log_box", type);
                        cv.put("log_phone_number", phoneNumber);
                        cv.put("log_notes", LibContacts.getContactNameForPhone(this, phoneNumber));
                        // the MMS provider keeps seconds, the log milliseconds
                        Long time = cursor.getLong(ContactsMMS.DATE);
                        cv.put("log_date", time * DateUtils.SECOND_IN_MILLIS);
                        resolver.insert(DatabaseContentProvider.TABLE_LOG_URI, cv);
                        // timeLast stays in the provider's seconds and is saved that way, while
                        // log_date is in milliseconds. For example, a message dated 1,000 gives a
                        // log_date of 1,000,000 and leaves 1,000 as the MMS sync time.
                        if (timeLast < time) {
                            timeLast = time;
                        }
                    }
                    while (cursor.moveToNext());
                }
                cursor.close();
                Android.storage(this).edit().putLong(getString(R.string.sync_time_mms_key), timeLast).apply();
            }
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.no_read_call_log_permission, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
