package pl.com.rennemex.android.mobile.store;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.java.LibJava;

/**
 * Cursor adapter that turns rows with prod_name and prod_xml columns into three-line list items.
 * newView inflates a row and stores a ViewHolder in its tag; bindView reads that tag, parses the
 * row's XML into a ProductModel, fills the lines, sets the shape of the id view and attaches an
 * image click that opens a configured store web address. The selected row comes from getPosition,
 * inherited from CommonCursorAdapter.
 */
public class StoreListCursorAdapter extends CommonCursorAdapter {
    public StoreListCursorAdapter(Context context) {
        super(context);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Look up the child views once here rather than in every bindView() call.
        final View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.store_list_item_layout, parent, false);

        // Cache the views for this list item in an object, so they can be re-used.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.itemImageView = view.findViewById(R.id.store_list_item_preview);
        viewHolder.line1 = view.findViewById(R.id.store_list_line_1);
        viewHolder.line2 = view.findViewById(R.id.store_list_line_2);
        viewHolder.line3 = view.findViewById(R.id.store_list_line_3);
        viewHolder.lineId = view.findViewById(R.id.store_list_line_id);

        // bindView casts this tag back to ViewHolder, so every row view it receives must have come
        // from newView.
        view.setTag(viewHolder);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Bind the cursor row to the views cached in the ViewHolder.

        ProductModel productModel = new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml")));

        final ViewHolder viewHolder = (ViewHolder) view.getTag();
        // The name comes straight from its column, not from the parsed model.
        viewHolder.line1.setText(cursor.getString(cursor.getColumnIndex("prod_name")));

        viewHolder.line2.setText(productModel.getBarCodes());

        String units = "";
        boolean hasAssetAccounting = false;
        // Only products (service flag "0") get a units prefix; for services, units stays empty and
        // hasAssetAccounting stays false.
        if (productModel.getService().equals("0")) {    // Product
            units = productModel.getNumberOfUnits();
            // A non-zero parsed count sets the flag, and text that does not parse counts as 0. For
            // example, "3" gives 3.0 and true, while "" gives false and the no_units label.
            hasAssetAccounting = LibJava.asDouble(units, 0) != 0;
            if (units.isEmpty()) {
                units = context.getString(R.string.no_units);
            }
            units = units + ": ";
        }
        // A product with units "5" yields "5: <net> (<vat name>) <gross>", and a service yields
        // only "<net> (<vat name>) <gross>".
        viewHolder.line3.setText(String.format("%s%s (%s) %s", units,
                LibJava.asNumber(productModel.getNetPrice()),
                productModel.getVatName(),
                LibJava.asNumber(productModel.getGrossPrice())));

        // The second argument marks the row at the adapter's selected position; the third is 1
        // when the product's unit count is non-zero.
        LibAndroid.setListItemShape(viewHolder.lineId,
                cursor.getPosition() == getPosition(), hasAssetAccounting ? 1 : 0);

        viewHolder.itemImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is read from storage under main_store_web_key at click time, so a
                // changed setting applies without rebinding.
                String storeUrl = Android.storage(context).getString(context.getString(R.string.main_store_web_key), null);
                if (storeUrl != null && !storeUrl.isEmpty()) {
                    Uri webpage = Uri.parse(storeUrl);
                    // Recheck if has schema:
                    if (webpage.getScheme() == null) {
                        webpage = Uri.parse("http://" + storeUrl);
                    }

                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    context.startActivity(webIntent);
                }
            }
        });
    }

    /**
     * Views found once per inflated row and reused on every bindView of that row.
     */
    private class ViewHolder {
        ImageView itemImageView;
        TextView line1;
        TextView line2;
        TextView line3;
        View lineId;
    }
}
