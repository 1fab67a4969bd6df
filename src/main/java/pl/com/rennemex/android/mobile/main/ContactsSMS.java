/*
 * Query constants for SMS: PROJECTION with matching index constants, SELECTION for sent and inbox
 * messages, SELECTION_DATE with one date placeholder, and SORT_ORDER newest first.
 */
package pl.com.rennemex.android.mobile.main;

import android.net.Uri;
import android.provider.Telephony;

public interface ContactsSMS {
  // projection
  int ID = 0;
  int ADDRESS = 1;
  int TYPE = 2;
  int DATE = 3;
  int DATE_SENT = 4;

  // URIs
  Uri CONTENT_URI = Uri.parse("content://sms/");
  Uri SENT_CONTENT_URI = Uri.parse("content://sms/sent");

  // projection
  String[] PROJECTION = new String[] { Telephony.Sms._ID,
                                       Telephony.Sms.ADDRESS,
                                       Telephony.Sms.TYPE,
                                       Telephony.Sms.DATE,
                                       Telephony.Sms.DATE_SENT};

  // selection
  String SELECTION = "(" + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_SENT + ")" +
                     " OR " +
                     "(" + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_INBOX + ")";
  /**
   * Bind ? to a timestamp string; only sent or inbox messages dated strictly after it match.
   */
  String SELECTION_DATE = "(" + Telephony.Sms.DATE + ">?)" +
                          " AND ((" + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_SENT + ")" +
                          " OR " +
                          "(" + Telephony.Sms.TYPE + "=" + Telephony.Sms.MESSAGE_TYPE_INBOX + "))";

  // order
  String SORT_ORDER = Telephony.Sms.DATE + " DESC";
}
