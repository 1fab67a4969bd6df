package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

/**
 *   A view adapter that maps columns with values to TexBox elements in the layout.
 *   Some choices are made programmatically.
 */
public class DocItemsListCursorAdapter extends CommonCursorAdapter {

    public DocItemsListCursorAdapter(Context context) {
        super(context);
    }

    /**
     * Determines the object map in the provided view.
     * @param context - context
     * @param cursor - database information
     * @param parent - current view where you will use the map
     * @return ready to use View
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View statusLine = inflater.inflate(R.layout.document_item_list_layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.line1 = statusLine.findViewById(R.id.document_items_line_1);
        holder.line2 = statusLine.findViewById(R.id.document_items_line_2);
        holder.line3 = statusLine.findViewById(R.id.document_items_line_3);
        // This inner view, not the whole row, receives the shape that marks the current row.
        holder.lineId = statusLine.findViewById(R.id.document_items_line_id);

        statusLine.setTag(holder);

        return statusLine;
    }

    /**
     * Determines the values to be displayed in the TextBox fields.
     * @param view - parent View (one of rows on the list)
     * @param context - context
     * @param cursor - access to database info
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            ViewHolder holder = (ViewHolder)view.getTag();

            String itemDetails;
            String[] tableColumns = {"item_XML"};

            int index = cursor.getColumnIndex(tableColumns[0]);
            itemDetails = cursor.getString(index);
            // Each bind rebuilds the item from its XML column. The cursor must therefore contain
            // item_XML.
            DocumentItemClass dic = new DocumentItemClass(itemDetails);

            String itemName = dic.getItemName();
            holder.line1.setText(itemName);

            // All placeholders are %s with string arguments, so the locale does not change the
            // output.
            holder.line2.setText(String.format(Locale.getDefault(),  "%s: %s (%s)",
                    dic.getItemUnits().replace('.', ','),
                    LibJava.asNumber(dic.getItemTotalNetAmount()),
                    LibJava.asNumber(dic.getItemTotalGrossAmount())
            ));

            // A missing, unreadable, zero or negative discount leaves out the "-x%:" prefix.
            if (LibJava.asDouble(dic.getItemDiscount(), 0.) <= 0.) {
                holder.line3.setText(String.format(Locale.getDefault(), "%s (%s)",
                        LibJava.asNumber(dic.getItemDiscountedPriceNet()),
                        LibJava.asNumber(dic.getItemDiscountedPriceGross())
                ));
            }
            else {
                holder.line3.setText(String.format(Locale.getDefault()  ,"-%s%%: %s (%s)",
                        LibJava.asNumber(dic.getItemDiscount()),
                        LibJava.asNumber(dic.getItemDiscountedPriceNet()),
                        LibJava.asNumber(dic.getItemDiscountedPriceGross())
                ));
            }

            // Only the row at the adapter's current position is drawn as marked, and every other
            // recycled row is reset.
            if (cursor.getPosition() == this.getPosition()) {
                LibAndroid.setListItemShape(holder.lineId, true);
            }
            else {
                LibAndroid.setListItemShape(holder.lineId, false);
            }
        }
    }

    private class ViewHolder {
        TextView line1;
        TextView line2;
        TextView line3;
        View lineId;
    }
}
