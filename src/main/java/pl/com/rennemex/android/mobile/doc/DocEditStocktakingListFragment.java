/*
 * Lists the items of the current stocktaking document, newest id first. Items can be added from a
 * camera scan, the search box or a store search dialog; the selected item can be deleted, and the
 * user can save or exit. A CursorLoader reads the items for DocSettings' document record id and
 * feeds the adapter. Every write goes through the content resolver and ends with refreshCursor,
 * which restarts that loader. An add resolves a product row and builds a DocumentItemClass with
 * default units. When merging is on, these units are added to the units already registered. It
 * then opens an amendment dialog or writes in the background. The host activity must implement
 * OnActionFinish, and the selected row survives recreation through saved state.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.common.api.CommonStatusCodes;

import pl.com.rennemex.android.mobile.ProductModel;
import pl.com.rennemex.android.mobile.barcodes.BarcodeCaptureActivity;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.main.LibDgcs;
import pl.com.rennemex.android.mobile.main.OnActionFinish;
import pl.com.rennemex.android.mobile.main.OnDialogOk;
import pl.com.rennemex.android.mobile.main.OnSimpleTask;
import pl.com.rennemex.android.mobile.main.SimpleAsyncTask;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.android.mobile.store.StoreListSearchDialogFragment;
import pl.com.rennemex.android.vision.camera.Barcodes;
import pl.com.rennemex.android.vision.camera.Cameras;
import pl.com.rennemex.java.LibJava;

public class DocEditStocktakingListFragment extends ListFragment 
																			implements 
																			AdapterView.OnItemClickListener, 
																			LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Serves as the tag for shown dialogs and as the prefix of the saved-state key.
	 */
	private static final String TAG = "DocEditStocktakingListFragment";
	private static final String TAG_SP = TAG + ".sp"; 
	/**
	 * Request code that marks the barcode scanner's result in onActivityResult.
	 */
	private static final int RC_BARCODE_CAPTURE = 9001;

	/**
	 * Set in onAttach; queries, dialogs and toasts use it afterwards.
	 */
	private Context context;
	private OnActionFinish onActionFinish;
	/**
	 * Assigned in onCreateOptionsMenu; the add paths clear its query, so they rely on the menu
	 * having been created.
	 */
	private SearchView searchView;

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the selected row under TAG_SP so onActivityCreated can restore the highlight and
		// the delete target.
		if (getListAdapter() != null) {
			DocEditStocktakingCursorAdapter adapter = (DocEditStocktakingCursorAdapter)getListAdapter();
			int pos = adapter.getPosition();
			outState.putInt(TAG_SP, pos);
		}
	}
	
	@Override
	public void onAttach(@NonNull Context ctx) {
		super.onAttach(ctx);
		context = ctx;
		// The cast is attempted only when the context is an Activity; otherwise onActionFinish
		// stays null.
		if (ctx instanceof Activity) {
			Activity activity = (Activity)ctx;
			try {
				onActionFinish = (OnActionFinish)activity;
			} catch (ClassCastException ignored) {
				// Rethrows with the activity's description so a wrong host fails at attach time
				// rather than on save or exit.
				throw new ClassCastException(activity.toString() + " must implement " + TAG);
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getListView and getEmptyView in onActivityCreated come from this layout, and its empty
		// view must be a TextView for the cast there.
		return inflater.inflate(R.layout.list_frame, container, false);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Makes the host call onCreateOptionsMenu, which installs the scan, search, save and
		// delete items.
		setHasOptionsMenu(true);
		setListAdapter(new DocEditStocktakingCursorAdapter(context));
		getListView().setOnItemClickListener(this);
		((TextView) getListView().getEmptyView()).setText(R.string.empty_list);
		// Restores the selection before the first load, so the row is highlighted when the cursor
		// arrives.
		if (savedInstanceState != null) {
			if (getListAdapter() != null) {
				int pos = savedInstanceState.getInt(TAG_SP);
				((DocEditStocktakingCursorAdapter)getListAdapter()).setPosition(pos);
			}
		}
		// restartLoader drops any earlier result and queries again; id 1 is the only loader used
		// here.
		refreshCursor();
	}

    private void refreshCursor() {
        LoaderManager.getInstance(this).restartLoader(1, null, this);
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RC_BARCODE_CAPTURE) {
			// On success a decoded barcode is inserted with the unknown-code warning on; a null
			// barcode only shows a toast.
			if (resultCode == CommonStatusCodes.SUCCESS) {
				String barcode = Barcodes.getBarcode(data);
				if (barcode != null) {
					onClickInsert(barcode, true);
				} else {
					Toast.makeText(context, R.string.scan_failed, Toast.LENGTH_SHORT).show();
				}
			} else {
				// Any other result code is shown by its status name.
				Toast.makeText(context, String.format(getString(R.string.barcode_error), CommonStatusCodes.getStatusCodeString(resultCode)), Toast.LENGTH_LONG).show();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		switch (item.getItemId()) {
			case R.id.btn_save:
				// No write happens here; each item was already stored when it was added.
				onActionFinish.onFinish(true);
				return true;
			case R.id.btn_delete_item:
				onClickDelete();
				return true;
			case R.id.btn_search_store:
				// With no fragment manager the item is still consumed, but no dialog opens.
				if (getFragmentManager() != null) {
					StoreListSearchDialogFragment dialog = StoreListSearchDialogFragment.newInstance(new StoreListSearchDialogFragment.OnListItemSelectedInterface() {
						@Override
						public void onItemSelected(Cursor itemCursor) {
							// A null cursor means the dialog closed without a choice.
							if (itemCursor != null) {
								addDocumentPosition(itemCursor);
							} else {
								Toast.makeText(context, R.string.no_item_selected, Toast.LENGTH_SHORT).show();
							}
						}
					});
					dialog.show(getFragmentManager(), TAG);
				}
				return true;
			case R.id.btn_scan:
				startActivityForResult(new Intent(context, BarcodeCaptureActivity.class), RC_BARCODE_CAPTURE);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.document_edit_stocktaking, menu);
		MenuItem menuItem = menu.findItem(R.id.btn_scan);
		if (menuItem != null) {
			// The scan item is hidden on devices without a back-facing camera.
			menuItem.setVisible(Cameras.hasFacingBack(context));
		}
		menuItem = menu.findItem(R.id.btn_search);
		searchView = (SearchView) menuItem.getActionView();
		searchView.setQueryHint(getString(R.string.doc_items_search_hint));
		// This setting picks the search mode. With the submit button on, a code is inserted on
		// submit and an unknown code triggers a warning. With it off, every text change tries a
		// silent lookup.
		searchView.setSubmitButtonEnabled(DocSettings.isButtonScanEnabled(context));
		SearchView.OnQueryTextListener listener = new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit acts only in submit mode; returning false leaves the event to the default
				// handling.
				if (searchView.isSubmitButtonEnabled()) {
					onClickInsert(query, true);
					searchView.setQuery(null, false);
					refreshCursor();
					return true;
				}
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				// In live mode each keystroke queries. Typing "59" then "590" tries both codes,
				// and only a code that matches a whole barcode adds an item, with no warning for
				// misses.
				if (! searchView.isSubmitButtonEnabled()) {
					onClickInsert(newText, false);
					refreshCursor();
					return true;
				}
				return false;
			}
		};
		searchView.setOnQueryTextListener(listener);
	}

	private void onClickInsert(String barcode, boolean unknownCodeWarning) {
		// The pattern matches only where the code sits between two '|' characters in
		// prod_bar_code. So "|123|456|" matches "456" but not "45".
		String[] args = new String[]{"%|" + barcode + "|%"};
		Uri uri = DatabaseContentProvider.SELECTION_URI;
		ContentResolver contentResolver = context.getContentResolver();
		// The selection URI receives a full SELECT statement as its selection, with the pattern
		// bound to the placeholder.
		Cursor cursor = contentResolver.query(uri, null, "select * from products where prod_bar_code like ?", args, null);
		if (cursor != null) {
			// If several products match, only the first row is added.
			if (cursor.moveToFirst()) {
				addDocumentPosition(cursor);
			} else {
				if (unknownCodeWarning) {
					LibAndroid.onFailureAction(context);
				}
			}
			// The cursor can be closed here because addDocumentPosition copies the values it needs
			// into final locals before any dialog or background work.
			cursor.close();
		} else {
			if (unknownCodeWarning) {
				LibAndroid.onFailureAction(context);
			}
		}
	}

	private void addDocumentPosition(Cursor cursor) {
		// The ids are taken as strings now, so later callbacks do not depend on the caller's
		// cursor staying open.
		final String docRecordId = Long.toString(DocSettings.getDocRecID(context));
		final String prodRecordId = cursor.getString(cursor.getColumnIndex("_id"));
		final DocumentItemClass item = new DocumentItemClass(null);
		item.copyFromStore(new ProductModel(cursor.getString(cursor.getColumnIndex("prod_xml"))));
		if (DocSettings.isMergeDocItemOn(context)) {
			// An unparsable default falls back to 1.0, and the units already registered for this
			// product are added. A default of "1" with 2.5 registered gives 3.5, passed to
			// asNumber with 4.
			double units = LibJava.asDouble(DocSettings.getDocItemUnitsDefault(context), 1.0);
			units += LibDgcs.getRegisteredItemUnits(context, docRecordId, prodRecordId);
			item.setItemUnits(LibJava.asNumber(units, 4));
		} else {
			// Without merging, the default string is used as-is and every add makes a separate
			// row.
			item.setItemUnits(DocSettings.getDocItemUnitsDefault(context));
		}
		if (DocSettings.isItemEditRequested(context)) {
			DocItemAmendmentStocktakingDialog dialog = DocItemAmendmentStocktakingDialog.newInstance();
			dialog.setItem(item);
			// Item record id -1 goes with the real document and product ids; either of those
			// becomes -1 if its string does not parse as a long.
			dialog.setItemRecordId(-1L);
			dialog.setDocRecordId(LibJava.asLong(docRecordId, -1L));
			dialog.setProdRecordId(LibJava.asLong(prodRecordId, -1L));
			dialog.setOnDialogOk(new OnDialogOk() {
				@Override
				public void onAfterDone() {
					// After the dialog finishes, the search is cleared and the list reloaded.
					searchView.setQuery(null, false);
					refreshCursor();
				}
			});
			dialog.show(getChildFragmentManager(), TAG);
		} else {
			OnSimpleTask simpleTask = new OnSimpleTask() {
				@Override
				public String inBackground(AlertDialog progressDialog) {
					Uri uri = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
					ContentResolver contentResolver = context.getContentResolver();
					// With merging on, existing rows for this document and product are deleted
					// before the insert. The summed units then end up in a single row; the order
					// delete-then-insert is what keeps it single.
					if (DocSettings.isMergeDocItemOn(context)) {
						contentResolver.delete(uri, "item_doc_id=? and item_store_id=?", 
								new String[] {docRecordId, prodRecordId});
					}
					ContentValues vs = new ContentValues();
					vs.put("item_doc_id", docRecordId);
					vs.put("item_store_id", prodRecordId);
					vs.put("item_XML", item.toXML());
					contentResolver.insert(uri, vs);
					return null;
				}

				@Override
				public void onPostExecute() {
					searchView.setQuery(null, false);
					refreshCursor();
				}

				@Override
				public void onMessage(@NonNull String message) {
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			};
			// SimpleAsyncTask runs inBackground and then onPostExecute, which clears the search
			// and reloads. onMessage shows any reported message as a toast.
			SimpleAsyncTask.newInstance(getChildFragmentManager(), simpleTask).execute();
		}
	}

	private void onClickDelete() {
		DocEditStocktakingCursorAdapter adapter = (DocEditStocktakingCursorAdapter)getListAdapter();
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			int pos = adapter.getPosition();
			// Nothing happens unless the adapter's stored position points at an existing row.
			if (cursor != null && cursor.moveToPosition(pos)) {
				// The row id and name are read now, so confirming deletes this row even if the
				// list reloads meanwhile.
				final String id = cursor.getString(cursor.getColumnIndex("_id"));
				DocumentItemClass item = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
						.setTitle(R.string.action_delete_document_item).setIcon(R.drawable.delete_black_24dp)
						.setMessage(item.getItemName())
						.setPositiveButton(R.string.yes_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								OnSimpleTask simpleTask = new OnSimpleTask() {
									@Override
									public String inBackground(AlertDialog progressDialog) {
										// The delete uses the item's own _id, so merged or
										// repeated rows of the same product are removed one row at
										// a time.
										context.getContentResolver()
													 .delete(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
																	 "_id=?", new String[]{id});
										return null;
									}

									@Override
									public void onPostExecute() {
										refreshCursor();
									}

									@Override
									public void onMessage(String message) {
										Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
									}
								};
								SimpleAsyncTask.newInstance(getFragmentManager(), simpleTask).execute();
							}
						})
						.setNegativeButton(R.string.cancel_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
				alertDialogBuilder.show();
			}
		}
	}

	public void onExit() {
		// Called by the activity on Back and Home. Confirming reports failure through
		// onFinish(false), and Cancel only closes the dialog. Items already written are not
		// removed here.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
																 .setTitle(R.string.document_edit_exit)
																 .setIcon(R.drawable.delete_black_24dp)
																 .setMessage(R.string.document_edit_exit_message)
																 .setPositiveButton(R.string.exit_yes, new DialogInterface.OnClickListener() {
																	 @Override
																	 public void onClick(DialogInterface dialog, int which) {
																		 dialog.dismiss();
																		 onActionFinish.onFinish(false);

																	 }
																 })
																 .setNegativeButton(R.string.exit_cancel, null);
		alertDialogBuilder.show();
	}

	@NonNull
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri baseUri = DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI;
		String selection = "item_doc_id=?";
		// The document id is read from DocSettings each time the loader is created, so a restart
		// picks up the current document.
		String[] selectionArgs = new String[]{ Long.toString(DocSettings.getDocRecID(context)) };
		// Rows come in descending _id order, highest ids first.
		String sortOrder = "_id desc";
		return new CursorLoader(context, baseUri, null, selection, selectionArgs, sortOrder);
	}

	@Override
	public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
		DocEditStocktakingCursorAdapter adapter = (DocEditStocktakingCursorAdapter)getListAdapter();
		if (adapter != null) {
			// Hands the loader's cursor to the adapter, which redraws the list, including the
			// empty view when there are no rows.
			adapter.swapCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(@NonNull Loader<Cursor> loader) {
		DocEditStocktakingCursorAdapter adapter = (DocEditStocktakingCursorAdapter)getListAdapter();
		if (adapter != null) {
			// On reset the adapter drops its cursor so it no longer reads one the loader is
			// releasing.
			adapter.swapCursor(null);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DocEditStocktakingCursorAdapter adapter = (DocEditStocktakingCursorAdapter)getListAdapter();
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			// The selection changes only for a row that exists; the highlight, the delete target
			// and the saved state all use this position.
			if (cursor != null && cursor.moveToPosition(position)) {
				adapter.setPosition(position);
			}
		}
	}

}
