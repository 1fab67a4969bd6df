/*
 * Shows a sales report grouped by item_store_id for items of documents whose doc_exported lies
 * between two bounds taken from the starting intent. Each group row shows a name from one of its
 * items plus net, VAT and gross sums that bindGroupView recomputes with its own query on every
 * bind; its children are the documents containing that item, labelled with the document
 * identifier. A background task sums every matching item for the header totals, and the expandable
 * list adapter is built in a runnable posted from onCreate. Tapping a child loads that document's
 * XML, stores it through DocSettings and starts the preview service.
 */
package pl.com.rennemex.android.mobile.report;

import android.app.ExpandableListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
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
import pl.com.rennemex.java.LibJava;

public class ReportSalesByProduct extends ExpandableListActivity {

    private Context context = null;
    /**
     * Static so the static nested task can bind them in its query; each onCreate overwrites them.
     */
    private static String date_from;
    private static String date_to;
    private MyExpandableListAdapter mAdapter;
    // totals
    private TextView totalNet = null;
    private TextView totalVat = null;
    private TextView totalGross = null;

    /** selects all groups*/
    public Cursor selectGroups() {
        // Grouping with select * yields one row per distinct item_store_id, whose other columns
        // come from one of that group's items; bindGroupView reads the shown name from that row.
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select * from items where item_doc_id in (" +
                        "select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?)) " +
                        "group by item_store_id",
                new String[] {date_from, date_to}, null);
    }

