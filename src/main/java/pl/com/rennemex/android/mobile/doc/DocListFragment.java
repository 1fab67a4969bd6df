/*
 * Shows the stored documents in a list, lets the user create, edit, verify, preview, export, email
 * or delete the selected one, and writes the outcome of those actions back to the database. Rows
 * come from the document content provider through a CursorLoader whose query depends on the search
 * text and an imported-only flag, and every reload goes through refreshCursor. DocSettings is the
 * hand-off between this list and the screens it opens: each menu action first clears it, fills it
 * from the selected row, then starts an editor, verifier or service. Editor results come back
 * through onActivityResult and are saved on SimpleAsyncTask workers. A local broadcast from the
 * export task triggers a reload.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.integration.DataStreamingSettings;
import pl.com.rennemex.android.mobile.integration.ExportDocAsyncTask;
import pl.com.rennemex.android.mobile.main.Authorization;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFProforma;
import pl.com.rennemex.java.LibJava;

/**
 * The fragment is its own plain-click, long-click and loader callback; the host activity must
 * implement OnDocListAction, which is told which row is selected.
 */
public class DocListFragment extends ListFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = DocListFragment.class.getName();
    /**
     * Bundle key for the selected adapter position, so the same row can be reselected after the
     * fragment is recreated.
     */
    private static final String TAG_CP = TAG + ".position";
    /**
     * Bundle key for the imported-only toggle, so a recreated list runs the same query.
     */
    private static final String TAG_IMPORTED_ONLY = TAG + ".imported.only";

    /**
     * Request codes tell onActivityResult whether the editor was opened for a new record or an
     * existing one, which decides what a cancel does.
     */
    private static final int REQUEST_CODE_INSERT = 1;
    private static final int REQUEST_CODE_EDIT = 2;

    /**
     * Host callback, assigned in onAttach only when the context is an Activity; every selection
     * and reload result is reported through it.
     */
    private OnDocListAction action;
    /**
     * Search text; null means search mode is off. An empty string keeps search mode on but adds no
     * LIKE clause in onCreateLoader.
     */
    private String filter;
    /**
     * When true, onCreateLoader keeps only rows whose doc_imported is set; toggled from the import
     * menu item and kept across recreation.
     */
    private boolean importedOnly = false;

    /**
     * Kept from onAttach and used by every handler and background task, including code running
     * after the dialogs close.
     */
    private Context context;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;

        // The cast is checked only for Activity contexts; a failing cast is rethrown with a
        // message naming the interface the activity lacks.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                action = (OnDocListAction) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement " + OnDocListAction.class.getSimpleName());
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // The adapter holds the selected position, so it is saved from there; the adapter may
        // still be null if the list was never set up.
        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        if (adapter != null)
            outState.putInt(TAG_CP, adapter.getPosition());
        outState.putBoolean(TAG_IMPORTED_ONLY, importedOnly);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_frame, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The adapter must exist before refreshCursor below, because onLoadFinished swaps the
        // cursor into it and does nothing when it is null.
        setListAdapter(new DocListCursorAdapter(context));

        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);

        // The list_frame layout must supply a TextView as the list's empty view, or this cast
        // fails.
        TextView emptyView = (TextView) getListView().getEmptyView();
        emptyView.setText(getString(R.string.doc_list_empty));

        // Position and flag are restored before refreshCursor, so the first query uses the saved
        // flag and onLoadFinished reselects the saved row.
        if (savedInstanceState != null) {
            DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
            if (adapter != null)
                adapter.setPosition(savedInstanceState.getInt(TAG_CP, ListView.INVALID_POSITION));
            importedOnly = savedInstanceState.getBoolean(TAG_IMPORTED_ONLY);
        }

        refreshCursor();
    }

    @Override
    public void onStart() {
        super.onStart();
        // One receiver is registered under two filters; the single unregister in onStop removes
        // both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(listener,
                new IntentFilter(DataStreamingSettings.STREAMING_ACTION_DONE));
        LocalBroadcastManager.getInstance(context).registerReceiver(listener,
                new IntentFilter(DataStreamingSettings.STREAMING_ACTION_CANCELLED));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);
    }

    private void refreshCursor() {

        // restartLoader, unlike initLoader, drops the running query, so onCreateLoader rebuilds
        // the selection from the current filter and importedOnly values.
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
    public void onListItemClick(@NonNull ListView l, @NonNull View v, int position, long id) {

        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        if (adapter != null) {
            // The position is stored before anything else because getCursor and getPopup read it
            // later to find the row the menu actions work on.
            adapter.setPosition(position);
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                // The host gets the row's _id and its type code turned into a DgcsDocType.
                if (cursor.moveToPosition(position))
                    action.onItemSelected(cursor.getLong(cursor.getColumnIndex("_id")),
                            Document.DgcsDocType.getDocType(cursor.getInt(cursor.getColumnIndex("doc_type"))));
            }
        }

        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Plain clicks go through onListItemClick too, so both paths store the position the same
        // way.
        onListItemClick(getListView(), view, position, id);
    }

    /**
     * Builds the row's popup menu, routes its clicks to the shared menu handler, and adjusts
     * visibility for the selected row: email only for proformas, verify hidden for stocktaking,
     * edit only for documents whose doc_imported is null.
     */
    private PopupMenu getPopup(View view) {
        PopupMenu popup = Android.getPopupMenu(R.menu.doclist_popup_menu, view);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItemAction(item);
            }
        });

        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        if (adapter != null) {
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                if (cursor.moveToPosition(adapter.getPosition())) {
                    int docType = cursor.getInt(cursor.getColumnIndex("doc_type"));

                    MenuItem imail = popup.getMenu().findItem(R.id.btn_document_email);
                    if (imail != null)
                        imail.setVisible(false);

                    MenuItem iedit = popup.getMenu().findItem(R.id.btn_document_edit);

                    MenuItem iverify = popup.getMenu().findItem(R.id.btn_document_verify);
                    // Verify is made visible first and then hidden only for stocktaking, so the
                    // switch needs to handle just the exceptions.
                    if (iverify != null)
                        iverify.setVisible(true);

                    switch (Document.DgcsDocType.getDocType(docType)) {
                        case docTypeStocktaking:
                            if (iverify != null)
                                iverify.setVisible(false);
                            break;
                        case docTypeProforma:
                            if (imail != null)
                                imail.setVisible(true);
                            break;
                        default:
                            break;
                    }

                    iedit.setVisible(cursor.isNull(cursor.getColumnIndex("doc_imported")));
                }
            }
        }

        return popup;
    }

    // handle user input on long item clicks.
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // The row is selected first so the popup's visibility checks and its actions refer to the
        // long-pressed row, not the previous selection.
        onListItemClick(getListView(), view, position, id);
        getPopup(view).show();

        // Returning true consumes the long press, so no ordinary click follows it.
        return true;
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        // Keeps documents never exported, or exported no later than their last change; a document
        // exported after its last change has doc_exported greater than doc_modified and is hidden.
        String selection = "((doc_exported is null) or (doc_exported <= doc_modified))";
        if (importedOnly)
            selection += " and (doc_imported is not null)";
        String[] selectionArgs = null;

        // An empty filter adds no clause, so clearing the search box shows the full list again.
        if (filter != null && !filter.isEmpty()) {
            selection += " and (doc_id like ?)";
            // The text is bound as an argument, not pasted into the SQL, and wrapped in percent
            // signs for a substring match; for example "fv1" becomes "%FV1%".
            selectionArgs = new String[]{"%" + filter.toUpperCase(Locale.getDefault()) + "%"};
       }

        // A null projection returns all columns; rows are ordered by most recent modification
        // first.
        return new CursorLoader(context, DatabaseContentProvider.TABLE_DOCUMENT_URI,
                    null, selection, selectionArgs, "doc_modified desc");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {

        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        if (adapter != null) {
            // The new cursor is shown before the selection is checked, so the position below is
            // tested against the new rows.
            adapter.swapCursor(cursor);

            if (cursor != null) {
                // If the saved position no longer exists, the host is told nothing is selected;
                // for example with position 5 and three rows, or with INVALID_POSITION (-1),
                // moveToPosition returns false.
                if (cursor.moveToPosition(adapter.getPosition())) {
                    action.onItemSelected(cursor.getLong(cursor.getColumnIndex("_id")),
                            Document.DgcsDocType.getDocType(cursor.getInt(cursor.getColumnIndex("doc_type"))));
                } else
                    action.onItemSelected(null, Document.DgcsDocType.docTypeNull);
            } else
                action.onItemSelected(null, Document.DgcsDocType.docTypeNull);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        // Drops the adapter's reference before the loader closes its cursor, so the list never
        // reads a closed cursor.
        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        if (adapter != null)
            adapter.swapCursor(null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.dictionary_doclist_menu, menu);

        MenuItem findMenuItem = menu.findItem(R.id.btn_search);
        SearchView searchView = (SearchView) findMenuItem.getActionView();

        // When the menu is rebuilt while a search is active, the search view is expanded and
        // refilled with the current filter.
        if (isFilterModeOn()) {
            findMenuItem.expandActionView();
            searchView.setQuery(filter, true);
        } else
            searchView.setQuery(null, false);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // A reload happens only when search mode starts with non-empty text, or when the
                // text differs from the filter ignoring case; for example null then "a" reloads,
                // then "A" does not, since the query is upper-cased anyway.
                if ((! isFilterModeOn() && !newText.isEmpty()) ||
                        (isFilterModeOn() && !filter.equalsIgnoreCase(newText))) {
                    filter = newText;
                    refreshCursor();
                    return true;
                } else
                    return false;
            }
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });

        MenuItem impMenuItem = menu.findItem(R.id.btn_document_import);
        // The checkbox is set from the flag so it matches the list after recreation.
        if (impMenuItem != null)
            impMenuItem.setChecked(importedOnly);
    }

    private Boolean isFilterModeOn() {

        // Any non-null filter, even an empty one, counts as search mode.
        return (filter != null);
    }

    /**
     * Puts DocSettings back to a blank state: record id -1, number 1, the null type code, price
     * type "NE", no document XML, and every stored item XML cleared before the item count is set
     * to 0.
     */
    public void resetSettings() {
        DocSettings.setDocRecID(context, -1);
        DocSettings.setDocNumber(context, 1);
        DocSettings.setDocType(context, Document.DgcsDocType.docTypeNull.getCode());
        DocSettings.setDocPriceCalcType(context, "NE");
        DocSettings.setDocXml(context, null);
        // The loop reads the stored count on each pass, and the count is zeroed only after the
        // loop, so every stored slot is cleared.
        for (int i = 0; i < DocSettings.getItemCountStored(context); i += 1)
            DocSettings.setItemXMLStored(context, i,null);
        DocSettings.setItemCountStored(context, 0);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        return onMenuItemAction(item);
    }

    private boolean onMenuItemAction(MenuItem item) {

        // Runs for every item id, even ones that end up returning false, so each action starts
        // from blank settings and writes only what it needs.
        resetSettings();

        switch (item.getItemId()) {
            case R.id.btn_document_insert:
                onClickInsert();
                break;
            case R.id.btn_document_edit:
                onClickEdit();
                break;
            case R.id.btn_document_delete:
                onClickDelete();
                break;
            case R.id.btn_document_export:
                onClickExport();
                break;
            case R.id.btn_document_import:
                // The new state is the opposite of the item's current check mark; the mark and the
                // flag are then kept equal.
                importedOnly = ! item.isChecked();
                item.setChecked(importedOnly);
                refreshCursor();
                break;
            case R.id.btn_document_verify:
                onClickVerify();
                break;
            case R.id.btn_document_preview:
                onClickPreview();
                break;
            case R.id.btn_document_email:
                onClickEmail();
                break;
            default:
                return false;
        }

        return true;
    }

    /**
     * Returns the adapter's cursor moved to the selected row, or null when there is no adapter, no
     * cursor, or the stored position is outside the current rows.
     */
    private Cursor getCursor() {
        DocListCursorAdapter adapter = (DocListCursorAdapter) getListAdapter();
        Cursor cursor = null;
        if (adapter != null) {
            cursor = adapter.getCursor();
            if (cursor != null) {
                if (! cursor.moveToPosition(adapter.getPosition()))
                    cursor = null;
            }
        }

        return cursor;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case REQUEST_CODE_INSERT:
            case REQUEST_CODE_EDIT:
                // Both request codes rebuild the document from the XML held in DocSettings when
                // the editor closes.
                DocumentClass doc = new DocumentClass(context, DocSettings.getDocXml(context));
                if (resultCode == Activity.RESULT_CANCELED) {
                    // A cancelled insert deletes the record made in onClickInsert and passes true,
                    // so deleteDocument steps the type's next number back by one; a cancelled edit
                    // rewrites the record and its items from DocSettings.
                    if (requestCode == REQUEST_CODE_INSERT)
                        deleteDocument(DocSettings.getDocRecID(context), true);
                    else
                        updateDocument(doc, true);
                } else {
                    // A confirmed edit updates only the header row; when the keep-customer option
                    // is on, the customer id is stored, -1 if it does not parse as a long.
                    updateDocument(doc, false);
                    if (DocSettings.isKeepCustomerOn(context))
                        DocSettings.setKeepCustomerID(context, LibJava.asLong(doc.getCustomerId(), -1));
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onClickInsert() {

        // A single-choice list with no preselected entry (-1); picking an entry acts at once, with
        // no OK button.
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(R.array.doc_type_label, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {

                        dialog.dismiss();

                        // Only the five indexes handled by the switches below are accepted.
                        if (which < 0 || which > 4)
                            return ;

                        int pCode;
                        // Maps the choice to the permission code checked next: index 3 gives 2,
                        // index 4 gives 1, and 0 to 2 give 0, the same codes onClickEdit derives
                        // from the stocktaking and goods-receipt types.
                        switch (which) {
                            case 3: pCode = 2; break;
                            case 4: pCode = 1; break;
                            default: pCode = 0; break;
                        }

                        if (Authorization.isPermissionGranted(DocListFragment.this.context, pCode)) {
                            SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

                                @Override
                                public String inBackground(AlertDialog dialog) {

                                    // Starts from an empty document XML, filled in below for the
                                    // chosen type.
                                    DocumentClass doc = new DocumentClass(DocListFragment.this.context, "");

                                    Document.DgcsDocType docType = Document.DgcsDocType.docTypeNull;
                                    // Maps the choice index to a document type; bill of sale,
                                    // stocktaking and goods receipt clear the customer fields, and
                                    // bill of sale also sets price type "BR".
                                    switch (which) {
                                        case 0:
                                            docType = Document.DgcsDocType.docTypeVatInvoice;
                                            break;
                                        case 1:
                                            docType = Document.DgcsDocType.docTypeProforma;
                                            break;
                                        case 2:
                                            docType = Document.DgcsDocType.docTypeBillOfSale;
                                            doc.setCustomerFields(null);
                                            doc.setDhPriceCalcType("BR");
                                            break;
                                        case 3:
                                            docType = Document.DgcsDocType.docTypeStocktaking;
                                            doc.setCustomerFields(null);
                                            break;
                                        case 4:
                                            docType = Document.DgcsDocType.docTypeGoodsReceipt;
                                            doc.setCustomerFields(null);
                                            break;
                                    }

                                    doc.setDhDocumentType(docType.toString());
                                    // The new document takes the next number stored for its type.
                                    doc.setDhDocNumber(Integer.toString(Document.getDocNextNo(DocListFragment.this.context, docType)));

                                    // The record is inserted before the editor opens, so the
                                    // editor works on an existing row; on success its id, type,
                                    // number, price type and XML go into DocSettings and the
                                    // type's next number is updated.
                                    long recordId = Document.insertRecord(DocListFragment.this.context, doc, false);
                                    if (recordId != -1) {
                                        DocSettings.setDocRecID(DocListFragment.this.context, recordId);
                                        DocSettings.setDocType(DocListFragment.this.context, docType.getCode());
                                        // The number is parsed back from the document, falling
                                        // back to 1 if it is not an integer.
                                        DocSettings.setDocNumber(DocListFragment.this.context, LibJava.asInteger(doc.getDhDocNumber(), 1));
                                        DocSettings.setDocPriceCalcType(DocListFragment.this.context, doc.getDhPriceCalcType());
                                        DocSettings.setDocXml(DocListFragment.this.context, doc.toXML(DocListFragment.this.context, true, true));

                                        Document.setDocNextNo(DocListFragment.this.context, docType);
                                    } else
                                        return ("");

                                    return null;
                                }
                                @Override
                                public void onPostExecute() {
                                    // Opens the editor in insert mode, so a cancel is handled as
                                    // REQUEST_CODE_INSERT.
                                    startInsertActivity(true);
                                }
                                @Override
                                public void onMessage(@NonNull String message) {
                                    Log.e(TAG, message);
                                }
                            } ).execute();
                        } else
                            Authorization.noPermissionDialog(DocListFragment.this.context, pCode);
                    }})
                .setNeutralButton(android.R.string.cancel, null)
                .setTitle(R.string.doc_type_pickup_title)
                .setIcon(R.drawable.btn_documents_default)
                .show();
    }

    private void onClickExport() {

        Cursor cursor = getCursor();
        if (cursor != null) {
            String docId = cursor.getString(cursor.getColumnIndex("_id"));
            // true for a document made here, whose doc_imported is null.
            boolean notImported = cursor.isNull(cursor.getColumnIndex("doc_imported"));
            if (! notImported) {
                // Imported documents must first pass verification; the user is told and nothing is
                // exported otherwise.
                if (! Document.isDocumentVerifiedPositively(docId)) {
                    Toast.makeText(context, R.string.export_action_unverified_message, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            DocumentClass doc = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
            // The record id is set to the row's _id before the XML is built, so the exported XML
            // names this row.
            doc.setDhRecordID(docId);
            String xml = Document.toXml(context, doc, false);
            String xmlCancel = null;
            // When doc_imported is set, a second XML with action "D" is built from the same
            // document. It goes to the export task together with the main XML.
            if (! notImported) {
                doc.setDhAction("D");
                xmlCancel = Document.toXml(context, doc, false);
            }
           // The task gets the application context, not the fragment's, and reports its end
           // through the local broadcasts handled by listener.
           ExportDocAsyncTask.newInstance(docId, cursor.getInt(cursor.getColumnIndex("doc_type")), xml, xmlCancel).execute(context.getApplicationContext());
        }
    }

    private void onClickEmail() {

        // The PDF is always written to the same fixed name under external storage, so each send
        // replaces the previous file.
        final String EXTRA_LOCATION = "dgcs.mobile.pdf";
        final String PDF_FILE_NAME = Environment.getExternalStorageDirectory() +
                File.separator + EXTRA_LOCATION;

        Cursor cursor = getCursor();
        if (cursor != null) {
            String sellerEmail = Android.storage(context).getString(context.getString(R.string.seller_email_key), "");
            // Without a stored seller address nothing is built and the user is told the address is
            // missing.
            if (sellerEmail != null && ! sellerEmail.isEmpty()) {
                DocumentClass dh = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
                Document.DgcsDocType docType = Document.DgcsDocType.getDocType(dh.getDhDocumentType());
                // Only proformas are sent; other types leave this method without any message.
                if (docType == Document.DgcsDocType.docTypeProforma) {
                    DocumentPDFProforma pdf = new DocumentPDFProforma(context, dh);
                    // A PDF that was not written whole is not sent.
                    if (!pdf.createPdf(PDF_FILE_NAME)) {
                        Toast.makeText(context, R.string.pdf_not_written, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Points at the same path as PDF_FILE_NAME, built as a File so FileProvider
                    // can turn it into a content Uri.
                    File pdfFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), EXTRA_LOCATION);

                    // A content Uri from the FileProvider authority, with the read-permission flag
                    // below, lets the chosen mail app open the attachment.
                    Uri uri = FileProvider.getUriForFile(context, getString(R.string.file_provider_authority), pdfFile);
                    Intent email = new Intent(Intent.ACTION_SEND)
                            .setType("message/rfc822")
                            .putExtra(Intent.EXTRA_EMAIL, new String[]{sellerEmail})
                            .putExtra(Intent.EXTRA_SUBJECT, getString(pl.com.rennemex.android.R.string.app_name) + ": " + Document.getDocIdentifier(context, dh))
                            .putExtra(Intent.EXTRA_STREAM, uri)
                            .putExtra(Intent.EXTRA_TEXT, Android.lineSeparator() + context.getString(R.string.app_send_by))
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // A failure to start the chooser, for example no app able to handle it, is
                    // shown as a toast.
                    try {
                        startActivity(Intent.createChooser(email, getString(R.string.app_email_chooser_title)));
                    } catch (Exception e) {
                        Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } else
                Toast.makeText(context, R.string.seller_email_missing, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Puts the row's header values into DocSettings, checks the permission for its type, loads its
     * items in the background, and then opens the editor in edit mode.
     */
    public void onClickEdit() {

        Cursor cursor = getCursor();
        if (cursor != null) {
            final long recordId = cursor.getLong(cursor.getColumnIndex("_id"));
            int docNumber = cursor.getInt(cursor.getColumnIndex("doc_number"));
            int docType = cursor.getInt(cursor.getColumnIndex("doc_type"));

            DocumentClass doc = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

            DocSettings.setDocRecID(context, recordId);
            DocSettings.setDocType(context, docType);
            DocSettings.setDocNumber(context, docNumber);
            DocSettings.setDocPriceCalcType(context, doc.getDhPriceCalcType());
            DocSettings.setDocXml(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

            int pCode = 0;
            // Stocktaking needs code 2 and goods receipt code 1; all other types use code 0.
            switch (Document.DgcsDocType.getDocType(docType)) {
                case docTypeStocktaking:
                    pCode = 2;
                    break;
                case docTypeGoodsReceipt:
                    pCode = 1;
                    break;
                default:
                    break;
            }
            if (Authorization.isPermissionGranted(context, pCode)) {
                SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {

                    @Override
                    public String inBackground(AlertDialog dialog) {

                        // Loads every item row of this document; this local cursor hides the outer
                        // one.
                        Cursor cursor = DocListFragment.this.context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                                null,
                                "item_doc_id=?",
                                new String[] {Long.toString(recordId)},
                                null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int i = -1;
                                // Items are stored at indexes 0 to n-1 and the count set to n; for
                                // example three rows leave i at 2 and store a count of 3. With no
                                // rows, the count stays 0 from resetSettings.
                                do {
                                    DocSettings.setItemXMLStored(DocListFragment.this.context, ++i,
                                            cursor.getString(cursor.getColumnIndex("item_XML")));
                                } while (cursor.moveToNext());

                                DocSettings.setItemCountStored(DocListFragment.this.context, i + 1);
                            }
                            cursor.close();
                        }

                        return null;
                    }
                    @Override
                    public void onPostExecute() {
                        startInsertActivity(false);
                    }
                    @Override
                    public void onMessage(@NonNull String message) {
                        Log.e(TAG, message);
                    }
                } ).execute();
            } else
                Authorization.noPermissionDialog(context, pCode);
        }
    }

    private void onClickVerify() {

        // Verification is allowed only with permission code 4.
        if (Authorization.isPermissionGranted(context, 4)) {
            Cursor cursor = getCursor();
            if (cursor != null) {
                DocumentClass doc = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

                DocSettings.setDocRecID(context, cursor.getLong(cursor.getColumnIndex("_id")));
                DocSettings.setDocType(context, cursor.getInt(cursor.getColumnIndex("doc_type")));
                DocSettings.setDocNumber(context, cursor.getInt(cursor.getColumnIndex("doc_number")));
                DocSettings.setDocPriceCalcType(context, doc.getDhPriceCalcType());
                DocSettings.setDocXml(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

                // Unlike edit, no items are loaded into DocSettings here, so the stored item count
                // stays 0 from resetSettings.
                startActivity(new Intent(context, DocVerificationActivity.class));
            }
        } else
            Authorization.noPermissionDialog(context, 4);
    }

    public void onClickPreview() {

        Cursor cursor = getCursor();
        if (cursor != null) {
            Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
            // The price type is not set here, so it keeps the "NE" value written by resetSettings.
            DocSettings.setDocRecID(context, cursor.getLong(cursor.getColumnIndex("_id")));
            DocSettings.setDocType(context, cursor.getInt(cursor.getColumnIndex("doc_type")));
            DocSettings.setDocNumber(context, cursor.getInt(cursor.getColumnIndex("doc_number")));
            DocSettings.setDocXml(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
            // The preview runs as a service started after DocSettings holds the selected row.
            context.startService(new Intent(context, DocPreviewIntentService.class));
        }
    }

    public void onClickDelete() {

        Cursor cursor = getCursor();
        if (cursor != null) {
            DocumentClass doc = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

            final String id = cursor.getString(cursor.getColumnIndex("_id"));
            // Number and type are stored so the confirm handler can tell whether this document
            // holds the latest number of its type.
            DocSettings.setDocRecID(context, cursor.getLong(cursor.getColumnIndex("_id")));
            DocSettings.setDocNumber(context, cursor.getInt(cursor.getColumnIndex("doc_number")));
            DocSettings.setDocType(context, cursor.getInt(cursor.getColumnIndex("doc_type")));

            new AlertDialog.Builder(context)
                    .setTitle(R.string.action_document_delete)
                    .setIcon(R.drawable.delete_black_24dp)
                    .setMessage(Document.getDocIdentifier(context, doc))
                    .setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Reads the type's next number when the user confirms, not when the
                            // dialog opens.
                            int docNextNumber = Document.getDocNextNo(context, Document.DgcsDocType.getDocType(DocSettings.getDocType(context)));

                            // The counter is stepped back only when this document holds the latest
                            // issued number; for example with next number 8, document 7 gives true
                            // and document 5 gives false.
                            deleteDocument(LibJava.asLong(id, -1), (DocSettings.getDocNumber(context) == docNextNumber - 1));
                        }
                    })
                    .setNegativeButton(R.string.cancel_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
         }
    }

    /**
     * Stocktaking documents open their own editor; the "insert" extra tells the editor which mode
     * it is in, and the request code routes its result.
     */
    private void startInsertActivity(boolean isInsert) {
        int requestCode;
        if (isInsert)
            requestCode = REQUEST_CODE_INSERT;
        else
            requestCode = REQUEST_CODE_EDIT;
        if (DocSettings.getDocType(context) == Document.DgcsDocType.docTypeStocktaking.getCode())
            startActivityForResult(new Intent(context, DocEditStocktakingActivity.class).putExtra("insert", isInsert), requestCode);
        else
            startActivityForResult(new Intent(context, DocEditActivity.class).putExtra("insert", isInsert), requestCode);
    }

    /**
     * Deletes the header row and all its items by the same id in the background, then reloads the
     * list. The type for the counter step is read from DocSettings, so callers must store it
     * first.
     */
    public void deleteDocument(final long recordId, final boolean decreaseDocNextNo) {

        SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
            @Override
            public String inBackground(AlertDialog dialog) {
                String[] args = new String[] {Long.toString(recordId)};

                DocListFragment.this.context.getContentResolver().delete(DatabaseContentProvider.TABLE_DOCUMENT_URI,
                        "_id=?", args);
                DocListFragment.this.context.getContentResolver().delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                        "item_doc_id=?", args);
                if (decreaseDocNextNo) {
                    Document.DgcsDocType docType = Document.DgcsDocType.getDocType(DocSettings.getDocType(context));
                    int docNextNo = Document.getDocNextNo(context, docType);
                    // The counter never goes below 1; for example a next number of 1 becomes 0 and
                    // is raised back to 1.
                    Document.setDocNextNo(context, Math.max(1, --docNextNo), docType);
                }
                return null;
            }
            @Override
            public void onPostExecute() {
                refreshCursor();
            }
            @Override
            public void onMessage(@NonNull String message) {
                Log.e(TAG, message);
            }
        }).execute();
    }

    /**
     * Rewrites the header row of the record id held in DocSettings, setting doc_modified to now,
     * which brings an already exported document back into the list's selection. When updateItems
     * is set, its items are deleted and rebuilt from the item XMLs stored in DocSettings.
     */
    private void updateDocument(final DocumentClass doc, final boolean updateItems) {

        SimpleAsyncTask.newInstance(getFragmentManager(), new OnSimpleTask() {
            @Override
            public String inBackground(AlertDialog dialog) {
                String recId = Long.toString(DocSettings.getDocRecID(context));
                String[] args = new String[]{recId};

                ContentValues values = new ContentValues();

                values.clear();
                values.put("doc_xml", doc.toXML(context, true, true));
                values.put("doc_id", doc.getDhDocumentIdent());
                values.put("doc_cust_id", doc.getCustomerId());
                values.put("doc_modified", LibJava.getTimeNowAsString());

                context.getContentResolver().update(DatabaseContentProvider.TABLE_DOCUMENT_URI, values,
                        "_id=?", args);

                if (updateItems) {
                    // update items

                    context.getContentResolver().delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                            "item_doc_id=?", args);

                    String itemXML;

                    // Items are read from stored indexes 0 to count-1, the same layout onClickEdit
                    // writes.
                    for (int i = 0; i < DocSettings.getItemCountStored(context); i++) {
                        itemXML = DocSettings.getItemXMLStored(context, i);
                        DocumentItemClass item = new DocumentItemClass(itemXML);

                        // The shared values object is cleared on each pass, so header keys and the
                        // previous item's values are not sent with this insert.
                        values.clear();
                        values.put("item_doc_id", recId);
                        // The store id comes from the item XML, -1 if it does not parse as a long.
                        values.put("item_store_id", LibJava.asLong(item.getItemId(), -1));
                        values.put("item_XML", itemXML);

                        context.getContentResolver().insert(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, values);
                    }
                }
                return null;
            }
            @Override
            public void onPostExecute() {
                refreshCursor();
            }
            @Override
            public void onMessage(@NonNull String message) {
                Log.e(TAG, message);
            }
        }).execute();
    }

    /**
     * A finished export reloads the list so the exported document drops out of the selection; a
     * cancelled one shows the message extra if present, else a default text. The context parameter
     * hides the field of the same name.
     */
    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null) {
                    if (action.equals(DataStreamingSettings.STREAMING_ACTION_DONE)) {
                        refreshCursor();
                        Toast.makeText(context, R.string.export_action_done_message, Toast.LENGTH_SHORT).show();
                    } else if (action.equals(DataStreamingSettings.STREAMING_ACTION_CANCELLED)) {
                        String message = intent.getStringExtra(DataStreamingSettings.STREAMING_MESSAGE);
                        if (message == null)
                            Toast.makeText(context, R.string.export_action_stop_message, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };

}
