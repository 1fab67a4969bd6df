/*
 * Saves a customer into the customer table through the app's content provider, updating an
 * existing row or inserting a new one. download finds the row first by external id, then by VAT
 * number, and writes the full customer including its XML form. It returns the row id as a long, or
 * -1 when no id could be obtained.
 */
package pl.com.rennemex.android.mobile.models;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Locale;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.java.LibJava;

public final class Customer
{
    public static long download(Context context, CustomerModel customer)
    {
        ContentResolver cr = context.getContentResolver();

        String customerId = null;

        Cursor cursor;

        // getExtId and getVatNo must not return null here. With duplicate rows, moveToFirst picks
        // whichever row the provider returns first.
        if( customer.getExtId().isEmpty() == false )
        {
            cursor = cr.query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, "cust_ext_ident=?", new String[]{customer.getExtId()}, null);
            if( cursor!=null )
            {
              if( cursor.moveToFirst() )
                  customerId = cursor.getString( cursor.getColumnIndex("_id") );

              cursor.close();
            }
        }

        // The VAT lookup also runs when an external id was given but matched no row. An empty VAT
        // number matches no row.
        if( customerId==null && customer.getVatNo().isEmpty() == false )
        {
            cursor = cr.query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, "cust_vat_id=?", new String[]{customer.getVatNo()}, null);
            if( cursor!=null )
            {
              if( cursor.moveToFirst() )
                  customerId = cursor.getString( cursor.getColumnIndex("_id") );

              cursor.close();
            }
        }

        // Insert and update write the same values. cust_name_upper is upper-cased with the
        // device's default locale, cust_modified gets the current time, and cust_exported is reset
        // to NULL on every save.
        ContentValues values = new ContentValues();
        {
            values.put("cust_xml", customer.toXML());
            values.put("cust_name", customer.getName());
            values.put("cust_name_upper", customer.getName().toUpperCase( Locale.getDefault() ) );
            values.put("cust_ext_ident", customer.getExtId() );
            values.put("cust_vat_id", customer.getVatNo() );
            values.put("cust_address", customer.getAddress() );
            values.put("cust_phones", customer.getPhones(",") );
            values.put("cust_modified", LibJava.getTimeNowAsString() );
            
            values.putNull("cust_exported");
        }
        
        if( customerId==null )
        {
            // The new row id is taken from the last path segment of the returned uri and also
            // stored on the customer. A null uri leaves customerId null, so asLong gets -1 as its
            // fallback.
            Uri uri = cr.insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, values);
            if( uri!=null && uri.getLastPathSegment()!=null )
            {
                customer.setId( uri.getLastPathSegment() );
                customerId = customer.getId();
            }
        }
        else
        {
            // The update count is not checked; the id found by the lookup is returned either way.
            cr.update(DatabaseContentProvider.TABLE_CUSTOMER_URI, values, "_id=?", new String[]{ customerId });
        }

        return LibJava.asLong(customerId, -1L);
    }
}
