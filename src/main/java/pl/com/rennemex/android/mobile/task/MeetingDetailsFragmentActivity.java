/*
 * Opens the meeting list for one day. It copies year, month and day of month from the launching
 * intent into a bundle, using today's value for any missing extra, and hosts the list fragment
 * built from that bundle. The toolbar home item navigates up to the parent activity.
 */
package pl.com.rennemex.android.mobile.task;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.Calendar;

import pl.com.rennemex.android.mobile.business.R;

public class MeetingDetailsFragmentActivity extends AppCompatActivity {
	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent() != null) {
			final Calendar c = Calendar.getInstance();

			setTitle(R.string.task_calendar);

			Bundle bundle = new Bundle();
			bundle.putInt(MeetingDetailsListFragment.TAG_YEAR, getIntent().getIntExtra(MeetingDetailsListFragment.TAG_YEAR, c.get(Calendar.YEAR)));
			// The fallback month comes from Calendar.MONTH, which counts January as zero.
			bundle.putInt(MeetingDetailsListFragment.TAG_MONTH, getIntent().getIntExtra(MeetingDetailsListFragment.TAG_MONTH, c.get(Calendar.MONTH)));
			bundle.putInt(MeetingDetailsListFragment.TAG_DAY_OF_MONTH, getIntent().getIntExtra(MeetingDetailsListFragment.TAG_DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH)));

			// The list fragment fills the activity's root content view; a recreated activity
			// keeps the one restored with it.
			if (savedInstanceState == null)
				getSupportFragmentManager().beginTransaction()
						.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
						.add(android.R.id.content, MeetingDetailsListFragment.newInstance(bundle))
						.commit();
		}
		else {
			// Without an intent there is no day to show, so the activity closes at once.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Returning true marks the home item as handled, so it is not passed to the
				// superclass.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}


}
