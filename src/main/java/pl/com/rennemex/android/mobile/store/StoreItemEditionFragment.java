/*
 * Edits one product held as XML: viewAssembly copies a ProductModel into the views, and
 * itemAssembly rebuilds one from the current xml plus the views, so fields the form lacks are
 * kept. viewLogicAssembly sets length limits, error markers and price links: leaving gross
 * recomputes net, leaving net or rate recomputes gross, and a VAT name pick fills rate, fiscal
 * name and gross. On confirm a verified product whose XML differs from the loaded one is written
 * through the content provider in a background task, and the host is then told. The original XML,
 * ext id lock and document id survive recreation.
 */
package pl.com.rennemex.android.mobile.store;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.rennemex.android.InputFilterAfterDecimalPoint;
import pl.com.rennemex.android.InputFilterBeforeDecimalPoint;
import pl.com.rennemex.android.MyTextWatcher;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.java.LibJava;

public class StoreItemEditionFragment extends Fragment {

    /**
     * Set in onAttach and used for resources, dialogs and the ContentResolver, including inside
     * the background save.
     */
    private Context context;
    /**
     * The host activity, which is told after each confirmed save; stays null when the attached
     * context is not an Activity.
     */
    private OnStoreItemAction storeItemAction = null;
    /**
     * Filled in onCreateView; every other method reads the views through it and so must run after
     * that.
     */
    private ViewHolder holder;
    /**
     * originalXml is the XML the form opened with, null for a new product, and decides between
     * insert and update. xml is the base itemAssembly builds on; after a save it holds the saved
     * XML.
     */
    private String originalXml = null, xml = null;
    /**
     * True when the product opened with a non-empty ext id; the field is then hidden and the
     * uniqueness check in verified is skipped.
     */
    private Boolean extIdImmutable = false;
    /**
     * Document record a newly inserted product is added to as an item; -1 means none.
     */
    private long storeDocRecordId = -1;
    /**
     * The VAT name position whose rate the form already shows (a loaded product's or the last one
     * picked); -1 when the form shows none yet. A repeated report of it changes nothing.
     */
    private int vatNameLoaded = -1;

