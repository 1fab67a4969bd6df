package pl.com.rennemex.android.mobile.task;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;

/**
 * Hosts the meeting calendar. In dual pane the meetings of the picked day are shown beside it; on a
 * single pane the calendar's day preview item opens them in MeetingDetailsFragmentActivity.
 */
public class MeetingActivity extends AppCompatActivity implements OnCalendarListener {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.task_calendar);
        setContentView(R.layout.task_calendar_main);

        // The details pane is used only in dual pane mode.
        findViewById(R.id.task_meeting_details_container).setVisibility(LibAndroid.isDualPane(this) ? View.VISIBLE : View.GONE);
    }

    /**
     * Called by MeetingFragment for every picked day, and once when it starts, with a 0-based month.
     */
    @Override
    public void onDateChange(int year, int month, int dayOfMonth) {
        if (LibAndroid.isDualPane(this)) {
            Bundle bundle = new Bundle();
            bundle.putInt(MeetingDetailsListFragment.TAG_YEAR, year);
            bundle.putInt(MeetingDetailsListFragment.TAG_MONTH, month);
            bundle.putInt(MeetingDetailsListFragment.TAG_DAY_OF_MONTH, dayOfMonth);

            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.task_meeting_details_container, MeetingDetailsListFragment.newInstance(bundle))
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
