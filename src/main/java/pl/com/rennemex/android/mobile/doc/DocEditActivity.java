/*
 * An activity that edits one document, stored as XML in DocSettings, across swipeable pages:
 * items, header, customer (not for bills of sale or goods receipts) and history (proforma only).
 * The stored XML is shared state: pages and the date callbacks read it, change it and write it
 * back, while originalXML keeps the copy taken on entry. Each menu action first runs collectXML,
 * which copies the text fields of every live page into the XML. Save validates and finishes,
 * preview hands off to a service, and Home restores the entry copy; finish sets the result from
 * cancelRequested.
 */
package pl.com.rennemex.android.mobile.doc;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Locale;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.main.LibAndroid;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.Document.DgcsDocType;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.java.LibJava;

import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.docTypeBillOfSale;
import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.docTypeGoodsReceipt;
import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.docTypeProforma;
import static pl.com.rennemex.android.mobile.models.Document.DgcsDocType.docTypeStocktaking;

public class DocEditActivity extends AppCompatActivity
{
	public static final String INSERT_MODE = "insert";

	/**
	 * Keeps fragmentReferenceMap (position to live fragment) so the activity can reach a page's
	 * fragment; getFragment gives null for a page not currently held.
	 */
	public class SectionsPagerAdapter extends FragmentStatePagerAdapter
	{
		private final SparseArray<Fragment> fragmentReferenceMap = new SparseArray<>();

		@SuppressLint("WrongConstant")
		public SectionsPagerAdapter(@NonNull FragmentManager manager)
		{
			// With this behaviour only the page on screen is resumed; neighbours stay created but
			// paused.
			super(manager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}

		/**
		 * A position the document type excludes falls through to the plain empty Fragment, but
		 * getCount keeps such positions from being requested (for example 2 and 3 for a bill of
		 * sale). Only the history page gets no arguments.
		 */
		@NonNull
		@Override
		public Fragment getItem(int position)
		{
			Fragment fragment = new Fragment();
			Bundle args = new Bundle();

			DgcsDocType docType = DgcsDocType.getDocType(DocSettings.getDocType(context));
			String docXML = DocSettings.getDocXml(context);
			switch(position)
			{
				case PAGE_ITEMS:
					{
						fragment = new DocEditItemsFragment();
						fragmentReferenceMap.put(PAGE_ITEMS, fragment);
						args.putString(DocEditItemsFragment.DOC_XML,
								docXML);
						fragment.setArguments(args);
					}
					break;
				case PAGE_HEADER:
					{
						fragment = new DocEditHeaderFragment();
						fragmentReferenceMap.put(PAGE_HEADER, fragment);
						args.putString(DocEditHeaderFragment.DOC_XML,
								docXML);
						fragment.setArguments(args);
					}
					break;
				case PAGE_CUSTOMER:
					{
						if (docType != docTypeBillOfSale && docType != docTypeGoodsReceipt)
						{
							fragment = new DocEditCustomerFragment();
							fragmentReferenceMap.put(PAGE_CUSTOMER, fragment);
							args.putString(DocEditCustomerFragment.DOC_XML,
									docXML);
							fragment.setArguments(args);
						}
					}
					break;
				case PAGE_HISTORY:
					{
						if (docType == docTypeProforma)
						{
							fragment = new DocEditHistoryFragment();
							fragmentReferenceMap.put(PAGE_HISTORY, fragment);
						}
					}
					break;
			}
			return fragment;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int position)
		{
			// Fragments the manager restores after recreation do not pass through getItem.
			Fragment fragment = (Fragment) super.instantiateItem(container, position);
			fragmentReferenceMap.put(position, fragment);
			return fragment;
		}

		/**
		 * Dropping the entry keeps getFragment from handing out a fragment whose view is gone.
		 */
		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			fragmentReferenceMap.remove(position);
			super.destroyItem(container, position, object);
		}


