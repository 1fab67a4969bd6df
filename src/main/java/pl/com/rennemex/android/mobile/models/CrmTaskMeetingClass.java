/*
 * Represents a meeting task that can be built from a server XML fragment or from a local database
 * row, and written back as XML. Both constructors first set the meeting type and empty coordinate
 * strings, then overwrite only what their source supplies, so a missing element or NULL column
 * keeps those defaults. toXml writes every element the XML constructor reads, plus TaskUserLogin,
 * which that constructor ignores; TaskAction is always written empty. Both constructors fill the
 * fields while holding the class-wide lock of CrmTaskMeetingClass.
 */
package pl.com.rennemex.android.mobile.models;

import android.database.Cursor;
import android.util.Log;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import pl.com.rennemex.android.mobile.CrmTaskDatabaseRecord;
import pl.com.rennemex.android.sqlite.LibDatabase;
import pl.com.rennemex.java.LibXML;

public final class CrmTaskMeetingClass extends CrmTaskClass {
    
// members ----------------------------------------------------------------------------------------
    
    private String meetingStartLatitude;
    private String meetingStartLongitude; 
    private String meetingEndLatitude; 
    private String meetingEndLongitude;

// constructors -----------------------------------------------------------------------------------
    
    public CrmTaskMeetingClass(String xml){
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
            <MeetingStartLatitude></MeetingStartLatitude>
            <MeetingStartLongitude></MeetingStartLongitude>
            <MeetingEndLatitude></MeetingEndLatitude>
            <MeetingEndLongitude></MeetingEndLongitude>
          </Task>
         */
        
        synchronized( CrmTaskMeetingClass.class )
        {
            // Type and status are set before parsing. A TaskStatus element later replaces the
            // planned status, but no element can change the type.
            this.setType( Integer.toString(CrmTaskDatabaseRecord.crmTaskTypeMeeting) );
            this.setStatus( Integer.toString(CrmTaskDatabaseRecord.crmTaskStatusPlanned) );

            // Coordinates start empty, not null, so toXml and callers get an empty string when the
            // XML lacks those elements.
            this.setMeetingStartLatitude("");
            this.setMeetingStartLongitude("");
            this.setMeetingEndLatitude("");
            this.setMeetingEndLongitude("");
            
            // Null or empty input returns here with just these defaults, skipping the parser.
            if( xml==null || xml.isEmpty() ){
                return;
            }

            StringBuilder text = new StringBuilder();
            try
            {
                // Get a new XMLPullParser
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                // With namespace awareness getName returns the local name, so a prefixed element
                // such as x:TaskId still matches the checks below.
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();

                // Set the input for the xml parser
                xpp.setInput( new StringReader(xml) );

                // pull the events
                int eventType = xpp.getEventType();
                while( eventType != XmlPullParser.END_DOCUMENT )
                {
                    // Each text event replaces the buffer with its trimmed text. Whitespace
                    // between elements becomes an empty string, so an element with no content
                    // yields "".
                    if( eventType==XmlPullParser.TEXT )
                    {
                        text = new StringBuilder(xpp.getText().trim());
                    }
                    else if( eventType==XmlPullParser.END_TAG)
                    {
                        // On a closing tag the buffered text goes to the matching setter; a TaskId
                        // element holding abc calls setUuid("abc"). Unknown tags, including Task
                        // itself, match nothing and only clear the buffer.
                        String tagName = xpp.getName().trim();

                        if( tagName.equals("TaskId") )
                            setUuid( text.toString() );

                        if( tagName.equals("TaskCode") )
                            setExtID( text.toString() );

                        if( tagName.equals("TaskDate") )
                            setDate( text.toString() );

                        if( tagName.equals("TaskDateStart") )
                            setStartDate( text.toString() );

                        if( tagName.equals("TaskDateEnd") )
                            setEndDate( text.toString() );

                        if( tagName.equals("TaskNotes") )
                            setNotes( text.toString() );

                        if( tagName.equals("TaskAction") )
                            setAction( text.toString() );

                        if( tagName.equals("TaskStatus") )
                            setStatus( text.toString() );

                        if( tagName.equals("MeetingStartLatitude") )
                            setMeetingStartLatitude( text.toString() );

                        if( tagName.equals("MeetingStartLongitude") )
                            setMeetingStartLongitude( text.toString() );

                        if( tagName.equals("MeetingEndLatitude") )
                            setMeetingEndLatitude( text.toString() );

                        if( tagName.equals("MeetingEndLongitude") )
                            setMeetingEndLongitude( text.toString() );

                        // Clearing here keeps one element's text from reaching a later closing tag
                        // that has no text of its own, such as the closing Task tag.
                        text = new StringBuilder();
                    }
                    eventType = xpp.next();
                }
                // Detaches the string reader once END_DOCUMENT is reached; an exception skips this
                // line.
                xpp.setInput(null);
            }catch(Exception ex){
                // A parse error stops reading. Fields set so far stay, the rest keep their
                // defaults, and the log line carries the error message, the buffered text and the
                // whole input.
                Log.e(CrmTaskMeetingClass.class.getName(), ex.getLocalizedMessage()+" ["+text.toString()+"] "+xml);
            }
        }
    }
    
