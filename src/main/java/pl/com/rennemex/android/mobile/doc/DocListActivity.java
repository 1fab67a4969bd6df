package pl.com.rennemex.android.mobile.doc;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;

/**
 *   Implementation of a layout where a merge of two views-fragments is used
 *    (list of documents and details).
 *   An action is declared to be called from the list.
 */

public class DocListActivity extends AppCompatActivity implements OnDocListAction {

    private static final String TAG = "pl.com.rennemex.android.mobile.doc.DocListActivity";
    /**
     * One key serves two purposes: the start intent uses it for a long customer ID, and the saved
     * state uses it for the launch-mode boolean.
     */
    public static final String TAG_CUSTOMER_ID = TAG + ".insert.with.client";

    private DocItemsPreviewFragment docItemsPreviewFragment;

    private boolean standardLaunchMode;

    /**
     * Store the start mode that determines the operation.
     * @param outState - save current situation
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The mode is saved so that a recreated activity knows the mode without starting a second
        // insert.
        outState.putBoolean(TAG_CUSTOMER_ID, standardLaunchMode);
    }

    /**
     * Initializes fragment maintaining document details (selected).
     * @param savedInstanceState - Activity information on rebuilding the previous view.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doclist_main);

        docItemsPreviewFragment = (DocItemsPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.docItemsFragment);

        Intent startIntent = getIntent();
        // Only a first start can trigger the direct insert. A recreation restores the flag only.
        if (savedInstanceState == null) {
            // The mode is standard when there is no intent, or when the extra is missing or equals
            // -1.
            standardLaunchMode = ((startIntent == null) || (startIntent.getLongExtra(TAG_CUSTOMER_ID, -1) == -1));
            if (!standardLaunchMode) {
                // If we go directly to adding a document, a list fragment must be reset:
                DocListFragment docListFragment = (DocListFragment) getSupportFragmentManager().findFragmentById(R.id.docListFragment);
                // Without the list fragment no insert starts, but the mode stays non-standard.
                if (docListFragment != null) {
                    docListFragment.resetSettings();
                    // The forced customer and its ID are stored after resetSettings and before
                    // onClickInsert runs.
                    DocSettings.setForcedCustomer(this, true);
                    DocSettings.setKeepCustomerID(this, startIntent.getLongExtra(TAG_CUSTOMER_ID, -1));
                    docListFragment.onClickInsert();
                }
            }
         }
        else {
            // State saved without the flag falls back to standard mode.
            standardLaunchMode = savedInstanceState.getBoolean(TAG_CUSTOMER_ID, true);
         }
    }

    /**
     * Exit from the "add new" mode if started via customer list.
     */
    @Override
    public void onBackPressed() {
        // The forced customer is cleared on every back action, in both modes.
        DocSettings.setForcedCustomer(this, false);
        if (standardLaunchMode) {
            // In standard mode the activity first navigates up to its parent. In the other mode it
            // only finishes through super.
            NavUtils.navigateUpFromSameTask(this);
        }

        super.onBackPressed();
    }

    /**
     * Designation to do back or/and call event:
     * @param item - information about the selected element
     * @return true if successful, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                // Home goes through onBackPressed so that it gets the same cleanup.
                onBackPressed();
                return true;

            case R.id.btn_document_archive:
                Intent intentArchive = new Intent(this, DocListArchiveActivity.class);
                startActivity(intentArchive);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The action to be performed if the document is selected from the list.
     * @param idRecordLong - document ID and mobile table for editing
     * @param dgcsDocType - document type
     */
    @Override
    public void onItemSelected(Long idRecordLong, Document.DgcsDocType dgcsDocType) {
        // Only the dual-pane layout shows the preview, so a single pane ignores the selection
        // here.
        if (LibAndroid.isDualPane(this)){
            if (docItemsPreviewFragment != null) {
                docItemsPreviewFragment.setDocInfo(idRecordLong, dgcsDocType);
            }
        }
    }
}
