/*
 * Shows a month calendar whose tapped day is kept in year, month and dayOfMonth (month 0-based, as
 * in Calendar) and passed on to the host activity, next to a button labelled with counts of
 * awaiting events. Each date change runs two content-provider counts on a background thread and
 * posts the label text back to the UI thread. onActivityCreated picks the first day from saved
 * state or from today, after onCreateView has built the views it uses. The options menu opens a
 * day preview, a date-range report dialog, a maps route of the day's meetings, or phone contacts.
 */
package pl.com.rennemex.android.mobile.task;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.java.LibJava;

public class MeetingFragment extends Fragment {

    private static final String TAG = "pl.com.rennemex.android.mobile.task.MeetingFragment";
    private static final String TAG_YEAR = TAG + ".year";
    private static final String TAG_MONTH = TAG + ".month";
    private static final String TAG_DAY_OF_MONTH = TAG + ".day";

    private CalendarView calendarView;
    private Context context;
    private Button awaiting;
    /**
     * Set in onAttach from the host context, so the host activity must implement
     * OnCalendarListener.
     */
    private OnCalendarListener onCalendarListener;

    /**
     * Both counts are written by the background thread in onDateChange and stay 0 until its first
     * run finishes; totalAwaitingEvents also decides what a tap on the button does.
     */
    private int totalAwaitingEvents = 0;
    private int todayAwaitingEvents = 0;
    // Saved instance state fields
    private int year;
    private int month;
    private int dayOfMonth;

