/*
 * Shows the item-editing page of a document being edited: a source list on top, which is either
 * the product catalogue or exported proforma documents, and the current document's item list
 * below. A long click on a source row, a scanned barcode or typed search text all lead into the
 * two onInsert methods. These write document item rows through the content resolver, either
 * straight away on a background task or through an amendment dialog, and then call
 * refreshItemsCursor. That restarts loader 2, swaps the new cursor into the items adapter and asks
 * the hosting activity to recompute the total. The fields filter and source are shared with
 * SourceLoaderCallbacks and are read only when a loader is created, so every change to them must
 * be followed by refreshSourceCursor. The calls must run in order: onAttach stores the context,
 * onCreateView builds the holder, and onActivityCreated creates the items adapter before the first
 * loaders start.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.Locale;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.LibDgcs;
import pl.com.rennemex.android.mobile.main.OnDialogOk;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.android.mobile.store.StoreItemActivity;
import pl.com.rennemex.android.vision.camera.Barcodes;
import pl.com.rennemex.android.vision.camera.Cameras;
import pl.com.rennemex.java.LibJava;

public class DocEditItemsFragment extends Fragment
{
    /**
     * The canonical class name, used as a prefix so the argument key and the saved-state keys
     * below are unique to this fragment.
     */
    private static final String TAG = DocEditItemsFragment.class.getCanonicalName();

    /**
     * Argument key for the document XML, which onActivityCreated reads on first creation to decide
     * which child of the view switcher to show.
     */
    public static final String DOC_XML = TAG + ".xml";

    private final String TAG_FILTER = TAG + ".filter";
    private final String TAG_SOURCE = TAG + ".source";

    /**
     * Set in onAttach and used for all content resolver calls and loaders; ItemsLoaderCallbacks
     * casts it to DocEditActivity, so this fragment must be hosted by that activity.
     */
    private Context context;

    private ViewHolder holder;

    private SearchView searchView;

    /**
     * The source adapter is rebuilt by every refreshSourceCursor call, while the items adapter is
     * created once in onActivityCreated; both stay null until then, so the list listeners rely on
     * that having happened.
     */
    private CommonCursorAdapter sourceListCursorAdapter = null;
    private DocItemsListCursorAdapter itemsListCursorAdapter = null;

    /**
     * Current search text; null or empty means no filtering, and it is also restored from saved
     * state.
     */
    private String filter;

    /**
     * True only for a non-null, non-empty filter, so an empty string left by a cleared search
     * counts as filter mode off.
     */
    private Boolean isFilterModeOn()
    {
        return filter != null && !filter.isEmpty();
    }

    /**
     * 0 lists products, 1 lists exported proforma documents; set by the toggle button, reset to 0
     * on first creation and restored from saved state otherwise.
     */
    private int source;

    /**
     * Caches the views found once in onCreateView so the listeners and refresh methods don't look
     * them up again.
     */
    private final class ViewHolder
    {
        EditText gross;

        ListView sourceListView;
        ToggleButton sourceToggleButton;

        ListView itemsListView;

        ViewSwitcher viewSwitcher;
    }

    /**
     * Called from outside to show the gross summary; the holder must already exist, so this only
     * works after onCreateView, and a layout without the summary view is skipped.
     */
    public void setHolderGross(String gross)
    {
        if (holder.gross != null)
        {
            holder.gross.setText(gross);
            holder.gross.refreshDrawableState();
        }
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.document_edit_page_items, container, false);

        holder = new ViewHolder();
        holder.gross = view.findViewById(R.id.item_summary_id);

        holder.viewSwitcher = view.findViewById(R.id.doc_header_store_list_switcher_id);
        // Starts on child 0; onActivityCreated switches to child 1 only for a VAT invoice.
        holder.viewSwitcher.setDisplayedChild(0);

        holder.sourceToggleButton = view.findViewById(R.id.doc_header_store_list_toggle_id);
        // Checking the toggle selects documents (1), unchecking selects products (0), and the
        // source list is rebuilt at once with a fresh adapter and loader.
        holder.sourceToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                source = isChecked ? 1 : 0;
                refreshSourceCursor();
            }
        });

        holder.sourceListView = view.findViewById(R.id.doc_source_list_id);
        // A short click only marks the row in the adapter; inserting needs a long click.
        holder.sourceListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                sourceListCursorAdapter.setPosition(position);
            }
        });

        // A long click copies the pressed row into the document. Returning true consumes the event
        // even when the cursor is missing or shorter than the position.
        holder.sourceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                sourceListCursorAdapter.setPosition(position);
                Cursor cursor = sourceListCursorAdapter.getCursor();
                if (cursor != null && cursor.moveToPosition(position))
                {
                    onInsert(cursor);
                }
                return true;
            }
        });

        holder.itemsListView = view.findViewById(R.id.doc_store_items_id);
        // Opens the amendment dialog for the tapped item with its row id and item XML, and reloads
        // the items list when the dialog reports done; nothing happens while no fragment manager
        // is available.
        holder.itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemsListCursorAdapter.setPosition(position);

                Cursor cursor = itemsListCursorAdapter.getCursor();
                if (cursor.moveToPosition(itemsListCursorAdapter.getPosition()))
                {
                    if (getFragmentManager() != null)
                    {
                        DocItemAmendmentDialogFragment dialogFragment = DocItemAmendmentDialogFragment.newInstanceAmend(
                                cursor.getLong(cursor.getColumnIndex("_id")),
                                cursor.getString(cursor.getColumnIndex("item_XML")),
                                new OnDialogOk()
                                {
                                    @Override
                                    public void onAfterDone()
                                    {
                                        refreshItemsCursor();
                                    }
                                });
                        dialogFragment.show(getFragmentManager(), DocItemAmendmentDialogFragment.TAG);
                    }
                }
            }

        });

        // A long click deletes the item row on a background task without asking for confirmation,
        // then reloads the items list; false is returned when the row can't be reached, so the
        // event is not consumed.
        holder.itemsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                itemsListCursorAdapter.setPosition(position);

                Cursor cursor = itemsListCursorAdapter.getCursor();
                if (cursor.moveToPosition(itemsListCursorAdapter.getPosition()))
                {
                    // The id is read on the UI thread before the task starts, so the background
                    // code works from this string rather than from the cursor.
                    final String itemId = cursor.getString(cursor.getColumnIndex("_id"));

                    SimpleAsyncTask asyncTask = SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask()
                    {
                        @Override
                        public String inBackground(AlertDialog dialog)
                        {
                            ContentResolver contentResolver = context.getContentResolver();
                            contentResolver.delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, "_id=?", new String[]{itemId});
                            return null;
                        }

                        @Override
                        public void onPostExecute()
                        {
                            refreshItemsCursor();
                        }

                        @Override
                        public void onMessage(@NonNull String message)
                        {
                        }

                    });
                    asyncTask.execute();
                    return true;
                }

                return false;
            }

        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Reset to child 0 every time; the switch to child 1 for VAT invoices below runs only when
        // there is no saved state.
        holder.viewSwitcher.setDisplayedChild(0);

        if (savedInstanceState == null)
        {
            Bundle args = getArguments();
            String documentXml = args != null ? args.getString(DOC_XML, null) : null;
            if (documentXml != null)
            {
                // The document type from the argument XML is compared with the VAT invoice code,
                // with the docTypeNull code passed to asInteger as its second argument.
                int docType = LibJava.asInteger(new DocumentClass(this.context, args.getString(DOC_XML)).getDhDocumentType(), Document.DgcsDocType.docTypeNull.getCode());
                if (docType == Document.DgcsDocType.docTypeVatInvoice.getCode())
                {
                    holder.viewSwitcher.setDisplayedChild(1);
                }
            }

            source = 0;
        }
        else
        {
            // Only a non-empty filter is ever saved, so a missing key gives null here, which
            // isFilterModeOn treats as off.
            filter = savedInstanceState.getString(TAG_FILTER, null);
            source = savedInstanceState.getInt(TAG_SOURCE, 0);
        }

        // Created before refreshItemsCursor because ItemsLoaderCallbacks.onLoadFinished swaps its
        // cursor into this adapter.
        itemsListCursorAdapter = new DocItemsListCursorAdapter(context);
        holder.itemsListView.setAdapter(itemsListCursorAdapter);

        // Without this call onCreateOptionsMenu is not invoked and the search view and its
        // listeners are never set up.
        setHasOptionsMenu(true);

        // Both lists load asynchronously; the adapters stay empty until the loaders deliver.
        refreshSourceCursor();

        refreshItemsCursor();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (isFilterModeOn())
        {
            outState.putString(TAG_FILTER, filter);
        }
        outState.putInt(TAG_SOURCE, source);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Result of the barcode capture activity.
        if (requestCode == 9001)
        {
            if (resultCode == CommonStatusCodes.SUCCESS)
            {
                // Barcode has been detected and we should handle this.
                String barcode = Barcodes.getBarcode(resultIntent);
                if (barcode != null)
                {
                    // Passing true makes a miss run the failure action inside onInsert. On a hit
                    // the filter is cleared and the source list reloads unfiltered.
                    if (onInsert(barcode, true))
                    {
                        filter = null;
                        refreshSourceCursor();
                    }
                }
                else
                {
                    Toast.makeText(context, R.string.scan_failed, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // The error text is built from the barcode_error format string and the readable
                // name of the status code.
                Toast.makeText(context, String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode)), Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.btn_scan:
                // Launch barcode activity.
                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                // Same request code that onActivityResult checks for.
                startActivityForResult(intent, 9001);
                return true;

            // Opens the store item screen in new-document-item mode, passing the record id of the
            // document being edited.
            case R.id.btn_document_new_product:
                // Launch product item activity.
                startActivity(new Intent(context, StoreItemActivity.class)
                        .putExtra(StoreItemActivity.TAG_MODE, StoreItemActivity.TAG_NEW_DOC_ITEM)
                        .putExtra(Document.DOC_RECORD_ID, DocSettings.getDocRecID(context)));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        MenuItem itemBtnScan = menu.findItem(R.id.btn_scan);
        if (itemBtnScan != null)
        {
            // The scan button is hidden when the device has no back camera.
            itemBtnScan.setVisible(Cameras.hasFacingBack(this.context)); // In case our phone has only front camera.
        }

        MenuItem itemBtnSearch = menu.findItem(R.id.btn_search);
        // Kept in a field because the query listeners and both onInsert completions clear its
        // query; the search item is assumed to be present in the menu.
        searchView = (SearchView) itemBtnSearch.getActionView();
        // A saved filter is put back into an expanded search view; the query listener is only
        // attached further down in this method.
        if (isFilterModeOn())
        {
            itemBtnSearch.expandActionView();
            searchView.setQuery(filter, true);
        }
        else
        {
            searchView.setQuery(null, false);
        }
        searchView.setQueryHint(getString(R.string.doc_items_search_hint));
        searchView.setSubmitButtonEnabled(DocSettings.isButtonScanEnabled(context));
        // Two modes, chosen by whether the submit button is enabled by the scan setting. With
        // submit, only a submitted query is looked up as a delimited barcode, and clearing the
        // text clears the filter. Without submit, every real change of text becomes the filter,
        // tries a silent barcode match and reloads the source list.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextSubmit(String query)
            {
                boolean result = false;
                if (searchView.isSubmitButtonEnabled())
                {
                    filter = query;
                    onInsert(filter, true);
                    refreshSourceCursor();
                    result = true;
                }
                return result;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                boolean result = false;
                if (searchView.isSubmitButtonEnabled())
                {
                    if (newText.isEmpty())
                    {
                        filter = null;
                        refreshSourceCursor();
                        result = true;
                    }
                }
                else
                {
                    // The && operators bind tighter than ||. For example, with filter null and
                    // text "ab" the result is true; with filter "ab" and text "ab" it is false;
                    // with filter "ab" and text "" it is true, and the filter becomes "" (mode
                    // off).
                    if (!(isFilterModeOn()) && !newText.isEmpty() || (isFilterModeOn()) && !filter.equals(newText))
                    {
                        filter = newText;
                        onInsert(filter, false);
                        refreshSourceCursor();
                        result = true;
                    }
                }
                return result;
            }
        });
    }

    /**
     * Looks up a product whose bar code field contains the code between pipe characters, for
     * example code 590123 gives the pattern "%|590123|%", which matches "|111|590123|". The query
     * is full SQL sent through SELECTION_URI. The method returns true when a product was found and
     * handed to onInsert(Cursor); with serialBarCode set, a miss triggers the failure action.
     */
    private boolean onInsert(String barCode, boolean serialBarCode)
    {
        boolean result = false;
        StringBuilder serial = new StringBuilder();
        serial.append("%");
        serial.append("|");
        serial.append(barCode);
        serial.append("|");
        serial.append("%");

        String[] selectionArgs = {serial.toString()};
        String selectionCode = "select * from products where prod_bar_code like ?";

        // Only the first matching record is used.
        Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null, selectionCode, selectionArgs, null);
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                onInsert(cursor);
                result = true;
            }
            // Closing is fine because the product branch of onInsert(Cursor) copies every value it
            // needs from the row before returning.
            cursor.close();
        }
        if (!result && serialBarCode)
        {
            LibAndroid.onFailureAction(context);
        }
        return result;
    }

    /**
     * The cursor row is a product row (_id, prod_xml), from source 0 or a scanned or typed code,
     * or a document row (_id, doc_key, doc_xml) from source 1.
     */
    private void onInsert(final Cursor cursor)
    {
        // A prod_xml column marks a product row; any other row is treated as a source document
        // whose items get copied.
        if (cursor.getColumnIndex("prod_xml") != -1)
        {
            // Both ids are kept as strings because they serve as selection arguments for the merge
            // lookup and delete.
            final String docId = Long.toString(DocSettings.getDocRecID(this.context));
            final String storeId = Long.toString(cursor.getLong(cursor.getColumnIndex("_id")));
            final String productXml = cursor.getString(cursor.getColumnIndex("prod_xml"));
            final ProductModel productModel = new ProductModel(productXml);
            final DocumentItemClass item = new DocumentItemClass("");

            item.copyFromStore(productModel);
            // The customer discount from the current document is applied only for product symbols
            // that Product.isDiscountable accepts, together with the document's net or gross price
            // calculation setting.
            if (Product.isDiscountable(productModel.getSymbol()))
            {
                DocumentClass document = new DocumentClass(this.context, DocSettings.getDocXml(this.context));
                item.setItemDiscount(document.getCustomerDiscount(), DocSettings.isDocNetPriceCalcType(this.context));
            }

            // Add doc item units.
            String units = DocSettings.getDocItemUnitsDefault(this.context);
            // When merging is on, the units already registered for this product in this document
            // are added to the default units and rounded to 4 decimals, for example default "1"
            // plus 2.5 registered gives 3.5. The old row is then replaced with one row that
            // carries the sum.
            if (DocSettings.isMergeDocItemOn(this.context))
            {
                // Add already registered units, if any.
                units = LibJava.asNumber(LibJava.asDouble(units, 1.0D) + LibDgcs.getRegisteredItemUnits(this.context, docId, storeId), 4);
            }
            item.setItemUnits(units);

            // Either the user edits the prepared item in a dialog before it is stored, or it is
            // inserted directly in the background.
            if (DocSettings.isItemEditRequested(this.context))
            {
                if (getFragmentManager() != null)
                {
                    DocItemAmendmentDialogFragment dialogFragment = DocItemAmendmentDialogFragment.newInstanceInsert(
                            storeId,
                            item.toXML(),
                            new OnDialogOk()
                            {
                                @Override
                                public void onAfterDone()
                                {
                                    // Clears the search text once the dialog is done, so the next
                                    // scan or search starts fresh.
                                    searchView.setQuery(null, false);
                                    refreshItemsCursor();
                                }
                            });
                    dialogFragment.show(getFragmentManager(), DocItemAmendmentDialogFragment.TAG);
                }
            }
            else
            {
                SimpleAsyncTask asyncTask = SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask()
                {
                    @Override
                    public String inBackground(AlertDialog dialog)
                    {
                        Uri documentItem = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
                        ContentResolver contentResolver = context.getContentResolver();
                        // When merging, existing rows for the same document and product are
                        // deleted before the insert, so only one row remains, holding the summed
                        // units computed earlier.
                        if (DocSettings.isMergeDocItemOn(context))
                        {
                            contentResolver.delete(documentItem, "item_doc_id=? and item_store_id=?", new String[]{docId, storeId});
                        }

                        ContentValues values = new ContentValues();
                        values.put("item_doc_id", docId);
                        values.put("item_store_id", storeId);
                        values.put("item_XML", item.toXML());
                        contentResolver.insert(documentItem, values);
                        return null;
                    }

                    @Override
                    public void onPostExecute()
                    {
                        // Clearing the query goes through the query text listener, which resets
                        // the filter when scan mode is on; the items list is then reloaded.
                        searchView.setQuery(null, false);
                        refreshItemsCursor();
                    }

                    @Override
                    public void onMessage(@NonNull String message)
                    {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }

                });
                asyncTask.execute();
            }
        }
        else
        {
            // A doc_key of "1" marks a source document whose items were already copied; the copy
            // loop below writes that mark.
            boolean alreadyCopied = cursor.getString(cursor.getColumnIndex("doc_key")).equalsIgnoreCase("1");
            // Copies every item of the source document into the current one.
            final DialogInterface.OnClickListener copyItems = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // null when the items are copied without asking
                    if (dialog != null)
                        dialog.dismiss();

                    // The copy runs on a background task and reloads the items list when it
                    // finishes.
                    SimpleAsyncTask asyncTask = SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask()
                    {
                        @Override
                        public String inBackground(AlertDialog dialog)
                        {
                            // The source document id is taken from the row the cursor still points
                            // at when the task runs.
                            String recordIdSrc = cursor.getString(cursor.getColumnIndex("_id"));
                            ContentValues values = new ContentValues();

                            // Selects every item of the source document; each one is re-inserted
                            // under the current document's record id with the same store id and
                            // item XML.
                            Cursor cursorSrcUnitsRegistered = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null, "select * from items where item_doc_id=?", new String[]{recordIdSrc}, null);
                            if (cursorSrcUnitsRegistered != null)
                            {
                                long recordIdDst = DocSettings.getDocRecID(context);
                                if (cursorSrcUnitsRegistered.moveToFirst())
                                {
                                    do
                                    {
                                        values.clear();
                                        values.put("item_doc_id", recordIdDst);
                                        values.put("item_store_id", cursorSrcUnitsRegistered.getLong(cursorSrcUnitsRegistered.getColumnIndex("item_store_id")));
                                        values.put("item_XML", cursorSrcUnitsRegistered.getString(cursorSrcUnitsRegistered.getColumnIndex("item_XML")));
                                        context.getContentResolver().insert(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, values);

                                        // The values object is cleared before each use so item
                                        // columns don't leak into the document update; the copied
                                        // mark is written once per copied item.
                                        values.clear();
                                        values.put("doc_key", "1");
                                        context.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI, values, "_id=?", new String[]{recordIdSrc});
                                    }
                                    while (cursorSrcUnitsRegistered.moveToNext());
                                }
                                cursorSrcUnitsRegistered.close();
                            }
                            return null;
                        }

                        @Override
                        public void onPostExecute()
                        {
                            refreshItemsCursor();
                        }

                        @Override
                        public void onMessage(@NonNull String message)
                        {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }

                    });
                    asyncTask.execute();
                }

            };
            // Confirmation is asked when item editing is requested or when the document was
            // already copied, and the second case adds a warning line; the negative button just
            // closes the dialog.
            if (DocSettings.isItemEditRequested(this.context) || alreadyCopied)
            {
                final DocumentClass srcDocument = new DocumentClass(this.context, cursor.getString(cursor.getColumnIndex("doc_xml")));
                String msg = "\n" + getString(R.string.document_items_source_confirmation_1) + " " + Document.getDocIdentifier(this.context, srcDocument) + "\n";
                if (alreadyCopied)
                {
                    msg += getString(R.string.document_items_source_confirmation_2) + "\n";
                }
                new AlertDialog.Builder(this.context)
                        .setTitle(R.string.document_items_source_title)
                        .setIcon(R.drawable.btn_documents_default)
                        .setPositiveButton(R.string.document_items_source_positive, copyItems)
                        .setNegativeButton(R.string.document_items_source_negative, null)
                        .setMessage(msg)
                        .show();
            }
            else
            {
                // Runs the copy at once; the listener skips the dismiss because the dialog is
                // null.
                copyItems.onClick(null, DialogInterface.BUTTON_POSITIVE);
            }
        }
    }

    /**
     * Builds a new adapter for the current source with the customer discount of the edited
     * document, then restarts loader 1. The callbacks capture source now, but they read filter
     * only when the loader is created.
     */
    private void refreshSourceCursor()
    {
        this.sourceListCursorAdapter = new DocSourceCursorAdapter(context, source, new DocumentClass(context, DocSettings.getDocXml(context)).getCustomerDiscount());
        holder.sourceListView.setAdapter(this.sourceListCursorAdapter);

        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(1, null, new SourceLoaderCallbacks(this.context, source));
    }

    /**
     * Loader 2 reloads the items of the current document and, when finished, updates the activity
     * total.
     */
    private void refreshItemsCursor()
    {
        LoaderManager loaderManager = LoaderManager.getInstance(this);
        loaderManager.restartLoader(2, null, new ItemsLoaderCallbacks(this.context));
    }

    /**
     * Builds the source list query for the source value captured when it was created, and feeds
     * the result into the current source adapter.
     */
    private final class SourceLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        private final Context context;
        private final int source;

        public SourceLoaderCallbacks(Context context, int source)
        {
            this.context = context;
            this.source = source;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            CursorLoader loader;
            // Products: the filter is upper-cased with the default locale and matched against the
            // upper-cased name column and the bar code, for example "mlk" gives "%MLK%". Results
            // are sorted by name.
            if (source == 0)
            {
                String selectionArgs[] = null;
                String selection = null;
                if (isFilterModeOn())
                {
                    String filterString = "%" + filter.toUpperCase(Locale.getDefault()) + "%";
                    selectionArgs = new String[2];
                    selectionArgs[0] = filterString;
                    selectionArgs[1] = filterString;
                    selection = "(prod_name_upper like ?) or (prod_bar_code like ?)";
                }
                loader = new CursorLoader(this.context,
                        DatabaseContentProvider.TABLE_PRODUCT_URI,
                        null,
                        selection,
                        selectionArgs,
                        "prod_name_upper");
            }
            else
            {
                // Documents: only proformas that were exported and not modified since export. The
                // arguments follow the placeholder order, document type first, then the filter
                // against doc_id. Results are sorted by customer, newest export first.
                String selection = "(doc_type=?) and (doc_exported is not null) and (doc_exported > doc_modified)";
                String selectionArgs[] = null;
                if (filter != null && !filter.isEmpty())
                {
                    selection += " and (doc_id like ?)";
                    selectionArgs = new String[2];
                    selectionArgs[0] = Document.DgcsDocType.docTypeProforma.toString();
                    selectionArgs[1] = "%" + filter.toUpperCase(Locale.getDefault()) + "%";
                }
                else
                {
                    selectionArgs = new String[1];
                    selectionArgs[0] = Document.DgcsDocType.docTypeProforma.toString();
                }
                loader = new CursorLoader(this.context,
                        DatabaseContentProvider.TABLE_DOCUMENT_URI,
                        null,
                        selection,
                        selectionArgs,
                        "doc_cust_id,doc_exported desc");
            }
            return loader;
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
        {
            // Swaps into whichever source adapter is current; refreshSourceCursor replaces it
            // before each restart.
            sourceListCursorAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader)
        {
            sourceListCursorAdapter.swapCursor(null);
        }
    }

    private final class ItemsLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor>
    {
        private final Context context;

        public ItemsLoaderCallbacks(Context context)
        {
            this.context = context;
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args)
        {
            // Items of the current document record, newest first; the id is matched with like and
            // no wildcards, so it must match exactly.
            return new CursorLoader(this.context, DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                    null,
                    "item_doc_id like ?",
                    new String[]{Long.toString(DocSettings.getDocRecID(this.context))},
                    "_id desc");
        }

        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data)
        {
            // After the swap the hosting activity recomputes the document total from the stored
            // items.
            itemsListCursorAdapter.swapCursor(data);

            ((DocEditActivity) this.context).setTotalAmount();
        }

        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader)
        {
            // Guarded because a reset could come before onActivityCreated has created the adapter.
            if (itemsListCursorAdapter != null)
            {
                itemsListCursorAdapter.swapCursor(null);
            }
        }
    }
}
