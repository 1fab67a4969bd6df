/*
 * Edits one document item given as XML: the XML is parsed into a DocumentItemClass, its values
 * fill the form, and listeners keep discount, discounted net and discounted gross in step while
 * the user types. On OK the form is copied back into the item, which is written to the document
 * item table from a SimpleAsyncTask, and then the optional OnDialogOk callback runs. The factory
 * chosen sets itemRecordID, which decides whether OK inserts or updates and which label the
 * negative button gets. A price-calculation setting decides whether net or gross is the price
 * field the user edits.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.InputFilterBeforeDecimalPoint;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnDialogOk;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

public class DocItemAmendmentDialogFragment extends DialogFragment {

    /**
     * Keeps the inflated views so the listeners and the OK handler can reach them; discountedNet
     * and discountedGross point at different views depending on the price-calculation setting.
     */
    private class ViewHolder {
        View view;
        EditText unitMeasure;
        EditText name;
        EditText avgNetPurchasePrice;
        EditText barcode;
        EditText packageCodes;
        EditText batchNo;
        EditText expirationDate;
        ImageButton expirationDatePicker;
        EditText quantity;
        ViewSwitcher switcher;
        EditText discountedNet;
        EditText discountedGross;
        EditText discount;
        LinearLayout batchLayout;
    }

    /**
     * Fragment tag, equal to the full class name.
     */
    public static final String TAG = "pl.com.rennemex.android.mobile.doc.DocItemAmendmentDialogFragment";

    /**
     * Created once per instance and filled in onCreateDialog.
     */
    private ViewHolder holder = new ViewHolder();
    /**
     * Set only by newInstanceInsert and saved as item_store_id when a new row is inserted.
     */
    private String prodRecordId;
    /**
     * Item as XML, parsed into item when the dialog is built.
     */
    private String itemXML;
    /**
     * A negative value (-1 from newInstanceInsert) selects insert; otherwise this is the _id of
     * the row that OK updates.
     */
    private long itemRecordID;
    /**
     * Null until onCreateDialog parses itemXML; the watchers write recalculated prices into it and
     * the OK handler serializes it.
     */
    private DocumentItemClass item = null;
    /**
     * May be null, in which case nothing is notified after saving.
     */
    private OnDialogOk onDialogOk = null;
    /**
     * Set in onAttach and used for inflation, settings, the date picker and the content resolver.
     */
    private Context context;

    /**
     * Fields are set directly rather than through an arguments Bundle, so they live only in this
     * instance.
     */
    static public DocItemAmendmentDialogFragment newInstanceInsert(String prodRecordId, String itemXML, OnDialogOk onDialogOk)
    {
        DocItemAmendmentDialogFragment d = new DocItemAmendmentDialogFragment();
        d.itemRecordID = -1;
        d.prodRecordId = prodRecordId;
        d.itemXML = itemXML;
        d.onDialogOk = onDialogOk;
        return d;
    }
    /**
     * prodRecordId stays null; it is read only on the insert path, which runs when itemRecordID is
     * negative.
     */
    static public DocItemAmendmentDialogFragment newInstanceAmend(long itemRecordID, String itemXML, OnDialogOk onDialogOk)
    {
        DocItemAmendmentDialogFragment d = new DocItemAmendmentDialogFragment();
        d.itemRecordID = itemRecordID;
        d.itemXML = itemXML;
        d.onDialogOk = onDialogOk;
        return d;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this same instance across configuration changes, so fields set by the factories,
        // which are not in arguments, are not lost.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Null root because the AlertDialog supplies the container via setView.
        View view = LayoutInflater.from(context).inflate(R.layout.document_edit_item_layout, null);

        holder.view = view;
        holder.switcher = (ViewSwitcher) view.findViewById(R.id.item_edit_price_switcher_id);
        // Net mode uses the net field from the editable pair and shows switcher child 0; gross
        // mode swaps the pair and shows child 1, so exactly one price is typed and the other is
        // computed.
        if (DocSettings.isDocNetPriceCalcType(context)) {
            holder.discountedNet = (EditText) view.findViewById(R.id.item_edit_net_price_id);
            holder.discountedGross = (EditText) view.findViewById(R.id.item_noedit_gross_price_id);
            holder.switcher.setDisplayedChild(0);
        }
        else
        {
            holder.discountedNet = (EditText) view.findViewById(R.id.item_noedit_net_price_id);
            holder.discountedGross = (EditText) view.findViewById(R.id.item_edit_gross_price_id);
            holder.switcher.setDisplayedChild(1);
        }
        holder.unitMeasure = (EditText)view.findViewById(R.id.item_edit_unitMeasure_id);
        holder.name = (EditText)view.findViewById(R.id.item_edit_name_id);
        // Two lines so longer product names stay visible.
        holder.name.setLines(2);
        holder.quantity = (EditText)view.findViewById(R.id.item_edit_quantity_id);
        holder.discount = (EditText)view.findViewById(R.id.item_edit_discount_id);
        holder.batchLayout = (LinearLayout)view.findViewById(R.id.item_edit_batch_data_layout);

        int docType = DocSettings.getDocType(context);
        // The batch section (batch number, package codes, expiration date) shows only for goods
        // receipt documents.
        holder.batchLayout.setVisibility((Document.DgcsDocType.getDocType(docType) == Document.DgcsDocType.docTypeGoodsReceipt ? View.VISIBLE : View.GONE));
        holder.barcode = (EditText)view.findViewById(R.id.item_edit_barcode_id);
        holder.avgNetPurchasePrice = (EditText)view.findViewById(R.id.item_edit_avgNetPurchasePrice_id);
        holder.batchNo = (EditText)view.findViewById(R.id.item_edit_batch_no);
        holder.packageCodes = (EditText)view.findViewById(R.id.item_edit_package_codes);
        holder.expirationDate = (EditText)view.findViewById(R.id.item_edit_expiration_date_id);
        // Empty text is accepted; non-empty text that LibJava.isDate rejects gets an error mark,
        // which does not stop OK from saving it.
        holder.expirationDate.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                holder.expirationDate.setError(null);
                String data = s.toString().trim();
                if (!data.isEmpty() && !LibJava.isDate(data))
                    holder.expirationDate.setError(getString(R.string.date_format_error));
            }
        });
        holder.expirationDatePicker = (ImageButton)view.findViewById(R.id.item_edit_expiration_date_picker_id);
        // Opens a date picker at the date in the field, or at today if that text is not a date.
        holder.expirationDatePicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String dateAsString = holder.expirationDate.getText().toString().trim();
                // Falls back to today's date as a string so asCalendar always gets text that
                // isDate accepted.
                if (!LibJava.isDate(dateAsString))
                    dateAsString = LibJava.getDateAsString(Calendar.getInstance());
                Calendar c = LibJava.asCalendar(dateAsString);
                DatePickerDialog d = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker picker, int year, int month, int day) {
                        Calendar c = Calendar.getInstance();
                        // DatePicker months are zero-based like Calendar, so month passes straight
                        // through (0 is January).
                        c.set(year, month, day);
                        // Setting the text fires the expiration watcher, which re-validates the
                        // picked date.
                        holder.expirationDate.setText(LibJava.getDateAsString(c));
                    }}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
                d.setTitle(R.string.expiration_date_label);
                d.setIcon(R.drawable.ic_date_range_black_24dp);
                d.show();
            }
        });

        // Parsed before any listener below can fire, since the discount and price watchers read
        // and write item.
        item = new DocumentItemClass(itemXML);
        holder.unitMeasure.setText(item.getItemUM());
        holder.name.setText(item.getItemName());
        holder.batchNo.setText(item.getItemBatchNumber());
        holder.packageCodes.setText(Document.codesSeparation(item.getItemPackagingCodes()));
        holder.barcode.setText(Document.codesSeparation(item.getItemExtraBarcode()));
        holder.avgNetPurchasePrice.setText(LibJava.asDoubleForEdit(item.getItemAvgNetPurchasePrice()));
        // The expiration watcher is already attached, so a stored date that isDate rejects shows
        // an error as soon as the dialog opens.
        holder.expirationDate.setText(item.getItemExpirationDate());
        // Shown with a comma as decimal separator, e.g. "2.5" becomes "2,5"; the OK handler turns
        // commas back into dots.
        holder.quantity.setText(item.getItemUnits().replace('.', ','));
        holder.discount.setText(LibJava.asDoubleForEdit(item.getItemDiscount()));
        holder.discountedNet.setText(LibJava.asDoubleForEdit(item.getItemDiscountedPriceNet()));
        holder.discountedGross.setText(LibJava.asDoubleForEdit(item.getItemDiscountedPriceGross()));

        // Attached after the initial setText calls, so filling the form does not trigger this or
        // the watchers below.
        holder.quantity.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                holder.quantity.setError(null);
                String data = s.toString().trim();
                // A non-null result from LibJava.isNumber is taken as invalid input.
                if (LibJava.isNumber(data) != null)
                    holder.quantity.setError(getText(R.string.number_error));
            }
        });
        // At most four digits after the decimal point.
        holder.quantity.setFilters(new InputFilter[]{new InputFilterAfterDecimalPoint(4)});
        holder.discount.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // Discount text is also set by the net and gross watchers; without this focus
                // check those setText calls would recompute the prices and feed back into each
                // other.
                if (!holder.discount.hasFocus())
                    return;
                String data = s.toString().trim();
                // Clearing the field counts as a discount of 0, which restores the undiscounted
                // prices.
                if (data.isEmpty())
                    data = "0";
                holder.discount.setError(null);
                if (LibJava.isNumber(data) != null)
                    holder.discount.setError(getText(R.string.number_error));
                else if (LibJava.asDouble(data, 0.0) > 100)
                    holder.discount.setError(getText(R.string.discount_error));
                else {
                    boolean isNetCalc = DocSettings.isDocNetPriceCalcType(context);
                    // Prices are recomputed only when the base price for the active mode is
                    // positive; otherwise the fields and item keep their old values.
                    if ((LibJava.asDouble(item.getItemPriceNet(), 0.0) > 0.0 && isNetCalc) ||
                            (LibJava.asDouble(item.getItemPriceGross(), 0.0) > 0.0 && !isNetCalc) ) {
                        // Returns the discounted net in d[0] and gross in d[1], computed from the
                        // net or gross list price, the tax rate and the discount text.
                        double[] d = Document.calculateDiscountedPrice(isNetCalc,
                                isNetCalc ? item.getItemPriceNet() : item.getItemPriceGross(),
                                item.getItemTaxRate(),
                                data);
                        holder.discountedNet.setText(LibJava.asDoubleForEdit(d[0]));
                        holder.discountedGross.setText(LibJava.asDoubleForEdit(d[1]));
                        // Written into item so that OK saves the new prices; the dialog fields are
                        // display only.
                        item.setItemDiscount(data);
                        item.setItemDiscountedPriceNet(Double.toString(d[0]));
                        item.setItemDiscountedPriceGross(Double.toString(d[1]));
                    }
                }
            }
        });
        // Up to three digits before and two after the point, e.g. 100,00; values above 100 are
        // flagged by the watcher.
        holder.discount.setFilters(new InputFilter[] {new InputFilterBeforeDecimalPoint(3),new InputFilterAfterDecimalPoint(2)});
        holder.discountedNet.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // Only typing by the user recomputes; setText from the other watchers happens
                // while this field lacks focus.
                if (!holder.discountedNet.hasFocus())
                    return;
                String data = s.toString().trim();
                holder.discountedNet.setError(null);
                if (LibJava.isNumber(data) != null)
                    holder.discountedNet.setError(getText(R.string.number_error));
                else {
                    // Discount comes from the net list price and the typed net price; gross comes
                    // from the typed net and the tax rate.
                    double discount = Document.calculateDiscount(item.getItemPriceNet(), data);
                    double gross = Document.calculateGross(data, item.getItemTaxRate());
                    // Stored with a dot, e.g. "12,50" is saved as "12.50".
                    item.setItemDiscountedPriceNet(data.replace(',', '.'));
                    item.setItemDiscountedPriceGross(Double.toString(gross));
                    item.setItemDiscount(Double.toString(discount));
                    // These setText calls do not recurse because the gross and discount fields do
                    // not have focus.
                    holder.discountedGross.setText(LibJava.asDoubleForEdit(gross));
                    holder.discount.setText(LibJava.asDoubleForEdit(discount));
                }
            }
        });
        holder.discountedGross.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                if (!holder.discountedGross.hasFocus())
                    return;
                String data = s.toString().trim();
                holder.discountedGross.setError(null);
                if (LibJava.isNumber(data) != null)
                    holder.discountedGross.setError(getText(R.string.number_error));
                else
                {
                    // Mirror of the net watcher: discount comes from the gross list price and the
                    // typed gross, net is derived through the tax rate.
                    double discount = Document.calculateDiscount(item.getItemPriceGross(), data);
                    double net = Document.calculateNet(data, item.getItemTaxRate());
                    item.setItemDiscountedPriceNet(Double.toString(net));
                    item.setItemDiscountedPriceGross(data.replace(',', '.'));
                    item.setItemDiscount(Double.toString(discount));
                    holder.discountedNet.setText(LibJava.asDoubleForEdit(net));
                    holder.discount.setText(LibJava.asDoubleForEdit(discount));
                }
            }
        });
        // Both price fields allow two decimal places.
        holder.discountedNet.setFilters(new InputFilter[] {new InputFilterAfterDecimalPoint(2)});
        holder.discountedGross.setFilters(new InputFilter[] {new InputFilterAfterDecimalPoint(2)});

        return new AlertDialog.Builder(context)
                .setTitle(R.string.item_edit_title)
                .setIcon(R.drawable.btn_documents_default)
                .setView(view)
                .setPositiveButton(R.string.positive_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Hides the keyboard and closes the dialog before the database work
                        // starts.
                        Android.HideSoftKeyboard(holder.view);
                        dialog.dismiss();
                        // Copying form values and writing to the content provider run in the
                        // background task; onPostExecute then notifies the caller.
                        SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                            @Override
                            public String inBackground(AlertDialog d) {
                                // Prices are not read from the fields here; the saved prices are
                                // those the watchers put into item.
                                item.setItemName(holder.name.getText().toString());
                                item.setItemUnits(holder.quantity.getText().toString().replace(',', '.'));
                                item.setItemBatchNumber(holder.batchNo.getText().toString());
                                item.setItemPackagingCodes(Document.codesReSeparation(holder.packageCodes.getText().toString()));
                                item.setItemExpirationDate(holder.expirationDate.getText().toString());
                                item.setItemExtraBarcode(Document.codesReSeparation(holder.barcode.getText().toString()));
                                // Discount is taken from the field even if no recalculation ran,
                                // e.g. when the base price was zero.
                                item.setItemDiscount(holder.discount.getText().toString().replace(',', '.'));

                                ContentValues values = new ContentValues();
                                values.put("item_XML", item.toXML());
                                ContentResolver cr = context.getContentResolver();
                                // Without a resolver the task ends without writing.
                                if (cr == null)
                                    return "";
                                Uri u = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
                                // Insert path: links the new row to the current document and
                                // product; otherwise the row whose _id equals itemRecordID is
                                // updated.
                                if (itemRecordID < 0) {
                                    String docId = Long.toString(DocSettings.getDocRecID(context));
                                    values.put("item_doc_id", docId);
                                    values.put("item_store_id", prodRecordId);
                                    // merging replaces any existing line of this product in the document
                                    if (DocSettings.isMergeDocItemOn(context))
                                        cr.delete(u,
                                                "item_doc_id=? and item_store_id=?",
                                                new String[]{docId, prodRecordId});
                                    // With merging on, the delete above first removes any row for
                                    // this product in the document, so only this new row remains.
                                    cr.insert(u, values);
                                } else
                                    cr.update(u, values, "_id=?", new String[]{Long.toString(itemRecordID)});
                                // Null after a write, as opposed to the empty string returned when
                                // no resolver exists.
                                return null;
                            }

                            // Messages from the task are ignored.
                            @Override
                            public void onMessage(@NonNull String msg) {

                            }

                            @Override
                            public void onPostExecute() {
                                // Runs only when a callback was supplied to the factory.
                                if (onDialogOk != null)
                                    onDialogOk.onAfterDone();
                            }
                        }).execute();
                    }
                })
                .setNegativeButton(itemRecordID < 0 ? R.string.cancel : R.string.negative_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel saves nothing: watcher changes to item stay in memory and only OK
                        // writes them to the table.
                        Android.HideSoftKeyboard(holder.view);
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
