/*
 * Turns CRM task data into database column values and into display labels. ContentBuilder collects
 * column values one setter at a time; each setter returns the builder so calls chain, and build
 * hands back the accumulated ContentValues. getStatusLabel maps a task status to a localized label
 * from string resources. Phone statuses it does not match are passed on to
 * CrmTaskPhoneClass.getPhoneCallStatusString.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentValues;
import android.content.Context;
import android.location.Location;

import java.util.Calendar;

import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;

public final class CrmTask {
    
    public static class ContentBuilder{
        /**
         * Shared by all setters; build returns this same object rather than a copy, so setter
         * calls made after build still change values already handed out.
         */
        private ContentValues content = new ContentValues();
        
        public ContentValues build(){
            return content;
        }
        
        public ContentBuilder(){
            
        }
        
        /**
         * Starts the row with its event_type column; the no-argument constructor leaves event_type
         * out entirely.
         */
        public ContentBuilder(int eventType){
            this();
            this.content.put("event_type", eventType);
        }
        
        public ContentBuilder setUuid(String uuid){
            this.content.put("event_uuid", uuid);
            return this;
        }
        
        public ContentBuilder setStatus(int status){
            this.content.put("event_status", status);
            return this;
        }
        
        /**
         * A null calendar writes SQL NULL into columnName only. Otherwise the column holds epoch
         * milliseconds, and for event_date the calendar also fills event_year, event_month and
         * event_day. event_month comes from Calendar.MONTH, which counts from 0, so a March date
         * stores 2.
         */
        public ContentBuilder setDate(String columnName, Calendar calendar){
            if( calendar==null )
                this.content.putNull(columnName);
            else{
                this.content.put(columnName, calendar.getTimeInMillis());
                if( columnName.equals("event_date") ){
                    this.content.put("event_year", calendar.get(Calendar.YEAR));
                    this.content.put("event_month", calendar.get(Calendar.MONTH));
                    this.content.put("event_day", calendar.get(Calendar.DAY_OF_MONTH));
                }
            }
            return this;
        }
        
        /**
         * Null notes leave event_notes out of the values, so an update built from them keeps the
         * stored notes instead of clearing them.
         */
        public ContentBuilder setNotes(String notes){
            if( notes!=null )
                this.content.put("event_notes", notes);
            return this;
        }
        
        /**
         * Both coordinates are written together: a null location nulls both columns, otherwise
         * latitude and longitude go in as doubles.
         */
        public ContentBuilder setLocation(String columnNameLatitude, String columnNameLongitude, Location location){
            if( location==null ){
                this.content.putNull(columnNameLatitude);
                this.content.putNull(columnNameLongitude);
            }else{
                this.content.put(columnNameLatitude, location.getLatitude());
                this.content.put(columnNameLongitude, location.getLongitude());
            }
            return this;
        }
        
        /**
         * values must hold at least four entries in the order id, name, address, phones. A shorter
         * array throws ArrayIndexOutOfBoundsException partway, after the earlier columns are
         * already put.
         */
        public ContentBuilder setCustomerFields(String[] values){
            this.content.put("event_cust_id", values[0]);
            this.content.put("event_cust_name", values[1]);
            this.content.put("event_address", values[2]);
            this.content.put("event_phones", values[3]);
            return this;
        }
        
        public ContentBuilder setDayPriority(int dayPriority){
            this.content.put("event_day_priority", dayPriority);
            return this;
        }
    }
    
// static methods ---------------------------------------------------------------------------------

    public static String getStatusLabel(Context context, int status)
    {
        // Treats the status as a meeting's with no smart-list flag. A planned status therefore
        // never gets the overdue suffix, and an unmatched status returns an empty string instead
        // of a phone label.
        return getStatusLabel(context, CrmTaskDatabaseRecord.crmTaskTypeMeeting, status, null);
    }
    
    // eventType: 0 = meeting, 1 = phone
    public static String getStatusLabel(Context context, int eventType, int eventStatus, Boolean smartList)
    {
        // Statuses in this switch match whatever the event type; only a status matching none of
        // them reaches the type check below.
        switch( eventStatus )
        {
            case CrmTaskDatabaseRecord.crmTaskStatusPlanned:

                String marker = "";
                
                // The meeting label is chosen only for the meeting type; any other type value, not
                // just phone, gets the phones label.
                if( eventType==CrmTaskDatabaseRecord.crmTaskTypeMeeting )
                    marker = context.getString(R.string.task_event_planned_meeting);
                else
                    marker = context.getString(R.string.task_event_planned_phones);
                
                // smartList is a boxed Boolean: null counts as false. Only TRUE with the meeting
                // type appends the overdue part, giving the meeting label, then " - ", then the
                // overdue label.
                if( eventType==CrmTaskDatabaseRecord.crmTaskTypeMeeting && smartList!=null && smartList )
                {
                    marker += " - "+context.getString(R.string.task_event_planned_overdue);
                }
                
                return marker;

            case CrmTaskDatabaseRecord.crmTaskStatusMeetingCancelled:
                return context.getString(R.string.task_event_cancelled);
            case CrmTaskDatabaseRecord.crmTaskStatusMeetingStarted:
                return context.getString(R.string.task_event_started);
            case CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithOrder:
                return context.getString(R.string.task_event_done_0);
            case CrmTaskDatabaseRecord.crmTaskStatusMeetingEndedWithoutOrder:
                return context.getString(R.string.task_event_done_1);
            case CrmTaskDatabaseRecord.crmTaskStatusPhoneContact:
                return context.getString(R.string.task_event_planned_phones);
        }
        
        // For the phone type the phone helper decides, falling back to its own generic label;
        // every other type ends with an empty string.
        if( eventType==CrmTaskDatabaseRecord.crmTaskTypeContactPhone )
        {
            return CrmTaskPhoneClass.getPhoneCallStatusString(context, eventStatus);
        }
        
        return "";
    }
}
