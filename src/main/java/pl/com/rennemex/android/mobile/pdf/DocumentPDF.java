/*
 * Builds iText table rows for PDF documents. The constructor loads one Helvetica base font with
 * the Cp1250 encoding and fills the shared static fonts. myColumns turns arrays of texts, relative
 * widths, alignments, borders and fonts into a one-row PdfPTable that spans the full width. A
 * subclass such as the sales-document writer adds these tables to a Document one after another.
 * Because the fonts are static, a DocumentPDF or subclass must be constructed before myColumns or
 * the fonts are used.
 */
package pl.com.rennemex.android.mobile.pdf;

import android.util.Log;

import com.lowagie.text.Chunk;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import harmony.java.awt.Color;

public class DocumentPDF
{
	/**
	 * Shared by every instance and subclass, and each construction overwrites them. They stay null
	 * until a constructor has run.
	 */
	public static com.lowagie.text.Font myFont5Normal;
	public static com.lowagie.text.Font myFont8Normal;
	public static com.lowagie.text.Font myFont8Bold;
	public static com.lowagie.text.Font myFont10Bold;
	
	public static com.lowagie.text.Font myFont8Italic;
	public static com.lowagie.text.Font myFont16BoldItalic;

    /**
     * Relative widths for a left block and a right block, split by a narrow gap column. myColumns
     * rescales this array in place each time it is passed.
     */
    static final float customerColWidth[] = {5, 1, 5};
    static final int customerColAlignment[] = {Element.ALIGN_LEFT, Element.ALIGN_CENTER, Element.ALIGN_LEFT};
    
    /**
     * Label, colon and value columns: labels sit right-aligned against the colon, and no cell has
     * a border.
     */
    static final float 	threeColWidth[] 		= {10, 1, 50};
    static final int[] 	threeColAlignment 		= {Element.ALIGN_RIGHT, Element.ALIGN_CENTER, Element.ALIGN_LEFT};
    static final int[] 	threeBorder 				= {0, 0, 0};
    
    /**
     * Rectangle.BOX sets the top, bottom, left and right borders, so the four amount cells get a
     * full box.
     */
    static final float 	sixColWidth[] 			= {14.6f, 0.5f, 2.2f, 1.2f, 1.8f, 2.7f};
    static final int[] 		sixColAlignment 	= {Element.ALIGN_RIGHT, Element.ALIGN_LEFT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT};
    static final int[] 		sixBorder 				= {0, 0, Rectangle.BOX, Rectangle.BOX, Rectangle.BOX, Rectangle.BOX};

	/**
	 * Eleven entries, one per item column, matching the eleven header labels and the eleven values
	 * in each item row.
	 */
	static final float 	tenColWidth[] 		= {0.8f, 6.2f, 	   1.5f,   1,   2.5f, 1.9f,     1.2f, 2.2f,     1.2f, 1.8f,   2.7f};
	static final int[] 	tenColAlignment 	= {Element.ALIGN_RIGHT, Element.ALIGN_LEFT, Element.ALIGN_RIGHT, Element.ALIGN_CENTER, Element.ALIGN_CENTER, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT, Element.ALIGN_RIGHT};
	
	public DocumentPDF()
	{
		try
		{
			// The third argument embeds the font in the PDF, and Cp1250 is the Central European
			// code page, which covers Polish letters.
			BaseFont baseFont = BaseFont.createFont("Helvetica", "Cp1250", true);

			myFont5Normal 			= new Font(baseFont, 5, 	com.lowagie.text.Font.NORMAL);
			myFont8Normal 			= new Font(baseFont, 8, 	com.lowagie.text.Font.NORMAL);
			myFont8Bold 			= new Font(baseFont, 8, 	com.lowagie.text.Font.BOLD);
			myFont10Bold 			= new Font(baseFont, 10, 	com.lowagie.text.Font.BOLD);
			myFont8Italic 			= new Font(baseFont, 8, 	com.lowagie.text.Font.ITALIC);
			myFont16BoldItalic 		= new Font(baseFont, 16, 	com.lowagie.text.Font.BOLDITALIC);
		}
		catch(Exception e)
		{
			// On failure the fonts keep their previous values, which are null on the first
			// construction.
			Log.e(DocumentPDF.class.getSimpleName(), e.getMessage());
		}
	}

