/*
 * Hosts the stocktaking document-item list fragment and shows the current document's identifier in
 * the action bar. It sends Back and Home presses to the fragment's exit confirmation. The fragment
 * reports its outcome through onFinish, which sets the activity result and closes the activity. If
 * the layout yields no fragment with the expected id, the activity finishes at once.
 */
package pl.com.rennemex.android.mobile.doc;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.OnActionFinish;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;

public class DocEditStocktakingActivity extends AppCompatActivity implements
		OnActionFinish {

	public static final String INSERT_MODE = "insert";

	/**
	 * Finds the fragment placed in the layout by its id, or returns null if the layout holds none.
	 */
	private Fragment getCurrentFragment() {
		return getSupportFragmentManager().findFragmentById(R.id.docEditStocktakingFragment);
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_stocktaking_list_main);
		setTitle(R.string.document_dictionary);
		((TextView)findViewById(R.id.action_bar_title_id)).setText(Document.getDocIdentifier(this, new DocumentClass(this, DocSettings.getDocXml(this))));
		// Without the fragment there is nothing to confirm an exit, so the activity closes
		// immediately.
		if (getCurrentFragment() == null) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back does not close directly: the fragment shows a confirmation dialog and calls
		// onFinish(false) only if the user confirms.
		DocEditStocktakingListFragment fragment = (DocEditStocktakingListFragment)getCurrentFragment();
		fragment.onExit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's Home arrow takes the same confirmation path as Back; any other item goes
		// to the default handling.
		if (item.getItemId() == android.R.id.home) {
			DocEditStocktakingListFragment fragment = (DocEditStocktakingListFragment)getCurrentFragment();
			fragment.onExit();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinish(boolean success) {
		// The fragment's save item passes true, giving RESULT_OK, and a confirmed exit passes
		// false, giving RESULT_CANCELED, so the caller can tell a saved edit from an abandoned
		// one.
		setResult(success ? RESULT_OK : RESULT_CANCELED);
		finish();
	}

}
