/*
 * Shows the verification items of the document whose id DocSettings holds, and raises an item's
 * verified quantity when a matching code is scanned or typed. Every refresh builds a new
 * DocVerificationArrayAdapter from two settings: the unreconciled-only filter and a step of 1 or
 * 0.1 taken from the toggle. A code from the search box or from the barcode capture activity goes
 * to onVerification, which updates at most one item and then reloads the list. The adapter reports
 * totals as a local broadcast, and the receiver takes them only between onStart and onStop to fill
 * the summary bar. The filter flag survives recreation through the saved state bundle, and the
 * options menu reads it back.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Database;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.vision.camera.Barcodes;
import pl.com.rennemex.android.vision.camera.Cameras;
import pl.com.rennemex.java.LibJava;

public class DocVerificationListFragment extends ListFragment {

    private static final String TAG = DocVerificationListFragment.class.getCanonicalName();
    /**
     * Bundle key for the unreconciled-only flag, built from the class's canonical name so it stays
     * unique.
     */
    private static final String TAG_UNMATCHED = TAG + ".unreconciled.only";

    /**
     * Context kept from onAttach; the adapter, the broadcast manager and the toasts all use it.
     */
    private Context context;

    private SearchView searchView;
    private ToggleButton changeByToggle;

    private LinearLayout statLayout;
    private TextView statWaitView;
    private TextView statNoOfDifferences;

    /**
     * Passed to every new adapter as its filter. The menu item flips it, and it is restored from
     * the saved state bundle when the fragment is recreated.
     */
    private boolean unreconciledOnly;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(TAG_UNMATCHED, unreconciledOnly);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.document_verification_items_list, container, false);

        statLayout = view.findViewById(R.id.document_verification_stat);
        statWaitView = view.findViewById(R.id.document_verification_stat_wait);
        statNoOfDifferences = view.findViewById(R.id.document_verification_number_of_differences);

        changeByToggle = view.findViewById(R.id.document_verification_change_by);

        // The wait text stays up and the summary stays hidden until the receiver gets the first
        // statistics broadcast.
        statWaitView.setVisibility(View.VISIBLE);
        statLayout.setVisibility(View.GONE);

        // The step size is fixed when an adapter is built, so flipping the toggle has to build a
        // new adapter.
        changeByToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshItemsList();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.setHasOptionsMenu(true);
        TextView emptyView = (TextView) getListView().getEmptyView();
        emptyView.setText(getString(R.string.doc_items_list_empty));

        // With no saved state the flag keeps its default of false.
        if (savedInstanceState != null)
            unreconciledOnly = savedInstanceState.getBoolean(TAG_UNMATCHED);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered only while the fragment is started; onStop undoes it, so statistics broadcast
        // while stopped are lost.
        LocalBroadcastManager.getInstance(context).registerReceiver(listener, new IntentFilter(DocVerificationArrayAdapter.TAG_BROADCAST_STAT));

        refreshItemsList();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(listener);

        super.onStop();
    }

    private void refreshItemsList() {
        // Builds a fresh adapter instead of updating the current one. The step is 1.0 when the
        // toggle is checked and 0.1 when not, the same step onVerification adds.
        setListAdapter(new DocVerificationArrayAdapter(context,
                unreconciledOnly,
                (changeByToggle.isChecked() ? 1. : .1) ));
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.document_verification_menu, menu);
        // A recreated fragment may have restored the filter on.
        menu.findItem(R.id.btn_unreconciled_filter).setChecked(unreconciledOnly);

        MenuItem menuItem = menu.findItem(R.id.btn_scan);
        // The scan action is shown only when a back-facing camera exists.
        if (menuItem != null)
            menuItem.setVisible(Cameras.hasFacingBack(context));

        // Expects the action view of the search item to be a SearchView; the listener below
        // depends on it.
        searchView = (SearchView) menu.findItem(R.id.btn_search).getActionView();

        searchView.setQueryHint(getString(R.string.doc_verification_search_hint));
        searchView.setSubmitButtonEnabled(true);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A submitted query is handled exactly like a scanned barcode. Returning false on
                // text changes leaves typing to SearchView's default handling.
                onVerification(query);

                refreshItemsList();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_scan:
                Intent intent = new Intent(context, BarcodeCaptureActivity.class);
                // Request code 9001 is the one onActivityResult tests for.
                startActivityForResult(intent, 9001);
                return true;

            case R.id.btn_unreconciled_filter:

                // isChecked() still holds the old state here, so the new flag is its opposite.
                unreconciledOnly = !item.isChecked();
                item.setChecked(unreconciledOnly);

                refreshItemsList();

                return true;

            case R.id.btn_verification_set_positive:
                // Each of these three resets acts on the current document's id, and the list is
                // then rebuilt to show the stored values.
                Document.resetVerificationSetPositive(Long.toString(DocSettings.getDocRecID(getContext())));

                refreshItemsList();
                return true;

            case R.id.btn_verification_reset_quantity:
                Document.resetVerificationQuantity(Long.toString(DocSettings.getDocRecID(getContext())));

                refreshItemsList();
                return true;

            case R.id.btn_verification_reset_packaging_codes:
                Document.resetVerificationPackaginCodes(Long.toString(DocSettings.getDocRecID(getContext())));

                refreshItemsList();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9001) {
            // Any other result shows a long toast with the status code's name; a success that
            // carries no barcode shows the scan-failed toast.
            if (resultCode == CommonStatusCodes.SUCCESS) {
                String barcode = Barcodes.getBarcode(data);

                if (barcode != null) {

                    onVerification(barcode);

                    refreshItemsList();

                } else {
                    Toast.makeText(context, R.string.scan_failed, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, String.format(getString(R.string.barcode_error),
                        CommonStatusCodes.getStatusCodeString(resultCode)),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void onVerification(String barcode) {
        // An empty or null code returns straight away, so there is no failure action and the
        // search box is not cleared.
        if (barcode == null || barcode.isEmpty()) return;

        String[] args = { Long.toString(DocSettings.getDocRecID(getContext())) };

        // Reads every item of the current document; each row stores its item data as a string in
        // the item_XML column.
        Cursor cursor = Database.getInstance().getReadableDatabase().rawQuery("select * from items where item_doc_id=?", args);
        boolean hasBeenVerified = false;

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int itemXMLColumn = cursor.getColumnIndex("item_XML");

                do {
                    DocumentItemClass documentItemClass = new DocumentItemClass(cursor.getString(itemXMLColumn));

                    // Extra barcodes are separated by "|" and empty parts are skipped. A code
                    // matches when the scanned barcode contains it, so code "123" matches
                    // "00123999". A barcode already in the item's packaging codes never matches
                    // again.
                    for (String code : documentItemClass.getItemExtraBarcode().split("\\|")) {
                        if ( !code.isEmpty() && barcode.contains(code)
                                && ! documentItemClass.getItemPackagingCodes().contains(barcode) ) {

                            // Both values are rounded to 4 decimals so that repeated 0.1 steps
                            // compare exactly. For example, with units 2 and 1.9 verified, 1.9 +
                            // 0.1 gives 2.0, which is accepted. The next try gives 2.1, which is
                            // refused, and the search moves on to the remaining codes and items.
                            double units = LibJava.asRoundedDouble(LibJava.asDouble(documentItemClass.getItemUnits(), 0.0), 4);
                            double verifiedUnits = LibJava.asRoundedDouble(LibJava.asDouble(documentItemClass.getItemVerifiedUnits(), 0.0) + ( changeByToggle.isChecked() ? 1.0 : .1 ), 4);

                            if ( verifiedUnits <= units ) {

                                // The row's _id is set so that the update writes to this row.
                                documentItemClass.setItemId(cursor.getString(cursor.getColumnIndex("_id")));

                                documentItemClass.setItemVerifiedUnits(Double.toString(verifiedUnits));

                                // An exact match is just the item's own code and is not recorded.
                                // Any longer barcode is added to the packaging codes, which stops
                                // the same package from being counted twice.
                                if (!barcode.equals(code))
                                    documentItemClass.setItemPackagingCodes(Document.codesReSeparation(documentItemClass.getItemPackagingCodes() + Android.lineSeparator() + barcode));

                                // Saves the item and marks the document as modified.
                                documentItemClass.updatedAndSetDocumentModified(Long.toString(DocSettings.getDocRecID(getContext())));

                                hasBeenVerified = true;
                                // One step per scan, even when the scan holds more of the item's codes.
                                break;
                            }
                        }
                    }
                } while (!hasBeenVerified && cursor.moveToNext());
            }

            cursor.close();
        }

        // On success the query is cleared so the next entry starts empty; if no item accepted the
        // step, the common failure action runs.
        if (hasBeenVerified) {
            searchView.setQuery(null, false);
        } else {
            LibAndroid.onFailureAction(context);
        }
    }

    /**
     * Fills the summary bar from the totals the adapter broadcasts; both counts default to 0 when
     * missing.
     */
    private BroadcastReceiver listener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data != null && data.getAction() != null && data.getAction().equals(DocVerificationArrayAdapter.TAG_BROADCAST_STAT)) {

                statWaitView.setVisibility(View.GONE);
                statLayout.setVisibility(View.VISIBLE);

                int totalItems = data.getIntExtra(DocVerificationArrayAdapter.TAG_STAT_TOTAL, 0);
                int totalDifferences = data.getIntExtra(DocVerificationArrayAdapter.TAG_STAT_DIFF, 0);

                // Shows "differences z total", for example "3 z 10"; when there are no differences
                // this text is replaced by the OK text.
                statNoOfDifferences.setText(String.format(Locale.getDefault(), "%d z %d", totalDifferences, totalItems));

                // Zero differences gives the OK text on the first colour; any other count keeps
                // the numbers on the second colour.
                if (totalDifferences < 1) {
                    statNoOfDifferences.setText(R.string.document_verification_ok);
                    statNoOfDifferences.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_default_1));
                } else {
                    statNoOfDifferences.setBackgroundColor(ContextCompat.getColor(context, R.color.list_item_default_2));
                }
            }
        }
    };
}
