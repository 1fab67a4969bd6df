/*
 * Shows one customer, parsed from an XML string held by the fragment, in one of two ways: as a
 * read-only preview whose buttons hand the address, e-mail and phone numbers to other apps, or as
 * an editable form with a save menu item. The mode and the XML come from the fragment arguments on
 * first creation and from the saved state after that. onCreateView picks the layout by mode, and
 * onActivityCreated then fills the views through resetCustomerDetails. Saving checks the name,
 * rebuilds a CustomerModel from the views on a background task, writes it through the customer
 * content provider and passes the result to the listener set with setOnCustomerSaveAction. Notes
 * and customer info are merged for display and split apart again before saving.
 */
package pl.com.rennemex.android.mobile.customer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnListActionsInterface.ActionType;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.java.LibJava;

public class CustomerDetailsFragment extends Fragment
{
    private static final String TAG = CustomerDetailsFragment.class.getName();
    public static final String TAG_BUNDLE = TAG + ".bundle";
    /**
     * Used as the key for the mode and the customer XML, both in the arguments passed to
     * newInstance and in the saved instance state, so both sources can be read the same way.
     */
    public static final String TAG_MODE = TAG + ".mode";
    public static final String TAG_XML = TAG + ".xml";
    /**
     * Anything other than add, addExtra or edit is forced back to preview by setMode.
     */
    private ActionType mode = ActionType.preview;
    private Context context;
    /**
     * Filled on each onCreateView; views that the inflated layout lacks stay null, which is why
     * the buttons and the overdue-payments block are null-checked.
     */
    private ViewHolder holder = new ViewHolder();
    /**
     * Source of every CustomerModel built by getCustomer; replaced whenever resetCustomerDetails
     * runs.
     */
    private String xml;
    /**
     * Optional listener; it gets the saved model, or null when the task reports a message.
     */
    private OnCustomerSaveInterface action = null;

    public CustomerDetailsFragment()
    {
    }

    /**
     * The bundle is expected to carry TAG_MODE and TAG_XML; with a null bundle no arguments are
     * set and setMode falls back to preview.
     */
    public static CustomerDetailsFragment newInstance(Bundle bundle)
    {
        CustomerDetailsFragment fragment = new CustomerDetailsFragment();
        if (bundle != null)
            fragment.setArguments(bundle);
        return fragment;
    }

    public void setOnCustomerSaveAction(OnCustomerSaveInterface action)
    {
        this.action = action;
    }

    /**
     * True for the three modes that inflate the edit layout and show the save menu item.
     */
    private boolean isInEditMode()
    {
        return mode == ActionType.add || mode == ActionType.addExtra || mode == ActionType.edit;
    }


