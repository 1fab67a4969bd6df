/*
 * Binds document rows to a four-line list item: the identifier, a total that depends on the
 * document type, the modification date and, when present, the export date. newView inflates the
 * layout once and caches its text views in a ViewHolder stored as the view's tag. bindView reuses
 * those views for each row and parses doc_xml into a DocumentClass to get the values. Each row's
 * position is compared with the selected position kept by the base class to mark the selected
 * item.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.java.LibJava;

public class DocListCursorAdapter extends CommonCursorAdapter
{
    public DocListCursorAdapter(Context context)
    {
        super(context);    
    }
    
    @Override
    public View newView(Context context,
                        Cursor cursor,
                        ViewGroup parent)
    {
        LayoutInflater  inflater;
        View            view;
        ViewHolder      holder;
        
        // The parent's context is used for inflation so that the item follows the list's theme.
        inflater    = LayoutInflater.from(parent.getContext());
        
        view        = inflater.inflate(R.layout.document_list_item_layout, parent, false);
        
        // Keep ViewHolder immediately in View
        holder              = new ViewHolder();
        holder.line1        = view.findViewById(R.id.document_list_line_1);
        holder.line2        = view.findViewById(R.id.document_list_line_2);
        holder.line3        = view.findViewById(R.id.document_list_line_3);
        holder.line4        = view.findViewById(R.id.document_list_line_4);
        
        view.setTag(holder);
        
        return view;
    }
    
    @Override
    public void bindView(View view,
                         Context context,
                         Cursor cursor)
    {
        // A null cursor leaves the recycled view as it was.
        if (cursor != null)
        {
            DocumentClass               dc;
            ViewHolder                  holder;
            String                      amount;
            String                      dataAsString;
            Document.DgcsDocType        docType;
            
            dc              = new DocumentClass(context, cursor.getString(cursor.getColumnIndex("doc_xml")));
            holder          = (ViewHolder)view.getTag();
            holder.line1.setText(Document.getDocIdentifier(context, dc));
            
            amount          = LibJava.asNumber(dc.getTotalToPayGross());
            docType         = Document.DgcsDocType.getDocType(dc.getDhDocumentType());
            
            // Stocktaking shows the item count, a bill of sale shows the gross total alone, and
            // every other type shows the gross total followed by the customer name in parentheses.
            switch (docType)
            {
            case docTypeStocktaking:
                // The row's first column is passed as the document id, and getItemVolume runs one
                // extra query for each stocktaking row that is bound.
                dataAsString    = String.format("%s %s",
                                context.getString(R.string.doc_items_total_label),
                                getItemVolume(context, cursor.getString(0)));
                break;
            case docTypeBillOfSale:        
                dataAsString    = String.format("%s %s",
                                context.getString(R.string.doc_gross_total_label),
                                amount);
                break;
            default:
                dataAsString    = String.format("%s %s (%s)",
                                context.getString(R.string.doc_gross_total_label),
                                amount,
                                dc.getCustomerName());
            }
            
            holder.line2.setText(dataAsString);

            dataAsString        = context.getString(R.string.doc_modified_date_label)
                                    + " " + cursor.getString(cursor.getColumnIndex("doc_modified"));
            holder.line3.setText(dataAsString);
            
            dataAsString        = cursor.getString(cursor.getColumnIndex("doc_exported"));
            // The export line is hidden when the column is null or empty, so a recycled view does
            // not keep an earlier row's date.
            if ((dataAsString != null) && !dataAsString.isEmpty())
            {
                dataAsString        = context.getString(R.string.doc_export_date_label)
                                        + " " + dataAsString;
                holder.line4.setText(dataAsString);
                holder.line4.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.line4.setVisibility(View.GONE);
            }
            
            // The row is drawn as selected only when its position equals the position stored in
            // the adapter.
            LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
        }
    }
    
    /**
     * Counts the item rows whose item_doc_id equals id. It returns 0 when the query gives no
     * cursor or no rows, and closes any cursor it receives.
     */
    private int getItemVolume(Context context,
                              String id)
    {
        Cursor  cursor;
        int     retVal;
        
        cursor  = context.getContentResolver().query(
                DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
                null,
                "item_doc_id=?",
                new String[] { id },
                null);
        
        retVal  = 0;
        
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                retVal  = cursor.getCount();
            }
            
            cursor.close();
        }
        
        return retVal;
    }
    
    /**
     * Caches the four text views of one list item, so bindView does not search the layout on every
     * bind.
     */
    private class ViewHolder
    {
        TextView    line1;
        TextView    line2;
        TextView    line3;
        TextView    line4;
    }
}