		/**
		 * Page counts follow the order items, header, customer, history: a bill of sale or goods
		 * receipt shows items and header (2), a proforma all four, and any other type the first
		 * three.
		 */
		@Override
		public int getCount()
		{
			switch (DgcsDocType.getDocType(DocSettings.getDocType(context)))
			{
				case docTypeBillOfSale:
				case docTypeGoodsReceipt:
					return 2;
				case docTypeProforma:
					return 4;
				default:
					return 3;
			}
		}

		@Nullable
		public Fragment getFragment(int position)
		{
			return (fragmentReferenceMap.get(position));
		}

		/**
		 * Arrows mark swipe directions: ">>>" before a title means a page lies to the left, "<<<"
		 * after it means one lies to the right. For a bill of sale the header title is ">>>
		 * HEADER", with no trailing arrows because it is the last page.
		 */
		@Nullable
		@Override
		public CharSequence getPageTitle(int position)
		{
			Locale locale = Locale.getDefault();
			DgcsDocType docType = DgcsDocType.getDocType(DocSettings.getDocType(context));
			switch(position)
			{
				case PAGE_ITEMS:
					return (getString(R.string.invoice_section_items).toUpperCase(locale) +
							" <<<");
				case PAGE_HEADER:
					return (">>> " +
							getString(R.string.invoice_section_header).toUpperCase(locale) +
							(docType == docTypeBillOfSale || docType == docTypeGoodsReceipt ? "" : " <<<"));
				case PAGE_CUSTOMER:
					return (">>> " +
							getString(R.string.invoice_section_customer).toUpperCase(locale) +
							(docType == docTypeProforma ? " <<<" : ""));
				case PAGE_HISTORY:
					return (">>> " +
							getString(R.string.invoice_section_history).toUpperCase(locale));
			}
			return (null);
		}
	}

	Context context;
	ViewPager viewPager;
	private final int PAGE_HISTORY = 3;
	private final int PAGE_CUSTOMER = 2;
	private final int PAGE_HEADER = 1;
	private final int PAGE_ITEMS = 0;
	/**
	 * Starts as insertMode; only then is the document identifier rebuilt from the issue date.
	 */
	public boolean docIdChangeable = false;
	boolean insertMode = true;
	/**
	 * Only the save and preview actions set this to false; finish turns it into the result code.
	 */
	boolean cancelRequested = true;

	String originalXML;

	/**
	 * Set by setTotalAmount and used by collectXML as the already-paid default.
	 */
	public String totalAmount = "";
	AlertDialog confirmationAlertDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(R.string.document_dictionary);
		setContentView(R.layout.document_edit_page);
		context = this;

		cancelRequested = true;
		// Without the extra the activity opens as an edit, with the identifier fixed.
		insertMode = getIntent().getBooleanExtra(INSERT_MODE, false);

		originalXML = DocSettings.getDocXml(context);

		((TextView)findViewById(R.id.action_bar_title_id))
				.setText(Document.getDocIdentifier(context, new DocumentClass(context, originalXML)));
		docIdChangeable = insertMode;

