/*
 * Shows net, VAT and gross sales totals for the items of documents whose doc_exported value lies
 * between two bounds passed in the starting intent, with one list row of the same three sums per
 * tax name. onCreate stores the bounds, shows zeros and starts a background task that reads each
 * matching item's XML through the content provider and adds up its amounts. The task's callback
 * copies the per-tax map into the parallel arrays total_str and total_val and fills the three
 * total views. onResume separately posts creation of the list adapter, which reads those arrays,
 * so the list ends up filled whichever of the two finishes first.
 */
package pl.com.rennemex.android.mobile.report;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.HashMap;
import java.util.Map;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

public class ReportSaleTotals extends AppCompatActivity {

    /**
     * Static so the static nested task can bind them in its query; each onCreate overwrites them.
     */
    private static String date_from;
    private static String date_to;
    Context context;
    private TextView totalNet = null;
    private TextView totalVat = null;
    private TextView totalGross = null;
    MySimpleArrayAdapter listAdapter = null;
    /**
     * Row i of the list shows total_str[i] as the tax name and total_val[i] as {net, VAT, gross};
     * both stay null until the task's callback runs.
     */
    double [][] total_val = null;
    String [] total_str = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        final Intent intent_receive = getIntent();
        date_from = intent_receive.getStringExtra("date_from");
        date_to = intent_receive.getStringExtra("date_to");

        setContentView(R.layout.report_sales_totals_master);

        // date_to must be non-null and at least ten characters long, or substring throws; only its
        // first ten characters appear in the title, while date_from is shown whole.
        final String action_bar_title = getString(R.string.report_total_sale_title) + String.format(" %s : %s", date_from, date_to.substring(0,10));
        final TextView actionTitleView = findViewById(R.id.action_bar_title_id);
        actionTitleView.setText(action_bar_title);

        totalNet = findViewById(R.id.net_total_id);
        // Zero is shown until the background sums arrive.
        totalNet.setText(LibJava.asNumber(0.0));
        totalVat = findViewById(R.id.vat_total_id);
        totalVat.setText(LibJava.asNumber(0.0));
        totalGross = findViewById(R.id.gross_total_id);
        totalGross.setText(LibJava.asNumber(0.0));

        SetTotalsAsyncTask.newInstance(new OnSetTotalsInterface() {
            @Override
            public void onCompleted(Map<String, double []> totals, double net, double gross, double vat) {
                // The arrays are sized from the map, and HashMap iteration order is unspecified,
                // so the rows come in no fixed order.
                total_val = new double[totals.size()][];
                total_str = new String[totals.size()];
                int j = 0;
                for (Map.Entry<String, double[]> v: totals.entrySet()) {
                    total_str[j] = v.getKey();
                    total_val[j] = v.getValue();
                    j++;
                }

                totalNet.setText(LibJava.asNumber(net));
                totalVat.setText(LibJava.asNumber(vat));
                totalGross.setText(LibJava.asNumber(gross));

                // The adapter is created in a runnable posted from onResume and may not exist yet;
                // when it is created later it reads the arrays already filled here.
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

            }
        }).execute(this);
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

