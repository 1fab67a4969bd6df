/*
 * Builds a VAT invoice as an A4 PDF from one DocumentClass and writes it to a file path using the
 * lowagie PDF library. createPdf adds blocks from top to bottom in a single pass: a header, the
 * document identifier and dates, seller and customer columns, and the notes. When the setting is
 * on, the notes gain the customer's overdue amount. After those come one row per item read through
 * the content provider, VAT totals per rate, payment details, the gross amount spelled out in
 * Polish, and the signature lines. Column widths, alignments, borders, fonts and myColumns are
 * inherited from DocumentPDF. The context and document are set once in the constructor and read
 * throughout the build.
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

public class DocumentPDFVatInvoice extends DocumentPDF {

    private Context context;
    private DocumentClass doc;

    /**
     * Read once in the constructor, so a change to the setting after construction has no effect on
     * this instance.
     */
    private boolean printOverdue;

    public DocumentPDFVatInvoice(Context context, DocumentClass document) {
        this.context = context;
        doc = document;
        printOverdue = DocSettings.getPrintOverdue(context);
    }

    /**
     * Resolves ids against the module's own R. The subject at the end uses the app-level R class
     * instead, so it goes through the same helper with a different id space.
     */
    private String getString(int id) {
        return context.getString(id);
    }

    /**
     * Any exception while building is logged and swallowed, and false tells the caller. The file
     * at path may then be partial or empty.
     */
    public boolean createPdf(String path){

        // Font triples for three-cell rows laid out as label, separator and value. boldLabelFonts
        // bolds only the label. grossTotalFonts makes the value 16pt bold italic.
        Font [] cellFonts = new Font[]{myFont8Normal, myFont8Normal, myFont8Normal};
        Font [] boldLabelFonts = new Font[]{myFont8Bold, myFont8Normal, myFont8Normal};
        Font [] grossTotalFonts = new Font[]{myFont10Bold, myFont8Normal, myFont16BoldItalic};
        // Margins in points are left 27, right 27, top 45 and bottom 27. totalWidth is the full
        // page width, not the width between the margins.
        Document document = new Document(PageSize.A4, 27f, 27f, 45f, 27f);
        float totalWidth = document.getPageSize().getWidth();
        boolean written = false;
        try {
            // The writer must be attached before open(). document.close() at the end finishes the
            // file written to this stream.
            PdfWriter.getInstance(document, new FileOutputStream(path));
            document.open();
            document.add(new Paragraph("", myFont8Normal));

            // header
            document.add(myColumns(totalWidth, new float[] {100f}, new String[] {getString(R.string.app_pdf_header)}, null, new int[] {Element.ALIGN_LEFT}, new int[] {Rectangle.NO_BORDER}, new Font[] {myFont5Normal}));

            // doc. type and number
            document.add(myColumns(totalWidth, new float[] {55f, 45f},
                    new String[] {
                            pl.com.rennemex.android.mobile.models.Document.getDocIdentifier(context, doc),
                            null},
                    new String[] {
                            getString(R.string.invoice_doc_date) + " : " + doc.getDhDocumentDate(),
                            getString(R.string.invoice_delivery_date) + " : " + doc.getDhDeliveryDate() },
                    new int[] {Element.ALIGN_CENTER, Element.ALIGN_RIGHT},
                    new int[] {Rectangle.NO_BORDER, Rectangle.NO_BORDER},
                    new Font[] {myFont16BoldItalic, myFont8Normal}));

            document.add(Chunk.NEWLINE);

            // original
            document.add(myColumns(totalWidth, new float[] {100f}, new String[] {getString(R.string.doc_original_copy)}, null, new int[] {Element.ALIGN_CENTER}, new int[] {Rectangle.NO_BORDER}, new Font[] {myFont8Normal}));

            // customer & seller
            document.add(myColumns(totalWidth, customerColWidth, new String[] {getString(R.string.invoice_seller), " ", getString(R.string.invoice_customer)}, null, new int[] {Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[] {Rectangle.BOTTOM, Rectangle.NO_BORDER, Rectangle.BOTTOM}, new Font[] {myFont8Bold, myFont8Normal, myFont8Bold}));
            // Each row puts the seller on the left and the customer on the right, with a blank
            // middle cell as a spacer. The rows continue in this pattern through the bank account
            // line.
            document.add(myColumns(totalWidth, customerColWidth, new String[] { DocSettings.getSellerName(context), " ", doc.getCustomerName()}, null, customerColAlignment, threeBorder, cellFonts));
            document.add(myColumns(totalWidth, customerColWidth, new String[] { DocSettings.getSellerAddress1(context), " ", doc.getCustomerAddr1()}, null, customerColAlignment, threeBorder, cellFonts));
            // concat needs non-null operands. A null post code or address here throws, and the
            // catch below turns that into a false result.
            document.add(myColumns(totalWidth, customerColWidth, new String[] { DocSettings.getSellerPostCode(context).concat(" ").concat(DocSettings.getSellerAddress2(context)), " ", doc.getCustomerPostCode().concat(" ").concat(doc.getCustomerAddr2()) }, null, customerColAlignment, threeBorder, cellFonts));
            document.add(myColumns(totalWidth, customerColWidth,
                    new String[] { getString(R.string.invoice_vatNo) + " : " + DocSettings.getSellerVatNo(context), "", getString(R.string.invoice_vatNo) + " : " +  doc.getCustomerVATno()}, null, customerColAlignment, threeBorder, cellFonts));
            document.add(myColumns(totalWidth, customerColWidth,
                    new String[] { getString(R.string.invoice_bank_name) + " : " + DocSettings.getSellerBankName(context), "", "e-mail : " + doc.getCustomerEmail()}, null, customerColAlignment, threeBorder, cellFonts));

            String phone;
            // With no landline the mobile is shown alone. With both, they are joined with "; ", so
            // "221234567" and "600100200" give "221234567; 600100200".
            if (doc.getCustomerPhone().isEmpty())
                phone = doc.getCustomerMobile();
            else
                phone = doc.getCustomerPhone().concat(doc.getCustomerMobile().isEmpty() ? "" :"; " + doc.getCustomerMobile());

            document.add(myColumns(totalWidth, customerColWidth,
                    new String[] { getString(R.string.invoice_bank_swift) + " : " + DocSettings.getSellerBankSwift(context), "", "tel.: " + phone}, null, customerColAlignment, threeBorder, cellFonts));

            document.add(myColumns(totalWidth, customerColWidth,
                    new String[] { getString(R.string.invoice_bank_account) + " : " + DocSettings.getSellerBankAccount(context), "", ""}, null, customerColAlignment, threeBorder, cellFonts));

            // Uwagi z dokumentu
            String notes = doc.getDhNotes();

            if (printOverdue) {
                // Looks up the customer row by the document's customer id. The overdue data comes
                // from the XML stored in its cust_xml column.
                Cursor c = context.getContentResolver().query(DatabaseContentProvider.TABLE_CUSTOMER_URI, null, "_id=?", new String[]{doc.getCustomerId()}, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        CustomerModel customerData = new CustomerModel(c.getString(c.getColumnIndex("cust_xml")));

                        double overdue = LibJava.asDouble(customerData.getTotalOutstandingAmount(), 0);
                        // Only a positive parsed amount adds the overdue line. An amount of zero,
                        // or one that falls back to the default 0, leaves the notes unchanged.
                        if (overdue > 0) {
                            // A line separator is inserted only when notes already has text, so an
                            // empty note does not start with a blank line.
                            notes += (notes.isEmpty() ? "" : Android.lineSeparator()) +
                                    getString(R.string.customer_overdue_label) + ": " + LibJava.asNumber(customerData.getTotalOutstandingAmount()) + " - " + customerData.getUnpaidInvoiceNumbers();
                        }
                    }
                    c.close();
                }
            }

            document.add(Chunk.NEWLINE);
            document.add(myColumns(totalWidth, new float[] {8f, 2f, 140f}, new String[] { getString(R.string.invoice_notes) + " : " , "", notes}, null, new int[] {Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT}, new int[] {Rectangle.NO_BORDER, Rectangle.NO_BORDER, Rectangle.NO_BORDER}, new Font[] {myFont8Bold, myFont8Normal, myFont8Normal}));
            document.add(Chunk.NEWLINE);

            // Items header
            document.add(myColumns(totalWidth,  tenColWidth,
                    new String[] {},
                    new String[] { getString(R.string.invoice_item_order_no), getString(R.string.invoice_item_product_name), getString(R.string.invoice_item_quantity), getString(R.string.invoice_item_um),
                            getString(R.string.invoice_item_classification), getString(R.string.invoice_item_net_price),
                            getString(R.string.invoice_item_discount_rate), getString(R.string.invoice_item_total_net),
                            getString(R.string.invoice_item_vat_rate), getString(R.string.invoice_item_total_vat), getString(R.string.invoice_item_total_gross)},
                    tenColAlignment));

            // Items
            Cursor c = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI, null, "item_doc_id=?", new String[]{doc.getDhRecordID()}, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    // Numbering starts at 1. The first row is already selected by moveToFirst, and
                    // the loop ends when moveToNext finds no further row. An item query with no
                    // rows adds no item lines.
                    for (int i = 1;; i++) {
                        DocumentItemClass di = new DocumentItemClass(c.getString(c.getColumnIndex("item_XML")));
                        String disc = LibJava.asNumber(di.getItemDiscount());
                        // A discount that parses to zero is shown as an empty cell, so only
                        // discounted items show a rate.
                        if (LibJava.asDouble(di.getItemDiscount(),0) == 0)
                            disc = "";
                        document.add(myColumns(totalWidth,  tenColWidth,
                                new String[] { Integer.toString(i), di.getItemName(), LibJava.asNumber(di.getItemUnits()), di.getItemUM(), di.getItemClassification(),
                                        LibJava.asNumber(di.getItemPriceNet()), disc,
                                        LibJava.asNumber(di.getItemTotalNetAmount()),
                                        di.getItemTaxName(), LibJava.asNumber(di.getItemVAT()), LibJava.asNumber(di.getItemTotalGrossAmount())},
                                null,
                                tenColAlignment));

                        if (!c.moveToNext())
                            break;
                    }
                }
                c.close();
            }

            // The VAT entries are computed for this document's record id. setVatTotals is called
            // on doc before any of the getTotalToPay amounts below are read.
            Map<String, VatEntry> vatEntries = pl.com.rennemex.android.mobile.models.Document.getDocumentVatEntries(context, doc.getDhRecordID());
            doc.setVatTotals(vatEntries);

            // The totals row puts "X" in the rate column, because the row sums across all rates.
            document.add(myColumns(totalWidth, sixColWidth,
                    new String[] {getString(R.string.invoice_item_totals), ": ", LibJava.asNumber(doc.getTotalToPayNet()), "X", LibJava.asNumber(doc.getTotalToPayVat()), LibJava.asNumber(doc.getTotalToPayGross())},
                    null,
                    sixColAlignment,
                    sixBorder,
                    new Font[] {myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold, myFont8Bold }));

            // Items VAT entries summary
            boolean vatLabel = true;
            // Rows follow the map's iteration order. Only the first row carries the "includes"
            // label, because vatLabel is cleared after each row.
            for (Map.Entry<String,VatEntry> entry : vatEntries.entrySet()) {

                document.add(myColumns(totalWidth, sixColWidth,
                    new String[] {vatLabel ? getString(R.string.invoice_item_totals_include) : "", "", LibJava.asNumber(entry.getValue().netToString()), entry.getKey(), LibJava.asNumber(entry.getValue().vatToString()), LibJava.asNumber(entry.getValue().grossToString())},
                    null,
                    sixColAlignment,
                    sixBorder));

                vatLabel = false;
            }

            document.add(myColumns(totalWidth, threeColWidth,
                    new String[] {getString(R.string.invoice_payment_type), ":", doc.getDhPaymentType()},
                    null,
                    threeColAlignment,
                    threeBorder,
                    boldLabelFonts));

            document.add(myColumns(totalWidth, threeColWidth,
                    new String[] {getString(R.string.invoice_payment_date), ":", doc.getDhPaymentDate()},
                    null,
                    threeColAlignment,
                    threeBorder,
                    boldLabelFonts));

            document.add(myColumns(totalWidth, threeColWidth,
                    new String[] {getString(R.string.invoice_already_paid), ":", LibJava.asNumber(doc.getDhAlreadyPaid())},
                    null,
                    threeColAlignment,
                    threeBorder,
                    boldLabelFonts));

            // The gross total is printed with a fixed PLN suffix in the larger grossTotalFonts.
            document.add(myColumns(totalWidth, threeColWidth,
                    new String[] {getString(R.string.invoice_total_gross), ":", LibJava.asNumber(doc.getTotalToPayGross()) + " PLN"},
                    null,
                    threeColAlignment,
                    threeBorder,
                    grossTotalFonts));

            double grossAmount = doc.getTotalToPayGross();

            // round to whole grosze first so that e.g. 1.15 is not truncated to 114 grosze
            long grossInGrosze = Math.round(grossAmount * 100);
            // Example: 1234.56 becomes 123456 grosze, which gives zloti 1234 and grosze 56. The
            // line then reads the spelled 1234 followed by " PLN 56/100". %d does not zero-pad, so
            // 5 grosze prints as "5/100".
            long zloti = grossInGrosze / 100;
            long grosze = grossInGrosze % 100;
            document.add(myColumns(totalWidth, threeColWidth,
                    new String[] {getString(R.string.invoice_total_gross_description), ":",
                            NumberSpeller.SpellInPolish(zloti).trim() + String.format(Locale.getDefault(), " PLN %d/100", grosze)},
                    null,
                    threeColAlignment,
                    threeBorder,
                    boldLabelFonts));

            // Example: a gross of 100.00 with 40 already paid leaves 60, which is printed. A fully
            // paid or overpaid invoice skips this row.
            double leftToPay = grossAmount - LibJava.asDouble(doc.getDhAlreadyPaid(),0);
            if (leftToPay > 0) {
                document.add(myColumns(totalWidth, threeColWidth,
                        new String[]{getString(R.string.invoice_total_gross_left), ":", LibJava.asNumber(leftToPay)},
                        null,
                        threeColAlignment,
                        threeBorder,
                        boldLabelFonts));
            }

            // Five blank lines leave room for handwritten signatures above the lines drawn by the
            // TOP borders below.
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);
            document.add(Chunk.NEWLINE);

            // The salesman's name sits in the right column, directly above the seller's signature
            // line.
            document.add(myColumns(totalWidth, customerColWidth, new String[] { "", "", DocSettings.getSalesman(context) }, null, new int[] {Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[] {Rectangle.NO_BORDER, Rectangle.NO_BORDER, Rectangle.NO_BORDER}, new Font[] {myFont8Normal, myFont8Normal, myFont8Normal }));
            document.add(myColumns(totalWidth, customerColWidth, new String[] { getString(R.string.doc_on_behalf_customer), "", getString(R.string.doc_on_behalf_seller) }, null, new int[] {Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_CENTER}, new int[] {Rectangle.TOP, Rectangle.NO_BORDER, Rectangle.TOP}, new Font[] {myFont8Italic, myFont8Normal, myFont8Italic }));

            // Metadata is added after the content. The document title is the document identifier.
            document.addCreationDate();
            document.addTitle(doc.getDhDocumentIdent() );
            document.addAuthor(context.getString(R.string.app_copyright));
            document.addSubject(getString(pl.com.rennemex.android.R.string.app_name));
            document.addKeywords(getString(R.string.author));
            // Set only after every add has succeeded, so any exception leaves the result false.
            written = true;

        }catch (Exception e){
            // Only the exception's string is logged, without its stack trace.
            Log.e("PDF - TypeVatInvoice", String.valueOf(e));
        }
        // Runs on both the success and failure paths, so the writer gets the chance to finish
        // whatever was written.
        document.close();
        return written;
    }
}
