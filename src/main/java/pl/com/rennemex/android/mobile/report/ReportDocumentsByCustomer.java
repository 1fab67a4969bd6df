/*
 * Lists stored documents grouped by customer in an expandable list and previews a document when
 * its row is tapped. Group rows come from raw SQL grouping passed through the content provider's
 * selection URI, and each expanded group queries the documents with that customer id. Both kinds
 * of row are filled by parsing the document XML in the bind methods. A tap writes the document XML
 * into DocSettings and starts the preview service.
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

public class ReportDocumentsByCustomer extends ExpandableListActivity {
    private Context context = null;
    private MyExpandableListAdapter listAdapter;

    /**
     * The whole SQL statement travels as the selection string to SELECTION_URI; grouping by
     * doc_cust_id yields one row per customer id, carrying the columns of some document of that
     * customer.
     */
    public Cursor selectGroups() {
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select * from documents group by doc_cust_id", null, null);
    }

    /**
     * Children are ordered by document type, then number, so documents of one kind stay together.
     */
    public Cursor selectChildren(long doc_cust_id) {
        return getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null,
                "doc_cust_id=?", new String[]{Long.toString(doc_cust_id)},
                "doc_type,doc_number");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.report_documents_master_layout);

        TextView textView = (TextView) findViewById(R.id.action_bar_title_id);
        textView.setText(getString(R.string.report_customer_title));

        // The group query and adapter are made in a posted task that runs after onCreate returns;
        // until then listAdapter is null, which onChildClick and onDestroy test.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // These mappings are passed on to SimpleCursorTreeAdapter, but the overridden bind
                // methods set both group lines and the child line themselves.
                listAdapter = new MyExpandableListAdapter(context,
                        selectGroups(), // Cursor
                        R.layout.report_master_2_rows, // Layout for the group
                        new String[]{"doc_cust_id", null},    // Column headers to be pulled from the
                        // specfied fields for the group or child
                        new int[]{R.id.report_documents_line_1_2, R.id.report_documents_line_2_2},
                        R.layout.report_documents_details_1_row_layout,
                        new String[]{"doc_id"},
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
        // changeCursor(null) closes the group cursor held by the adapter, once it is built.
        if (listAdapter != null)
            listAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

        // A tap before the posted task has built the adapter is consumed and ignored.
        if (listAdapter == null) {
            return true;
        }

        Cursor cursor = listAdapter.getChild(groupPosition, childPosition);
        if (cursor == null) {
            return super.onChildClick(parent, v, groupPosition, childPosition, id);
        }

        Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
        // The service intent carries no extras, so the child row's XML must be stored in
        // DocSettings before startService is called.
        DocSettings.setDocXml(context,
                cursor.getString(cursor.getColumnIndex("doc_xml")));
        context.startService(new Intent(context, DocPreviewIntentService.class));

        return true;
    }

    private class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
        private MyExpandableListAdapter(Context context, Cursor cursor, int groupLayout,
                                        String[] groupFrom, int[] groupTo, int childLayout, String[] childFrom,
                                        int[] childTo) {
            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        /**
         * Called by the adapter for each expanded group; the adapter manages the returned cursor.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Given the group, we return a cursor for all the children within
            // that group
            if (groupCursor == null) {
                return null;
            }

            return selectChildren(groupCursor.getLong(groupCursor.getColumnIndex("doc_cust_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor, boolean isExpanded) {

            // Customer name and VAT number come from the XML of the single document stored on the
            // group row, not from a customer table.
            DocumentClass doc = new DocumentClass(context,
                    cursor.getString(cursor.getColumnIndex("doc_xml")));

            // An empty id or "-1" marks documents without a customer; that group gets a fixed
            // label and its second line is cleared so a recycled row keeps no VAT number from
            // another customer.
            if (!doc.getCustomerId().isEmpty() && !doc.getCustomerId().equals("-1")) {
                ((TextView) view.findViewById(R.id.report_documents_line_1_2))
                        .setText(doc.getCustomerName());
                ((TextView) view.findViewById(R.id.report_documents_line_2_2))
                        .setText(doc.getCustomerVATno());
            } else {
                ((TextView) view.findViewById(R.id.report_documents_line_1_2))
                        .setText(getString(R.string.documents_without_customer));
                ((TextView) view.findViewById(R.id.report_documents_line_2_2))
                        .setText(null);
            }
        }

        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            // Each child row shows the identifier that Document builds from the parsed document.
            DocumentClass doc = new DocumentClass(context,
                    cursor.getString(cursor.getColumnIndex("doc_xml")));

            ((TextView) view.findViewById(R.id.report_document_id))
                    .setText(Document.getDocIdentifier(context, doc));
        }
    }
}
