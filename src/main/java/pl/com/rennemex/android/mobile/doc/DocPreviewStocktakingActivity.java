/*
 * Shows a per-product summary of the current document's items. When the screen opens, the list
 * adapter reads every item row of the document through the content provider. It groups the rows by
 * item code, adding up their units and counting how many rows fell into each group. Each list row
 * shows the code, the row count, the summed units and the item name. The view switcher shows its
 * empty-state child when no group was found. Both Back and the Up button return to the parent
 * screen.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import java.util.HashMap;
import java.util.Map;

import pl.com.rennemex.android.mobile.DocumentModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

public class DocPreviewStocktakingActivity extends AppCompatActivity {
    private final static String TAG = "DocPreviewStocktakingActivity";

    /**
     * Intent extra key holding the document title that is prefixed to the screen heading.
     */
    public static final String DOC_TITLE = TAG + ".DOC_TITLE";

    /**
     * Read by the adapter's getView when it inflates rows, so it must be set before the list
     * starts drawing.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            setTitle(R.string.document_dictionary);
            setContentView(R.layout.document_stat_layout);

            // Set before the adapter is built, because getView resolves context to this activity
            // field rather than to the adapter's constructor argument.
            context = this;

            // The heading reads "<title> - <statistics label>". A missing extra is concatenated as
            // the text null.
            String title = getIntent().getStringExtra(DOC_TITLE) + " - " + getText(R.string.action_document_statistics);
            ((TextView) findViewById(R.id.action_bar_title_id)).setText(title);

            final StoreArrayAdapter arrayAdapter = new StoreArrayAdapter(context);

            ((ViewSwitcher) findViewById(R.id.document_stat_switcher_id)).setDisplayedChild((arrayAdapter.isEmpty() ? 1 : 0));
            ((ListView) findViewById(R.id.document_stat_list_id)).setAdapter(arrayAdapter);

        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Navigates up to the parent activity, then runs the default back handling.
        NavUtils.navigateUpFromSameTask(this);
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return (super.onOptionsItemSelected(item));
    }

    /**
     * Loads and groups all its data once, in the constructor; nothing reloads it afterwards.
     */
    private class StoreArrayAdapter extends ArrayAdapter<StoreItemEntry> {
        public StoreArrayAdapter(final @NonNull Context context) {
            super(context, 0);

            // Keyed by item code, so rows sharing a code merge into one entry. Being a HashMap,
            // the order of the list rows is not fixed.
            final Map<String, StoreItemEntry> statMap = new HashMap<>();

            // The document is the one whose XML the preview was handed (the archive and the
            // reports set no record id); its XML holds its record id, -1 when there is none.
            final String[] doc_rec_id = {new DocumentModel(DocSettings.getDocXml(context)).getDhRecordID()};
            final Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?", doc_rec_id, null);

            if ((cursor != null)) {
                if (cursor.moveToFirst()) {
                    do {
                        // Each row's item is rebuilt from the XML stored in its item_XML column;
                        // units and code are read from that object rather than from separate
                        // columns.
                        final DocumentItemClass item = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));
                        final double quantity = LibJava.asDouble(item.getItemUnits(), 0);
                        final String barCode = item.getItemCode();

                        // Example: three rows with codes A, A, B and units 2, 3.5, 1 give A with 2
                        // records and 5.5 units, and B with 1 record and 1.0 unit.
                        StoreItemEntry entry = statMap.get(barCode);
                        if (entry == null) {
                            statMap.put(barCode, new StoreItemEntry(item.getItemName(), barCode, quantity));
                        } else {
                            entry.add(quantity);
                        }
                    } while (cursor.moveToNext());
                }
                // Closed only after all rows are read; a null cursor simply leaves the map empty.
                cursor.close();
            }

            this.clear();
            // Each map value becomes one list row.
            this.addAll(statMap.values());
        }

        /**
         * Caches the four text views of a row so a recycled row view skips the findViewById
         * lookups.
         */
        class ViewHolder {
            TextView barCode;
            TextView name;
            TextView quantity;
            TextView volume;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates only when the list offers no recycled view; a recycled view carries its
            // holder in its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.document_stat_item, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.barCode = convertView.findViewById(R.id.document_stat_barCode_id);
                viewHolder.volume = convertView.findViewById(R.id.document_stat_volumn_id);
                viewHolder.quantity = convertView.findViewById(R.id.document_stat_quantity_id);
                viewHolder.name = convertView.findViewById(R.id.document_stat_itemName_id);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            StoreItemEntry item = this.getItem(position);
            if (item != null) {
                viewHolder.barCode.setText(item.getBarCode());
                // The volume field shows how many document rows were merged, not an amount of
                // goods.
                viewHolder.volume.setText(item.getRecords());
                viewHolder.quantity.setText(item.getQuantity());
                viewHolder.name.setText(item.getName());
            }

            return convertView;
        }
    }

    /**
     * One grouped row: the name comes from the first item seen with this code, and later rows only
     * add to records and quantity.
     */
    private static class StoreItemEntry {
        private final String name;
        private final String barCode;
        private int records;
        private double quantity;

        public StoreItemEntry(String name, String barCode, double quantity) {
            this.name = name;
            this.barCode = barCode;
            // Starts at 1 because an entry is created for its first matching row.
            this.records = 1;
            this.quantity = quantity;
        }

        public void add(double val) {
            this.records++;
            this.quantity += val;
        }

        public String getName() {
            return name;
        }

        public String getBarCode() {
            return barCode;
        }

        /**
         * Returned as text so that setText treats it as a string, not as a resource id.
         */
        public String getRecords() {
            return Integer.toString(records);
        }

        public String getQuantity() {
            // Uses Java's default double text, e.g. 5.5 becomes "5.5", 3 becomes "3.0" and 1e7
            // becomes "1.0E7".
            return Double.toString(quantity);
        }
    }
}
