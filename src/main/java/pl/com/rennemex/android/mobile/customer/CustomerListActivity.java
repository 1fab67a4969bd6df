/*
 * Shows the customer list and, on a dual-pane screen, a second pane that holds either a customer's
 * details or its event list. List actions arrive in onListItemAction. It stores the chosen id and
 * edit state and builds a bundle from the customer XML with that id set. Then it either swaps the
 * fragment in the second pane or, on a single pane, starts a separate activity. The id and edit
 * flag survive recreation through the saved state. While in edit mode, back and up end the edit
 * through onAfterEdit instead of leaving, and onAfterEdit reloads the list and previews a
 * customer.
 */
package pl.com.rennemex.android.mobile.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.OnListActionsInterface;
import pl.com.rennemex.android.mobile.task.PhoneCallsToCrmTaskIntentService;
import pl.com.rennemex.android.mobile.task.PhoneContactsFragmentActivity;
import pl.com.rennemex.java.LibJava;

public class CustomerListActivity extends AppCompatActivity implements OnListActionsInterface, OnCustomerSaveInterface {
    private final String TAG = CustomerListActivity.class.getName();

    /**
     * Keys under which id and inEditMode are written in onSaveInstanceState and read back in
     * onCreate.
     */
    private final String TAG_ID = TAG + ".id";
    private final String TAG_IN_EDIT = TAG + ".in.edit";

    /**
     * -1 stands for no customer chosen yet, and the same default is used when restoring.
     */
    private long id = -1;
    /**
     * Set only by onListItemAction on a dual-pane screen and cleared by onAfterEdit.
     */
    private boolean inEditMode = false;

    /**
     * With events true, starts the phone-calls service and shows the event list, which needs no
     * save listener. With events false, shows the details fragment and registers this activity as
     * its save listener.
     */
    private void replaceDetailsFragment(Bundle bundle, boolean events) {
        if (events) {
            startService(new Intent(this, PhoneCallsToCrmTaskIntentService.class));
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.customer_details_fragment, CustomerEventsListFragment.newInstance(bundle))
                    .commit();
        } else {
            final CustomerDetailsFragment customerDetailsFragment = CustomerDetailsFragment.newInstance(bundle);
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                    .replace(R.id.customer_details_fragment, customerDetailsFragment)
                    .commit();
            // The listener is set on the same instance handed to the transaction, so it is in
            // place once the queued commit attaches the fragment.
            customerDetailsFragment.setOnCustomerSaveAction(this);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(TAG_ID, id);
        outState.putBoolean(TAG_IN_EDIT, inEditMode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.customers_main);

        // Only a recreated activity has saved values; a fresh start keeps the field defaults.
        if (savedInstanceState != null) {
            id = savedInstanceState.getLong(TAG_ID, -1);
            inEditMode = savedInstanceState.getBoolean(TAG_IN_EDIT, false);
        }

        // A fragment restored by the fragment manager is a new object, so this activity is
        // registered again as its save listener.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.customer_details_fragment);

        if (fragment instanceof CustomerDetailsFragment) {
            ((CustomerDetailsFragment) fragment).setOnCustomerSaveAction(this);
        }
    }

    @Override
    public void onBackPressed() {
        // With a null model, onAfterEdit clears edit mode and previews the list's current
        // selection instead of leaving the screen.
        if (inEditMode) {
            onAfterEdit(null);
        } else {
            NavUtils.navigateUpFromSameTask(this);
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow follows the same rule as back, and returning true marks the item as
        // handled.
        if (item.getItemId() == android.R.id.home) {
            if (inEditMode) {
                onAfterEdit(null);
            } else {
                NavUtils.navigateUpFromSameTask(this);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemAction(OnListActionsInterface.ActionType mode, long id, String xml) {
        this.id = id;
        // Only add, addExtra and edit in the second pane put the screen into edit mode (one pane
        // edits in its own screen). Select, events and the others leave it in view mode.
        inEditMode = LibAndroid.isDualPane(this) && (mode == ActionType.add || mode == ActionType.addExtra || mode == ActionType.edit);

        // The given id overrides any id in the XML, so id 42 is carried on as "42" in the bundle.
        CustomerModel customerModel = new CustomerModel(xml);
        customerModel.setId(Long.toString(id));

        Bundle bundle = new Bundle();

        // The event list reads only the customer XML, while the details fragment also needs the
        // action mode to know whether to add, edit or preview.
        if (mode == ActionType.events) {
            bundle.putString(CustomerEventsListFragment.TAG_CUSTOMER_XML, customerModel.toXML());
        } else {
            bundle.putSerializable(CustomerDetailsFragment.TAG_MODE, mode);
            bundle.putString(CustomerDetailsFragment.TAG_XML, customerModel.toXML());
        }

        if (LibAndroid.isDualPane(this)) {
            if (mode == ActionType.events) {
                replaceDetailsFragment(bundle, true);
            } else {
                replaceDetailsFragment(bundle, false);
            }
        } else {
            // On a single pane a select action only records the id and starts no screen.
            if (mode != ActionType.select) {
                if (mode == ActionType.events) {
                    Intent intent = new Intent(this, PhoneContactsFragmentActivity.class);
                    intent.putExtra(CustomerEventsListFragment.TAG_BUNDLE, bundle);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, CustomerDetailsActivity.class);
                    intent.putExtra(CustomerDetailsFragment.TAG_BUNDLE, bundle);
                    startActivity(intent);
                }
            }
        }
    }

    @Override
    public void onAfterEdit(CustomerModel customerModel) {
        inEditMode = false;
        if (LibAndroid.isDualPane(this)) {
            CustomersListFragment customersListFragment =
                    (CustomersListFragment) getSupportFragmentManager().findFragmentById(R.id.customers_list_fragment);
            if (customersListFragment != null) {
                customersListFragment.refreshCursor();
                // The list reloads in the background, so a saved customer is shown from its model.
                if (customerModel == null)
                    customersListFragment.onClickPreview();
                else
                    onListItemAction(ActionType.preview, LibJava.asLong(customerModel.getId(), -1L), customerModel.toXML());
            }
        }
    }
}