    @Override protected void onResume() {
        super.onResume();

        // Keeps a return to this activity from building a second adapter.
        if (listAdapter != null) {
            return;
        }

        // Posting defers the list setup to a later pass of the main thread's message queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                listAdapter = new MySimpleArrayAdapter(context, R.layout.report_sales_totals_layout);
                ListView listView;
                listView = findViewById(R.id.report_sale_totals_list_id);
                listView.setAdapter(listAdapter);
            }
        });
    }

    @Override public boolean onCreateOptionsMenu(@NonNull Menu menu) {
        // No items are added; returning true only allows the menu to be shown.
        return true;
    }

    private static class SetTotalsAsyncTask extends AsyncTask<Context, Void, Void> {

        double net;
        double vat;
        double gross;
        final Map<String, double []> totals = new HashMap<>();

        OnSetTotalsInterface totalsInterface = null;

        public static SetTotalsAsyncTask newInstance(OnSetTotalsInterface hook) {
            final SetTotalsAsyncTask ret = new SetTotalsAsyncTask();
            ret.totalsInterface = hook;
            return ret;
        }

        @Override
        protected Void doInBackground(Context... args) {

            // Sums start at zero; when the context is null they stay zero and the callback still
            // gets an empty map.
            this.net = 0;
            this.vat = 0;
            this.gross = 0;

            final Context context = args[0];

            if (context != null) {
                // The whole statement is passed as the selection, with date_from and date_to bound
                // to the two placeholders, so the range is inclusive at both ends and documents
                // with a null doc_exported are left out.
                final Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.SELECTION_URI, null,
                        "select * from items where item_doc_id in (" +
                                "select _id from documents where (doc_exported is not null) and (? <= doc_exported) and (doc_exported <= ?))",
                        new String[] {date_from, date_to}, null);
                if (cursor != null) {
                    // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop
                    // body never runs.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        final DocumentItemClass dic = new DocumentItemClass(cursor.getString(
                                cursor.getColumnIndex("item_XML")));
                        net += dic.getItemTotalNetAmount();
                        vat += dic.getItemVAT();
                        gross += dic.getItemTotalGrossAmount();

                        final String vatName = dic.getItemTaxName();
                        // The first item of a tax name stores a new array of its three amounts;
                        // later items add into that same array in place, since the map holds its
                        // reference. Two items with net 10 and 5 under one tax name give vals[0] =
                        // 15.
                        if (totals.get(vatName) == null) {
                            totals.put(vatName, new double[] {dic.getItemTotalNetAmount(), dic.getItemVAT(), dic.getItemTotalGrossAmount()});
                        }
                        else {
                            final double [] vals = totals.get(vatName);
                            if (vals != null) {
                                vals[0] += dic.getItemTotalNetAmount();
                                vals[1] += dic.getItemVAT();
                                vals[2] += dic.getItemTotalGrossAmount();
                            }
                        }

                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
            return null;
        }
        @Override protected void onPostExecute(Void v) {
            super.onPostExecute(v);

            // Runs on the main thread, so the callback may update views; the arguments go in the
            // order net, gross, vat.
            if (totalsInterface != null) totalsInterface.onCompleted(totals, net, gross, vat);
        }
    }
    private interface OnSetTotalsInterface {
        /**
         * The scalar order here is net, gross, vat, while each map array holds net, VAT, gross.
         */
        void onCompleted(Map<String, double []> totals, double net, double gross, double vat);
    }

    private class MySimpleArrayAdapter extends ArrayAdapter<String> {

        public MySimpleArrayAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            // Nothing is ever added through ArrayAdapter, so before the arrays exist
            // super.getCount gives zero rows.
            return ((total_str == null) ? super.getCount() : total_str.length);
        }

        @NonNull
        @Override public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // A recycled row is reused, and a new one is inflated only when none is passed in.
            View rowView = convertView;

            LayoutInflater inflater = getLayoutInflater();
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.report_sales_totals_layout, parent, false);
            }

            // Outside the arrays' range, or before they exist, the row is returned with whatever
            // text it already holds.
            if ((total_str != null) && (-1 < position) && (position < total_str.length)) {
                TextView textView;
                textView = rowView.findViewById(R.id.item_net_total_id);
                textView.setText(LibJava.asNumber(total_val[position][0]));
                textView = rowView.findViewById(R.id.item_vat_total_id);
                textView.setText(LibJava.asNumber(total_val[position][1]));
                textView = rowView.findViewById(R.id.item_gross_total_id);
                textView.setText(LibJava.asNumber(total_val[position][2]));
                textView = rowView.findViewById(R.id.item_vat_name_total_id);
                textView.setText(total_str[position]);
            }

            return rowView;
        }
    }
}
