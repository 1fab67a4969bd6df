/*
 * Shows one store item's fields, read from a ProductModel built from an XML string, and switches
 * between a details layout and an empty view. The XML and a document record id come from the
 * fragment arguments on a fresh start, or from saved state after recreation, and
 * onSaveInstanceState writes them back. onCreateView must run before resetView, because resetView
 * writes into the views cached in the holder. StoreListActivity also calls resetView directly to
 * swap the shown item without recreating the fragment.
 */
package pl.com.rennemex.android.mobile.store;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.java.LibJava;

/**
 * A fragment showing the details of a single store item.
 */
public class StoreItemPreviewFragment extends Fragment {
    /**
     * Holds the views looked up once in onCreateView, so resetView can fill every field without
     * searching the view tree again.
     */
    private class ViewHolder {
        TextView name;
        TextView symbol;
        TextView notes;
        TextView pkwiu;
        TextView unitMeasure;
        TextView netPrice;
        TextView grossPrice;
        TextView vatRate;
        TextView vatRateName;
        TextView vatRateFiscal;
        TextView barCodes;
        TextView extId;
        TextView avgNetPurchasePrice;
        TextView emptyView;
        LinearLayout itemViewsLayout;
    }
    private ViewHolder holder = new ViewHolder();
    /**
     * The XML last shown; null means no item, and resetView then shows the empty view.
     */
    private String storeItemXml = null;
    /**
     * Record id carried through the arguments and saved state, with -1 meaning none; nothing in
     * this class displays it.
     */
    private long storeDocRecordId = -1;

    /**
     * Arguments may be null, as StoreListActivity passes for an empty dual-pane preview;
     * onActivityCreated then leaves the XML null.
     */
    public static StoreItemPreviewFragment newInstance(Bundle arguments) {
        StoreItemPreviewFragment fragment = new StoreItemPreviewFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.storeitem_preview_layout, container, false);

        holder.itemViewsLayout = rootView.findViewById(R.id.storelist_item_layout);
        holder.emptyView = rootView.findViewById(android.R.id.empty);

        holder.symbol = rootView.findViewById(R.id.store_symbol_preview_id);
        holder.notes = rootView.findViewById(R.id.store_notes_preview_id);
        holder.pkwiu = rootView.findViewById(R.id.store_pkwiu_preview_id);
        holder.unitMeasure = rootView.findViewById(R.id.store_unitMeasure_preview_id);
        holder.netPrice = rootView.findViewById(R.id.store_net_price_preview_id);
        holder.grossPrice = rootView.findViewById(R.id.store_gross_price_preview_id);
        holder.vatRate = rootView.findViewById(R.id.store_vat_rate_preview_id);
        holder.vatRateName = rootView.findViewById(R.id.store_vat_name_preview_id);
        holder.vatRateFiscal = rootView.findViewById(R.id.store_vat_fiscal_preview_id);
        holder.barCodes = rootView.findViewById(R.id.store_barCodes_preview_id);
        holder.extId = rootView.findViewById(R.id.store_ext_preview_id);
        holder.avgNetPurchasePrice = rootView.findViewById(R.id.store_avgNetPurchasePrice_preview_id);

        // The name goes to a title view, outside the details layout that the other fields share.
        holder.name = rootView.findViewById(R.id.dialog_title_product_id);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving both values lets onActivityCreated show the same item after recreation, including
        // one set later through resetView, rather than rereading the first arguments.
        outState.putString("STORE_XML", storeItemXml);
        outState.putLong(Document.DOC_RECORD_ID, storeDocRecordId);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reset first, so a missing bundle or key leaves the values at null and -1.
        storeItemXml = null;
        storeDocRecordId = -1;
        if (savedInstanceState == null) {
            // Fresh start: read the fragment arguments
            Bundle bundle = getArguments();
            if (bundle != null) {
                storeItemXml = bundle.getString("STORE_XML");
                // The explicit -1 default matters here; the restore branch below has no default
                // because onSaveInstanceState always writes this key.
                storeDocRecordId = bundle.getLong(Document.DOC_RECORD_ID, -1);
            }
        } else {
            // Restore saved state
            storeItemXml = savedInstanceState.getString("STORE_XML");
            storeDocRecordId = savedInstanceState.getLong(Document.DOC_RECORD_ID);
        }
        // Safe to fill the views here because onCreateView has already stored them in the holder.
        resetView(storeItemXml);
    }

    public void resetView(String xml) {
        // Kept so a recreated fragment shows the same item.
        storeItemXml = xml;
        // The model is built even when xml is null; the two visibility lines at the end decide
        // whether these fields are seen.
        ProductModel productModel = new ProductModel(xml);

        holder.name.setText(productModel.getName());
        holder.symbol.setText(productModel.getSymbol());
        holder.notes.setText(productModel.getNotes());
        holder.pkwiu.setText(productModel.getClassification());
        holder.unitMeasure.setText(productModel.getUnitMeasure());
        // Prices pass through LibJava.asNumber, while the other fields are set exactly as the
        // model returns them.
        holder.netPrice.setText(LibJava.asNumber(productModel.getNetPrice()));
        holder.grossPrice.setText(LibJava.asNumber(productModel.getGrossPrice()));
        holder.vatRate.setText(productModel.getVatRate());
        holder.vatRateName.setText(productModel.getVatName());
        holder.vatRateFiscal.setText(productModel.getVatFiscalName());
        holder.barCodes.setText(productModel.getBarCodes());
        holder.extId.setText(productModel.getExtId());
        holder.avgNetPurchasePrice.setText(LibJava.asNumber(productModel.getAvgNetPurchasePrice()));

        // Exactly one of the two views is visible: a null xml shows the empty view and hides the
        // details, and any non-null xml does the reverse.
        holder.emptyView.setVisibility(null == xml ? View.VISIBLE : View.GONE);
        holder.itemViewsLayout.setVisibility(null == xml ? View.GONE : View.VISIBLE);
    }

}
