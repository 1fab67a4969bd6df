/*
 * Fills the shared task fields from the current row of a task cursor, reading each column by name
 * as text. The no-argument constructor leaves those fields at CrmTaskModel's defaults.
 */
package pl.com.rennemex.android.mobile.models;

import android.database.Cursor;

import pl.com.rennemex.android.mobile.CrmTaskModel;
import pl.com.rennemex.android.sqlite.LibDatabase;

public class CrmTaskClass extends CrmTaskModel {

    public CrmTaskClass()
    {

    }

    public CrmTaskClass(Cursor cursor)
    {
        // An invalid position leaves every field at its default rather than throwing.
        if( LibDatabase.invalidPosition(cursor) ){
            return;
        }

       // Every named column must be in the cursor's projection, since getColumnIndex returns -1
       // for a missing one. Numeric columns such as event_status come back as their decimal text.
       setId( cursor.getString( cursor.getColumnIndex("_id") ) );
       setUuid( cursor.getString( cursor.getColumnIndex("event_uuid") ) );
       setExtID( cursor.getString( cursor.getColumnIndex("event_ext_id") ) );
       setDate( cursor.getString( cursor.getColumnIndex("event_date") ) );
       setNotes( cursor.getString( cursor.getColumnIndex("event_notes") ) );
       setStatus( cursor.getString( cursor.getColumnIndex("event_status") ) );
       setCustomerId( cursor.getString( cursor.getColumnIndex("event_cust_id") ) );
       setCustomerName( cursor.getString( cursor.getColumnIndex("event_cust_name") ) );
       setAddress( cursor.getString( cursor.getColumnIndex("event_address") ) );
       setPhones( cursor.getString( cursor.getColumnIndex("event_phones") ) );
    }
}
