/*
 * Lists documents grouped by the product they contain and previews a document when its row is
 * tapped. Groups are item rows grouped by item_store_id, and each expanded group lists that
 * product's items grouped by item_doc_id, one row per document. Child rows and taps load the
 * document by id through getDocument, which reads its XML from the documents table. A tap rebuilds
 * XML from the loaded document, stores it in DocSettings and starts the preview service.
 */
package pl.com.rennemex.android.mobile.report;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocPreviewIntentService;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;

public class ReportDocumentsByProduct extends ExpandableListActivity {
    private Context context = null;
    private MyExpandableListAdapter listAdapter;

    /**
     * One row per item_store_id, so a product found in several documents appears once; the row's
     * item_XML gives the group title.
     */
    public Cursor selectGroups() {
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select * from items group by item_store_id", null, null);
    }

    /**
     * The store id fills the ? of the raw SQL; grouping by item_doc_id keeps a document with
     * several lines of the same product to one child row.
     */
    public Cursor selectChildren(long item_store_id) {
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select * from items where item_store_id=? group by item_doc_id",
                new String[]{Long.toString(item_store_id)}, null);
    }

    /**
     * Returns null both when no document has that _id and when its doc_xml is empty, since docXML
     * stays empty in either case; the cursor is closed before the XML is parsed.
     */
    private DocumentClass getDocument(long docId) {
        Cursor document = getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "_id=?",
                new String[]{Long.toString(docId)}, null);

        String docXML = "";
        if (document != null) {
            if (document.moveToFirst()) {
                docXML = document.getString(document.getColumnIndex("doc_xml"));
            }
            document.close();
        }

        return docXML.isEmpty() ? null : new DocumentClass(context, docXML);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.report_documents_master_layout);

        final TextView textView = (TextView) findViewById(R.id.action_bar_title_id);
        textView.setText(getString(R.string.report_store_title));

        // The adapter exists only after this posted task runs, after onCreate returns, so the
        // methods reading listAdapter check it for null.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listAdapter = new MyExpandableListAdapter(context,
                        selectGroups(), // Cursor
                        R.layout.report_documents_master_1_row_layout, // Layout for the group
                        new String[]{"item_store_id"},    // Column headers to be pulled from the
                        // specfied fields for the group or child
                        new int[]{R.id.report_documents_line_1_1},
                        R.layout.report_documents_details_1_row_layout,
                        new String[]{"item_doc_id"},
                        new int[]{android.R.id.text1});
                setListAdapter(listAdapter);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the group cursor the adapter holds, once the adapter exists.
        if (listAdapter != null)
            listAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        if (listAdapter == null)
            return true;
        Cursor cursor = listAdapter.getChild(groupPosition, childPosition);
        if (cursor == null) {
            return super.onChildClick(parent, v, groupPosition, childPosition, id);
        }

        // The child row carries only item columns, so the document is loaded by item_doc_id; a
        // missing or empty document gives no preview, yet the tap is still consumed.
        DocumentClass doc = getDocument(cursor.getLong(cursor.getColumnIndex("item_doc_id")));
        if (doc != null) {
            Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
            // The XML is rebuilt from the parsed document with toXML rather than taken from the
            // table, and it must be in DocSettings before the service starts, since the intent has
            // no extras.
            DocSettings.setDocXml(context, doc.toXML(context, true, true));
            context.startService(new Intent(context, DocPreviewIntentService.class));
        }

        return true;
    }

    private class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
        private MyExpandableListAdapter(Context context, Cursor cursor, int groupLayout,
                                        String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom,
                                        int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            if (groupCursor == null)
                return null;
            // Each expansion runs a new query for that product's documents.
            return selectChildren(groupCursor.getLong(groupCursor.getColumnIndex("item_store_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isExpanded) {
            // Group title is the item name parsed from the item_XML of the grouped row.
            DocumentItemClass dItem = new DocumentItemClass(
                    cursor.getString(cursor.getColumnIndex("item_XML")));

            ((TextView) view.findViewById(R.id.report_documents_line_1_1))
                    .setText(dItem.getItemName());
        }

        @Override
        protected void bindChildView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isLastChild) {
            // Each bound child runs one document query and one XML parse; when the document cannot
            // be loaded, the default binding of item_doc_id to android.R.id.text1 from onCreate is
            // used instead.
            DocumentClass doc = getDocument(cursor.getLong(cursor.getColumnIndex("item_doc_id")));
            if (doc != null) {
                ((TextView) view.findViewById(R.id.report_document_id))
                        .setText(Document.getDocIdentifier(context, doc));
            } else
                super.bindChildView(view, context, cursor, isLastChild);
        }
    }
}
