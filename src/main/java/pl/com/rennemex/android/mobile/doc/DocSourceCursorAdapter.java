/*
 * Binds cursor rows to list items in one of two forms, chosen by the source type given at
 * construction. Source 0 treats rows as products: it shows the name, net and gross price, a
 * discounted price when a discount applies, and the units in stock. Any other source treats rows
 * as documents: it shows the identifier, the gross total with the customer name, and the
 * modification date. newView picks the layout and caches the row's views in a holder. bindView
 * fills the row and then marks it as selected when its cursor position matches the adapter's
 * getPosition().
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.Product;
import pl.com.rennemex.java.LibJava;

public class DocSourceCursorAdapter extends CommonCursorAdapter {
    private final int source;
    private final String discount;

    public DocSourceCursorAdapter(final Context context, final int sourceType, final String discount) {
        super(context);
        this.source = sourceType;
        // A null discount becomes "0.0", which is not above zero, so no discounted price is ever
        // shown for it.
        this.discount = (discount == null ? "0.0" : discount);
    }

    private class ViewHolder {
        TextView line1;
        TextView line2;
        TextView line3;
        TextView line4;
        View lineId;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // Only 0 selects the product layout; every other value selects the template layout.
        int layoutId = ((source == 0) ? R.layout.document_items_product_source : R.layout.document_items_template_source);

        final View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        final ViewHolder holder = new ViewHolder();
        holder.line1 = view.findViewById(R.id.document_items_source_line_1);
        holder.line2 = view.findViewById(R.id.document_items_source_line_2);
        holder.line3 = view.findViewById(R.id.document_items_source_line_3);
        holder.line4 = view.findViewById(R.id.document_items_source_line_4);
        holder.lineId = view.findViewById(R.id.document_items_source_line_id);
        view.setTag(holder);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (cursor != null) {
            final ViewHolder holder = (ViewHolder) view.getTag();

            // 1 when the product has a non-zero number of units, 0 otherwise
            int shapeType = 0;

            if (source == 0) {

                final ProductModel product = new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml")));

                holder.line1.setText(cursor.getString(cursor.getColumnIndex("prod_name")));
                holder.line2.setText(String.format("%s: %s (%s)", context.getString(R.string.price_label),
                        LibJava.asNumber(product.getNetPrice()), LibJava.asNumber(product.getGrossPrice())));

                // Hidden first and shown again only when a discount applies, because recycled row
                // views would otherwise keep an earlier row's discount line.
                holder.line3.setVisibility(View.GONE);
                // Requires both a discountable product symbol and a discount above zero, e.g.
                // "10".
                if (Product.isDiscountable(product.getSymbol()) && LibJava.asDouble(discount, 0) > 0) {

                    final boolean nettoCalcType = DocSettings.isDocNetPriceCalcType(context);
                    // The base price follows the document's net or gross setting, and the same
                    // flag is passed on so the discount is applied from that side.
                    final String itemPrice = (nettoCalcType ? product.getNetPrice() : product.getGrossPrice());
                    final double[] prices = Document.calculateDiscountedPrice(nettoCalcType, itemPrice, product.getVatRate(), discount);
                    // "%%" prints a literal percent sign, so a discount of "10" reads "-10%:
                    // <first value> (<second value>)".
                    holder.line3.setText(String.format("-%s%%: %s (%s)", discount,
                            LibJava.asNumber(prices[0]), LibJava.asNumber(prices[1])));
                    holder.line3.setVisibility(View.VISIBLE);
                }

                String unitsInfo = "";
                // Only products whose service field is "0" get a units prefix; for other products
                // the line holds just the unit of measure.
                if (product.getService().equals("0")) {
                    String numUnits = product.getNumberOfUnits();
                    // Rows with non-zero units get shape type 1; the shape type stays 0 for zero
                    // units and for document rows.
                    shapeType = (LibJava.asDouble(numUnits, 0) == 0 ? 0 : 1);
                    if (numUnits.isEmpty()) {
                        numUnits = context.getString(R.string.no_units);
                    }
                    // E.g. numUnits "5" gives the prefix "(5) ", and an empty value shows the
                    // no-units label in the brackets.
                    unitsInfo = "(" + numUnits + ") ";
                }

                holder.line4.setText(String.format("%s%s", unitsInfo, product.getUnitMeasure()));

            } else {

                final DocumentClass document = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));

                String line = Document.getDocIdentifier(context, document);
                // A doc_key of "1", in any letter case, prefixes the identifier with " ! ".
                if (cursor.getString(cursor.getColumnIndex("doc_key")).equalsIgnoreCase("1")) {
                    line = " ! " + line;
                }
                holder.line1.setText(line);

                line = String.format("%s %s (%s)", context.getString(R.string.doc_gross_total_label),
                        LibJava.asNumber(document.getTotalToPayGross()), document.getCustomerName());
                holder.line2.setText(line);

                line = context.getString(R.string.doc_modified_date_label) + " " + cursor.getString(cursor.getColumnIndex("doc_modified"));
                holder.line3.setText(line);
            }

            LibAndroid.setListItemShape(holder.lineId, (cursor.getPosition() == getPosition()), shapeType);
        }
    }

}