    public static StoreItemEditionFragment newInstance(Bundle args) {
        StoreItemEditionFragment fragment = new StoreItemEditionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                storeItemAction = (OnStoreItemAction) activity;
            } catch (ClassCastException cce) {
                throw new ClassCastException(activity.toString() + " must implement " +
                        OnStoreItemAction.class.getSimpleName());
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.storeitem_edition_layout, container, false);
        holder = new ViewHolder();
        holder.extId = view.findViewById(R.id.store_ext_id);
        holder.extIdLabel = view.findViewById(R.id.store_ext_label_id);
        holder.productOrService = view.findViewById(R.id.store_outOfStore_toggle_id);
        holder.name = view.findViewById(R.id.store_name_id);
        holder.symbol = view.findViewById(R.id.store_symbol_id);
        holder.notes = view.findViewById(R.id.store_notes_id);
        holder.classification = view.findViewById(R.id.store_pkwiu_id);
        holder.barCodes = view.findViewById(R.id.store_barCodes_id);
        holder.unitMeasure = view.findViewById(R.id.store_unitMeasure_spinner_id);
        holder.vatName = view.findViewById(R.id.store_vatName_spinner_id);
        holder.vatRate = view.findViewById(R.id.store_vat_rate_id);
        holder.vatFiscal = view.findViewById(R.id.store_vat_fiscal_id);
        holder.gross = view.findViewById(R.id.store_gross_price_id);
        holder.net = view.findViewById(R.id.store_net_price_id);
        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STORE_XML", itemAssembly().toXML());
        outState.putBoolean("STORE_EXT_ID", extIdImmutable);
        outState.putLong(Document.DOC_RECORD_ID, storeDocRecordId);
        // The loaded XML tells an edit from a new product when the form is saved.
        outState.putString("STORE_ORIGINAL_XML", originalXml);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // Cleared first so no value from an earlier run is left when there are no arguments.
        originalXml = null;
        xml = null;
        storeDocRecordId = -1;
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                originalXml = args.getString("STORE_XML");
                storeDocRecordId = args.getLong(Document.DOC_RECORD_ID, -1);
                xml = originalXml;
            }
            ProductModel product = new ProductModel(originalXml);
            // Only an ext id present when the product first loads locks the field; on recreation
            // the saved flag is reused, so an ext id the user typed stays editable.
            extIdImmutable = !product.getExtId().isEmpty();
            viewAssembly(product);
        } else {
            xml = savedInstanceState.getString("STORE_XML");
            originalXml = savedInstanceState.getString("STORE_ORIGINAL_XML");
            storeDocRecordId = savedInstanceState.getLong(Document.DOC_RECORD_ID);
            extIdImmutable = savedInstanceState.getBoolean("STORE_EXT_ID");
            viewAssembly(new ProductModel(xml));
        }
        // The listeners are added after the fields are filled, so loading fires no text watchers
        // or focus handlers. The VAT spinner still reports its selection once laid out, and
        // vatNameLoaded absorbs that report.
        viewLogicAssembly();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Drops items added earlier so only the edition menu is shown.
        menu.clear();
        inflater.inflate(R.menu.storeitem_edition, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.btn_store_item_amend_ok) {
            // Built from the views, with the price opposite the focused field recomputed, so what
            // is saved matches what the user would see after leaving the field.
            final ProductModel product = itemAssembly();
            if (verified(product)) {
                xml = product.toXML();
                // Nothing is written when the XML equals the loaded one, for example an edit
                // opened and confirmed unchanged; the host is still told below.
                if (xml != null && (originalXml == null || !originalXml.equals(xml))) {
                    SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
                        @Override
                        public void onMessage(@NonNull String message) {
                        }

                        @Override
                        public void onPostExecute() {
                        }

                        @Override
                        public String inBackground(AlertDialog alertDialog) {
                            // Runs off the main thread and captures product, originalXml and
                            // storeDocRecordId from the fragment.
                            ContentResolver resolver = context.getContentResolver();
                            ContentValues product_values = new ContentValues();
                            // For an insert this XML does not carry the new row id yet; it is
                            // replaced once the id is known.
                            product_values.put("prod_xml", product.toXML());
                            product_values.put("prod_name", product.getName());
                            product_values.put("prod_name_upper", product.getName().toUpperCase(Locale.getDefault()));
                            product_values.put("prod_ext_ident", product.getExtId());
                            product_values.put("prod_bar_code", Product.assemblyBarCodes(product));
                            product_values.put("prod_modified", LibJava.getTimeNowAsString());
                            // No original XML means a new product: insert first to get the row id,
                            // then write that id into the product and its XML.
                            if (originalXml == null) {
                                long product_rec_id = ContentUris.parseId(
                                        resolver.insert(DatabaseContentProvider.TABLE_PRODUCT_URI, product_values));
                                product.setId(Long.toString(product_rec_id));
                                product_values.put("prod_xml", product.toXML());
                                // When a document id was given, the new product is also added to
                                // that document as an item built from the store product's data.
                                if (product_rec_id >= 0 && storeDocRecordId >= 0) {
                                    DocumentItemClass documentItem = new DocumentItemClass("");
                                    documentItem.copyFromStore(product);
                                    ContentValues document_item_values = new ContentValues();
                                    document_item_values.put("item_doc_id", storeDocRecordId);
                                    document_item_values.put("item_store_id", product_rec_id);
                                    document_item_values.put("item_XML", documentItem.toXML());
                                    resolver.insert(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, document_item_values);
                                }
                            }
                            // Runs on both paths. For an edit it writes all values to the row
                            // whose id is in the XML. After an insert it stores the XML that now
                            // holds the new id.
                            resolver.update(DatabaseContentProvider.TABLE_PRODUCT_URI, product_values, "_id=?", new String[]{product.getId()});
                            return null;
                        }
                    }).execute();
                }
                // Called right after the write is started, without waiting for it, and also when
                // nothing had to be written; StoreItemActivity closes the form on this call.
                storeItemAction.onStoreItemSave(xml);
            }
            return true;
        } else return super.onOptionsItemSelected(item);
    }

    /**
     * Collects every failed rule before showing one dialog, so the user sees all problems at once;
     * returns true only when the list stays empty.
     */
    private Boolean verified(ProductModel product) {
        ArrayList<Integer> msgList = new ArrayList<>();

        if (product.getName().isEmpty())
            msgList.add(R.string.store_name_empty_error);

        if (product.getVatRate().isEmpty())
            msgList.add(R.string.store_vat_rate_error);

        if (product.getUnitMeasure().isEmpty())
            msgList.add(R.string.store_unitMeasure_error);

        // Either price being empty fails the check.
        if (product.getNetPrice().isEmpty() || product.getGrossPrice().isEmpty())
            msgList.add(R.string.store_price_error);

        // The ext id must be unique among products, and this is checked only while the field is
        // editable. Any row that already has this ext id fails the check.
        if (!extIdImmutable && !product.getExtId().isEmpty()) {
            ContentResolver resolver = context.getContentResolver();
            String sql = "select * from products where prod_ext_ident=?";
            Cursor cursor = resolver.query(DatabaseContentProvider.SELECTION_URI, null, sql, new String[]{product.getExtId()}, null);
            // When the query gives no cursor, no error is added and the ext id passes.
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    msgList.add(R.string.store_ext_id_error);
                }
                cursor.close();
            }
        }

        if (!msgList.isEmpty()) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.verification_title)
                    .setIcon(R.drawable.info_outline_black_24dp)
                    .setMessage(LibAndroid.getValidationMessage(context, msgList))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
        }

        return msgList.isEmpty();
    }

    class ViewHolder {
        EditText extId, name, classification, notes, symbol, vatRate, vatFiscal, gross, net, barCodes;
        TextInputLayout extIdLabel;
        /**
         * Checked stands for service flag "0" and unchecked for "1", both in viewAssembly and in
         * itemAssembly.
         */
        ToggleButton productOrService;
        Spinner unitMeasure, vatName;
    }

    /**
     * Matches the unit and VAT name to the resource arrays ignoring case, falling back to position
     * 0 when nothing matches.
     */
    private void viewAssembly(ProductModel product) {
        holder.productOrService.setChecked(product.getService().equals("0"));
        holder.name.setText(product.getName());
        holder.symbol.setText(product.getSymbol());
        holder.notes.setText(product.getNotes());
        holder.classification.setText(product.getClassification());
        holder.barCodes.setText(product.getBarCodes());
        holder.extId.setText(product.getExtId());
        holder.unitMeasure.setSelection(0);
        final String[] unit_measures = getResources().getStringArray(R.array.predefined_unit_measure);
        for (int i = 0; i < unit_measures.length; i++) {
            if (product.getUnitMeasure().equalsIgnoreCase(unit_measures[i])) {
                holder.unitMeasure.setSelection(i);
                break;
            }
        }
        holder.vatName.setSelection(0);
        final String[] vat_name = getResources().getStringArray(R.array.vat_name);
        for (int i = 0; i < vat_name.length; i++) {
            if (product.getVatName().equalsIgnoreCase(vat_name[i])) {
                holder.vatName.setSelection(i);
                break;
            }
        }
        // An empty rate leaves -1, so the spinner's first report fills rate, fiscal name and gross
        // from the arrays. For example, a new product with no rate and the spinner at 0 reports 0,
        // which is not -1, so vat_rate[0] is filled in. A product with a rate keeps its own
        // values.
        vatNameLoaded = product.getVatRate().isEmpty() ? -1 : holder.vatName.getSelectedItemPosition();
        holder.vatRate.setText(product.getVatRate());
        holder.vatFiscal.setText(product.getVatFiscalName());
        // Both prices are shown with two decimals; 0.0 is the fallback given to asDouble, so a
        // price it can't read appears as 0.00.
        holder.net.setText(LibJava.asString(LibJava.asDouble(product.getNetPrice(), 0.0), "#0.00"));
        holder.gross.setText(LibJava.asString(LibJava.asDouble(product.getGrossPrice(), 0.0), "#0.00"));
    }

    /**
     * Starts from xml so fields the form does not show are kept. Commas are turned into dots so a
     * number typed with a decimal comma can be read. Then the price opposite the focused field is
     * recomputed: gross focused recomputes net, net or rate focused recomputes gross, and with
     * focus elsewhere both stay as typed.
     */
    private ProductModel itemAssembly() {
        ProductModel product = new ProductModel(xml);
        product.setService(holder.productOrService.isChecked() ? "0" : "1");
        product.setName(holder.name.getText().toString());
        product.setSymbol(holder.symbol.getText().toString());
        product.setNotes(holder.notes.getText().toString());
        product.setClassification(holder.classification.getText().toString());
        product.setBarCodes(holder.barCodes.getText().toString());
        product.setExtId(holder.extId.getText().toString());
        product.setUnitMeasure((String) holder.unitMeasure.getSelectedItem());
        product.setVatName((String) holder.vatName.getSelectedItem());
        product.setVatRate(holder.vatRate.getText().toString().replace(",", "."));
        product.setVatFiscalName(holder.vatFiscal.getText().toString());
        product.setNetPrice(holder.net.getText().toString().replace(",", "."));
        product.setGrossPrice(holder.gross.getText().toString().replace(",", "."));
        if (holder.gross.hasFocus())
            product.setNetPrice(Product.recalculateNetPrice(
                    LibJava.asDouble(product.getVatRate(), 0.0),
                    LibJava.asDouble(product.getGrossPrice(), 0.0)));
        else if (holder.net.hasFocus() || holder.vatRate.hasFocus())
            product.setGrossPrice(Product.recalculateGrossPrice(
                    LibJava.asDouble(product.getVatRate(), 0.0),
                    LibJava.asDouble(product.getNetPrice(), 0.0)));
        return product;
    }

    private void viewLogicAssembly() {
        // A locked ext id is hidden, not just disabled, so it can't be changed on this form.
        if (extIdImmutable) {
            holder.extIdLabel.setVisibility(View.GONE);
            holder.extId.setVisibility(View.GONE);
        }
        holder.barCodes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        holder.name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // The name field is marked as soon as it becomes empty, ahead of the check in verified.
        holder.name.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                holder.name.setError(null);
                if (s.toString().isEmpty()) {
                    holder.name.setError(context.getString(R.string.error_empty_value));
                }
            }
        });
        holder.notes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        holder.symbol.setFilters(new InputFilter[]{new InputFilter.LengthFilter(50)});
        holder.vatFiscal.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        holder.classification.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        holder.gross.setFilters(new InputFilter[]{new InputFilterAfterDecimalPoint(2)});
        holder.gross.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving gross, net is recomputed from gross and the rate, and both fields are
                // shown again in edit format.
                if (!hasFocus) {
                    ProductModel product = itemAssembly();
                    product.setVatRate(holder.vatRate.getText().toString());
                    product.setGrossPrice(holder.gross.getText().toString());
                    product.setNetPrice(Product.recalculateNetPrice(
                            LibJava.asDouble(product.getVatRate(), 0.0),
                            LibJava.asDouble(product.getGrossPrice(), 0.0)));
                    holder.gross.setText(LibJava.asDoubleForEdit(product.getGrossPrice()));
                    holder.net.setText(LibJava.asDoubleForEdit(product.getNetPrice()));
                }
            }
        });
        holder.gross.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // The field's error is whatever isNumber returns for the trimmed text, set again
                // on every change.
                holder.gross.setError(LibJava.isNumber(s == null ? null : s.toString().trim()));
            }
        });
        holder.net.setFilters(new InputFilter[]{new InputFilterAfterDecimalPoint(2)});
        holder.net.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving net, gross is recomputed from net and the rate, and both fields are
                // shown again in edit format.
                if (!hasFocus) {
                    ProductModel product = itemAssembly();
                    product.setVatRate(holder.vatRate.getText().toString());
                    product.setNetPrice(holder.net.getText().toString());
                    product.setGrossPrice(Product.recalculateGrossPrice(
                            LibJava.asDouble(product.getVatRate(), 0.0),
                            LibJava.asDouble(product.getNetPrice(), 0.0)));
                    holder.net.setText(LibJava.asDoubleForEdit(product.getNetPrice()));
                    holder.gross.setText(LibJava.asDoubleForEdit(product.getGrossPrice()));
                }
            }
        });
        holder.net.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                holder.net.setError(LibJava.isNumber(s == null ? null : s.toString().trim()));
            }
        });
        holder.vatName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The layout reports the VAT name the form shows (once more after a rotation): its
                // rate, fiscal name and gross stay.
                boolean loaded = position == vatNameLoaded;
                vatNameLoaded = position;
                if (loaded)
                    return;
                // vat_rate and vat_fiscal are read at the same position as vat_name, so all three
                // arrays must keep the same order and length.
                String[] vatRates = getResources().getStringArray(R.array.vat_rate);
                String[] vatFiscalNames = getResources().getStringArray(R.array.vat_fiscal);
                ProductModel product = itemAssembly();
                holder.vatFiscal.setText(vatFiscalNames[position]);
                product.setVatRate(vatRates[position]);
                holder.vatRate.setText(LibJava.asDoubleForEdit(product.getVatRate()));
                // Net stays as it is and gross follows the new rate.
                product.setGrossPrice(Product.recalculateGrossPrice(
                        LibJava.asDouble(product.getVatRate(), 0.0),
                        LibJava.asDouble(product.getNetPrice(), 0.0)));
                holder.gross.setText(LibJava.asDoubleForEdit(product.getGrossPrice()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.vatRate.setFilters(new InputFilter[]{new InputFilterBeforeDecimalPoint(2), new InputFilterAfterDecimalPoint(2)});
        holder.vatRate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the rate it is shown again in edit format, and gross is recomputed
                // from it and the current net.
                if (!hasFocus) {
                    ProductModel product = itemAssembly();
                    product.setVatRate(holder.vatRate.getText().toString());
                    holder.vatRate.setText(LibJava.asDoubleForEdit(product.getVatRate()));
                    product.setGrossPrice(Product.recalculateGrossPrice(
                            LibJava.asDouble(product.getVatRate(), 0.0),
                            LibJava.asDouble(product.getNetPrice(), 0.0)));
                    holder.gross.setText(LibJava.asDoubleForEdit(product.getGrossPrice()));
                }
            }
        });
        holder.vatRate.addTextChangedListener(new MyTextWatcher() {
            @Override
            public void onAfterTextChanged(Editable s) {
                // A percent sign is removed before the check, so a rate typed as "23%" is not
                // marked.
                holder.vatRate.setError(LibJava.isNumber(s == null ? null : s.toString().trim().replace("%", "")));
            }
        });
    }
}
