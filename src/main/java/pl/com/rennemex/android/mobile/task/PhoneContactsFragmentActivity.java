/*
 * Opens the phone contacts screen. When an intent is present it starts
 * PhoneCallsToCrmTaskIntentService, then either shows the general task list layout or, if a
 * customer bundle is passed, titles the activity with that customer's name and hosts
 * CustomerEventsListFragment built from the same bundle. An activity launched without an intent
 * finishes at once.
 */
package pl.com.rennemex.android.mobile.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.customer.CustomerEventsListFragment;

public class PhoneContactsFragmentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            // Started on every onCreate that has an intent, recreation included.
            startService(new Intent(this, PhoneCallsToCrmTaskIntentService.class));

            Bundle bundleExtra = getIntent().getBundleExtra(CustomerEventsListFragment.TAG_BUNDLE);
            // No customer bundle means the plain task list, whose layout carries its own title
            // view.
            if (bundleExtra == null) {
                setContentView(R.layout.task_list_main);
                ((TextView)findViewById(R.id.action_bar_title_id)).setText(R.string.task_phone);
            } else {
                // The bundle carries customer XML; a missing or empty name falls back to the
                // customer_dictionary title.
                String customerName = new CustomerModel(bundleExtra.getString(CustomerEventsListFragment.TAG_CUSTOMER_XML)).getName();
                if ((customerName == null) || customerName.isEmpty()) {
                    setTitle(R.string.customer_dictionary);
                } else {
                    setTitle(customerName);
                }

                // a recreated activity keeps the fragment restored with it
                if (savedInstanceState == null)
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                            .add(android.R.id.content, CustomerEventsListFragment.newInstance(bundleExtra))
                            .commit();
            }
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button; navigate up one level.
            NavUtils.navigateUpFromSameTask(this);
            // True marks the Up press as handled, so the base class does not process it again.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