    /** selects children for a given group, all the documents of a given group
     * @param item_store_id of the group documents should be selected
     */
    public Cursor selectChildren(final long item_store_id) {
        // Grouping by item_doc_id gives one child per document, however many items of this group
        // it holds.
        return getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                "select * from items where (item_store_id=?) and (item_doc_id in (" +
                        "select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))) " +
                        "group by item_doc_id",
                new String[] { Long.toString(item_store_id), date_from, date_to }, null);
    }

    /** retrieves the document
     * @param _id document id
     * @return document structure
     */
    private DocumentClass getDocument(final long _id) {

        // Stays empty when no row matches, so the method then returns null rather than a parsed
        // document.
        String document_xml = "";
        final Cursor cursor = getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_URI, null, "_id=?",
                new String[] { Long.toString(_id) }, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                document_xml = cursor.getString(cursor.getColumnIndex("doc_xml"));
            cursor.close();
        }

        return document_xml.isEmpty() ? null : new DocumentClass(context, document_xml);
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        final Intent intent_receive = getIntent();
        date_from = intent_receive.getStringExtra("date_from");
        date_to = intent_receive.getStringExtra("date_to");

        setContentView(R.layout.report_sales_master_layout);

        // date_to must be non-null and at least ten characters long, or substring throws.
        final String action_bar_title = getString(R.string.report_store_sale_title) + String.format(" %s : %s", date_from, date_to.substring(0,10));
        final TextView actionTitleView = findViewById(R.id.action_bar_title_id);
        actionTitleView.setText(action_bar_title);

        totalNet = findViewById(R.id.item_net_total_id);
        totalNet.setText(LibJava.asNumber(0.0));
        totalVat = findViewById(R.id.item_vat_total_id);
        totalVat.setText(LibJava.asNumber(0.0));
        totalGross = findViewById(R.id.item_gross_total_id);
        totalGross.setText(LibJava.asNumber(0.0));

        // The header views show zero until this callback fills them on the main thread.
        SetTotalsAsyncTask.newInstance(new OnSetTotalsInterface() {
            @Override
            public void onCompleted(double net, double gross, double vat) {
                totalNet.setText(LibJava.asNumber(net));
                totalVat.setText(LibJava.asNumber(vat));
                totalGross.setText(LibJava.asNumber(gross));
            }
        }).execute(this);

        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Group views are filled entirely by the overridden bindGroupView, which does not
                // call super, so the group mapping is not read; the child mapping of item_doc_id
                // to text1 only serves the fallback in bindChildView.
                mAdapter = new MyExpandableListAdapter(
                        context,
                        selectGroups(),
                        R.layout.report_sales_layout,
                        new String[] {"item_store_id", null, null, null },
                        new int[] {R.id.item_net_id, R.id.item_vat_id, R.id.item_gross_id, R.id.item_name_id },
                        android.R.layout.simple_expandable_list_item_1,
                        new String[] {"item_doc_id"},
                        new int[] {android.R.id.text1}
                );
                setListAdapter(mAdapter);
            }
        });
    }

    @Override public boolean onOptionsItemSelected(@NonNull MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override protected void onDestroy() {

        // changeCursor closes the cursor it replaces, which releases the group cursor (once built).
        if (mAdapter != null) mAdapter.changeCursor(null);

        super.onDestroy();
    }

    @Override public boolean onChildClick(ExpandableListView exp_list_view,
                                          View view, int group_position, int child_position, long l) {

        // Until the posted runnable has built the adapter, child clicks are consumed and ignored.
        if (mAdapter == null) return true;

        // The returned cursor is positioned on the tapped child, a row of the selectChildren
        // query.
        final Cursor child = mAdapter.getChild(group_position, child_position);
        if (child == null) return super.onChildClick(exp_list_view, view, group_position, child_position, l);

        final DocumentClass selected = getDocument(child.getLong(child.getColumnIndex("item_doc_id")));

        // When the document row is missing or its XML is empty nothing is previewed, but the click
        // is still consumed.
        if (selected != null) {

            Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
            // The XML is stored through DocSettings before the service is started with an intent
            // that carries no extras.
            DocSettings.setDocXml(context, selected.toXML(context,true, true));
            context.startService(new Intent(context, DocPreviewIntentService.class));
        }

        return true;
    }

    public class MyExpandableListAdapter extends SimpleCursorTreeAdapter {

        public MyExpandableListAdapter(Context context,
                                       Cursor cursor,
                                       int groupLayout,
                                       String[] groupFrom,
                                       int[] groupTo,
                                       int childLayout,
                                       String[] childFrom,
                                       int[] childTo) {

            super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
        }

        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Given the group, we return a cursor for all the children within that group

            if (groupCursor == null) return null;

            // Each expansion of a group runs a new children query keyed by that group's
            // item_store_id.
            return selectChildren(groupCursor.getLong(groupCursor.getColumnIndex("item_store_id")));
        }

        @Override
        protected void bindGroupView(@NonNull View view, Context context, @NonNull Cursor cursor,
                                     boolean isExpanded) {

            // The name comes from whichever item row the grouped query returned for this store id.
            final String item_name_txt = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML"))).getItemName();

            // Runs on the main thread for each bind; unlike the group query this one is not
            // grouped, so every matching item of this store id is summed. Items with net 10 and 20
            // in two documents give a net of 30 here and two children.
            final Cursor cursor_sum_net = getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                    "select * from items where (item_store_id=?) and item_doc_id in (" +
                            "select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))",
                    new String[] { cursor.getString(cursor.getColumnIndex("item_store_id")), date_from, date_to }, null);
            double net = 0;
            double vat = 0;
            double gross = 0;
            if (cursor_sum_net != null) {
                // For an empty result moveToFirst fails and isAfterLast is true, so the sums stay
                // at zero.
                cursor_sum_net.moveToFirst();
                while (!cursor_sum_net.isAfterLast()) {
                    final DocumentItemClass dic = new DocumentItemClass(cursor_sum_net.getString(cursor_sum_net.getColumnIndex("item_XML")));
                    net += dic.getItemTotalNetAmount();
                    vat += dic.getItemVAT();
                    gross += dic.getItemTotalGrossAmount();
                    cursor_sum_net.moveToNext();
                }
                cursor_sum_net.close();
            }

            TextView textView;
            textView = (TextView) view.findViewById(R.id.item_net_id);
            textView.setText(LibJava.asNumber(net));
            textView = (TextView) view.findViewById(R.id.item_vat_id);
            textView.setText(LibJava.asNumber(vat));
            textView = (TextView) view.findViewById(R.id.item_gross_id);
            textView.setText(LibJava.asNumber(gross));
            textView = (TextView) view.findViewById(R.id.item_name_id);
            textView.setText(item_name_txt);
        }

        @Override
        protected void bindChildView(@NonNull View view, Context context, @NonNull Cursor cursor,
                                     boolean isLastChild) {

            // When the document cannot be loaded, the default binding shows the raw item_doc_id in
            // text1 instead of the identifier.
            final DocumentClass dc = getDocument(cursor.getLong(cursor.getColumnIndex("item_doc_id")));
            if (dc != null) {
                final TextView textView = view.findViewById(android.R.id.text1);
                textView.setText(Document.getDocIdentifier(context, dc));
            } else {
                super.bindChildView(view, context, cursor, isLastChild);
            }
        }
    }

    private static class SetTotalsAsyncTask extends AsyncTask<Context, Void, Void> {

        double net;
        double vat;
        double gross;

        private OnSetTotalsInterface hook = null;
        public static SetTotalsAsyncTask newInstance(OnSetTotalsInterface hook) {
            final SetTotalsAsyncTask ret = new SetTotalsAsyncTask();
            ret.hook = hook;

            return ret;
        }

        @Override
        protected Void doInBackground(Context... args) {

            final Context context = args[0];

            // With a null context the fields keep their default zeros and the callback still runs
            // with them.
            if (context != null) {
                this.net = 0;
                this.vat = 0;
                this.gross = 0;

                // Same item selection as the group queries but without grouping or a store filter,
                // so it covers all items in the range.
                final Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                        "select * from items where item_doc_id in (" +
                                "select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))",
                        new String[] {date_from, date_to}, null);
                if (cursor != null) {
                    // The do-while only starts when a first row exists, so an empty cursor adds
                    // nothing.
                    if (cursor.moveToFirst()) {
                        do {
                            final DocumentItemClass dic = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));
                            this.net += dic.getItemTotalNetAmount();
                            this.vat += dic.getItemVAT();
                            this.gross += dic.getItemTotalGrossAmount();
                        } while (cursor.moveToNext());
                    }
                    cursor.close();
                }
            }
            return null;
        }
        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Passes net, gross, vat in that order, matching the interface below rather than the
            // order of the views.
            if (hook != null) hook.onCompleted(net, gross, vat);
        }
    }
    private interface OnSetTotalsInterface {
        void onCompleted(double net, double gross, double vat);
    }
}
