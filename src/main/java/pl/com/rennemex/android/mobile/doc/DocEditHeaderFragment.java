/*
 * Edits the header of a document: customer fields, dates, payment type, amount already paid and
 * notes. onCreateView builds a DocumentClass from the XML string passed under DOC_XML, fills the
 * views from it, then wires listeners that check dates, copy dates between fields and pass valid
 * dates to the host DocEditActivity. Every date picker runs through one DialogFragmentDate flow:
 * setDateDialog records the target fields in dates, and the dialog's calls to getDialogDate,
 * setDialogDate and getDateDialogTitle all read that array. Note keywords live in shared storage
 * as one "|"-joined string; getKeywords merges a file from external storage into it, and
 * saveKeywords writes the spinner's current list back.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DateDialogSetup;
import pl.com.rennemex.android.mobile.main.DialogFragmentDate;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.java.LibJava;

public class DocEditHeaderFragment extends Fragment implements DateDialogSetup
{
        /**
         * Argument key under which callers pass the document XML; when the fragment has no
         * arguments, onCreateView hands null to DocumentClass instead.
         */
        public static final String DOC_XML = DocEditHeaderFragment.class.getName() + ".page_header_xml";
        private static final String TAG = DocEditHeaderFragment.class.getName();
        /**
         * Caches the views looked up in onCreateView; each field stays null until that method has
         * run, so code that can run earlier must check for null, as setHolderAlreadyPaid does.
         */
        private class ViewHolder
        {
                EditText issueDate, deliveryDate, paymentDate, alreadyPaid, note;
                Spinner dateOffset, noteKeywords;
                TextView paymentType;
        }
        /**
         * Inflated layout, also used as the sign that the view exists: getDialogDate falls back to
         * the current date and setDialogDate does nothing while it is null.
         */
        private View root = null;
        private ViewHolder holder = new ViewHolder();
        /**
         * Set in onAttach and cast to DocEditActivity by several listeners, so the fragment must
         * be attached to that activity.
         */
        private Context context;
        /**
         * Fields targeted by the open date dialog, set in setDateDialog before the dialog is
         * shown; element 0 supplies the starting date and the title, and every element receives
         * the picked date.
         */
        private EditText [] dates = null;

        /**
         * Public so other code can set the amount; inside this class the payment type dialog calls
         * it. It does nothing until onCreateView has assigned the field.
         */
        public void setHolderAlreadyPaid(String amount)
        {
                if (this.holder.alreadyPaid != null)
                {
                        this.holder.alreadyPaid.setText(amount);
                        this.holder.alreadyPaid.refreshDrawableState();
                }
        }

        /**
         * Orders keywords without regard to case, lower-casing with the default locale; a null on
         * either side counts as equal. Used both when sorting the merged file list and after a
         * keyword is added in the spinner.
         */
        private Comparator<String> comparator = new Comparator<String>()
        {
                @Override
                public int compare(String s1, String s2)
                {
                        if (s1 != null && s2 != null)
                                return s1.toLowerCase(Locale.getDefault()).compareTo(s2.toLowerCase(Locale.getDefault()));
                        return 0;
                }
        };

        /**
         * Starting date for the dialog: the current date while no view exists, otherwise the text
         * of the first target field parsed by LibJava.asDate.
         */
        @Override
        public Calendar getDialogDate()
        {
                return this.root == null ? Calendar.getInstance() : LibJava.asDate(this.dates[0].getText().toString());
        }

        /**
         * Writes the picked date into every target field. The issue picker therefore sets the
         * issue, delivery and payment dates alike, the delivery picker sets delivery and payment,
         * and the payment picker sets only payment. The text watchers added in onCreateView see
         * these writes as ordinary text changes.
         */
        @Override
        public void setDialogDate(Calendar calendar)
        {
                if (this.root != null)
                        for (EditText editText : this.dates) editText.setText(LibJava.getDateAsString(calendar));
        }

        /**
         * The title follows the first target field: the payment or delivery label for those ids,
         * and the issue date label for the issue field or any other id.
         */
        @Override
        public int getDateDialogTitle()
        {
                int result = R.string.invoice_issue_date_label;
                switch (this.dates[0].getId())
                {
                        case R.id.doc_header_payment_date_id:   result = R.string.invoice_payment_date_label;
                                break;
                        case R.id.doc_header_delivery_date_id:  result = R.string.invoice_delivery_date_label;
                                break;
                        default:
                                break;
                }
                return result;
        }

        @Override
        public Boolean daySpinnerOff()
        {
                return false;
        }

        /**
         * Stores the targets before showing, so the dialog's callbacks see them. The tag holds
         * DialogFragmentDate.TAG, an underscore and the first field's id. When no fragment manager
         * is available nothing is shown, but dates is still replaced.
         */
        private void setDateDialog(EditText [] dates)
        {
                DialogFragmentDate df = new DialogFragmentDate();
                df.setDateDialogSetup(this);
                this.dates = dates;
                if (this.getFragmentManager() != null)
                        df.show(this.getFragmentManager(), String.format(Locale.getDefault(), "%s_%d", DialogFragmentDate.TAG, dates[0].getId()));
        }

        @Override
        public void onAttach(@NonNull Context context)
        {
                super.onAttach(context);
                this.context = context;
        }

        /**
         * Copies each document value into the view whose id is listed in DocViewFields.fieldId.
         * Ids missing from the layout give null and are skipped, and listed ids with no case here
         * are left alone. The already-paid amount has commas turned into dots, so "12,50" appears
         * as "12.50".
         */
        private void setEditFields(View view, DocumentClass doc)
        {
                if (view != null)
                        for (int id : DocViewFields.fieldId)
                        {
                                TextView v = view.findViewById(id);
                                if (v != null)
                                        switch (id)
                                        {
                                                case R.id.doc_customer_address_1_id:		v.setText(doc.getCustomerAddr1());
                                                        break;
                                                case R.id.doc_customer_address_2_id:		v.setText(doc.getCustomerAddr2());
                                                        break;
                                                case R.id.doc_customer_eMail_id:			v.setText(doc.getCustomerEmail());
                                                        break;
                                                case R.id.doc_customer_mobileNo_id:		v.setText(doc.getCustomerMobile());
                                                        break;
                                                case R.id.doc_customer_name_id:			v.setText(doc.getCustomerName());
                                                        break;
                                                case R.id.doc_customer_postCode_id:		v.setText(doc.getCustomerPostCode());
                                                        break;
                                                case R.id.doc_customer_telephoneNo_id:	v.setText(doc.getCustomerPhone());
                                                        break;
                                                case R.id.doc_customer_vatNo_id:			v.setText(doc.getCustomerVATno());
                                                        break;
                                                case R.id.doc_delivery_notes_id:			v.setText(doc.getDeliveryNotes());
                                                        break;
                                                case R.id.doc_header_already_paid_id:	v.setText(doc.getDhAlreadyPaid().replace(',', '.'));
                                                        break;
                                                case R.id.doc_header_delivery_date_id:	v.setText(doc.getDhDeliveryDate());
                                                        break;
                                                case R.id.doc_header_issue_date_id:		v.setText(doc.getDhDocumentDate());
                                                        break;
                                                case R.id.doc_header_notes_id:			v.setText(doc.getDhNotes());
                                                        break;
                                                case R.id.doc_header_payment_date_id:	v.setText(doc.getDhPaymentDate());
                                                        break;
                                                case R.id.doc_header_payment_type_id:	v.setText(doc.getDhPaymentType());
                                                        break;
                                                default: break;
                                        }
                        }

        }

        /**
         * Order matters: the fields are filled from the document before any listener is attached,
         * so the initial values do not reach the date watchers or the activity callbacks.
         * Listeners below refer to holder fields that are assigned further down; this works
         * because they only fire after the method has returned.
         */
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
                this.root = inflater.inflate(R.layout.document_edit_page_header, container, false);
                DocumentClass doc = new DocumentClass(this.context, this.getArguments() == null ? null : this.getArguments().getString(DOC_XML));
                this.setEditFields(this.root, doc);
                this.holder.issueDate = this.root.findViewById(R.id.doc_header_issue_date_id);
                // Each date watcher first clears the old error. It then passes a valid date to the
                // matching DocEditActivity callback, or marks the field with the date format
                // error; invalid text is never passed on.
                this.holder.issueDate.addTextChangedListener(new MyTextWatcher()
                {
                        @Override
                        public void onAfterTextChanged(Editable editable)
                        {
                                DocEditHeaderFragment.this.holder.issueDate.setError(null);
                                if (LibJava.isDate(editable.toString()))
                                        ((DocEditActivity) DocEditHeaderFragment.this.context).onDocHeaderDocumentDateChange(editable.toString());
                                else
                                        DocEditHeaderFragment.this.holder.issueDate.setError(DocEditHeaderFragment.this.getString(R.string.date_format_error));
                        }
                });
                // Leaving the issue date copies it into a delivery or payment date that is empty
                // or blank, so typing only the issue date fills all three. Fields that already
                // hold text are kept.
                this.holder.issueDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                                if (!hasFocus)
                                {
                                        if (DocEditHeaderFragment.this.holder.deliveryDate.getText().toString().trim().isEmpty())
                                                DocEditHeaderFragment.this.holder.deliveryDate.setText(DocEditHeaderFragment.this.holder.issueDate.getText());
                                        if (DocEditHeaderFragment.this.holder.paymentDate.getText().toString().trim().isEmpty())
                                                DocEditHeaderFragment.this.holder.paymentDate.setText(DocEditHeaderFragment.this.holder.issueDate.getText());
                                }
                        }
                });
                // The issue picker targets all three date fields; see setDialogDate.
                this.root.findViewById(R.id.issue_date_picker_id).setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                DocEditHeaderFragment.this.setDateDialog(new EditText[]{DocEditHeaderFragment.this.holder.issueDate, DocEditHeaderFragment.this.holder.deliveryDate, DocEditHeaderFragment.this.holder.paymentDate});
                        }
                });
                this.holder.deliveryDate = this.root.findViewById(R.id.doc_header_delivery_date_id);
                // Leaving the delivery date copies it into a blank payment date; the issue date is
                // not touched.
                this.holder.deliveryDate.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                                if (!hasFocus)
                                        if (DocEditHeaderFragment.this.holder.paymentDate.getText().toString().trim().isEmpty())
                                                DocEditHeaderFragment.this.holder.paymentDate.setText(DocEditHeaderFragment.this.holder.deliveryDate.getText());
                        }
                });
                this.holder.deliveryDate.addTextChangedListener(new MyTextWatcher()
                {
                        @Override
                        public void onAfterTextChanged(Editable editable)
                        {
                                DocEditHeaderFragment.this.holder.deliveryDate.setError(null);
                                if (LibJava.isDate(editable.toString()))
                                        ((DocEditActivity) DocEditHeaderFragment.this.context).onDocHeaderDeliveryDateChange(editable.toString());
                                else
                                        DocEditHeaderFragment.this.holder.deliveryDate.setError(DocEditHeaderFragment.this.getString(R.string.date_format_error));
                        }
                });
                // The delivery picker targets the delivery and payment dates, and the payment
                // picker below targets the payment date only.
                this.root.findViewById(R.id.delivery_date_picker_id).setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                DocEditHeaderFragment.this.setDateDialog(new EditText[]{DocEditHeaderFragment.this.holder.deliveryDate, DocEditHeaderFragment.this.holder.paymentDate});
                        }
                });
                this.holder.paymentDate = this.root.findViewById(R.id.doc_header_payment_date_id);
                this.root.findViewById(R.id.payment_date_picker_id).setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                DocEditHeaderFragment.this.setDateDialog(new EditText[]{DocEditHeaderFragment.this.holder.paymentDate});
                        }
                });
                this.holder.paymentDate.addTextChangedListener(new MyTextWatcher()
                {
                        @Override
                        public void onAfterTextChanged(Editable editable)
                        {
                                DocEditHeaderFragment.this.holder.paymentDate.setError(null);
                                if (LibJava.isDate(editable.toString()))
                                        ((DocEditActivity) DocEditHeaderFragment.this.context).onDocHeaderPaymentDateChange(editable.toString());
                                else
                                        DocEditHeaderFragment.this.holder.paymentDate.setError(DocEditHeaderFragment.this.getString(R.string.date_format_error));
                        }
                });

                // The offset spinner sets the payment date relative to the issue date.
                this.holder.dateOffset = this.root.findViewById(R.id.payment_date_offset_spinner_id);
                this.holder.dateOffset.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                        @Override
                        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
                        {
                                // Position 0 is a neutral entry and is ignored. This also covers
                                // the call the spinner makes when its initial selection is set,
                                // and the call caused by setSelection(0) below.
                                if (position < 1) return;
                                Calendar calendar = LibJava.asDate(DocEditHeaderFragment.this.holder.issueDate.getText().toString());
                                // Positions 1 to 3 add 7, 14 or 21 days and position 4 adds one
                                // calendar month, always counted from the issue date, not from the
                                // current payment date. Position 2 on an issue date of the 10th
                                // gives the 24th. Adding a month clamps to the month's end, so the
                                // 31st becomes the 30th in a 30-day month. Any higher position
                                // writes the issue date unchanged.
                                switch (position)
                                {
                                        case 1:
                                                calendar.add(Calendar.DATE, 7);
                                                break;
                                        case 2:
                                                calendar.add(Calendar.DATE, 14);
                                                break;
                                        case 3:
                                                calendar.add(Calendar.DATE, 21);
                                                break;
                                        case 4:
                                                calendar.add(Calendar.MONTH, +1);
                                                break;
                                        default:
                                                break;
                                }
                                DocEditHeaderFragment.this.holder.paymentDate.setText(LibJava.getDateAsString(calendar));
                                DocEditHeaderFragment.this.holder.paymentDate.refreshDrawableState();
                                // Resetting to 0 lets the same offset be chosen again later, since
                                // picking the entry that is already selected would not fire
                                // onItemSelected.
                                DocEditHeaderFragment.this.holder.dateOffset.setSelection(0);
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {}
                });

                this.holder.paymentType = this.root.findViewById(R.id.doc_header_payment_type_id);
                this.root.findViewById(R.id.payment_type_id).setOnClickListener(new View.OnClickListener()
                {
                        @Override
                        public void onClick(View v)
                        {
                                // Hides the keyboard, then offers the types from the payment_type
                                // array with nothing preselected (checked index -1).
                                Android.HideSoftKeyboard(v);
                                final CharSequence [] docPaymentTypes = DocEditHeaderFragment.this.getResources().getStringArray(R.array.payment_type);
                                new AlertDialog.Builder(DocEditHeaderFragment.this.context).setTitle(R.string.invoice_payment_type_label)
                                        .setIcon(R.drawable.ic_account_balance_wallet_black_24dp).setSingleChoiceItems(docPaymentTypes, -1, new DialogInterface.OnClickListener()
                                {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i)
                                        {
                                                // The index is kept in range and falls back to the
                                                // first type. Choosing the first type fills the
                                                // amount already paid with the activity's total,
                                                // formatted for editing; any other choice clears it.
                                                DocEditHeaderFragment.this.holder.paymentType.setText(docPaymentTypes[i >= 0 && i < docPaymentTypes.length ? i : 0]);
                                                DocEditHeaderFragment.this.holder.paymentType.refreshDrawableState();
                                                if (i == 0)
                                                        setHolderAlreadyPaid(LibJava.asDoubleForEdit(((DocEditActivity) context).totalAmount));
                                                else
                                                        setHolderAlreadyPaid("");
                                                dialogInterface.dismiss();
                                        }
                                }).show();
                        }
                });
                this.holder.alreadyPaid = this.root.findViewById(R.id.doc_header_already_paid_id);
                // Runs on any focus change, gained or lost. When the shown payment type equals the
                // first entry of the payment type array (compared after trimming) and the field is
                // blank, it fills the field with the total.
                this.holder.alreadyPaid.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus)
                        {
                                if (DocEditHeaderFragment.this.holder.paymentType != null)
                                {
                                        final String[] docPaymentTypes = DocEditHeaderFragment.this.getResources().getStringArray(R.array.payment_type);
                                        if (DocEditHeaderFragment.this.holder.paymentType.getText().toString().trim().equals(docPaymentTypes[0]) && DocEditHeaderFragment.this.holder.alreadyPaid.getText().toString().trim().isEmpty())
                                                DocEditHeaderFragment.this.holder.alreadyPaid.setText(LibJava.asDoubleForEdit(((DocEditActivity) DocEditHeaderFragment.this.context).totalAmount));
                                }
                        }
                });
                // A non-null result from LibJava.isNumber counts as an error and is shown on the
                // field; otherwise the error stays cleared.
                this.holder.alreadyPaid.addTextChangedListener(new MyTextWatcher()
                {
                        @Override
                        public void onAfterTextChanged(Editable editable)
                        {
                                DocEditHeaderFragment.this.holder.alreadyPaid.setError(null);
                                if (LibJava.isNumber(editable.toString().trim()) != null)
                                        DocEditHeaderFragment.this.holder.alreadyPaid.setError(DocEditHeaderFragment.this.getText(R.string.number_error));
                        }
                });
                this.holder.alreadyPaid.setFilters(new InputFilter[]{new InputFilterAfterDecimalPoint(2)});
                // When the stored payment type reads as 0 and no amount is stored, the field
                // starts with the activity's totalAmount text as it is. This runs after the
                // watcher above is attached, so the number check applies to it.
                if (LibJava.asInteger(doc.getDhPaymentType(), 0) == 0 && doc.getDhAlreadyPaid().isEmpty())
                        this.holder.alreadyPaid.setText(((DocEditActivity) this.context).totalAmount);

                ((EditText) this.root.findViewById(R.id.doc_header_notes_id)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
                // The notes field was limited to 255 characters on the line above; keywords picked
                // from the spinner are put in front of its text.
                this.holder.note = this.root.findViewById(R.id.doc_header_notes_id);
                this.holder.noteKeywords = this.root.findViewById(R.id.doc_header_notes_spinner_id);
                // The spinner list comes from getKeywords split on "|", so the prompt entry is at
                // 0 and the add entry at 1. Copying into a new ArrayList is needed because
                // Arrays.asList is fixed-size, and the adapter's add, insert and remove below
                // would otherwise throw UnsupportedOperationException.
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, new ArrayList<>(Arrays.asList(this.getKeywords().split("\\|"))));
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                this.holder.noteKeywords.setAdapter(adapter);
                this.holder.noteKeywords.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                {
                        @Override
                        public void onItemSelected(AdapterView<?> spinner, View view, int position, long id)
                        {
                                final String item = (String) spinner.getAdapter().getItem(position);
                                // Selecting the prompt entry does nothing, which also absorbs the
                                // spinner's initial selection and the reset to 0 at the end.
                                // Comparisons with the two fixed entries ignore case.
                                if (!item.equalsIgnoreCase(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords)))
                                {
                                        if (item.equalsIgnoreCase(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords_add)))
                                        {
                                                // The add entry opens
                                                // DocNotesKeywordsDialogFragment, but only when a
                                                // fragment manager is present.
                                                if (getFragmentManager() != null)
                                                        DocNotesKeywordsDialogFragment.newInstance(new DocNotesKeywordsDialogFragment.OnPositiveButtonInterface()
                                                        {
                                                                @Override
                                                                public void onSave(String keyword)
                                                                {
                                                                        // A keyword is added only if it is non-empty and not
                                                                        // already in the adapter (exact match through
                                                                        // getPosition). The two fixed entries are removed so
                                                                        // sorting covers only user keywords, then inserted
                                                                        // at 0, add first and prompt second, which puts the
                                                                        // prompt back at 0 and add at 1. Example: with "b"
                                                                        // and "C" present, adding "a" gives prompt, add,
                                                                        // "a", "b", "C".
                                                                        if (keyword != null && !keyword.isEmpty() && adapter.getPosition(keyword) == -1)
                                                                        {
                                                                                adapter.remove(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords));
                                                                                adapter.remove(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords_add));
                                                                                adapter.add(keyword);
                                                                                adapter.sort(DocEditHeaderFragment.this.comparator);
                                                                                adapter.insert(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords_add), 0);
                                                                                adapter.insert(DocEditHeaderFragment.this.context.getString(R.string.notes_keywords), 0);
                                                                                DocEditHeaderFragment.this.saveKeywords(adapter);
                                                                        }
                                                                }
                                                        }).show(getFragmentManager(), DocNotesKeywordsDialogFragment.TAG);
                                        }
                                        else
                                        {
                                                // Any other entry opens a dialog that shows the
                                                // keyword with three choices: insert it into the
                                                // note, delete it from the list, or cancel.
                                                new AlertDialog.Builder(DocEditHeaderFragment.this.context).setIcon(R.drawable.dict_documents).setTitle(R.string.notes_keywords_title).setMessage(item)
                                                        .setPositiveButton(R.string.notes_keywords_get, new DialogInterface.OnClickListener()
                                                        {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i)
                                                                {
                                                                        // The keyword goes before the trimmed note with one
                                                                        // space between. Keyword "X" and note "  abc " give
                                                                        // "X abc"; an empty note gives "X " with a trailing
                                                                        // space.
                                                                        String s = item + " " + DocEditHeaderFragment.this.holder.note.getText().toString().trim();
                                                                        DocEditHeaderFragment.this.holder.note.setText(s);
                                                                }
                                                        }).setNegativeButton(R.string.notes_keywords_delete, new DialogInterface.OnClickListener()
                                                {
                                                        @Override
                                                        public void onClick(DialogInterface dialogInterface, int i)
                                                        {
                                                                // Deleting removes the entry from the adapter and
                                                                // rewrites storage at once.
                                                                adapter.remove(item);
                                                                saveKeywords(adapter);
                                                        }
                                                }).setNeutralButton(R.string.notes_keywords_cancel, null).show();
                                        }
                                        // Returns the spinner to the prompt so the same keyword
                                        // can be chosen again. This runs as soon as the dialog is
                                        // shown, not after a button is pressed.
                                        DocEditHeaderFragment.this.holder.noteKeywords.setSelection(0);
                                }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView)
                        {}
                });

                return this.root;
        }

        // Merges comma-separated keywords from a file on external storage into the stored list, then deletes the file.
        private String getKeywords()
        {
                // The file is merged only when external storage is mounted with write access.
                // Read-only or other states only show a toast, and the stored list is returned
                // unchanged.
                switch(Environment.getExternalStorageState()) {
                        case Environment.MEDIA_MOUNTED:
                                Toast.makeText(this.context, R.string.notes_keywords_retrieve, Toast.LENGTH_SHORT).show();
                                BufferedReader reader = null;
                                try
                                {
                                        ArrayList<String> keywords = new ArrayList<>();
                                        StringBuilder keyword = new StringBuilder();
                                        // The stored keywords start the list, split on "|". The
                                        // emptiness check matters because splitting "" would yield
                                        // one empty entry.
                                        String k = Android.storage(this.context).getString(this.context.getString(R.string.notes_keywords_key),"");
                                        if (k != null && ! k.isEmpty())
                                                keywords = new ArrayList<>(Arrays.asList(k.split("\\|")));
                                        // The file has a fixed name at the root of external
                                        // storage. If it is missing, the FileReader constructor
                                        // throws FileNotFoundException, the catch below handles
                                        // it, and storage is left as it was.
                                        File f = new File(Environment.getExternalStorageDirectory(), "mh_prefiksy_uwagi.txt");
                                        reader = new BufferedReader(new FileReader(f));
                                        int c;
                                        // Reads the file character by character; each comma ends a
                                        // keyword, which is trimmed and added unless the list
                                        // already holds exactly that string. Stored "b" and file
                                        // text "a, b," add "a" and skip "b".
                                        while ((c = reader.read()) != -1)
                                        {
                                                if ((char) c == ',')
                                                {
                                                        k = keyword.toString().trim();
                                                        if (! keywords.contains(k))
                                                                keywords.add(k);
                                                        keyword = new StringBuilder();
                                                }
                                                else
                                                        keyword.append((char) c);
                                        }
                                        // The merged list is sorted without regard to case and
                                        // joined with "|" without a leading separator, so
                                        // ["a","b"] becomes "a|b". It is saved with apply, which
                                        // writes in the background.
                                        Collections.sort(keywords, this.comparator);
                                        StringBuilder keywordsString = new StringBuilder();
                                        for (String keyw : keywords)
                                        {
                                                keywordsString.append(keywordsString.length() == 0 ? "" : "|");
                                                keywordsString.append(keyw);
                                        }
                                        Android.storage(this.context).edit().putString(this.context.getString(R.string.notes_keywords_key), keywordsString.toString()).apply();
                                        // Deleting the file after a merge stops the same file
                                        // being merged again on the next view creation; a failed
                                        // delete is only logged.
                                        if (! f.delete()) Log.e(TAG, f.getName() + " can't be deleted!");
                                }
                                catch (IOException ioe)
                                {
                                        ioe.printStackTrace();
                                } finally
                                {
                                        // Closing in finally runs whether reading succeeded or
                                        // not, and a failure to close is ignored.
                                        try
                                        {
                                                if (reader != null)
                                                        reader.close();
                                        }
                                        catch (IOException ioe)
                                        {
                                                // ignored
                                        }
                                }
                                break;
                        case Environment.MEDIA_MOUNTED_READ_ONLY:
                                Toast.makeText(this.context, this.context.getString(R.string.ext_storage_read_not_granted), Toast.LENGTH_SHORT).show();
                                break;
                        default:
                                Toast.makeText(this.context, this.context.getString(R.string.ext_storage_unavailable), Toast.LENGTH_SHORT).show();
                                break;
                }
                // Builds the result from storage whatever happened to the file: the prompt entry,
                // the add entry, then the stored keywords, joined with "|". With nothing stored,
                // the string ends in "|"; String.split drops trailing empty strings, so the
                // spinner gets only the two fixed entries.
                return this.context.getString(R.string.notes_keywords) +
                        "|" + this.context.getString(R.string.notes_keywords_add) +
                        "|" + Android.storage(this.context).getString(this.context.getString(R.string.notes_keywords_key), "");
        }

        /**
         * Rebuilds the stored keyword string in the adapter's current order, skipping nulls and
         * the two fixed entries (ignoring case). Prompt, add, "a", "b" is saved as "a|b", and an
         * adapter holding only the fixed entries stores "".
         */
        private void saveKeywords(ArrayAdapter<String> adapter)
        {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < adapter.getCount(); i++)
                {
                        String item = adapter.getItem(i);
                        if (item != null)
                                if (! (item.equalsIgnoreCase(this.context.getString(R.string.notes_keywords)) || item.equalsIgnoreCase(this.context.getString(R.string.notes_keywords_add))))
                                {
                                        s.append(s.length() == 0 ? "" : "|");
                                        s.append(item);
                                }
                }
                Android.storage(this.context).edit().putString(this.context.getString(R.string.notes_keywords_key), s.toString()).apply();
        }
}