    public MeetingFragment() {
//        Do NOT initialize here
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDayOfMonth(int dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public int getYear() {
        return year;
    }

    public int getMonth() {
        return month;
    }

    public int getDayOfMonth() {
        return dayOfMonth;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        // The cast throws ClassCastException when the host does not implement OnCalendarListener,
        // so a wrong host fails at attach time rather than on the first tap.
        onCalendarListener = (OnCalendarListener) this.context;
    }

    /**
     * Notifies the host first, then stores the day so that it is saved in state and used by the
     * menu actions, then recounts events off the UI thread.
     */
    private void onDateChange(int year, int month, int dayOfMonth) {
        onCalendarListener.onDateChange(year, month, dayOfMonth);
        setYear(year);
        setMonth(month);
        setDayOfMonth(dayOfMonth);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Calendar today = Calendar.getInstance();
                // Counting from the start of today means that events earlier today still count as
                // awaiting.
                today = LibJava.setToDayStart(today);

                String[] selectionArgs = new String[2];
                selectionArgs[0] = Integer.toString(0);
                selectionArgs[1] = Long.toString(today.getTimeInMillis());
                // Total count: events of type null or 0 dated from today's start onward; a null
                // cursor leaves the count at 0.
                Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                        "((event_type is null) or (event_type=?)) and (event_date>=?)",
                        selectionArgs, null);
                totalAwaitingEvents = 0;
                if (cursor != null) {
                    totalAwaitingEvents = cursor.getCount();
                    cursor.close();
                }

                selectionArgs = new String[4];
                selectionArgs[0] = Integer.toString(0);
                selectionArgs[1] = Integer.toString(year);
                selectionArgs[2] = Integer.toString(month);
                selectionArgs[3] = Integer.toString(dayOfMonth);
                // Day count: same type filter, matched on the separate year, month and day
                // columns, so the month compared here is 0-based too.
                cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                        "((event_type is null) or (event_type=?)) and (event_year=?) and (event_month=?) and (event_day=?)",
                        selectionArgs, null);
                todayAwaitingEvents = 0;
                if (cursor != null) {
                    todayAwaitingEvents = cursor.getCount();
                    cursor.close();
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The activity's string: the fragment may be detached by now.
                        String name = context.getString(R.string.crm_meetings_ahead);
                        // For example, 5 awaiting in total and 2 on the picked day give the name
                        // followed by " - 5 [2]"; a zero count adds nothing for its part.
                        name += totalAwaitingEvents == 0 ? "" : " - " + totalAwaitingEvents;
                        name += todayAwaitingEvents == 0 ? "" : " [" + todayAwaitingEvents + "]";
                        awaiting.setText(name);
                    }
                });
            }
        }).start();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task_calendar_fragment, container, false);

        calendarView = (CalendarView) view.findViewById(R.id.task_calendar_fragment);
        // Weeks start on Monday.
        calendarView.setFirstDayOfWeek(Calendar.MONDAY);
        // Each tapped day goes through onDateChange, which refreshes both counts.
        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                onDateChange(year, month, dayOfMonth);
            }
        });

        awaiting = (Button) view.findViewById(R.id.btn_meeting_awaiting);
        awaiting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the last finished count, so a tap before the first count ends shows the
                // toast.
                if (totalAwaitingEvents > 0) {
                    MeetingsAwaitingDialogFragment.newInstance().show(getChildFragmentManager(), TAG);
                } else
                    Toast.makeText(context, R.string.no_awaiting_meetings, Toast.LENGTH_SHORT).show();
            }
        });

        Android.correctTextSizeInCalendarView(calendarView);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys are prefixed by TAG and read back in onActivityCreated.
        outState.putInt(TAG_YEAR, getYear());
        outState.putInt(TAG_MONTH, getMonth());
        outState.putInt(TAG_DAY_OF_MONTH, getDayOfMonth());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // Runs after onCreateView, so calendarView and awaiting already exist for the steps below.
        super.onActivityCreated(savedInstanceState);

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);

        Calendar calendar = Calendar.getInstance();

        if (savedInstanceState == null) {
            setYear(calendar.get(Calendar.YEAR));
            setMonth(calendar.get(Calendar.MONTH));
            setDayOfMonth(calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            // A missing key falls back to today's field.
            setYear(savedInstanceState.getInt(TAG_YEAR, calendar.get(Calendar.YEAR)));
            setMonth(savedInstanceState.getInt(TAG_MONTH, calendar.get(Calendar.MONTH)));
            setDayOfMonth(savedInstanceState.getInt(TAG_DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)));
        }

        // Moves the visible calendar to the chosen day; onDateChange then notifies the host and
        // fills the button label for that day.
        calendar.set(getYear(), getMonth(), getDayOfMonth());
        calendarView.setDate(calendar.getTimeInMillis(), true, true);
        onDateChange(getYear(), getMonth(), getDayOfMonth());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.task_meeting_list_menu, menu);
        MenuItem item = menu.findItem(R.id.task_calendar_day_events_preview);
        // The preview item is hidden whenever LibAndroid.isDualPane returns true for the context.
        if (item != null)
            item.setVisible(!LibAndroid.isDualPane(context));
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {
            case R.id.task_calendar_day_events_preview:
                // Passes the stored day, with its 0-based month, under the detail list's keys.
                Intent intent = new Intent(context, MeetingDetailsFragmentActivity.class)
                        .putExtra(MeetingDetailsListFragment.TAG_YEAR, getYear())
                        .putExtra(MeetingDetailsListFragment.TAG_MONTH, getMonth())
                        .putExtra(MeetingDetailsListFragment.TAG_DAY_OF_MONTH, getDayOfMonth());
                startActivity(intent);
                return true;
            case R.id.task_calendar_events_report:
                onEventsReport();
                return true;
            case R.id.task_calendar_events_map:
                onEventsMap();
                return true;
            case R.id.task_phone_contacts:
                startActivity(new Intent(context, PhoneContactsFragmentActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void onEventsReport() {
        // Without a fragment manager no dialog is shown and nothing else happens.
        if (getFragmentManager() != null) {
            DateRangeDialogFragment.newInstance(new DateRangeDialogFragment.OnButtonPressed() {
                @Override
                public void onButtonPositive() {
                    String report;
                    // Offline is the default when the preference is missing; a non-null return
                    // from createAndSave is shown as the toast, while null shows the saved
                    // message.
                    boolean offline = Android.storage(context).getBoolean(context.getString(R.string.ws_crm_reporting_offline_key),
                            true);
                    if (offline) {
                        report = TaskEventsReportExport.createAndSave(context);
                        if (report == null)
                            report = getString(R.string.task_report_saved);
                    } else
                        report = getString(R.string.task_report_sent_under_construction);
                    Toast.makeText(context, report, Toast.LENGTH_SHORT).show();
                }
            }).show(getFragmentManager(), DateRangeDialogFragment.TAG);
        }
    }

    /**
     * Builds a route: the origin is the reverse-geocoded last known location when the permission
     * is granted, otherwise the first meeting; the stops are the picked day's events of type null
     * or 0 with status 0, in event_day_priority order.
     */
    @SuppressWarnings("deprecation")
    private void onEventsMap() {
        StringBuilder start = new StringBuilder();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager != null) {
                // The best provider is chosen with empty criteria and without requiring it to be
                // enabled; no fresh fix is requested, so a null last location leaves the start
                // empty.
                Location location = manager.getLastKnownLocation(manager.getBestProvider(new Criteria(), false));
                if (location != null) {
                    Geocoder coder = new Geocoder(context, Locale.getDefault());
                    List<Address> addresses;
                    Address startLocation;
                    try {
                        // On IOException nothing has been appended, so the start stays empty and
                        // the first meeting becomes the origin.
                        addresses = coder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                        if (addresses.size() > 0) {
                            startLocation = addresses.get(0);
                            for (int i = 0; i <= startLocation.getMaxAddressLineIndex(); i++) {
                                // Address lines are joined by commas, then locality, postal code
                                // and country follow, each after a comma.
                                start.append(start.length() == 0 ? "" : ",").append(startLocation.getAddressLine(i));
                            }
                            start.append(start.length() == 0 ? "" : ",").append(
                                    startLocation.getLocality()).append(",").append(startLocation.getPostalCode())
                                    .append(',').append(startLocation.getCountryName());
                        }
                    } catch (IOException e) {
                        // NOP
                    }
                }
            }
        }
        String startAddress = start.toString();

        Calendar calendar = Calendar.getInstance();
        // The picked day as stored (CalendarView.getDate does not follow a tapped day).
        calendar.set(getYear(), getMonth(), getDayOfMonth());
        // Reading the fields back from calendar gives its lenient-normalized values, for example
        // day 31 of month 1 in a non-leap year comes back as month 2, day 3.
        String[] selectionArgs = new String[5];
        selectionArgs[0] = Integer.toString(0);
        selectionArgs[1] = Integer.toString(0);
        selectionArgs[2] = Integer.toString(calendar.get(Calendar.YEAR));
        selectionArgs[3] = Integer.toString(calendar.get(Calendar.MONTH));
        selectionArgs[4] = Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
        Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_EVENT_URI, null,
                "((event_type is null) or (event_type=?)) and (event_status=?) and (event_year=?) and (event_month=?) and (event_day=?)",
                selectionArgs, "event_day_priority");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                List<String> destination = new ArrayList<>();
                do {
                    String name = cursor.getString(cursor.getColumnIndex("event_address"));
                    // An address that contains neither "Poland" nor "Polska" gets ",Poland"
                    // appended.
                    if (!name.contains("Poland") && !name.contains("Polska"))
                        name += ",Poland";
                    destination.add(name);
                } while (cursor.moveToNext());
                Log.e(TAG, destination.toString());
                Uri.Builder builder = new Uri.Builder()
                        .scheme("https")
                        .authority("www.google.com")
                        .appendPath("maps")
                        .appendPath("dir")
                        .appendPath("")
                        .appendQueryParameter("api", "1");
                // Worked cases: no start and stops A, B, C give origin A, waypoints B, destination
                // C; start S with stop A gives origin S, empty waypoints, destination A; no start
                // with only A gives A as both origin and destination.
                if (startAddress.isEmpty()) {
                    startAddress = destination.get(0);
                    destination.remove(0);
                }
                builder.appendQueryParameter("origin", startAddress);
                if (destination.size() > 0) {
                    String targetAddress = destination.get(destination.size() - 1);
                    destination.remove(destination.size() - 1);
                    StringBuilder waypoints = new StringBuilder();
                    for (String d : destination)
                        waypoints.append(waypoints.length() == 0 ? "" : "|").append(d);
                    builder.appendQueryParameter("waypoints", waypoints.toString());
                    startAddress = targetAddress;
                }
                builder.appendQueryParameter("destination", startAddress);
                Log.e(TAG, builder.build().toString());
                Intent intent = new Intent(Intent.ACTION_VIEW, builder.build());
                // The intent is started only when some activity resolves it; otherwise a toast is
                // shown.
                if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                    startActivity(intent);
                else
                    Toast.makeText(context, R.string.no_intent_found, Toast.LENGTH_SHORT).show();
            } else
                Toast.makeText(context, R.string.no_planned_tasks, Toast.LENGTH_SHORT).show();
            // Closed on both the found and the empty path.
            cursor.close();
        }
    }
}
