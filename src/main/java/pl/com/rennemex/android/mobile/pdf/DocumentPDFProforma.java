/*
 * Builds a proforma invoice as an A4 PDF with the com.lowagie (iText) API, from one DocumentClass
 * and the app's database. The constructor stores the context and document and reads four print
 * switches from DocSettings. createPdf then writes the content top to bottom: header and dates,
 * the seller/customer block, notes (optionally extended with the customer's overdue amount), one
 * row per item from the content provider, totals with a VAT breakdown, payment lines, the gross
 * total spelled in Polish, and signature lines. Money cells pass through getPrintAmount, so one
 * switch can blank every amount without changing the layout.
 */
package pl.com.rennemex.android.mobile.pdf;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfWriter;

import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Map;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.CustomerModel;
import pl.com.rennemex.android.mobile.VatEntry;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.NumberSpeller;

/**
 * Fonts, column widths, alignments, border arrays and myColumns come from the DocumentPDF
 * superclass; this class only chooses which rows and texts go in.
 */
public class DocumentPDFProforma extends DocumentPDF {

	private Context context;
	private DocumentClass doc;
	/**
	 * When false, prices, totals and VAT amounts print as empty cells, and the PLN suffix and
	 * spelled amount are dropped; quantities, discounts and VAT rate names still print.
	 */
	private boolean printAmounts;
	/**
	 * Enables the customer-table lookup that appends outstanding debt to the notes.
	 */
	private boolean printOverdue;
	/**
	 * Switches the product column header and adds the item's first barcode on a second line under
	 * its name.
	 */
	private boolean printEan;
	/**
	 * Controls the cell beside the seller's bank account; when off that row keeps an empty right
	 * cell.
	 */
	private boolean printDeliveryNotes;

	public DocumentPDFProforma(Context context, DocumentClass doc) {
		super();

		this.context = context;
		this.doc = doc;

		// Read once per instance, so a settings change after construction is not seen by a later
		// createPdf on the same object.
		printAmounts 			= DocSettings.getDoc001WithFigures(context);
		printOverdue 			= DocSettings.getPrintOverdue(context);
		printEan     			= DocSettings.getPrintEanProforma(context);
		printDeliveryNotes		= DocSettings.getProformaDeliveryNotesOn(context);
	}

	private String getString(int resId) {
		return context.getString(resId);
	}

	/**
	 * Formats a textual amount with LibJava.asNumber, or returns "" when amounts are hidden.
	 */
	private String getPrintAmount(String val) {
		if (printAmounts) {
			return LibJava.asNumber(val);
		} else {
			return "";
		}
	}

	/**
	 * The double overload serves computed values such as the remaining amount to pay.
	 */
	private String getPrintAmount(double val) {
		if (printAmounts) {
			return LibJava.asNumber(val);
		} else {
			return "";
		}
	}


