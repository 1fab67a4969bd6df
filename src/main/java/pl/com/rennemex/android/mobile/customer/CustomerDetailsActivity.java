package pl.com.rennemex.android.mobile.customer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;

/**
 * Single-pane host of CustomerDetailsFragment. The fragment's bundle (mode and customer XML) comes
 * in the CustomerDetailsFragment.TAG_BUNDLE extra; a finished save or cancelled edit closes it.
 */
public class CustomerDetailsActivity extends AppCompatActivity implements OnCustomerSaveInterface {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent() == null ? null : getIntent().getBundleExtra(CustomerDetailsFragment.TAG_BUNDLE);
        // Without the fragment's bundle there is nothing to show.
        if (bundle == null) {
            finish();
            return;
        }

        // A new customer has no name yet, so the dictionary title is used instead.
        String customerName = new CustomerModel(bundle.getString(CustomerDetailsFragment.TAG_XML)).getName();
        if ((customerName == null) || customerName.isEmpty()) {
            setTitle(R.string.customer_dictionary);
        } else {
            setTitle(customerName);
        }

        if (savedInstanceState == null) {
            CustomerDetailsFragment fragment = CustomerDetailsFragment.newInstance(bundle);
            fragment.setOnCustomerSaveAction(this);
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .add(android.R.id.content, fragment)
                    .commit();
        } else {
            // The restored fragment has lost its save listener.
            Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (fragment instanceof CustomerDetailsFragment) {
                ((CustomerDetailsFragment) fragment).setOnCustomerSaveAction(this);
            }
        }
    }

    /**
     * The list behind reloads itself from the content provider, so the screen only closes here.
     */
    @Override
    public void onAfterEdit(CustomerModel customerModel) {
        setResult(customerModel == null ? RESULT_CANCELED : RESULT_OK);
        finish();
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
