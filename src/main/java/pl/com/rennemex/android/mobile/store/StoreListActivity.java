/*
 * Hosts the store list and routes item actions either into a detail pane inside this activity or
 * out to StoreItemActivity. When LibAndroid.isDualPane is true, one fragment sits in the
 * storelist_detail container under the tag TAG, and switchFragment adds or replaces it,
 * alternating between preview and edition fragments. On a single pane, new, edit and preview start
 * StoreItemActivity with a mode and optional XML. The xml field keeps the item last saved by the
 * editor, so back navigation and recreation can return to its preview.
 */
package pl.com.rennemex.android.mobile.store;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;

/**
 * An activity representing a list of store items. In dual pane mode the item
 * preview or edition fragment is shown beside the list; otherwise item
 * actions open a {@link StoreItemActivity}.
 */
public class StoreListActivity extends AppCompatActivity implements OnStoreListAction, OnStoreItemAction {
    private static final String TAG = "StoreListActivity";
    /**
     * XML of the item last passed to onStoreItemSave; kept in the instance state and handed back
     * to the preview when leaving the edition fragment.
     */
    private String xml;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STORE_XML", xml);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storelist_main);

        xml = null;
        if (savedInstanceState == null) {
            // Only on a fresh start; after recreation the fragment manager restores the earlier
            // detail fragment itself.
            if (LibAndroid.isDualPane(this)) {
                // Null arguments give a preview that shows only its empty view.
                switchFragment(StoreItemPreviewFragment.newInstance(null));
            }
        } else {
            xml = savedInstanceState.getString("STORE_XML");
        }
    }

    /**
     * In dual pane, back from the edition fragment returns to a preview of xml, while back from
     * the preview leaves through the up parent; a single pane always navigates up.
     */
    private void backNavigation() {
        if (LibAndroid.isDualPane(this)) {
            if (getCurrentFragment() instanceof StoreItemPreviewFragment) {
                // Navigate up from the list
                NavUtils.navigateUpFromSameTask(this);
            } else {
                // Come back to preview view
                Bundle bundle = new Bundle();
                bundle.putString("STORE_XML", xml);
                switchFragment(StoreItemPreviewFragment.newInstance(bundle));
            }
        } else {
            // Not in dual pane mode
            NavUtils.navigateUpFromSameTask(this);
        }
    }

    @Override
    public void onBackPressed() {
        backNavigation();
        // The default back handling runs only when the fragment found under TAG is a preview.
        if (null != getCurrentFragment() && getCurrentFragment() instanceof StoreItemPreviewFragment) {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backNavigation();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Callback method from {@link OnStoreListAction}
     * indicating that the item with the given XML was selected.
     */
    @Override
    public void onItemSelected(String xml) {
        // isDualMode also requires an attached detail fragment; on a single pane nothing happens
        // here, and onPreview opens the item instead.
        if (isDualMode()) {
            if (getCurrentFragment() instanceof StoreItemPreviewFragment) {
                ((StoreItemPreviewFragment) getCurrentFragment()).resetView(xml);
            } else {
                Bundle arguments = new Bundle();
                arguments.putString("STORE_XML", xml);
                switchFragment(StoreItemPreviewFragment.newInstance(arguments));
            }
        }
    }

    @Override
    public void onNew() {
        if (isDualMode()) {
            // Null arguments give an edition fragment with no item loaded.
            switchFragment(StoreItemEditionFragment.newInstance(null));
        } else {
            startStoreItemActivity(StoreItemActivity.TAG_NEW, null);
        }
    }

    @Override
    public void onEdit(Cursor cursor) {
        if (cursor != null) {
            // Rebuilds the model from the row's prod_xml column and sets its id from the _id
            // column before serialising again, so the editor gets the row id inside the XML.
            ProductModel pm = new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml")));
            pm.setId(cursor.getString(cursor.getColumnIndex("_id")));
            String xml = pm.toXML();
            if (isDualMode()) {
                Bundle arguments = new Bundle();
                arguments.putString("STORE_XML", xml);
                switchFragment(StoreItemEditionFragment.newInstance(arguments));
            } else {
                startStoreItemActivity(StoreItemActivity.TAG_EDIT, xml);
            }
        }
    }

    @Override
    public void onPreview(String xml) {
        // In dual pane the preview is driven by onItemSelected, so nothing is started here.
        if (!LibAndroid.isDualPane(this)) {
            startStoreItemActivity(StoreItemActivity.TAG_PREVIEW, xml);
        }
    }

    /**
     * True only on a dual-pane layout that already has a detail fragment attached under TAG.
     */
    private Boolean isDualMode() {
        return LibAndroid.isDualPane(this) && getCurrentFragment() != null;
    }

    /**
     * Start Store Item activity
     * @param mode StoreItemActivity.TAG_PREVIEW, TAG_NEW or TAG_EDIT
     * @param xml ProductModel XML or NULL value
     */
    private void startStoreItemActivity(int mode, String xml) {
        Intent intent = new Intent(this, StoreItemActivity.class);
        intent.putExtra(StoreItemActivity.TAG_MODE, mode);
        // TAG_NEW passes null, so no XML extra is added.
        if (xml != null) {
            intent.putExtra("STORE_XML", xml);
        }
        startActivity(intent);
    }

    @Override
    public void onStoreItemSave(String xml) {
        // Remembered so backNavigation and a recreated activity can reopen this item's preview.
        this.xml = xml;

        Bundle arguments = new Bundle();
        arguments.putString("STORE_XML", xml);
        switchFragment(StoreItemPreviewFragment.newInstance(arguments));
    }

    /**
     * TAG doubles as the fragment tag, so this finds the single detail fragment or returns null.
     */
    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentByTag(TAG);
    }

    /**
     * Switch Fragment
     * @param fragment - Store Item Preview Fragment or Store Item Edition Fragment
     */
    public void switchFragment(Fragment fragment) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
            // Add when the container is empty and replace otherwise, so at most one fragment
            // carries the tag.
            if (null == getCurrentFragment()) {
                transaction.add(R.id.storelist_detail, fragment, StoreListActivity.TAG);
            } else {
                transaction.replace(R.id.storelist_detail, fragment, StoreListActivity.TAG);
            }

            // The preview gets the app name as title; any other fragment gets the store dictionary
            // title.
            if (fragment instanceof StoreItemPreviewFragment) {
                setTitle(pl.com.rennemex.android.R.string.app_name);
            } else {
                setTitle(R.string.store_dictionary);
            }

            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
