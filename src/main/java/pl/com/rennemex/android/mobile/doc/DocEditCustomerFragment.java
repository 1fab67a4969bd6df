/*
 * Shows and edits the customer section of a document held as an XML string. The XML comes from
 * saved state or fragment arguments in onActivityCreated and is parsed into a DocumentClass, whose
 * customer values are copied into the form. The name and VAT fields suggest customers from the
 * customer table through cursor adapters, whose filter providers query the content provider.
 * Picking a suggestion writes that customer into the document, serialises it again, stores it
 * through DocSettings and refills every field. When either suggestion field loses focus, its text
 * is checked against the rows of the last query and flagged if no customer matches.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;

public class DocEditCustomerFragment extends Fragment {

    private final static String TAG = DocEditCustomerFragment.class.getName();
    /**
     * Key for the document XML in both the fragment arguments and the saved state; it is built
     * from the class name plus ".xml".
     */
    public final static String DOC_XML = TAG + ".xml";

    private Context context;
    private final Holder holder = new Holder();
    /**
     * Current document XML; it is replaced after each suggestion pick and saved in
     * onSaveInstanceState, and it stays null if neither source holds the key.
     */
    private String xml;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Preserve context
        this.context = context;
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull final LayoutInflater inflater,
            @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.document_edit_page_customer, container, false);
        holder.name = view.findViewById(R.id.doc_customer_name_id);
        holder.vatNo = view.findViewById(R.id.doc_customer_vatNo_id);
        holder.address1 = view.findViewById(R.id.doc_customer_address_1_id);
        holder.address2 = view.findViewById(R.id.doc_customer_address_2_id);
        holder.postCode = view.findViewById(R.id.doc_customer_postCode_id);
        holder.eMail = view.findViewById(R.id.doc_customer_eMail_id);
        holder.phone = view.findViewById(R.id.doc_customer_telephoneNo_id);
        holder.mobile = view.findViewById(R.id.doc_customer_mobileNo_id);
        holder.deliveryNotes = view.findViewById(R.id.doc_delivery_notes_id);

        LinearLayout deliveryNotesForm = view.findViewById(R.id.doc_delivery_on);
        // The delivery notes section is shown only when the document type is proforma and the
        // proforma delivery-notes setting is on; in every other case it is GONE and takes no
        // space.
        if (Document.DgcsDocType.getDocType(DocSettings.getDocType(context)) == Document.DgcsDocType.docTypeProforma
                && DocSettings.getProformaDeliveryNotesOn(context)) {
            deliveryNotesForm.setVisibility(View.VISIBLE);
        } else {
            deliveryNotesForm.setVisibility(View.GONE);
        }

        holder.name.setAdapter(new CustomerLabelCursorAdapter(context));
        // A threshold of 1 starts filtering, and so a content provider query, from the first typed
        // character.
        holder.name.setThreshold(1);
        // The validator compares against cust_name while the filter searches cust_name_upper;
        // because the comparison ignores case, the two still agree on matches.
        holder.name.setValidator(new CustomerValidator((CursorAdapter) holder.name.getAdapter(), "cust_name"));
        holder.name.setOnFocusChangeListener(new CustomerOnFocusChangeListener());
        holder.name.setOnItemClickListener(new CustomerOnItemClick());

        holder.vatNo.setAdapter(new CustomerVATCursorAdapter(context));
        holder.vatNo.setThreshold(1);
        holder.vatNo.setValidator(new CustomerValidator((CursorAdapter) holder.vatNo.getAdapter(), "cust_vat_id"));
        holder.vatNo.setOnFocusChangeListener(new CustomerOnFocusChangeListener());
        holder.vatNo.setOnItemClickListener(new CustomerOnItemClick());
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The suggestion adapters' last query cursors are closed with the view.
        ((CursorAdapter) holder.name.getAdapter()).changeCursor(null);
        ((CursorAdapter) holder.vatNo.getAdapter()).changeCursor(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(DOC_XML, xml);
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Saved state wins over the arguments, so edits made through suggestion picks survive
        // recreation instead of reverting to the original argument XML.
        Bundle args = (savedInstanceState == null ? getArguments() : savedInstanceState);

        // Take the document xml from a savedInstanceState if present,
        // from the fragment arguments otherwise.
        xml = (args == null ? null : args.getString(DOC_XML));
        // Must run after onCreateView has filled the holder; onActivityCreated is called after the
        // view exists, so the fields are ready.
        setupViewFields();
    }

    private void autoCompleteCustomerFields(Cursor customerCursor) {

        // The cursor must already sit on the chosen row; cust_xml holds the serialised customer
        // and _id its row id.
        CustomerModel customer = new CustomerModel(customerCursor.getString(customerCursor.getColumnIndex("cust_xml")));
        customer.setId(customerCursor.getString(customerCursor.getColumnIndex("_id")));

        DocumentClass document = new DocumentClass(context, xml);
        document.setCustomerFields(customer);

        // The updated XML is kept in the field and in DocSettings, then every view is refilled so
        // the address, phone and other fields show the picked customer.
        xml = document.toXML(context, true, true);
        DocSettings.setDocXml(context, xml);
        setupViewFields();
    }

    private void setupViewFields() {

        DocumentClass document = new DocumentClass(context, xml);

        holder.name.setText(document.getCustomerName());
        holder.vatNo.setText(document.getCustomerVATno());
        holder.address1.setText(document.getCustomerAddr1());
        holder.address2.setText(document.getCustomerAddr2());
        holder.postCode.setText(document.getCustomerPostCode());
        holder.eMail.setText(document.getCustomerEmail());
        holder.phone.setText(document.getCustomerPhone());
        holder.mobile.setText(document.getCustomerMobile());
        holder.deliveryNotes.setText(document.getDeliveryNotes());
    }

    private class CustomerValidator implements AutoCompleteTextView.Validator {

        final CursorAdapter cursorAdapter;
        private final String column;

        CustomerValidator(CursorAdapter cursorAdapter, String column) {
            this.cursorAdapter = cursorAdapter;
            this.column = column;
        }

        @Override
        public CharSequence fixText(CharSequence invalidText) {
            // Returning the text unchanged keeps whatever the user typed; an unmatched entry is
            // only marked by the focus listener and never rewritten.
            return invalidText;
        }

        @Override
        public boolean isValid(CharSequence text) {

            // Valid only if the text matches an existing customer in the adapter's cursor.
            String neededValue = text.toString().trim();
            // Uses the cursor from the adapter's latest filter query, so validity depends on the
            // last constraint typed; before any filtering the cursor is null and all text is
            // invalid.
            Cursor cursor = cursorAdapter.getCursor();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    boolean found = false;
                    // Stops at the first row equal to the trimmed text ignoring case, or after the
                    // last row; for example " abc " matches a row holding "ABC".
                    do {
                        String row = cursor.getString(cursor.getColumnIndex(this.column));
                        found = neededValue.equalsIgnoreCase(row);
                        cursor.moveToNext();
                    } while (!found && !cursor.isAfterLast());
                    return found;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    private class CustomerFilterQueryProvider implements FilterQueryProvider {

        private final String column;

        CustomerFilterQueryProvider(String column) {
            this.column = column;
        }

        @Override
        public Cursor runQuery(CharSequence constraint) {

            String selection = null;
            String[] selectionArgs = null;
            // A null or empty constraint leaves the selection unset, so the query returns every
            // customer.
            if (constraint != null && constraint.length() > 0) {
                selection = column + " like ?";
                // Upper-cased with the default locale and wrapped in wildcards to match anywhere
                // in the column; typing "kow" gives the argument "%KOW%".
                selectionArgs = new String[]{"%" + constraint.toString().toUpperCase(Locale.getDefault()) + "%"};
            }
            return context.getContentResolver().query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, selection, selectionArgs, null);
        }
    }

    private class CustomerVATCursorAdapter extends SimpleCursorAdapter {

        CustomerVATCursorAdapter(Context context) {
            // Single-line rows show only the VAT id; the cursor starts null and is supplied by the
            // first filter run.
            super(context, android.R.layout.simple_list_item_1, null, new String[]{"cust_vat_id"}, new int[]{android.R.id.text1}, 0);
            this.setFilterQueryProvider(new CustomerFilterQueryProvider("cust_vat_id"));
        }
    }

    private class CustomerLabelCursorAdapter extends CursorAdapter {

        CustomerLabelCursorAdapter(Context context) {
            super(context, null, 0);
            // Filters on the upper-case name column to match the upper-cased constraint, while
            // rows display the normal-case name.
            this.setFilterQueryProvider(new CustomerFilterQueryProvider("cust_name_upper"));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Two-line rows show the customer name on the first line and the address taken from
            // the customer XML on the second.
            View view = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.name = view.findViewById(android.R.id.text1);
            holder.address = view.findViewById(android.R.id.text2);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            ViewHolder holder = (ViewHolder) view.getTag();

            holder.name.setText(cursor.getString(cursor.getColumnIndex("cust_name")));
            CustomerModel customer = new CustomerModel(cursor.getString(cursor.getColumnIndex("cust_xml")));
            holder.address.setText(customer.getAddress());
        }

        private class ViewHolder {
            TextView name;
            TextView address;
        }
    }

    /**
     * View references filled once in onCreateView and used by setupViewFields and the listeners.
     */
    private class Holder {
        AutoCompleteTextView name;
        AutoCompleteTextView vatNo;
        EditText address1;
        EditText address2;
        EditText postCode;
        EditText eMail;
        EditText phone;
        EditText mobile;
        EditText deliveryNotes;
    }

    private class CustomerOnItemClick implements android.widget.AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

            // The dropdown's adapter cursor holds the filtered rows in display order, so the
            // clicked position indexes it directly.
            CursorAdapter adapter = (CursorAdapter) adapterView.getAdapter();
            Cursor c = adapter.getCursor();
            // moveToPosition returns false for an out-of-range position, and then the click
            // changes nothing.
            if (c != null && c.moveToPosition(position)) {
                autoCompleteCustomerFields(c);
            }
        }
    }

    private class CustomerOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {

            // Validation runs only when focus leaves the field; a valid value clears any earlier
            // error.
            if (!hasFocus) {
                AutoCompleteTextView view = (AutoCompleteTextView) v;
                boolean valid = view.getValidator().isValid(view.getText());
                view.setError(valid ? null : getString(R.string.contact_no_name));
            }
        }
    }
}