    public CrmTaskMeetingClass(Cursor cursor)
    {
        // super(cursor) must come first, so the base fields are read outside the lock.
        super(cursor);

        synchronized( CrmTaskMeetingClass.class )
        {
            // The status stays as the row gave it; only the type is forced to meeting here.
            this.setType( Integer.toString(CrmTaskDatabaseRecord.crmTaskTypeMeeting) );

            this.setMeetingStartLatitude("");
            this.setMeetingStartLongitude("");
            this.setMeetingEndLatitude("");
            this.setMeetingEndLongitude("");

            // Checked again because the base constructor's early return does not stop this
            // constructor.
            if( LibDatabase.invalidPosition(cursor) ){
                return;
            }

            // End values are nested under the start date: a row whose event_start_date is NULL
            // loads no start or end data, even when event_end_date is set. Each isNull check keeps
            // a NULL column from replacing the empty default with null.
            if( cursor.isNull(cursor.getColumnIndex("event_start_date")) == false )
            {
                this.setStartDate( cursor.getString( cursor.getColumnIndex("event_start_date") ) );

                if( cursor.isNull(cursor.getColumnIndex("event_start_latitude")) == false )
                    this.setMeetingStartLatitude( cursor.getString( cursor.getColumnIndex("event_start_latitude") ) );

                if( cursor.isNull(cursor.getColumnIndex("event_start_longitude")) == false )
                    this.setMeetingStartLongitude( cursor.getString( cursor.getColumnIndex("event_start_longitude") ) );

                if( cursor.isNull(cursor.getColumnIndex("event_end_date")) == false )
                {
                    this.setEndDate( cursor.getString( cursor.getColumnIndex("event_end_date") ) );

                    if( cursor.isNull(cursor.getColumnIndex("event_end_latitude")) == false )
                        this.setMeetingEndLatitude( cursor.getString( cursor.getColumnIndex("event_end_latitude") ) );

                    if( cursor.isNull(cursor.getColumnIndex("event_end_longitude")) == false )
                        this.setMeetingEndLongitude( cursor.getString( cursor.getColumnIndex("event_end_longitude") ) );
                }
            }
        }
    }
    
// methods ----------------------------------------------------------------------------------------

    public String toXml(String login){
        // Elements are written in a fixed order and wrapped in one Task element. Each value passes
        // through LibXML.textToXML first, and TaskAction is always empty.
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
        builder.append( LibXML.asTag("MeetingStartLatitude", LibXML.textToXML(this.getMeetingStartLatitude())) );
        builder.append( LibXML.asTag("MeetingStartLongitude", LibXML.textToXML(this.getMeetingStartLongitude())) );
        builder.append( LibXML.asTag("MeetingEndLatitude", LibXML.textToXML(this.getMeetingEndLatitude())) );
        builder.append( LibXML.asTag("MeetingEndLongitude", LibXML.textToXML(this.getMeetingEndLongitude())) );
        
        return LibXML.asTag("Task", builder.toString());
    }

    // properties ------------------------------------------------------------------------------------
    
    public String getMeetingStartLatitude(){
        return this.meetingStartLatitude;
    }
    
    public void setMeetingStartLatitude(String meetingStartLatitude){
        this.meetingStartLatitude = meetingStartLatitude;
    }
    
    public String getMeetingStartLongitude(){
        return this.meetingStartLongitude;
    }
    
    public void setMeetingStartLongitude(String meetingStartLongitude){
        this.meetingStartLongitude = meetingStartLongitude;
    }
    
    public String getMeetingEndLatitude(){
        return this.meetingEndLatitude;
    }
    
    public void setMeetingEndLatitude(String meetingEndLatitude){
        this.meetingEndLatitude = meetingEndLatitude;
    }
    
    public String getMeetingEndLongitude(){
        return this.meetingEndLongitude;
    }
    
    public void setMeetingEndLongitude(String meetingEndLongitude){
        this.meetingEndLongitude = meetingEndLongitude;
    }
}
