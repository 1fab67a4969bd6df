/*
 * Names the columns of the task_events table and the integer codes stored in its type and status
 * columns. Other code uses these names when it builds queries and rows. Implementing BaseColumns
 * adds the standard _ID and _COUNT names. Phone contact tasks keep their details in columns named
 * for coordinates, address and phones, through the aliases below. The same column can therefore
 * hold a coordinate in one row and phone data in another.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class CrmTaskDatabaseRecord implements BaseColumns {

	public static final String TABLE_NAME = "task_events";
	public static final String UUID = "event_uuid";

	/**
	 * The full date and its year, month and day parts are separate columns. Code that writes a row
	 * has to fill all four itself.
	 */
	public static final String DATE = "event_date";
	public static final String YEAR = "event_year";
	public static final String MONTH = "event_month";
	public static final String DAY = "event_day";
	public static final String DAY_PRIORITY = "event_day_priority";
	public static final String TYPE = "event_type";
	public static final String STATUS = "event_status";

	public static final String EXT_ID = "event_ext_id";

	public static final String CUST_NAME = "event_cust_name";
	public static final String CUST_ID = "event_cust_id";

	public static final String START_DATE = "event_start_date";
	public static final String END_DATE = "event_end_date";

	public static final String NOTES = "event_notes";

	public static final String startLatitude = "event_start_latitude";
	public static final String startLongitude = "event_start_longitude";
	public static final String endLatitude = "event_end_latitude";
	public static final String endLongitude = "event_end_longitude";
	public static final String EXPORTED = "event_exported";
	public static final String PHONES = "event_phones";
	public static final String ADDRESS = "event_address";
	public static final String CALENDAR_ID = "event_calendar_id";

	// Phone contact data reuses the coordinate, address and phone columns
	public static final String crmTaskPhoneCarrier = CrmTaskDatabaseRecord.startLatitude;
	/**
	 * Only endLongitude is left unaliased among the coordinates. A phone contact written through
	 * these names overwrites the start coordinates and the end latitude, along with ADDRESS and
	 * PHONES.
	 */
	public static final String crmTaskPhoneName = CrmTaskDatabaseRecord.ADDRESS;
	public static final String crmTaskPhoneNumber = CrmTaskDatabaseRecord.PHONES;
	public static final String crmTaskPhoneBox = CrmTaskDatabaseRecord.startLongitude;
	public static final String crmTaskPhoneDuration = CrmTaskDatabaseRecord.endLatitude;

	/**
	 * Values for the TYPE column.
	 */
	public static final int crmTaskTypeMeeting = 0;
	public static final int crmTaskTypeContactPhone = 1;

	/**
	 * Values for the STATUS column. Meeting outcomes fall between 0 and 35. Incoming contacts use
	 * 100 to 120 and outgoing contacts 200 to 220. Within each direction, phone, SMS and MMS sit
	 * at offsets 0, 10 and 20, so 210 is an outgoing SMS.
	 */
	public static final int crmTaskStatusPlanned = 0; // 0x00
	public static final int crmTaskStatusMeetingCancelled = 10; // 0x0A
	public static final int crmTaskStatusMeetingStarted = 20; // 0x14
	public static final int crmTaskStatusMeetingEnded = 30; // 0x1E
	public static final int crmTaskStatusMeetingEndedWithOrder = 34; // 0x22 
	public static final int crmTaskStatusMeetingEndedWithoutOrder = 35; // 0x23 

	public static final int crmTaskStatusPhoneContact = 99; // 0x63

	public static final int crmTaskStatusContactInPhone = 100; // 0x64 
	public static final int crmTaskStatusContactInSms = 110; // 0x6E 
	public static final int crmTaskStatusContactInMms = 120; // 0x78 

	public static final int crmTaskStatusContactOutPhone = 200; // 0xC8 
	public static final int crmTaskStatusContactOutSms = 210; // 0xD2 
	public static final int crmTaskStatusContactOutMms = 220; // 0xDC 

	public static final int crmTaskStatusContactUnknown = 300; // 0x12C 
        
}