	// normalizacja pl
	private static float[] normalize(float[] pl, float widthMax)
	{
		int aSum = 0;
		for(int i = 0; i < pl.length; i++)
			aSum += pl[i];

		for(int i = 0; i < pl.length; i++)
			pl[i] = pl[i] / aSum * widthMax;
		
		return pl;
	}
	
	/**
	 * Overload with no border override, so cells keep iText's default cell border, and every cell
	 * is set in myFont8Normal.
	 */
	static PdfPTable myColumns(float widthMax, float[] columnsRatio, String[] colsContent, String[] multiRows, int[] horizontalAligners)
	{
		return myColumns(widthMax, columnsRatio, colsContent, multiRows, horizontalAligners, null, null);
	}
	
	static PdfPTable myColumns(float widthMax, float[] columnsRatio, String[] colsContent, String[] multiRows, int[] horizontalAligners, int[] borders)
	{
		return myColumns(widthMax, columnsRatio, colsContent, multiRows, horizontalAligners, borders, null);
	}
	
	static PdfPTable myColumns(float widthMax, float[] columnsRatio, String[] colsContent, String[] multiRows, int[] horizontalAligners, int[] borders, Font[] fonts)
	{
		// An empty colsContent switches to header mode, where multiRows supplies one label per
		// column. columnsRatio needs exactly this many entries for setWidths, and the alignment,
		// border and font arrays need at least this many.
		int colNumber = colsContent.length == 0 ? multiRows.length : colsContent.length;
				
		PdfPTable table = new PdfPTable(colNumber);

		try
		{
			// A length mismatch or other failure here is only logged; the table is still filled
			// and returned.
			table.setWidths(normalize(columnsRatio, widthMax));
		}
		catch (Exception e1)
		{
			Log.e("PDF-myColumns", e1.getMessage());	
		}
		
    	// Relative widths plus 100 percent make the table stretch across the space between the
    	// page margins.
    	table.setWidthPercentage(100);
    	
    	// Header mode: every label becomes a grey-shaded cell, with no vertical alignment or
    	// border override.
    	if (colsContent.length == 0)
    	{
    		for (int q = 0; q < multiRows.length; q++)
    		{
    			Font f = fonts == null ? myFont8Normal : fonts[q];  
    			PdfPCell cell = new PdfPCell(new Paragraph(multiRows[q], f));
        		cell.setBackgroundColor(new Color(192, 192, 192));
        		if (horizontalAligners != null)
        			cell.setHorizontalAlignment(horizontalAligners[q]);
        		table.addCell(cell);
    		}
    		return table;
    	}

    	for(int n = 0; n < colsContent.length; n++)
    	{
    		Font f = fonts == null ? myFont8Normal : fonts[n];
    		Paragraph p;
    		
    		// A null entry marks the column that stacks all multiRows lines in one cell; e.g.
    		// {ident, null} with two date lines puts the identifier on the left and both dates
    		// stacked on the right. multiRows must be non-null whenever an entry is null.
    		if (colsContent[n] == null)
    		{
        		p = new Paragraph("", f);
        		for(int k = 0; k < multiRows.length; k++)
        		{
        			// The newline goes only between entries, so no blank line leads or trails.
        			if (k > 0)
        				p.add(Chunk.NEWLINE);
        			p.add(new Paragraph(multiRows[k], f));
        		}
    		}
    		else
    		{
    			p = new Paragraph(colsContent[n], f);
    		}

    		PdfPCell cell = new PdfPCell(p);

    		if (borders != null)
	    		cell.setBorder(borders[n]);
    		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
    		
    		if (horizontalAligners != null)
    			cell.setHorizontalAlignment(horizontalAligners[n]);
    		table.addCell(cell);
    	}	

    	return table;
	}	
}
