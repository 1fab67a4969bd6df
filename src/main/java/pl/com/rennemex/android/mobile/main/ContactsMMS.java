/*
 * Query constants for MMS messages. PROJECTION and its index constants read message rows, and
 * ADDR_PROJECTION with the ADDR_ indexes reads a message's address rows. SELECTION keeps messages
 * in the sent or inbox box, SELECTION_DATE adds a lower date bound, and SORT_ORDER puts the newest
 * first.
 */
package pl.com.rennemex.android.mobile.main;

import android.net.Uri;
import android.provider.Telephony;

public interface ContactsMMS {
  // projection
  int ID = 0;
  int M_ID = 1;
  int TYPE = 2;
  int DATE = 3;
  int DATE_SENT = 4;
  // address
  int ADDR_ID = 0;
  /**
   * ADDR_ indexes are positions in ADDR_PROJECTION, not PROJECTION, which is why they restart at
   * 0.
   */
  int ADDR_TYPE = 1;
  int ADDR_NUMBER = 2;

  // URIs
  Uri CONTENT_URI = Uri.parse("content://mms/");
  Uri SENT_CONTENT_URI = Uri.parse("content://mms/sent");
  Uri PART_CONTENT_URI = Uri.parse("content://mms/part/");
  String ADDR_CONTENT_URI_TEMPLATE = "content://mms/%s/addr";

  // projection
  String[] PROJECTION = new String[] { Telephony.BaseMmsColumns._ID,
                                       Telephony.BaseMmsColumns.MESSAGE_ID,
                                       Telephony.BaseMmsColumns.MESSAGE_BOX,
                                       Telephony.BaseMmsColumns.DATE,
                                       Telephony.BaseMmsColumns.DATE_SENT};
  String[] ADDR_PROJECTION = new String[] { Telephony.BaseMmsColumns._ID,
                                            Telephony.Mms.Addr.TYPE,
                                            Telephony.Mms.Addr.ADDRESS};

  // selection
  String SELECTION = "(" + Telephony.BaseMmsColumns.MESSAGE_BOX + "=" + Telephony.BaseMmsColumns.MESSAGE_BOX_SENT + ")" +
                     " OR " +
                     "(" + Telephony.BaseMmsColumns.MESSAGE_BOX + "=" + Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX + ")";
  /**
   * The ? takes a date in the units of the DATE column; only sent or inbox messages dated strictly
   * after it match.
   */
  String SELECTION_DATE = "(" + Telephony.BaseMmsColumns.DATE + ">?)" +
                          " AND ((" + Telephony.BaseMmsColumns.MESSAGE_BOX + "=" + Telephony.BaseMmsColumns.MESSAGE_BOX_SENT + ")" +
                          " OR " +
                          "(" + Telephony.BaseMmsColumns.MESSAGE_BOX + "=" + Telephony.BaseMmsColumns.MESSAGE_BOX_INBOX + "))";

  // order
  String SORT_ORDER = Telephony.BaseMmsColumns.DATE + " DESC";
}
