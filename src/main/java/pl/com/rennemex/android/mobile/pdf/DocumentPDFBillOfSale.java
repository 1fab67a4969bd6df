/*
 * Writes one sales document with items and VAT totals to a PDF file at the given path, using the
 * inherited fonts and myColumns to build each block as a full-width table row. createPdf lays the
 * page out from top to bottom. It starts with a small header line, the document identifier with
 * its dates, the seller's details from DocSettings and the notes. Then come an item table read
 * through the content resolver, totals per VAT rate, payment lines with the gross amount spelled
 * out in Polish, and signature lines. The instance holds only the context and the document, and
 * the document's VAT totals are set on it during writing.
 */
package pl.com.rennemex.android.mobile.pdf;

import android.content.ContentResolver;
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

import pl.com.rennemex.android.mobile.VatEntry;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.main.DatabaseContentProvider;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;
import pl.com.rennemex.java.NumberSpeller;

public class DocumentPDFBillOfSale extends DocumentPDF
{
	/**
	 * Source of strings, seller settings and the content resolver used for the item rows.
	 */
	private final Context context;
	/**
	 * Dates, notes, payment data and totals come from this object, and createPdf also stores the
	 * VAT entries on it.
	 */
	private final DocumentClass doc;
	
	public DocumentPDFBillOfSale(Context context, DocumentClass doc)
	{
		this.context= context;
		this.doc 	= doc;
	}
	
	private String getString(int resID)
	{
		return context.getString(resID);
	}

