/*
 * Names the task_log table and its columns for database access, and fixes the integer codes stored
 * in its carrier and box columns. BaseColumns adds the standard _ID and _COUNT column names.
 */
package pl.com.rennemex.android.mobile;

import android.provider.BaseColumns;

public final class PhoneLogDatabaseRecord implements BaseColumns 
{
	public static final String TABLE_NAME =	"task_log";
	public static final String UUID = "log_task_uuid";
	public static final String PHONE_NAME = "log_notes";
	public static final String PHONE_NUMBER = "log_phone_number";
	public static final String CUSTOMER_ID = "log_task_record_id";
	public static final String DATE = "log_date";						// date of operation
	public static final String CARRIER = "log_carrier";					// call, sms or mms
	public static final String BOX = "log_box";							// in or out
	public static final String DURATION = "log_duration";
	public static final String UPLOAD_TIME = "log_uploaded";
	
	/**
	 * Values stored in the CARRIER column.
	 */
	public static final int carrierPhone = 0, carrierSms = 1, carrierMms = 2;
	/**
	 * Values stored in the BOX column; they start at 1, not 0.
	 */
	public static final int boxIn = 1, boxOut = 2;
	
}
