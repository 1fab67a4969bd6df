/*
 * Represents a phone contact task (a call, SMS or MMS) built from server XML or a local database
 * row and written back as XML, plus static helpers for its status codes. mapPhoneCallToStatus
 * turns a call-log direction and carrier into a task status, and getPhoneCallStatusString turns
 * such a status into a label. CrmTask.getStatusLabel reaches the latter for phone-type tasks. The
 * constructors set defaults first, then values from the source, under the class-wide lock of
 * CrmTaskPhoneClass.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.mobile.PhoneLogDatabaseRecord;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.sqlite.LibDatabase;
import pl.com.rennemex.java.LibXML;

public class CrmTaskPhoneClass extends CrmTaskClass {
    
// members ----------------------------------------------------------------------------------------
    private String phoneCarrier;
    private String phoneBox;
    private String phoneNumber;
    private String phoneName;
    /**
     * Read from and written to the PhoneDuration element and loaded from the event_end_latitude
     * column. Like the other phone fields, it is kept as text.
     */
    private String phoneCallDuration;
    
//  constructors ----------------------------------------------------------------------------------
    
    public CrmTaskPhoneClass(String xml){
        /*
          <Task>
            <TaskId></TaskId>
            <TaskCode></TaskCode>
            <TaskDate></TaskDate>
            <TaskDateStart></TaskDateStart>
            <TaskDateEnd></TaskDateEnd>
            <TaskNotes></TaskNotes>
            <TaskAction></TaskAction>
            <TaskStatus></TaskStatus>
            <PhoneCarrier></PhoneCarrier>
            <PhoneBox></PhoneBox>
            <PhoneNumber></PhoneNumber>
            <PhoneName></PhoneName>
            <PhoneDuration></PhoneDuration>
          </Task>
         */
        
        synchronized( CrmTaskPhoneClass.class )
        {
            // The phone type is fixed. The phone-contact status is only a default that a
            // TaskStatus element replaces.
            this.setType( Integer.toString(CrmTaskDatabaseRecord.crmTaskTypeContactPhone) );
            this.setStatus( Integer.toString(CrmTaskDatabaseRecord.crmTaskStatusPhoneContact) );

            this.setPhoneCarrier("");
            this.setPhoneBox("");
            this.setPhoneNumber("");
            this.setPhoneName("");
            this.setPhoneCallDuration("");
            
            // Null or empty XML keeps these defaults and skips the parser.
            if( xml==null || xml.isEmpty() ){
                return;
            }

            StringBuilder text = new StringBuilder();
            try
            {
                // Get a new XMLPullParser
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // Set the input for the xml parser
                xpp.setInput( new StringReader(xml) );

                // pull the events
                int eventType = xpp.getEventType();
                while( eventType != XmlPullParser.END_DOCUMENT )
                {
                    // The buffer holds only the latest text event, trimmed, so the setter at the
                    // next closing tag gets that element's text. A PhoneNumber element holding "
                    // 123 " stores "123".
                    if( eventType==XmlPullParser.TEXT )
                    {
                        text = new StringBuilder( xpp.getText().trim() );
                    }
                    else if( eventType==XmlPullParser.END_TAG)
                    {
                        // Tags are matched by exact local name. TaskUserLogin, which toXml writes,
                        // has no branch and is dropped.
                        String tagName = xpp.getName().trim();

                        if( tagName.equals("TaskId") )
                            this.setUuid( text.toString() );

                        if( tagName.equals("TaskCode") )
                            this.setExtID( text.toString() );

                        if( tagName.equals("TaskDate") )
                            this.setDate( text.toString() );

                        if( tagName.equals("TaskDateStart") )
                            this.setStartDate( text.toString() );

                        if( tagName.equals("TaskDateEnd") )
                            this.setEndDate( text.toString() );

                        if( tagName.equals("TaskNotes") )
                            this.setNotes( text.toString() );

                        if( tagName.equals("TaskAction") )
                            this.setAction( text.toString() );

                        if( tagName.equals("TaskStatus") )
                            this.setStatus( text.toString() );

                        if( tagName.equals("PhoneCarrier") )
                            this.setPhoneCarrier( text.toString() );

                        if( tagName.equals("PhoneBox") )
                            this.setPhoneBox( text.toString() );

                        if( tagName.equals("PhoneNumber") )
                            this.setPhoneNumber( text.toString() );

                        if( tagName.equals("PhoneName") )
                            this.setPhoneName( text.toString() );

                        // The element is named PhoneDuration, not PhoneCallDuration, both here and
                        // in toXml.
                        if( tagName.equals("PhoneDuration") )
                            this.setPhoneCallDuration( text.toString() );

                        // Reset after every closing tag, so a later element without text, or the
                        // closing Task tag, sees an empty buffer instead of the previous value.
                        text = new StringBuilder();
                    }

                    eventType = xpp.next();
                }

                // Reached only after END_DOCUMENT; an exception skips it.
                xpp.setInput(null);
            }catch(Exception ex){
                // On a parse error the fields already set stay and the rest keep their defaults.
                // The log shows the message, the buffered text and the full input.
                Log.e(CrmTaskPhoneClass.class.getName(), ex.getLocalizedMessage()+" ["+text.toString()+"] "+xml);
            }
        }
    }
    
    public CrmTaskPhoneClass(Cursor cursor)
    {
        // Base fields, including the row's status, are read here before the lock is taken.
        super(cursor);

        synchronized( CrmTaskPhoneClass.class )
        {
            this.setType( Integer.toString(CrmTaskDatabaseRecord.crmTaskTypeContactPhone) );
            // the status the base constructor read from the row stays; 99 only where it has none
            if( this.getStatus().isEmpty() )
                this.setStatus( Integer.toString(CrmTaskDatabaseRecord.crmTaskStatusPhoneContact) );
            
            this.setPhoneCarrier("");
            this.setPhoneBox("");
            this.setPhoneNumber("");
            this.setPhoneName("");
            this.setPhoneCallDuration("");

            // The base constructor's invalid-position check only ended that constructor, so this
            // one checks again before reading columns.
            if( LibDatabase.invalidPosition(cursor) ){
                return;
            }

            // phone fields are stored in the generic event columns
            this.setStartDate( cursor.getString( cursor.getColumnIndex("event_start_date") ) );
            this.setEndDate( cursor.getString( cursor.getColumnIndex("event_end_date") ) );
            // Carrier comes from event_start_latitude, box from event_start_longitude, number from
            // event_phones, name from event_address and duration from event_end_latitude. Nothing
            // here checks isNull, so a NULL column replaces the empty default with null. Number
            // and name read the same columns the base constructor already put into phones and
            // address.
            this.setPhoneCarrier( cursor.getString( cursor.getColumnIndex("event_start_latitude") ) );
            this.setPhoneBox( cursor.getString( cursor.getColumnIndex("event_start_longitude") ) );
            this.setPhoneNumber( cursor.getString( cursor.getColumnIndex("event_phones") ) );
            this.setPhoneName( cursor.getString( cursor.getColumnIndex("event_address") ) );
            this.setPhoneCallDuration( cursor.getString( cursor.getColumnIndex("event_end_latitude") ) );
        }
    }
    
