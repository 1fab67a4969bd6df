/*
 * Renders each row of the stocktaking item list from the item XML stored in the cursor's item_XML
 * column. newView inflates a row and caches its text view in a holder set as the view tag. Each
 * later bindView on a reused row then only parses and formats. The row whose cursor position
 * equals the adapter's stored selection is drawn with the selected shape.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.CommonCursorAdapter;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;

public class DocEditStocktakingCursorAdapter extends CommonCursorAdapter {

	public DocEditStocktakingCursorAdapter(Context context) {
		super(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.document_stocktaking_item_layout,
				parent, false);
		ViewHolder holder = new ViewHolder();
		holder.line = view.findViewById(R.id.document_item_line);
		view.setTag(holder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The XML is parsed again on every bind, and the cursor must carry an item_XML column.
		DocumentItemClass item = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));
		ViewHolder holder = (ViewHolder)view.getTag();
		// %5s right-aligns the units in five characters without cutting longer values, so units
		// "3" and name "Nut" give "    3 [*] Nut" and then the extra barcode on a second line.
		String line = String.format("%5s [*] %s", item.getItemUnits(), item.getItemName()) + Android.lineSeparator() + item.getItemExtraBarcode();
		holder.line.setText(line);
		// getPosition holds the index the list fragment stores on click, so only that row is drawn
		// as selected.
		boolean isSelected = (cursor.getPosition() == getPosition());
		LibAndroid.setListItemShape(view, isSelected);
	}

	/**
	 * Caches the row's text view so bindView avoids a findViewById on every reuse.
	 */
	private class ViewHolder {
		TextView line;
	}

}
