/*
 * Stands in for Android's call log provider (authority "call_log", content://call_log/calls): the calls a run inserts.
 */
package pl.com.rennemex.android.stubs.telephony;

import android.net.Uri;

public class CallLogProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE calls (_id INTEGER PRIMARY KEY, name TEXT, lookup_uri TEXT,"
                + " formatted_number TEXT, number TEXT, type INTEGER, date INTEGER, duration INTEGER)"};
    }

    @Override
    protected String table(Uri uri) {
        return "calls";
    }
}