// methods ----------------------------------------------------------------------------------------

    public String toXml(String login){
        // Mirrors the meeting version, with the five phone elements in place of coordinates. It
        // writes every element the XML constructor reads, TaskAction always empty, plus
        // TaskUserLogin, which that constructor ignores.
        StringBuilder builder = new StringBuilder();
        builder.append( LibXML.asTag("TaskAction", "") );
        builder.append( LibXML.asTag("TaskUserLogin", LibXML.textToXML(login)) );
        builder.append( LibXML.asTag("TaskId", LibXML.textToXML(this.getUuid())) );
        builder.append( LibXML.asTag("TaskCode", LibXML.textToXML(this.getExtID())) );
        builder.append( LibXML.asTag("TaskDate", LibXML.textToXML(this.getDate())) );
        builder.append( LibXML.asTag("TaskDateStart", LibXML.textToXML(this.getStartDate())) );
        builder.append( LibXML.asTag("TaskDateEnd", LibXML.textToXML(this.getEndDate())) );
        builder.append( LibXML.asTag("TaskNotes", LibXML.textToXML(this.getNotes())) );
        builder.append( LibXML.asTag("TaskStatus", LibXML.textToXML(this.getStatus())) );
        builder.append( LibXML.asTag("PhoneCarrier", LibXML.textToXML(this.getPhoneCarrier())) );
        builder.append( LibXML.asTag("PhoneBox", LibXML.textToXML(this.getPhoneBox())) );
        builder.append( LibXML.asTag("PhoneNumber", LibXML.textToXML(this.getPhoneNumber())) );
        builder.append( LibXML.asTag("PhoneName", LibXML.textToXML(this.getPhoneName())) );
        builder.append( LibXML.asTag("PhoneDuration", LibXML.textToXML(this.getPhoneCallDuration())) );
        
        return LibXML.asTag("Task", builder.toString());
    }

