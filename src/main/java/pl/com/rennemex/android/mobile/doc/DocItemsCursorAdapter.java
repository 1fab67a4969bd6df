package pl.com.rennemex.android.mobile.doc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

/**
 *   A view adapter that maps columns with values to TexBox elements in the layout.
 *   Some choices are made programmatically.
 */
public class DocItemsCursorAdapter extends CommonCursorAdapter {

    /**
     * docTypeNull is the default, which selects the general layout rather than the stocktaking
     * one.
     */
    private Document.DgcsDocType dgcsDocType = Document.DgcsDocType.docTypeNull;   // depending on the type of document, some details may change

    public DocItemsCursorAdapter(Context context) {
        super(context);
    }

    /**
     * Determines which details are to be displayed.
     * @param pdgcsDocType - document type (sales, order, delivery report, warehouse, etc.)
     */
    public void setDgcsDocType(Document.DgcsDocType pdgcsDocType) {
        // Only rows bound after this call use the new type.
        dgcsDocType = pdgcsDocType;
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
        View statusLine = inflater.inflate(R.layout.docitem_preview_layout, parent, false);

        ViewHolder holder = new ViewHolder();
        holder.line1 = statusLine.findViewById(R.id.document_items_line_1);
        holder.line2 = statusLine.findViewById(R.id.document_items_line_2);
        holder.line3 = statusLine.findViewById(R.id.document_items_line_3);

        // The holder is kept in the tag so that bindView can skip findViewById on recycled rows.
        statusLine.setTag(holder);

        return statusLine;
    }

    /**
     * Determines the values to be displayed in the TextBox fields.
     * @param view - parent View (one of rows on the list)
     * @param context - context
     * @param cursor - access to database info
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        if (cursor != null) {
            // The tag is always the ViewHolder set in newView.
            ViewHolder holder = (ViewHolder)view.getTag();

            String itemDetails;
            String[] tableColumns = {"item_XML"};

            // The cursor must contain item_XML. getColumnIndex gives -1 when the column is
            // missing.
            int index = cursor.getColumnIndex(tableColumns[0]);
            itemDetails = cursor.getString(index);
            // Every bind parses the whole item from its stored XML.
            DocumentItemClass dic = new DocumentItemClass(itemDetails);

            // A stocktaking row shows "[quantity] name" with the extra barcode under it, and the
            // third line is hidden.
            if (dgcsDocType == Document.DgcsDocType.docTypeStocktaking) {
                holder.line1.setText(String.format("[%s] %s", dic.getItemUnits().replace('.', ','), dic.getItemName()));
                holder.line2.setText(dic.getItemExtraBarcode());
                holder.line3.setVisibility(View.GONE);
            }
            else {
                String itemName = dic.getItemName();
                int linesCnt = LibJava.countLines(itemName);
                holder.line1.setText(itemName);
                // A name with no counted lines still gets one line.
                holder.line1.setLines((linesCnt == 0 ? 1 : linesCnt)); // as many lines as the name has, at least one

                // Layout is "quantity: total net (total gross)", with a comma as the quantity's
                // decimal separator.
                holder.line2.setText(String.format("%s: %s (%s)",
                        dic.getItemUnits().replace('.', ','),
                        LibJava.asNumber(dic.getItemTotalNetAmount()),
                        LibJava.asNumber(dic.getItemTotalGrossAmount())
                ));

                // A recycled stocktaking row has the third line hidden.
                holder.line3.setVisibility(View.VISIBLE);
                // A missing, unreadable, zero or negative discount shows only the discounted net
                // and gross prices, with no percentage.
                if (LibJava.asDouble(dic.getItemDiscount(), 0.) <= 0.) {
                    holder.line3.setText(String.format("%s (%s)",
                            LibJava.asNumber(dic.getItemDiscountedPriceNet()),
                            LibJava.asNumber(dic.getItemDiscountedPriceGross())
                    ));
                }
                else {
                    // "%%" prints a literal percent sign, e.g. "-5%: net (gross)".
                    holder.line3.setText(String.format("-%s%%: %s (%s)",
                            LibJava.asNumber(dic.getItemDiscount()),
                            LibJava.asNumber(dic.getItemDiscountedPriceNet()),
                            LibJava.asNumber(dic.getItemDiscountedPriceGross())
                    ));
                }

                // Only non-stocktaking rows get the shape that marks the row at the adapter's
                // current position.
                if (cursor.getPosition() == this.getPosition()) {
                    LibAndroid.setListItemShape(view, true);
                }
                else {
                    LibAndroid.setListItemShape(view, false);
                }
            }
        }
    }

    private class ViewHolder {
        TextView line1;
        TextView line2;
        TextView line3;
    }
}
