/*
 * Query constants for the Android call log. PROJECTION picks eight columns whose positions the int
 * constants name. SELECTION keeps only outgoing and incoming calls, SELECTION_DATE adds a lower
 * date bound through one placeholder, and SORT_ORDER lists the newest calls first.
 */
package pl.com.rennemex.android.mobile.main;

import android.net.Uri;
import android.provider.CallLog;

public interface ContactsCalls {
  // projection
  int ID = 0;
  /**
   * Each index equals the column's position in PROJECTION for use with cursor getters, so both
   * must be reordered together.
   */
  int NAME = 1;
  int URI = 2;
  int FORMATTED_NUMBER = 3;
  int NUMBER = 4;
  int TYPE = 5;
  int DATE = 6;
  int DURATION = 7;

  // URIs
  Uri CONTENT_URI = CallLog.Calls.CONTENT_URI;

  // projection
  String[] PROJECTION = new String[] { android.provider.CallLog.Calls._ID,
                                       android.provider.CallLog.Calls.CACHED_NAME,
                                       android.provider.CallLog.Calls.CACHED_LOOKUP_URI,
                                       android.provider.CallLog.Calls.CACHED_FORMATTED_NUMBER,
                                       android.provider.CallLog.Calls.NUMBER,
                                       android.provider.CallLog.Calls.TYPE,
                                       android.provider.CallLog.Calls.DATE,
                                       android.provider.CallLog.Calls.DURATION};

  // selection
  String SELECTION = "(" + android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.OUTGOING_TYPE + ")" +
                     " OR " +
                     "(" + android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.INCOMING_TYPE + ")";
  /**
   * Bind the single ? to a timestamp string in the units of the DATE column; only outgoing or
   * incoming calls strictly after it match.
   */
  String SELECTION_DATE = "(" + android.provider.CallLog.Calls.DATE + ">?)" +
                          " AND ((" + android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.OUTGOING_TYPE + ")" +
                          " OR " +
                          "(" + android.provider.CallLog.Calls.TYPE + "=" + android.provider.CallLog.Calls.INCOMING_TYPE + "))";

  // order
  String SORT_ORDER = android.provider.CallLog.Calls.DATE + " DESC";
}