	/**
	 * Returns true only when all content and metadata were added. Any exception is logged, the
	 * document is still closed and false is returned. An existing file at fileName is overwritten.
	 */
	public boolean createPdf(String fileName) 
	{
		// Per-column fonts for the three-column label, colon and value rows. The clause variant is
		// used for the total gross row, with a 10-point label and a 16-point bold italic value.
		com.lowagie.text.Font[] fontBoldTotal 				= new com.lowagie.text.Font[]{myFont8Bold, 	myFont8Normal, 		myFont8Normal};
		com.lowagie.text.Font[] fontStandard 			= new com.lowagie.text.Font[]{myFont8Normal, 	myFont8Normal, 		myFont8Normal};
		com.lowagie.text.Font[] fontBoldTotalForClause 	= new com.lowagie.text.Font[]{myFont10Bold, myFont8Normal, 		myFont16BoldItalic};
		
        // A4 with 27-point side and bottom margins and a 45-point top margin.
        Document document = new Document(PageSize.A4, 27f, 27f, 45f, 27f);
        // The full page width serves only as the scale for normalize; each table is set to 100
        // percent of the width between the margins.
        float aPageWidth = document.getPageSize().getWidth();
        // Tells the caller whether the whole document was written.
        boolean written = false;
        
        try 
        {
            // The writer must be attached before open so that the added elements go into the file.
            PdfWriter.getInstance(document, new FileOutputStream(fileName));
            document.open();

            document.add(new Paragraph("", myFont8Normal));

            // Single-column borderless row in 5-point type.
            document.add(myColumns(aPageWidth, new float[]{100}, new String[]{getString(R.string.app_pdf_header)}, null, new int[]{Element.ALIGN_LEFT}, new int[]{0}, new com.lowagie.text.Font[]{myFont5Normal}));
            
            // Null in the second slot makes myColumns stack the document date and delivery date
            // lines in the right-hand cell, beside the identifier in 16-point bold italic.
            document.add(myColumns(aPageWidth, new float[]{55, 45}, new String[]{pl.com.rennemex.android.mobile.models.Document.getDocIdentifier(context, doc), null}, 
            							new String[]{getString(R.string.invoice_doc_date) + " : " + doc.getDhDocumentDate(), getString(R.string.invoice_delivery_date) + " : " + doc.getDhDeliveryDate()},
            							new int[]{Element.ALIGN_CENTER, Element.ALIGN_RIGHT}, 
            							new int[]{0, 0},
            							new com.lowagie.text.Font[]{myFont16BoldItalic, myFont8Normal}));
            
            document.add(Chunk.NEWLINE);
            
            document.add(myColumns(aPageWidth, new float[]{100}, new String[]{getString(R.string.doc_original_copy)}, null, new int[]{Element.ALIGN_CENTER}, new int[]{0}, new com.lowagie.text.Font[]{myFont8Normal}));
            
            // Seller heading with a bottom rule under the left column. This row and the ones after
            // it leave the gap and right columns blank, so the seller data fills only the left
            // block.
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.invoice_seller), 	" ",  ""}, null, new int[]{Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[]{Rectangle.BOTTOM, 0, 0}, new com.lowagie.text.Font[]{myFont8Bold, myFont8Normal, myFont8Bold}));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{DocSettings.getSellerName(context),		" ",  ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{DocSettings.getSellerAddress1(context),	" ",  ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{DocSettings.getSellerPostCode(context).concat(" ").concat(DocSettings.getSellerAddress2(context)),	" ",  ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.invoice_vatNo) + " : " + DocSettings.getSellerVatNo(context), 		"",   ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_name) + " : " + DocSettings.getSellerBankName(context),	"",   ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_swift) + " : " + DocSettings.getSellerBankSwift(context), 		"",   ""}, null, customerColAlignment, threeBorder, fontStandard));
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.invoice_bank_account)+ " : " + DocSettings.getSellerBankAccount(context), 		"",   ""}, null, customerColAlignment, threeBorder, fontStandard));

            document.add(Chunk.NEWLINE);

            document.add(myColumns(aPageWidth, new float[]{8, 2, 140}, new String[]{getString(R.string.invoice_notes) + " : ", "", doc.getDhNotes()}, null, new int[]{Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT}, new int[]{0, 0, 0}, new com.lowagie.text.Font[]{myFont8Bold, myFont8Normal, myFont8Normal}));
            
            document.add(Chunk.NEWLINE);
            
            // Empty colsContent puts myColumns into header mode: eleven grey label cells with the
            // tenColAlignment alignments and default borders.
            document.add(myColumns(aPageWidth, tenColWidth, new String[]	{}, new String[]{  getString(R.string.invoice_item_order_no),  getString(R.string.invoice_item_product_name),  getString(R.string.invoice_item_quantity),  getString(R.string.invoice_item_um),  getString(R.string.invoice_item_classification),  getString(R.string.invoice_item_net_price),  getString(R.string.invoice_item_discount_rate),  getString(R.string.invoice_item_total_net),  getString(R.string.invoice_item_vat_rate),  getString(R.string.invoice_item_total_vat),  getString(R.string.invoice_item_total_gross)}, tenColAlignment));

        	ContentResolver contentResolver = context.getContentResolver();
            
            // Items are the rows whose item_doc_id equals this document's record ID. A null cursor
            // skips the body of the item table.
            Cursor cursorDocItems = contentResolver.query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?", new String[]{doc.getDhRecordID()}, null);
            if (cursorDocItems != null)
            {
            	String[] colsContent;
            	if (cursorDocItems.moveToFirst())
            	{
            		// Running position number printed in the first column, starting at 1.
            		int n = 1;
            		
	            	do
	            	{
	            		// Each item is rebuilt from the XML stored in its item_XML column.
	            		DocumentItemClass di = new DocumentItemClass(cursorDocItems.getString(cursorDocItems.getColumnIndex("item_XML")));
	            		
	            		String itemDiscount = LibJava.asNumber(di.getItemDiscount());
	            		// A discount equal to 0.0, which is also the fallback passed to asDouble,
	            		// leaves the cell empty instead of showing a zero.
	            		if (LibJava.asDouble(di.getItemDiscount(), 0.0) == 0.0)
	            			itemDiscount = "";
	            			
	            		colsContent = new String[]{
		            			Integer.toString(n++), 
		    					di.getItemName(), 								
		    					LibJava.asNumber(di.getItemUnits()), 						
		    					di.getItemUM(), 								
		    					di.getItemClassification(), 					
		    					LibJava.asNumber(di.getItemPriceNet()), 					
		    					itemDiscount,
		    					LibJava.asNumber(di.getItemTotalNetAmount()), 			
		    					di.getItemTaxName(), 							
		    					LibJava.asNumber(di.getItemVAT()), 						
		    					LibJava.asNumber(di.getItemTotalGrossAmount())};
	            		// Five-argument overload: item cells keep the default borders, so the rows
	            		// form a grid under the header.
	            		document.add(myColumns(aPageWidth, tenColWidth, colsContent, null, tenColAlignment));
	            	}
	            	while (cursorDocItems.moveToNext());
            	}
            	cursorDocItems.close();
            }
        	
            Map<String, VatEntry> vatRatesList = pl.com.rennemex.android.mobile.models.Document.getDocumentVatEntries(context, doc.getDhRecordID());
            // The entries are stored on doc before the totals row below reads its net, VAT and
            // gross sums.
            doc.setVatTotals(vatRatesList);
            
            // The rate column holds a literal X because this row sums all rates. Through
            // sixBorder, only the four amount columns are boxed.
            document.add(myColumns(aPageWidth, sixColWidth, new String[]{getString(R.string.invoice_item_totals), ": ", LibJava.asNumber(doc.getTotalToPayNet()), 							"X", LibJava.asNumber(doc.getTotalToPayVat()), 		 LibJava.asNumber(doc.getTotalToPayGross())}, null, sixColAlignment, sixBorder, new com.lowagie.text.Font[]{myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold}));

            // only the first VAT row carries the "including" label
            boolean start = true;
        	for(Map.Entry<String, VatEntry> entry : vatRatesList.entrySet())
	        {
	        	// Each rate row shows net, the rate key, VAT and gross, in the default font
	        	// because no font array is passed.
	        	document.add(myColumns(aPageWidth, sixColWidth, new String[]{start ? getString(R.string.invoice_item_totals_include) : "", "", 	LibJava.asNumber(entry.getValue().netToString()), 	entry.getKey(), 			LibJava.asNumber(entry.getValue().vatToString()), 	LibJava.asNumber(entry.getValue().grossToString())}, null, sixColAlignment, sixBorder));
        	start = false;
	        }
	        
            document.add(myColumns(aPageWidth, threeColWidth, new String[]{getString(R.string.invoice_payment_type), 			":", doc.getDhPaymentType()}, null, threeColAlignment, threeBorder, fontBoldTotal));
        	document.add(myColumns(aPageWidth, threeColWidth, new String[]{getString(R.string.invoice_already_paid),  		":", LibJava.asNumber(doc.getDhAlreadyPaid())}, null, threeColAlignment, threeBorder, fontBoldTotal));
            // PLN is appended as literal text after the gross amount.
            document.add(myColumns(aPageWidth, threeColWidth, new String[]{getString(R.string.invoice_total_gross), 			":", LibJava.asNumber(doc.getTotalToPayGross())+ " PLN"}, null, threeColAlignment, threeBorder, fontBoldTotalForClause));
            
            double doubleTotalGrossValue = doc.getTotalToPayGross();
            
            // Grosze part of the gross, rounded to whole hundredths. 123.45 gives round(12345) %
            // 100 = 45, and the cast below keeps 123 for the spelled part, so the line reads the
            // words for 123 followed by PLN 45/100.
            long groszeDlaKonca = Math.round(doubleTotalGrossValue*100) % 100;
            document.add(myColumns(aPageWidth, threeColWidth, new String[]{getString(R.string.invoice_total_gross_description), 	":", NumberSpeller.SpellInPolish((long)doubleTotalGrossValue).trim() + String.format(Locale.getDefault(), " PLN %d/100", groszeDlaKonca)}, null, threeColAlignment, threeBorder, fontBoldTotal));           

            // Amount still due is gross minus the amount already paid, with 0.0 as asDouble's
            // fallback. E.g. 100 gross and 40 paid prints a line for 60, while nothing is printed
            // when the amount is fully or over paid.
            double kwotaDoZaplaty = (doubleTotalGrossValue - LibJava.asDouble(doc.getDhAlreadyPaid(), 0.0));
            if (kwotaDoZaplaty > 0.0)
                document.add(myColumns(aPageWidth, threeColWidth, new String[]{getString(R.string.invoice_total_gross_left), ":", LibJava.asNumber(kwotaDoZaplaty)}, null, threeColAlignment, threeBorder, fontBoldTotal));           
            
            // Five blank lines leave room for handwritten signatures above the lines drawn next.
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            

            // Salesman name placed above the right-hand signature slot.
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{"", "", DocSettings.getSalesman(context)}, 					null, new int[]{Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[]{0, 0, 0}, new com.lowagie.text.Font[]{myFont8Normal, myFont8Normal, myFont8Normal}));
            // Top borders on the outer columns draw the two signature lines, labelled for the
            // customer and the seller.
            document.add(myColumns(aPageWidth, customerColWidth, new String[]{getString(R.string.doc_on_behalf_customer), "", getString(R.string.doc_on_behalf_seller)}, 	null, new int[]{Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[]{Rectangle.TOP, 0, Rectangle.TOP}, new com.lowagie.text.Font[]{myFont8Italic, myFont8Normal, myFont8Italic}));
            
		    // Metadata is added before written is set, so a failure here also makes the method
		    // return false.
		    document.addCreationDate();
		    document.addTitle(doc.getDhDocumentIdent());
		    document.addAuthor(context.getString(R.string.app_copyright));
		    document.addSubject(getString(pl.com.rennemex.android.R.string.app_name));
		    document.addKeywords(getString(R.string.author));
		    written = true;
        } 
        catch (Exception e) 
        {
        	Log.e(DocumentPDFBillOfSale.class.getSimpleName(), String.valueOf(e));
        }
        // Runs whether or not an exception was caught; after a successful run it finishes writing
        // the PDF.
        document.close();
        return written;
	}
}
