/*
 * Builds a preview of the document whose XML was last stored in DocSettings and opens it.
 * onHandleIntent runs on the IntentService worker thread and parses that XML. It writes a PDF to a
 * fixed file on external storage for VAT invoices, proformas and bills of sale, or opens a
 * separate activity for stocktaking, and then launches a viewer for the PDF. For a proforma it may
 * also write a CSV or HTML copy through createSecondDocument, chosen by a stored setting. Because
 * this work runs off the main thread, every toast is posted to the main looper through a Handler.
 */
package pl.com.rennemex.android.mobile.doc;

import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.AndroidXml;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.models.Document;
import pl.com.rennemex.android.mobile.models.DocumentClass;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFBillOfSale;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFProforma;
import pl.com.rennemex.android.mobile.pdf.DocumentPDFVatInvoice;
import pl.com.rennemex.android.mobile.pdf.DocumentPreviewActivity;
import pl.com.rennemex.android.mobile.pdf.DocumentPreviewFragment;
import pl.com.rennemex.java.LibJava;

public class DocPreviewIntentService extends IntentService
{
    public DocPreviewIntentService()
    {
        super(DocPreviewIntentService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent)
    {
        String  docXml;
        
        // The intent's contents are not read; the document comes only from DocSettings, and
        // without stored XML the service does nothing.
        docXml      = DocSettings.getDocXml(this);
        
        if (docXml != null)
        {
            String          pdfFileName;

            try
            {
                DocumentClass   dc;
                Context         context;
                boolean         written;
                
                context     = this;
                // The same fixed name is written on each run, so every preview replaces the
                // previous PDF.
                pdfFileName = Environment.getExternalStorageDirectory() + File.separator + "dgcs.mobile.pdf";
                dc          = new DocumentClass(context, docXml);
                
                switch (Document.DgcsDocType.getDocType(dc.getDhDocumentType()))
                {
                case docTypeVatInvoice:
                    written = new DocumentPDFVatInvoice(context, dc)
                        .createPdf(pdfFileName);
                    break;
                case docTypeProforma:
                    written = new DocumentPDFProforma(context, dc)
                        .createPdf(pdfFileName);
                    
                    // The setting is read as a string with default "0" and parsed with fallback 0,
                    // so a missing or non-numeric value produces no extra file. This step runs
                    // before the written check below, so it is attempted even when the PDF was not
                    // written.
                    createSecondDocument(
                            LibJava.asInteger(Android.storage(this)
                                .getString(
                                    getString(R.string.doc_proforma_second_doc_key),
                                    "0"),
                                0),
                            Document.toXml(context, dc, true));
                    break;
                case docTypeBillOfSale:
                    written = new DocumentPDFBillOfSale(context, dc)
                        .createPdf(pdfFileName);
                    break;
                case docTypeStocktaking:
                    // Stocktaking is not rendered as a PDF; its own activity receives the
                    // identifier as its title. FLAG_ACTIVITY_NEW_TASK is needed because a service
                    // has no activity task to start into.
                    startActivity(
                        new Intent(this, DocPreviewStocktakingActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .putExtra(DocPreviewStocktakingActivity.DOC_TITLE, Document.getDocIdentifier(context, dc)));
                    return;
                default:
                    return;
                }
                
                // A PDF that was not written whole is not shown.
                if (!written)
                {
                    new Handler(Looper.getMainLooper()).post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(getBaseContext(), R.string.pdf_not_written, Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }
                
                // On builds for which buildVersionIsAbove reports true, the PDF opens in the app's
                // own preview activity. Otherwise an external viewer is chosen for the same file
                // through a file Uri.
                if (Android.buildVersionIsAbove(Build.VERSION_CODES.LOLLIPOP))
                {
                    startActivity(
                        new Intent(this, DocumentPreviewActivity.class)
                            .putExtra(DocumentPreviewFragment.PDF_FILE_NAME, pdfFileName)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                else
                {
                    startActivity(Intent.createChooser(
                        new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "dgcs.mobile.pdf")), "application/pdf")
                            .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY),
                        getString(R.string.adobe_reader_chooser))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
            }
            catch (ActivityNotFoundException e)
            {
                // This is reached when no installed activity can handle the launched intent.
                new Handler(Looper.getMainLooper()).post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Toast.makeText(getBaseContext(),
                                R.string.adobe_reader_is_not_installed_message,
                                Toast.LENGTH_LONG)
                            .show();
                    }
                });
            }
        }
    }

    /**
     * Writes a second copy of a proforma. secondDocConfig 1 writes dgcs.mobile.csv and 2 writes
     * dgcs.mobile.html on external storage, each produced by running the one-line XML through the
     * matching XSL file; 0 or any other value writes nothing. External storage must be mounted
     * writable, and storage that is read-only or unavailable only produces a toast.
     */
    private final void createSecondDocument(int secondDocConfig,
                                            final String docData)
    {
        final Context   context;
         
        if (secondDocConfig == 0)
        {
            return;
        }
        
        switch (Environment.getExternalStorageState())
        {
        case Environment.MEDIA_MOUNTED:
            break;
        case Environment.MEDIA_MOUNTED_READ_ONLY:
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getBaseContext(), R.string.ext_storage_write_not_granted, Toast.LENGTH_LONG).show();
                }
            });
            return;
        default:
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getBaseContext(), R.string.ext_storage_unavailable, Toast.LENGTH_LONG).show();
                }
            });
            
            return;
        }
        
        context         = this;
        
        try
        {
            FileOutputStream    fileOutputStream;
            String              stringOneLine;
            String              xslFileName;
            
            fileOutputStream    = null;
            xslFileName         = null;
            // Line separators and semicolons become spaces before the XSL transformation, but not
            // the semicolon that ends an escaped character such as &amp;. For example, "a;b"
            // becomes "a b".
            stringOneLine       = docData.replaceAll(Android.lineSeparator(), " ");
            stringOneLine       = stringOneLine.replaceAll("(?<!&#?\\w{1,8});", " ");
            
            // An empty document produces no file.
            if (!stringOneLine.isEmpty())
            {
                switch (secondDocConfig)
                {
                case 1:
                    fileOutputStream    = new FileOutputStream(new File(
                                                new File(Environment.getExternalStorageDirectory(), ""),
                                                "dgcs.mobile.csv"));
                    xslFileName         = "xsl/document_xml_to_csv.xsl";
                    break;
                case 2:
                    fileOutputStream    = new FileOutputStream(new File(
                                                new File(Environment.getExternalStorageDirectory(), ""),
                                                "dgcs.mobile.html"));
                    xslFileName         = "xsl/document_xml_to_html.xsl";
                    break;
                default:
                    return;
                }
                
                // The transformed text is encoded as UTF-8 before it is written.
                fileOutputStream.write(AndroidXml.xmlTransformation(
                        context,
                        xslFileName,
                        stringOneLine)
                            .getBytes("UTF-8"));
                fileOutputStream.flush();
                
                fileOutputStream.close();
            }
        }
        catch (final Exception e)
        {
            // Any failure, including opening the file or running the transformation, is shown as a
            // toast with its message.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getBaseContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