    /**
     * Checking resolveActivity first means a device with no matching app shows a toast instead of
     * startActivity throwing ActivityNotFoundException.
     */
    private void startIntent(Intent intent)
    {
        if (context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
            startActivity(intent);
        else
            Toast.makeText(context, R.string.no_intent_found, Toast.LENGTH_SHORT).show();
    }

    /**
     * A new model is parsed on each call, so changes made to a returned model are not kept in xml.
     */
    private CustomerModel getCustomer()
    {
        return new CustomerModel(xml);
    }

    /**
     * The bundle is either the arguments or the saved state; a null bundle, a missing key or a
     * preview value all give preview, since a null mode also fails isInEditMode.
     */
    private void setMode(Bundle savedInstanceState)
    {
        mode = (savedInstanceState == null) ? null : (ActionType) savedInstanceState.getSerializable(TAG_MODE);
        if (mode == null || !isInEditMode())
            mode = ActionType.preview;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Kept for the intents, toasts, strings and content resolver used later, including from
        // the background save task.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this onCreateOptionsMenu is not called and the save item never appears.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The mode has to be known before inflating because it picks between the preview and the
        // edit layout.
        setMode(savedInstanceState == null ? getArguments() : savedInstanceState);
        View rootView = inflater.inflate((mode == ActionType.preview) ? R.layout.customer_preview_layout : R.layout.customer_edit_layout, container, false);

        holder.scrollView = rootView.findViewById(R.id.customer_details_id);
        holder.nameView = rootView.findViewById(R.id.customer_name_id);
        holder.notesView = rootView.findViewById(R.id.customer_notes_id);
        holder.vatView = rootView.findViewById(R.id.customer_vatNo_id);
        holder.address1View = rootView.findViewById(R.id.customer_address_1_id);
        holder.address2View = rootView.findViewById(R.id.customer_address_2_id);
        holder.postCodeView = rootView.findViewById(R.id.customer_postCode_id);
        holder.eMailView = rootView.findViewById(R.id.customer_eMail_id);
        holder.phoneView = rootView.findViewById(R.id.customer_phoneNo_id);
        holder.mobileView = rootView.findViewById(R.id.customer_mobileNo_id);
        holder.overduePaymentsView = rootView.findViewById(R.id.customer_overdue_payments_id);
        holder.outstandingAmountView = rootView.findViewById(R.id.customer_outstanding_amount_id);
        holder.unpaidInvoicesView = rootView.findViewById(R.id.customer_unpaid_invoices_id);
        holder.discount = rootView.findViewById(R.id.customer_discount_id);
        // Each of the four action buttons is wired only if the inflated layout contains it.
        holder.address = rootView.findViewById(R.id.customer_button_address);
        if (holder.address != null)
        {
            holder.address.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Builds "street,postcode town" from the three fields, e.g. "Main 1",
                    // "00-001", "Town" gives "Main 1,00-001 Town"; with all fields empty it is
                    // just ", ".
                    String address = holder.address1View.getText().toString().trim() + "," +
                            holder.postCodeView.getText().toString().trim() + " " +
                            holder.address2View.getText().toString().trim();
                    // the separators alone do not make an address
                    if (!address.replace(",", "").trim().isEmpty())
                    {
                        // The address goes in as the query parameter of a maps search, and
                        // Uri.Builder encodes its spaces and commas.
                        Uri.Builder builder = new Uri.Builder().scheme("https").authority("www.google.com");
                        builder.appendPath("maps").appendPath("search").appendPath("").appendQueryParameter("api", "1").appendQueryParameter
                                ("query", address);
                        startIntent(new Intent(Intent.ACTION_VIEW, builder.build()));
                    }
                }
            });
        }
        holder.mail = rootView.findViewById(R.id.customer_button_mail);
        if (holder.mail != null)
        {
            holder.mail.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String email = holder.eMailView.getText().toString().trim();
                    if (! email.isEmpty())
                    {
                        // EXTRA_EMAIL takes an array of addresses; the message/rfc822 type asks
                        // for an e-mail app, and the app name is used as subject.
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("message/rfc822")
                                .putExtra(Intent.EXTRA_EMAIL, new String[]{email})
                                .putExtra(Intent.EXTRA_SUBJECT, getString(pl.com.rennemex.android.R.string.app_name));
                        startIntent(intent);
                    }
                }
            });
        }
        holder.phone = rootView.findViewById(R.id.customer_button_phone);
        if (holder.phone != null)
        {
            holder.phone.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed; an empty field does nothing.
                    String phone = holder.phoneView.getText().toString().trim();
                    if (! phone.isEmpty())
                        startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
                }
            });
        }
        holder.mobile = rootView.findViewById(R.id.customer_button_mobile);
        if (holder.mobile != null)
        {
            holder.mobile.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String mobile = holder.mobileView.getText().toString().trim();
                    if (! mobile.isEmpty())
                        startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile)));
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved under the same keys as the arguments, so after recreation the saved state replaces
        // the arguments as the single source.
        outState.putSerializable(TAG_MODE, mode);
        if (xml != null)
            outState.putString(TAG_XML, xml);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView has filled the holder, so the views exist when the customer is
        // written into them.
        resetCustomerDetails(savedInstanceState == null ? getArguments() : savedInstanceState);
    }

    /**
     * Public so a caller can load another customer into the same fragment: xml and mode are
     * replaced from the bundle, every field is cleared, and then filled again unless the mode is
     * add.
     */
    public void resetCustomerDetails(Bundle savedInstanceState)
    {

        xml = savedInstanceState == null ? null : savedInstanceState.getString(TAG_XML, null);
        setMode(savedInstanceState);
        // For add, the cleared, visible fields are the empty form for a new customer.
        resetHolderFields(null);
        if (mode != ActionType.add)
            resetHolderFields(getCustomer());
    }

    /**
     * A null customer clears every field and, in preview only, hides the name and details so an
     * empty preview shows nothing; edit modes keep them visible as an empty form.
     */
    private void resetHolderFields(CustomerModel customer)
    {
        holder.nameView.setVisibility(View.VISIBLE);
        holder.scrollView.setVisibility(View.VISIBLE);
        if (customer == null)
        {
            if (!isInEditMode())
            {
                holder.nameView.setVisibility(View.GONE);
                holder.scrollView.setVisibility(View.GONE);
            }
            holder.nameView.setText(null);
            holder.notesView.setText(null);
            holder.vatView.setText(null);
            holder.address1View.setText(null);
            holder.address2View.setText(null);
            holder.postCodeView.setText(null);
            holder.eMailView.setText(null);
            holder.phoneView.setText(null);
            holder.mobileView.setText(null);
            holder.discount.setText(null);
            // The outstanding-amount and unpaid-invoice views are assumed to be present whenever
            // the overdue block is.
            if (holder.overduePaymentsView != null)
            {
                holder.overduePaymentsView.setVisibility(View.GONE);
                holder.outstandingAmountView.setText(null);
                holder.unpaidInvoicesView.setText(null);
            }
        }
        else
        {
            holder.nameView.setText(customer.getName());
            String customerInfo = (customer.getCustomerInfo() == null || customer.getCustomerInfo().isEmpty() ? null : customer.getCustomerInfo());
            String notes = customer.getNotes();
            if (notes != null && !notes.isEmpty())
            {
                // Notes come first and the info goes on the next line unless the notes already
                // contain it, e.g. notes "Call first", info "VIP" shows "Call first", a line
                // break, "VIP", while notes "VIP client" shows alone; with empty notes the info
                // shows alone.
                if (customerInfo == null || notes.contains(customerInfo))
                    customerInfo = notes;
                else
                    customerInfo = notes + Android.lineSeparator() + customerInfo;
            }
            holder.notesView.setText(customerInfo);
            holder.vatView.setText(customer.getVatNo());
            holder.discount.setText(customer.getDiscount());
            holder.address1View.setText(customer.getAddress_1());
            holder.address2View.setText(customer.getAddress_2());
            holder.postCodeView.setText(customer.getPostCode());
            holder.eMailView.setText(customer.getEMail());
            holder.phoneView.setText(customer.getTelephoneNo());
            holder.mobileView.setText(customer.getMobileNo());
            if (holder.overduePaymentsView != null)
            {
                // The overdue block is visible only for an outstanding amount above zero; zero or
                // a negative amount hides it.
                holder.overduePaymentsView.setVisibility(LibJava.asDouble(customer.getTotalOutstandingAmount(), 0.) > 0 ? View.VISIBLE : View
                        .GONE);
                holder.outstandingAmountView.setText(LibJava.asNumber(customer.getTotalOutstandingAmount()));
                holder.unpaidInvoicesView.setText(customer.getUnpaidInvoiceNumbers());
            }
        }
    }

    /**
     * Starts from the model parsed from xml, so anything the form does not edit, such as the id
     * and the customer info, comes from the stored XML; only the form's fields are overwritten
     * with view text.
     */
    private CustomerModel populateCustomerFields()
    {
        CustomerModel customer = getCustomer();
        customer.setName(holder.nameView.getText().toString());
        String customerInfo = (customer.getCustomerInfo() == null || customer.getCustomerInfo().isEmpty() ? null : customer.getCustomerInfo());
        // The display added the info only when the stored notes did not already contain it.
        if (customerInfo != null && customer.getNotes() != null && customer.getNotes().contains(customerInfo))
            customerInfo = null;
        String notes = holder.notesView.getText().toString();
        // Undoes the merge made for display by removing the info that it showed alone or under the
        // notes, e.g. "Call first", a line break, "VIP" with info "VIP" gives "Call first". Without
        // this, the info would be stored inside the notes.
        if (customerInfo != null && notes.equals(customerInfo))
            notes = "";
        else if (customerInfo != null && notes.endsWith(Android.lineSeparator() + customerInfo))
            notes = notes.substring(0, notes.length() - customerInfo.length() - Android.lineSeparator().length());
        // Only the notes are written; the customer info is left as parsed, so the merge shown in
        // the view does not end up stored twice.
        customer.setNotes(notes);
        customer.setVatNo(holder.vatView.getText().toString());
        customer.setAddress_1(holder.address1View.getText().toString());
        customer.setAddress_2(holder.address2View.getText().toString());
        customer.setPostCode(holder.postCodeView.getText().toString());
        customer.setEMail(holder.eMailView.getText().toString());
        customer.setTelephoneNo(holder.phoneView.getText().toString());
        customer.setMobileNo(holder.mobileView.getText().toString());
        customer.setDiscount(holder.discount.getText().toString());
        return customer;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        if (isInEditMode())
        {
            // In edit modes any items already in the menu are removed so that save is the only
            // action; in preview the menu is left as it is.
            menu.clear();
            inflater.inflate(R.menu.main_save, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        // A blank name sets an error on the field and nothing is saved; the item counts as handled
        // either way.
        if (item.getItemId() == R.id.btn_save_id)
        {
            // Clears the error from an earlier failed attempt before checking again.
            holder.nameView.setError(null);
            if (holder.nameView.getText().toString().trim().isEmpty())
            {
                holder.nameView.setError(context.getString(R.string.error_empty_value));
            }
            else
            {
                onActionSave();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the mode again, so in preview nothing is saved. The database work runs in the
     * background; onPostExecute passes the built model to the listener, while onMessage shows the
     * text and passes null.
     */
    private void onActionSave()
    {
        if (isInEditMode())
        {
            Android.HideSoftKeyboard(holder.nameView);
            SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask()
            {
                // Set in inBackground and read by onPostExecute, so the listener gets the model
                // that was written.
                CustomerModel customer = null;

                @Override
                public String inBackground(AlertDialog dialog)
                {
                    ContentResolver resolver = context.getContentResolver();
                    customer = populateCustomerFields();
                    // Every save stores the name, an upper-case copy of it in the default locale,
                    // the VAT number, address, comma-joined phones, the full XML and the current
                    // time as modified time, and clears cust_exported.
                    ContentValues values = new ContentValues();
                    values.put("cust_name", customer.getName());
                    values.put("cust_name_upper", customer.getName().toUpperCase(Locale.getDefault()));
                    values.put("cust_vat_id", customer.getVatNo());
                    values.put("cust_xml", customer.toXML());
                    values.put("cust_address", customer.getAddress());
                    values.put("cust_phones", customer.getPhones(","));
                    values.put("cust_modified", LibJava.getTimeNowAsString());
                    values.putNull("cust_exported");
                    // The new row id is the last segment of the returned Uri, e.g. a Uri ending in
                    // "/42" gives "42". The XML stored by the insert was built before that id was
                    // known, so it is rebuilt with the id and written again.
                    if (mode == ActionType.add || mode == ActionType.addExtra)
                    {
                        values.putNull("contact_uri");

                        Uri customerUri = resolver.insert(DatabaseContentProvider.TABLE_CUSTOMER_URI, values);
                        if (customerUri != null && customerUri.getLastPathSegment() != null)
                        {
                            customer.setId(customerUri.getLastPathSegment());
                            values.put("cust_xml", customer.toXML());
                            resolver.update(DatabaseContentProvider.TABLE_CUSTOMER_URI, values, "_id=?", new String[]
                                    {customer.getId()});
                        }
                    }
                    else if (!customer.getId().equals("-1") && !customer.getId().isEmpty())
                    {
                        resolver.update(DatabaseContentProvider.TABLE_CUSTOMER_URI, values, "_id=?", new String[]
                                {customer.getId()});
                    }

                    return null;
                }

                @Override
                public void onPostExecute()
                {
                    if (action != null)
                        action.onAfterEdit(customer);
                }

                @Override
                public void onMessage(String message)
                {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    if (action != null)
                        action.onAfterEdit(null);
                }
            }).execute();
        }
    }

    /**
     * References into the current layout, set in onCreateView; a view the layout lacks stays null.
     */
    private class ViewHolder
    {
        View scrollView;
        TextView nameView;
        TextView notesView;
        TextView vatView;
        TextView address1View;
        TextView address2View;
        TextView postCodeView;
        TextView eMailView;
        TextView phoneView;
        TextView mobileView;
        View overduePaymentsView;
        TextView outstandingAmountView;
        TextView unpaidInvoicesView;

        TextView discount;

        ImageButton address;
        ImageButton mail;
        ImageButton phone;
        ImageButton mobile;
    }
}
