/*
 * Hosts one store-item fragment, chosen by the intent's TAG_MODE extra: a preview, an edition form
 * for an existing or new product, or an edition form for a new product tied to a document. The
 * intent's STORE_XML extra, plus the document record id in document mode, go to the fragment as
 * arguments. The fragment is added only on first creation; on recreation the fragment manager
 * brings it back, and only the title and back behaviour are set again. Back, the home arrow and
 * the save callback all take one path: a normal back press, then, when opened from the store list,
 * a move up to the parent activity.
 */
package pl.com.rennemex.android.mobile.store;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;

public class StoreItemActivity extends AppCompatActivity implements OnStoreItemAction {

    /**
     * Values of the TAG_MODE extra; each picks which fragment opens, and TAG_NEW_DOC_ITEM also
     * changes the title and how back behaves.
     */
    public static final int TAG_PREVIEW = 0, TAG_NEW = 1, TAG_NEW_DOC_ITEM = 2, TAG_EDIT = 3;
    public static final String TAG_MODE = StoreItemActivity.class.getSimpleName() + ".ActionType";
    /**
     * False only in document mode; back then skips the extra move up to the parent activity.
     */
    private boolean fromStoreList = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.store_dictionary);

        if (savedInstanceState == null) {
            FragmentManager fm = getSupportFragmentManager();
            // With no intent nothing is shown and the activity finishes.
            if (getIntent() != null) {
                Bundle args = new Bundle();
                args.putString("STORE_XML", getIntent().getStringExtra("STORE_XML"));
                // A missing mode extra gives TAG_PREVIEW. An unknown mode adds no fragment.
                int mode = getIntent().getIntExtra(TAG_MODE, TAG_PREVIEW);
                switch (mode) {
                    case TAG_EDIT: {
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                                .add(android.R.id.content, StoreItemEditionFragment.newInstance(args))
                                .commit();
                        break;

                    }
                    case TAG_NEW_DOC_ITEM: {
                        setTitle(R.string.document_dictionary);
                        // The extra defaults to -1 when missing, and the edition fragment links a
                        // new product to a document only when this id is 0 or more.
                        args.putLong(Document.DOC_RECORD_ID, getIntent().getLongExtra(Document.DOC_RECORD_ID, -1));
                        // Set before falling through, so the TAG_NEW branch below opens the same
                        // edition form with the document id already in args.
                        fromStoreList = false;
                    } // falls through to open the edition form
                    case TAG_NEW: {
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                                .add(android.R.id.content, StoreItemEditionFragment.newInstance(args))
                                .commit();
                        break;

                    }
                    case TAG_PREVIEW: {
                        fm.beginTransaction()
                                .setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right)
                                .add(android.R.id.content, StoreItemPreviewFragment.newInstance(args))
                                .commit();
                        break;

                    }
                }
            } else finish();
        } else if (getIntent() != null && getIntent().getIntExtra(TAG_MODE, TAG_PREVIEW) == TAG_NEW_DOC_ITEM) {
            // Recreated for a document: its title and back stay.
            setTitle(R.string.document_dictionary);
            fromStoreList = false;
        }

    }

    @Override
    public void onBackPressed() {
        // The default back handling pops or finishes first.
        super.onBackPressed();
        // From the store list, navigateUpFromSameTask then also opens the declared parent
        // activity.
        if (fromStoreList)
            NavUtils.navigateUpFromSameTask(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home arrow behaves exactly like back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStoreItemSave(String xml) {
        // The XML is not used here; a confirmed save closes the form just as back does.
        onBackPressed();
    }
}