// properties -------------------------------------------------------------------------------------
    
    public String getPhoneCarrier(){
        return this.phoneCarrier;
    }
    
    public void setPhoneCarrier(String carrier){
        this.phoneCarrier = carrier;
    }
    
    public String getPhoneBox(){
        return this.phoneBox;
    }
    
    public void setPhoneBox(String phoneBox){
        this.phoneBox = phoneBox;
    }
    
    public String getPhoneNumber(){
        return this.phoneNumber;
    }
    
    public void setPhoneNumber(String phoneNumber){
        this.phoneNumber = phoneNumber;
    }
    
    public String getPhoneName(){
        return this.phoneName;
    }
    
    public void setPhoneName(String phoneName){
        this.phoneName = phoneName;
    }
    
    public String getPhoneCallDuration(){
        return this.phoneCallDuration;
    }
    
    public void setPhoneCallDuration(String phoneCallDuration){
        this.phoneCallDuration = phoneCallDuration;
    }
    
// static methods ---------------------------------------------------------------------------------
    
    private static String mergePhoneStatusString(String section1, String section2)
    {
        // Joins two labels as section1 followed by section2 in parentheses; for labels A and B the
        // result is "A (B)".
        return section1+" ("+section2+")";
    }
    
    public static String getPhoneCallStatusString(Context context, int phoneStatus)
    {
        // Each in/out status pairs a direction label, contact_box_in or contact_box_out, with a
        // carrier title. The phone-contact status reuses the planned-phones label that CrmTask
        // also shows.
        switch( phoneStatus )
        {
            case CrmTaskDatabaseRecord.crmTaskStatusPhoneContact:
                return context.getString(R.string.task_event_planned_phones);
                
            case CrmTaskDatabaseRecord.crmTaskStatusContactInPhone:
                return mergePhoneStatusString(context.getString(R.string.contact_box_in), context.getString(R.string.contact_carrier_phone_call_title));
            case CrmTaskDatabaseRecord.crmTaskStatusContactOutPhone:
                return mergePhoneStatusString(context.getString(R.string.contact_box_out), context.getString(R.string.contact_carrier_phone_call_title));
                
            case CrmTaskDatabaseRecord.crmTaskStatusContactInSms:
                return mergePhoneStatusString(context.getString(R.string.contact_box_in), context.getString(R.string.contact_carrier_SMS_title));
            case CrmTaskDatabaseRecord.crmTaskStatusContactOutSms:
                return mergePhoneStatusString(context.getString(R.string.contact_box_out), context.getString(R.string.contact_carrier_SMS_title));
                
            case CrmTaskDatabaseRecord.crmTaskStatusContactInMms:
                return mergePhoneStatusString(context.getString(R.string.contact_box_in), context.getString(R.string.contact_carrier_MMS_title));
            case CrmTaskDatabaseRecord.crmTaskStatusContactOutMms:
                return mergePhoneStatusString(context.getString(R.string.contact_box_out), context.getString(R.string.contact_carrier_MMS_title));
        }
        
        // Every status not listed above gets the generic contact_box_inout label.
        return context.getString(R.string.contact_box_inout);
    }
    
    // type: 1 = incoming, 2 = outgoing; carrier: 1 = SMS, 2 = MMS, otherwise a phone call
    public static int mapPhoneCallToStatus(int type, int carrier)
    {
        // The direction decides first. Within boxIn or boxOut, SMS and MMS carriers get their own
        // statuses and any other carrier counts as a voice call. For instance, boxOut with
        // carrierMms gives crmTaskStatusContactOutMms, and boxIn with an unlisted carrier gives
        // crmTaskStatusContactInPhone.
        switch( type )
        {
            case PhoneLogDatabaseRecord.boxIn:
                
                switch( carrier )
                {
                    case PhoneLogDatabaseRecord.carrierSms:
                        return CrmTaskDatabaseRecord.crmTaskStatusContactInSms;
                    case PhoneLogDatabaseRecord.carrierMms:
                        return CrmTaskDatabaseRecord.crmTaskStatusContactInMms;
                }
                return CrmTaskDatabaseRecord.crmTaskStatusContactInPhone;
    
            case PhoneLogDatabaseRecord.boxOut:
                
                switch( carrier )
                {
                    case PhoneLogDatabaseRecord.carrierSms:
                        return CrmTaskDatabaseRecord.crmTaskStatusContactOutSms;
                    case PhoneLogDatabaseRecord.carrierMms:
                        return CrmTaskDatabaseRecord.crmTaskStatusContactOutMms;
                }
                return CrmTaskDatabaseRecord.crmTaskStatusContactOutPhone;
        }
        
        // A direction other than boxIn or boxOut ends here, whatever the carrier.
        return CrmTaskDatabaseRecord.crmTaskStatusContactUnknown;
    }
}
