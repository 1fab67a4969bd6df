/*
 * Renders customer rows from a cursor: newView inflates the shared list row once and caches its
 * text view, and bindView fills that view for each row and highlights the row at the adapter's
 * selected position.
 */
package pl.com.rennemex.android.mobile.customer;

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

/**
 * Customer list rows: the name with the address below it; the row at getPosition() is highlighted.
 */
public class CustomerCursorAdapter extends CommonCursorAdapter {

  public CustomerCursorAdapter(Context context) {
    super(context);
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    View view = LayoutInflater.from(context).inflate(R.layout.common_list_item_layout, parent, false);
    // The tag carries the TextView so bindView skips findViewById.
    view.setTag(view.findViewById(R.id.content_text));
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    TextView contentView = (TextView) view.getTag();

    String name = cursor.getString(cursor.getColumnIndex("cust_name"));
    String address = cursor.getString(cursor.getColumnIndex("cust_address"));
    // A null or empty address leaves only the name, so no blank second line appears; name A with
    // address null shows just A.
    contentView.setText(address == null || address.isEmpty() ? name : name + Android.lineSeparator() + address);

    // Set on every bind because row views are reused; a reused row must drop the highlight of the
    // row it showed before.
    LibAndroid.setListItemShape(view, cursor.getPosition() == getPosition());
  }
}
