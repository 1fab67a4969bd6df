/*
 * Stands in for Android's SMS provider (authority "sms", content://sms/): the messages a run inserts.
 */
package pl.com.rennemex.android.stubs.telephony;

import android.net.Uri;

public class SmsProvider extends TableProvider {

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE sms (_id INTEGER PRIMARY KEY, address TEXT, type INTEGER,"
                + " date INTEGER, date_sent INTEGER, body TEXT)"};
    }

    @Override
    protected String table(Uri uri) {
        return "sms";
    }
}