		viewPager = findViewById(R.id.pager);
		// Added before setAdapter so the first selection already hides the keyboard and refreshes
		// the menu.
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int position)
			{
				Android.HideSoftKeyboard(getCurrentFocus());
				SectionsPagerAdapter adapter = (DocEditActivity.SectionsPagerAdapter)viewPager.getAdapter();
				if (adapter != null)
				{
					// The history page is refreshed each time it is shown, since other pages may
					// have changed the stored XML meanwhile.
					if (position == PAGE_HISTORY)
					{
						Fragment fragment = adapter.getFragment(position);
						if (fragment != null)
							((DocEditHistoryFragment)fragment).refreshFragment();
					}
				}
				// Re-runs onCreateOptionsMenu so the page-specific buttons follow the new page.
				invalidateOptionsMenu();
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{
			}
		});

		viewPager.setAdapter(new DocEditActivity.SectionsPagerAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(PAGE_ITEMS, true);

		invalidateOptionsMenu();
	}

	/**
	 * Reads the stored XML, formats its gross total, pushes it to the items page and, for the
	 * first listed payment type, also into already-paid and the header page. The XML is written
	 * back in every case. Example: a total of 1234.5 becomes "1234.50".
	 */
	public void setTotalAmount()
	{
		DocumentClass documentClass = new DocumentClass(context, DocSettings.getDocXml(context));

		// plain "1234.50", parsed back below and by the header page; grouped only for display
		totalAmount = LibJava.asString(documentClass.getTotalToPayGross(), "#0.00");
		PagerAdapter pagerAdapter = viewPager.getAdapter();
		if (pagerAdapter != null)
		{
			SectionsPagerAdapter adapter = (DocEditActivity.SectionsPagerAdapter)pagerAdapter;
			Fragment docEditItemsFragment = adapter.getFragment(PAGE_ITEMS);
			if (docEditItemsFragment != null)
			{
				((DocEditItemsFragment) docEditItemsFragment).setHolderGross(LibJava.asNumber(totalAmount));
			}

			String[] tabPaymentType = getResources().getStringArray(R.array.payment_type);
			// The first entry of the payment_type array is the only one treated as paid in full.
			if (documentClass.getDhPaymentType().equals(tabPaymentType[0]))
			{
				documentClass.setDhAlreadyPaid(totalAmount);

				Fragment docEditHeaderFragment = adapter.getFragment(PAGE_HEADER);
				if (docEditHeaderFragment != null)
				{
					((DocEditHeaderFragment) docEditHeaderFragment).setHolderAlreadyPaid(LibJava.asDoubleForEdit(totalAmount));
				}
			}
		}
		DocSettings.setDocXml(context, documentClass.toXML(context, true, true));
	}

	/**
	 * Each page's view holds only some of the ids in DocViewFields.fieldId; ids not found are
	 * skipped, so one loop serves every page. Values are trimmed before they are stored.
	 */
	private void setRecordFields(View view, DocumentClass documentClass, boolean setDocIdentifier)
	{
		if (view == null)
		{
			return;
		}
		for(int id : DocViewFields.fieldId)
		{
			TextView textView = view.findViewById(id);
			if(textView == null)
			{
				continue;
			}
			String value = textView.getText().toString().trim();
			switch(id)
			{
				case R.id.doc_customer_address_1_id:
					documentClass.setCustomerAddr1(value);
					break;
				case R.id.doc_customer_address_2_id:
					documentClass.setCustomerAddr2(value);
					break;
				case R.id.doc_customer_eMail_id:
					documentClass.setCustomerEmail(value);
					break;
				case R.id.doc_customer_mobileNo_id:
					documentClass.setCustomerMobile(value);
					break;
				case R.id.doc_customer_name_id:
					documentClass.setCustomerName(value);
					break;
				case R.id.doc_customer_postCode_id:
					documentClass.setCustomerPostCode(value);
					break;
				case R.id.doc_customer_telephoneNo_id:
					documentClass.setCustomerPhone(value);
					break;
				case R.id.doc_customer_vatNo_id:
					documentClass.setCustomerVATno(value);
					break;
				case R.id.doc_delivery_notes_id:
					documentClass.setDeliveryNotes(value);
					break;
				case R.id.doc_header_already_paid_id:
					// A comma decimal separator is normalised, so "12,50" is stored as "12.50".
					documentClass.setDhAlreadyPaid(value.replace(',', '.'));
					break;
				case R.id.doc_header_delivery_date_id:
					documentClass.setDhDeliveryDate(value);
					break;
				case R.id.doc_header_issue_date_id:
					documentClass.setDhDocumentDate(value);
					if (setDocIdentifier)
						documentClass.setDhDocumentIdent(Document.buildIdentifier(context, documentClass, false));
					break;
				case R.id.doc_header_notes_id:
					documentClass.setDhNotes(value);
					break;
				case R.id.doc_header_payment_date_id:
					documentClass.setDhPaymentDate(value);
					break;
				case R.id.doc_header_payment_type_id:
					documentClass.setDhPaymentType(value);
					break;
			}
		}
	}

	/**
	 * Starts from the stored XML, so pages not currently held keep their last stored values.
	 */
	private String collectXML()
	{
		DocumentClass documentClass = new DocumentClass(context, DocSettings.getDocXml(context));
		// Taken before the pages overwrite anything, so a fixed identifier can be put back at the
		// end.
		String originalIdent = documentClass.getDhDocumentIdent();

		// Let's parse current rows and fill the internal table with data
		int noOfSections = (viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount());

		for (int sectionNumber = 0; sectionNumber < noOfSections; sectionNumber++)
		{
			Fragment fragment = ((SectionsPagerAdapter) viewPager.getAdapter()).getFragment(sectionNumber);
			if(fragment != null)
			{
				setRecordFields(fragment.getView(), documentClass, docIdChangeable);
			}
		}

		String[] tabPaymentType = getResources().getStringArray(R.array.payment_type);
		if (documentClass.getDhPaymentType().equals(tabPaymentType[0]) &&
			documentClass.getDhAlreadyPaid().isEmpty())
		{
			documentClass.setDhAlreadyPaid(totalAmount);
		}

		if (!docIdChangeable)
			documentClass.setDhDocumentIdent(originalIdent);

		return (documentClass.toXML(context, true, true));
	}

	private void nullifyConfirmationAlertDialog()
	{
		if(confirmationAlertDialog != null)
		{
			confirmationAlertDialog.dismiss();
		}
		confirmationAlertDialog = null;
	}

	/**
	 * Returns string ids of the failed checks, empty when the document passes. Example: a gross
	 * total of 100 with "120" already paid adds already_paid_error. A customer id that is missing
	 * or unparsable counts as -1, which fails unless the type is bill of sale, goods receipt or
	 * stocktaking.
	 */
	public ArrayList<Integer> validation(DocumentClass documentClass)
	{
		ArrayList<Integer> errMessageId = new ArrayList<>();
		if (documentClass.getTotalToPayGross() < LibJava.asDouble(documentClass.getDhAlreadyPaid(), 0.0))
			errMessageId.add(R.string.already_paid_error);
		if (LibJava.asLong(documentClass.getCustomerId(), -1L) < 0L)
		{
			DgcsDocType docType = DgcsDocType.getDocType(documentClass.getDhDocumentType());
			if (docType != docTypeBillOfSale && docType != docTypeGoodsReceipt && docType != docTypeStocktaking)
				errMessageId.add(R.string.invoice_customer_error);
		}
		return errMessageId;
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item)
	{
		String xml;

		// Gather all parameters
		xml = collectXML();

		switch (item.getItemId())
		{
			case android.R.id.home:
				// I.e. "back" action
				DocSettings.setDocXml(context, originalXML);
				cancelRequested = true;
				finish();
				return (true);
			case R.id.btn_document_create_ok:
				// Saving and the preview count as confirming; the pages' own actions do not.
				cancelRequested = false;
				if (getWindow() != null)
				{
					Android.HideSoftKeyboard(getWindow().getDecorView());
				}

				// Stored before validation, so the XML holds the page values even if the user then
				// stays to correct them.
				DocSettings.setDocXml(context, xml);
				ArrayList<Integer> errMsgIds = validation(new DocumentClass(context, DocSettings.getDocXml(context)));

				// The positive button saves despite the errors and finishes with RESULT_OK. The
				// negative button only closes the dialog; cancelRequested stays false, so a later
				// system Back also finishes with RESULT_OK and keeps the stored XML.
				if (!errMsgIds.isEmpty())
				{
					new AlertDialog.Builder(context)
							.setTitle(R.string.confirmation_title)
							.setIcon(R.drawable.info_outline_black_24dp)
							.setMessage(LibAndroid.getValidationMessage(context, errMsgIds))
							.setPositiveButton(R.string.confirmation_positive_text, new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.dismiss();
									DocumentClass documentClass = new DocumentClass(context,
											xml);
									// Only a customer that failed validation is cleared.
									if (errMsgIds.contains(R.string.invoice_customer_error))
										documentClass.setCustomerFields(null);
									DocSettings.setDocXml(context, documentClass.toXML(context, true, true));
									finish();
								}
							}).setNegativeButton(R.string.confirmation_negative_text, null)
							.show();
				}
				else
					finish();

				return (true);
			case R.id.btn_document_create_preview:
				cancelRequested = false;
				Android.HideSoftKeyboard(getWindow().getDecorView());
				Toast.makeText(context, R.string.doc_preview_message, Toast.LENGTH_SHORT).show();
				DocSettings.setDocXml(context, xml);
				// The activity stays open; only the stored XML and a short toast accompany the
				// start of the service.
				context.startService(new Intent(context, DocPreviewIntentService.class));
				return (true);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.document_create_menu, menu);
		// Scan, search and new-product buttons belong to the items page, and the history switcher
		// belongs to the history page.
		menu.findItem(R.id.btn_scan).setVisible(viewPager.getCurrentItem() == PAGE_ITEMS);
		menu.findItem(R.id.btn_search).setVisible(viewPager.getCurrentItem() == PAGE_ITEMS);
		menu.findItem(R.id.btn_document_new_product).setVisible(viewPager.getCurrentItem() == PAGE_ITEMS);
		menu.findItem(R.id.btn_document_history_switcher).setVisible(viewPager.getCurrentItem() == PAGE_HISTORY);
		return(true);
	}

	@Override
	protected void onPause()
	{
		// Dismisses any dialog held in confirmationAlertDialog before the activity leaves the
		// foreground.
		nullifyConfirmationAlertDialog();
		super.onPause();
	}

	@Override
	public void finish()
	{
		if (getWindow() != null)
		{
			Android.HideSoftKeyboard(getWindow().getDecorView());
		}
		// RESULT_CANCELED unless save or preview ran first.
		setResult(cancelRequested ? RESULT_CANCELED : RESULT_OK);
		// A cancel by any path (Back too) hands back the document as it was on entry.
		if (cancelRequested)
			DocSettings.setDocXml(context, originalXML);
		super.finish();
	}

	/**
	 * Ignored when the identifier is fixed. Otherwise it rebuilds the identifier from the new
	 * date, updates the title and stores the XML at once, without waiting for collectXML.
	 */
	public void onDocHeaderDocumentDateChange(String date)
	{
		if (!docIdChangeable)
			return;
		DocumentClass documentClass = new DocumentClass(context, DocSettings.getDocXml(context));
		documentClass.setDhDocumentDate(date);
		documentClass.setDhDocumentIdent(Document.buildIdentifier(context, documentClass, false));
		((TextView)findViewById(R.id.action_bar_title_id)).setText(Document.getDocIdentifier(context, documentClass));
		DocSettings.setDocXml(context, documentClass.toXML(context, true, true));
	}

	/**
	 * Writes the date straight into the stored XML; unlike the issue date, it never touches the
	 * identifier.
	 */
	public void onDocHeaderDeliveryDateChange(String date)
	{
		DocumentClass documentClass = new DocumentClass(context, DocSettings.getDocXml(context));
		documentClass.setDhDeliveryDate(date);
		DocSettings.setDocXml(context, documentClass.toXML(context, true, true));
	}

	/**
	 * Same pattern as the delivery date, stored immediately.
	 */
	public void onDocHeaderPaymentDateChange(String date)
	{
		DocumentClass documentClass = new DocumentClass(context, DocSettings.getDocXml(context));
		documentClass.setDhPaymentDate(date);
		DocSettings.setDocXml(context, documentClass.toXML(context, true, true));
	}
}
