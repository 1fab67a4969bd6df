package pl.com.rennemex.android.mobile.main;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import pl.com.rennemex.android.mobile.CustomerModel;

/**
 * Phone numbers against the customers table and the device contacts and MMS providers.
 */
public final class LibContacts
{
	private static final String TAG = LibContacts.class.getName();

	/**
	 * The first customer one of whose phones (cust_phones, comma separated) is the given number,
	 * with its row id; null if none.
	 */
	public static CustomerModel getCustomerByPhoneNumber(Context context, String phoneNumber)
	{
		if (phoneNumber == null || phoneNumber.trim().isEmpty())
			return null;
		CustomerModel customer = null;
		Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
				"select _id, cust_xml, cust_phones from customers where cust_phones is not null and cust_phones<>''",
				null, null);
		if (cursor != null)
		{
			while (customer == null && cursor.moveToNext())
			{
				for (String phone : cursor.getString(2).split(","))
				{
					if (!phone.trim().isEmpty() && PhoneNumberUtils.compare(phone.trim(), phoneNumber.trim()))
					{
						customer = new CustomerModel(cursor.getString(1));
						customer.setId(cursor.getString(0));
						break;
					}
				}
			}
			cursor.close();
		}
		return customer;
	}

	/**
	 * Display name of the device contact with this number, "" if none or not readable.
	 */
	public static String getContactNameForPhone(Context context, String phoneNumber)
	{
		String name = "";
		if (phoneNumber == null || phoneNumber.isEmpty())
			return name;
		Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
		try
		{
			Cursor cursor = context.getContentResolver().query(uri,
					new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst() && !cursor.isNull(0))
					name = cursor.getString(0);
				cursor.close();
			}
		}
		catch (SecurityException e)
		{
			Log.w(TAG, "no contacts permission");
		}
		return name;
	}

	/**
	 * Address of the given PDU type (137 from, 151 to) of an MMS message, "" if none.
	 */
	public static String getMmsNumber(Context context, String mmsId, int addressType)
	{
		String number = "";
		Uri uri = Uri.parse(String.format(ContactsMMS.ADDR_CONTENT_URI_TEMPLATE, mmsId));
		Cursor cursor = context.getContentResolver().query(uri, ContactsMMS.ADDR_PROJECTION,
				ContactsMMS.ADDR_PROJECTION[ContactsMMS.ADDR_TYPE] + "=?",
				new String[]{Integer.toString(addressType)}, null);
		if (cursor != null)
		{
			if (cursor.moveToFirst() && !cursor.isNull(ContactsMMS.ADDR_NUMBER))
				number = cursor.getString(ContactsMMS.ADDR_NUMBER);
			cursor.close();
		}
		return number;
	}
}
