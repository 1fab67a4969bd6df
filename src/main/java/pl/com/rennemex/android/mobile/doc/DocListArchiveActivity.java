package pl.com.rennemex.android.mobile.doc;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;

/**
 *   List of archived documents and, in dual pane, the items of the selected one beside it.
 */
public class DocListArchiveActivity extends AppCompatActivity implements OnDocListAction {

    private DocItemsPreviewFragment docItemsPreviewFragment;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doclist_archive_main);

        docItemsPreviewFragment = (DocItemsPreviewFragment) getSupportFragmentManager().findFragmentById(R.id.docArchiveItemsFragment);
        // The items pane is shown only in dual pane mode.
        findViewById(R.id.docArchiveItemsPane).setVisibility(LibAndroid.isDualPane(this) ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The selected archived document; null with docTypeNull when nothing is selected.
     */
    @Override
    public void onItemSelected(Long idRecordLong, Document.DgcsDocType dgcsDocType) {
        // A single pane has no items preview, so the selection is only kept by the list.
        if (LibAndroid.isDualPane(this) && docItemsPreviewFragment != null) {
            docItemsPreviewFragment.setDocInfo(idRecordLong, dgcsDocType);
        }
    }
}
