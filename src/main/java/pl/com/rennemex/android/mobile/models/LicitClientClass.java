/*
 * Holds one client's licence record as read-only values, with the end date parsed once into epoch
 * milliseconds.
 */
package pl.com.rennemex.android.mobile.models;

import java.util.Calendar;

import pl.com.rennemex.java.LibJava;

public final class LicitClientClass {

    private String id;
    private String name;
    private String permission;
    private long endDate;
    private int uuidMaximum;
    private String uuidList;

    public LicitClientClass(String id, String endDate, String permission, int uuidMaximum, String comment, String uuidList) {
        this.id = id;
        this.name = comment;
        this.permission = permission;
        // The calendar is set to Long.MAX_VALUE milliseconds and passed to LibJava.asDate with the
        // dd.MM.yyyy pattern; whenever that call returns it, endDate is Long.MAX_VALUE, later than
        // any real time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(Long.MAX_VALUE);
        this.endDate = LibJava.asDate(endDate, "dd.MM.yyyy", calendar).getTimeInMillis();
        this.uuidMaximum = uuidMaximum;
        this.uuidList = uuidList;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public long getEndDate() {
        return endDate;
    }

    public int getUuidMaximum() {
        return uuidMaximum;
    }

    public String getUuidList() {
        return uuidList;
    }
}