	/**
	 * Any failure is logged, and false tells the caller that the file is missing or incomplete.
	 */
	public boolean createPdf(String fileName) {
		// Each array gives the fonts for the label, the separator and the value columns in that
		// order. grossTotalFonts makes the total gross value stand out.
		final Font[] plainFonts = {myFont8Normal , myFont8Normal, myFont8Normal};
		final Font[] boldLabelFonts = {myFont8Bold   , myFont8Normal, myFont8Normal};
		final Font[] grossTotalFonts = {myFont10Bold  , myFont8Normal, myFont16BoldItalic};

		// Margins are left 27, right 27, top 45 and bottom 27 points; pageWidth is the full A4
		// width, which myColumns receives for sizing rows.
		Document document = new Document(PageSize.A4, 27, 27, 45, 27);
		float pageWidth = document.getPageSize().getWidth();
		boolean written = false;
		Cursor cursor = null;

		try {
			// The writer must be attached before open(); the output file is created here, so a
			// later failure can leave a partial file on disk.
			PdfWriter.getInstance(document, new FileOutputStream(fileName));
			document.open();

			document.add(new Paragraph("", myFont8Normal));

			document.add(myColumns(pageWidth, new float[]{100}, new String[]{getString(R.string.app_pdf_header)}, null,
					new int[]{Element.ALIGN_LEFT}, new int[]{0}, new Font[]{myFont5Normal}));

			// The identifier goes in the wide left column in a large font, and both dates go in
			// the second text array for the right column.
			document.add(myColumns(pageWidth, new float[]{55, 45},
					new String[]{pl.com.rennemex.android.mobile.models.Document.getDocIdentifier(context, doc), null},
					new String[]{getString(R.string.invoice_doc_date) 	  + " : " + doc.getDhDocumentDate(),
								 getString(R.string.invoice_proforma_date) + " : " + doc.getDhDeliveryDate()}, new int[]{Element.ALIGN_CENTER, Element.ALIGN_RIGHT},
					new int[]{0, 0}, new Font[]{myFont16BoldItalic, myFont8Normal}));

			document.add(Chunk.NEWLINE);

			document.add(myColumns(pageWidth, new float[]{100}, new String[]{getString(R.string.doc_original_copy)}, null,
					new int[]{Element.ALIGN_CENTER}, new int[]{0}, new Font[]{myFont8Normal}));

			// Three-column block: seller on the left, customer on the right, and a spacer column
			// holding " " between them.
			document.add(myColumns(pageWidth, customerColWidth, new String[]{getString(R.string.invoice_seller), " ", getString(R.string.invoice_customer)}, null,
					new int[]{Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[]{Rectangle.BOTTOM, 0, Rectangle.BOTTOM}, new Font[]{myFont8Bold, myFont8Normal, myFont8Bold}));

			document.add(myColumns(pageWidth, customerColWidth, new String[]{DocSettings.getSellerName(context), " ", doc.getCustomerName()}, null,
					customerColAlignment, threeBorder, plainFonts));

			document.add(myColumns(pageWidth, customerColWidth, new String[]{DocSettings.getSellerAddress1(context), " ", doc.getCustomerAddr1()}, null,
					customerColAlignment, threeBorder, plainFonts));

			// String.concat throws on a null argument; that exception lands in the catch block and
			// createPdf returns false.
			document.add(myColumns(pageWidth, customerColWidth, new String[]{
					DocSettings.getSellerPostCode(context).concat(" ").concat(DocSettings.getSellerAddress2(context)),
					" ",
					doc.getCustomerPostCode().concat(" ").concat(doc.getCustomerAddr2())}, null,
					customerColAlignment, threeBorder, plainFonts));

			document.add(myColumns(pageWidth, customerColWidth, new String[]{getString(R.string.invoice_vatNo) + " : " + DocSettings.getSellerVatNo(context),
							 															   "",
							 		getString(R.string.invoice_vatNo) + " : " + doc.getCustomerVATno()}, null,
					customerColAlignment, threeBorder, plainFonts));


			document.add(myColumns(pageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_name) + " : " + DocSettings.getSellerBankName(context),
																			 "",
			 													"e-mail : " + doc.getCustomerEmail()}, null,
					customerColAlignment, threeBorder, plainFonts));

			// Phone "123" and mobile "456" give "123; 456"; an empty phone gives just the mobile,
			// which may itself be empty.
			String phoneNo = doc.getCustomerPhone().isEmpty() ? doc.getCustomerMobile() :
					                                            doc.getCustomerPhone() +
					                                            (doc.getCustomerMobile().isEmpty() ? "" : "; " + doc.getCustomerMobile());

			document.add(myColumns(pageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_swift) + " : " + DocSettings.getSellerBankSwift(context),
							 															   "",
							 		"tel.: " + phoneNo}, null,
					customerColAlignment, threeBorder, plainFonts));


			String proformaNotes = printDeliveryNotes ?
									getString(R.string.invoice_delivery_notes) + " : " + doc.getDeliveryNotes() :
									"";

			document.add(myColumns(pageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_account) + " : " + DocSettings.getSellerBankAccount(context),
																			 "",
																			 proformaNotes}, null,
					customerColAlignment, threeBorder, plainFonts));

			// The overdue text is appended to a local copy, so the document's own notes are not
			// changed.
			String docNotes = doc.getDhNotes();
			if (printOverdue) {
				// sprawdz zaleglosci dla klienta
				Cursor cs = context.getContentResolver().query(DatabaseContentProvider.TABLE_CUSTOMER_URI,
						null,
						"_id=?",
						new String[]{doc.getCustomerId()},
						null);
				// Only the first matching customer row is read; with no row the notes stay
				// unchanged.
				if (cs != null) {
					if (cs.moveToFirst()) {
						CustomerModel customerModel = new CustomerModel(cs.getString(cs.getColumnIndex("cust_xml")));
						// asDouble falls back to 0, so a missing or unparseable outstanding amount
						// adds no overdue line.
						if (LibJava.asDouble(customerModel.getTotalOutstandingAmount(), 0) > 0.0) {
							// A line separator is inserted only when notes already exist, so
							// overdue text never starts with a blank line.
							docNotes += (docNotes.isEmpty() ? "" : Android.lineSeparator())
									+ getString(R.string.customer_overdue_label) +
									": " + LibJava.asNumber(customerModel.getTotalOutstandingAmount()) +
									" - " + customerModel.getUnpaidInvoiceNumbers();
						}
					}
					cs.close();
				}
			}

			document.add(Chunk.NEWLINE);

			String notesDescr = getString(R.string.invoice_notes) + " : ";
			// The 9/1/140 widths give a narrow bold label, a tiny gap and a wide notes cell.
			document.add(myColumns(pageWidth,
								   new float[]{9, 1, 140},
								   new String[]{notesDescr,
												"",
												docNotes}, null,
								   new int[]{Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT},
								   new int[]{     0            ,       0             ,       0}, 
								   new Font[]{myFont8Bold, myFont8Normal, myFont8Normal}));

			document.add(Chunk.NEWLINE);

			// Header row for the eleven item columns; labels go in the second array, with an empty
			// first array.
			document.add(myColumns(pageWidth, tenColWidth, new String[]{},
					new String[]{getString(R.string.invoice_item_order_no),
								 (printEan ? getString(R.string.invoice_item_product_name_ean) : getString(R.string.invoice_item_product_name)),
								 getString(R.string.invoice_item_quantity),
								 getString(R.string.invoice_item_um),
								 getString(R.string.invoice_item_classification),
								 getString(R.string.invoice_item_net_price),
								 getString(R.string.invoice_item_discount_rate),
								 getString(R.string.invoice_item_total_net),
								 getString(R.string.invoice_item_vat_rate),
								 getString(R.string.invoice_item_total_vat),
								 getString(R.string.invoice_item_total_gross)
								}, tenColAlignment));
			
			// Items belonging to this document are matched by record id; no sort order is passed,
			// so rows print in the provider's order.
			cursor = this.context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
					null,
					"item_doc_id=?", 
                    new String[]{ doc.getDhRecordID() },
					null);		
			if (cursor != null) {
	            // Line numbers start at 1 and count every item row in cursor order.
	            int recIdx = 1;
	            DocumentItemClass dic;
	            String dicName, dicDiscount;
				if (cursor.moveToFirst()) {
					do {
						dic = new DocumentItemClass(cursor.getString(cursor.getColumnIndex("item_XML")));
						dicDiscount = LibJava.asNumber(dic.getItemDiscount());
						dicName     = dic.getItemName()  + (printEan ? 
								                            Android.lineSeparator() + dic.getItemFirstBarcode() : 
								                            "");
						// A zero discount, or one that asDouble cannot parse, prints as an empty
						// cell instead of 0.
						if (LibJava.asDouble(dic.getItemDiscount(), 0) == 0.0) {
							dicDiscount = "";
						}
						// Eleven cells in the same order as the header row; discount is formatted
						// directly and ignores printAmounts.
						document.add(myColumns(pageWidth, tenColWidth,
							new String[]{
								Integer.toString(recIdx),
								dicName,
								LibJava.asNumber(dic.getItemUnits()),
								dic.getItemUM(),
								dic.getItemClassification(),
								getPrintAmount(dic.getItemPriceNet()),
								dicDiscount,
								getPrintAmount(dic.getItemTotalNetAmount()),
								dic.getItemTaxName(),
								getPrintAmount(dic.getItemVAT()),
								getPrintAmount(dic.getItemTotalGrossAmount()),
							}, null, tenColAlignment));
						recIdx++;
					} while (cursor.moveToNext());
				}
				cursor.close();
			}

			// setVatTotals receives these entries before any getTotalToPay value is read below.
			Map<String, VatEntry> docVatEntries = pl.com.rennemex.android.mobile.models.Document.getDocumentVatEntries(context, doc.getDhRecordID());
			doc.setVatTotals(docVatEntries);
            // The summary row puts "X" in the VAT rate column, because rates differ per entry.
            document.add(myColumns(pageWidth, sixColWidth, 
            		new String[]{getString(R.string.invoice_item_totals), 
            					 ": ", 
            					 getPrintAmount(doc.getTotalToPayNet()), 
			                     "X", 
            					 getPrintAmount(doc.getTotalToPayVat()), 
            					 getPrintAmount(doc.getTotalToPayGross())
				            	}, null, 
				            	sixColAlignment, sixBorder, 
				            	new Font[]{myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold})); 

			// Only the first breakdown row carries the "includes" label; rows follow the iteration
			// order of the returned map.
			boolean first = true;
			for (Map.Entry<String, VatEntry> vatEntry : docVatEntries.entrySet()) {
				document.add(myColumns(pageWidth, sixColWidth,
									   new String[]{
											  	(first ? getString(R.string.invoice_item_totals_include) : ""),
			                                    "", 
											   	getPrintAmount(vatEntry.getValue().netToString()), 
											   	vatEntry.getKey(), 
											   	getPrintAmount(vatEntry.getValue().vatToString()), 
											   	getPrintAmount(vatEntry.getValue().grossToString())
												}, null,
									   sixColAlignment, sixBorder));
				first = false;
			}
            // The payment rows use bold labels with plain values; the payment type and date print
            // even when amounts are hidden.
            document.add(myColumns(pageWidth, threeColWidth,
            		new String[]{getString(R.string.invoice_payment_type), ":", doc.getDhPaymentType()}, null,
            		threeColAlignment, threeBorder, boldLabelFonts));
            document.add(myColumns(pageWidth, threeColWidth,
            		new String[]{getString(R.string.invoice_payment_date), ":", doc.getDhPaymentDate()}, null, 
            		threeColAlignment, threeBorder, boldLabelFonts));

            document.add(myColumns(pageWidth, threeColWidth,
            		new String[]{getString(R.string.invoice_already_paid), ":", getPrintAmount(doc.getDhAlreadyPaid())}, null, 
            		threeColAlignment, threeBorder, boldLabelFonts));

            // The PLN suffix is added only when amounts print, so hidden amounts leave the cell
            // fully empty.
            document.add(myColumns(pageWidth, threeColWidth,
            		new String[]{getString(R.string.invoice_total_gross), 
            					 ":", 
            					 getPrintAmount(doc.getTotalToPayGross()) + (printAmounts ? " PLN" : "")
            					}, null, threeColAlignment, threeBorder, grossTotalFonts));

			double payGross = doc.getTotalToPayGross();
			// rounded to whole grosze so that e.g. 0.29 is not spelled as 28/100
			long zl = Math.round(payGross * 100) / 100;
			// Example: 123.456 gives round(12345.6) = 12346, so zl = 123 and gr = 46.
			long gr = Math.round(payGross * 100) % 100;

			if (printAmounts) {
				document.add(myColumns(pageWidth, threeColWidth,
						new String[]{getString(R.string.invoice_total_gross_description),
								":",
								NumberSpeller.SpellInPolish(zl).trim() + String.format(Locale.getDefault(), " PLN %d/100", gr)
						}, null, threeColAlignment, threeBorder, boldLabelFonts));
			} else {
				// The label row stays when amounts are hidden, so the layout does not shift.
				document.add(myColumns(pageWidth, threeColWidth,
						new String[]{getString(R.string.invoice_total_gross_description), ":", ""}, null,
						threeColAlignment, threeBorder, boldLabelFonts));
			}

			// Example: gross 100.00 with already paid "40" leaves 60.00; an unparseable paid value
			// counts as 0.
			double payLeft = payGross - LibJava.asDouble(doc.getDhAlreadyPaid(), 0);
			// Fully paid or overpaid documents get no remaining-amount row.
			if (payLeft > 0.0) {
				document.add(myColumns(pageWidth, threeColWidth,
						new String[]{getString(R.string.invoice_total_gross_left),
								":",
								getPrintAmount(payLeft)
						}, null,
						threeColAlignment, threeBorder, boldLabelFonts));
			}


			// Five blank lines leave room for handwritten signatures above the lines drawn below.
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);
			document.add(Chunk.NEWLINE);

            // The salesman's name sits in the right column, above the seller's signature line.
            document.add(myColumns(pageWidth, customerColWidth,
            		new String[]{ "", "", DocSettings.getSalesman(context)}, null,
            		new int[]{ Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER },
            		new int[]{                    0,                       0,                    0},
            		new Font[]{ myFont8Normal, myFont8Normal, myFont8Normal}));

            // TOP borders draw the signature lines above the customer and seller captions.
            document.add(myColumns(pageWidth, customerColWidth,
            		new String[]{ getString(R.string.doc_on_behalf_customer),
            					  "",
            					  getString(R.string.doc_on_behalf_seller)
            					}, null,
            		new int[]{ Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER },
            		new int[]{        Rectangle.TOP,                       0,        Rectangle.TOP},
            		new Font[]{ myFont8Italic, myFont8Normal, myFont8Italic}));

			document.addCreationDate();
			document.addTitle(doc.getDhDocumentIdent());
			document.addAuthor(context.getString(R.string.app_copyright));
			document.addSubject(getString(pl.com.rennemex.android.R.string.app_name));
			document.addKeywords(getString(R.string.author));
			// Set only after every row and the metadata were added, so any exception leaves the
			// result false.
			written = true;

		} catch (Exception e) {
			// Only the exception's text is logged, not its stack trace.
			Log.e(DocumentPDFProforma.class.getSimpleName(), String.valueOf(e));
			// an item row that failed leaves its cursor open
			if (cursor != null)
				cursor.close();
		}

		// Closing happens on both paths and completes the PDF; after a failure the file may still
		// be incomplete.
		document.close();
		return written;
	}

}
