/*
 * Holds constants shared with DataStreaming: medium and system codes, the two required FTP
 * subfolder names, and local broadcast actions and extra keys. It also turns the stored export
 * format preference into an ExportDataFormat, and DataSource maps each source and format to a
 * stylesheet path.
 */
package pl.com.rennemex.android.mobile.integration;

import android.content.Context;

import androidx.annotation.NonNull;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;

@SuppressWarnings("WeakerAccess")
public final class DataStreamingSettings {

    public static final String PERMISSION_MOBILE_FREE = "rennemex.mobile.free.READ_WRITE";

    /**
     * These are the values DataStreaming.getMedium returns and readFileList switches on.
     */
    public static final int INTERFACE_FTP = 0; // import przez FTP
    public static final int INTERFACE_HD = 1; // import z katalogu na HD

    /**
     * INTERFACE_DGCS_SYSTEM is what DataStreaming.getExtSystem returns when nothing is stored.
     */
    public static final int INTERFACE_DGCS_SYSTEM = 0;
    public static final int INTERFACE_DGCS_BIZNESMEN = 1;

    /**
     * readFileFromFTP requires both subfolders in the FTP working directory and renames
     * successfully read files into INTERFACE_FTP_DIR_ACCEPTED.
     */
    public static final String INTERFACE_FTP_DIR_ACCEPTED = "zaimportowane";
    public static final String INTERFACE_FTP_DIR_REJECTED = "niezaimportowane";

    /**
     * Each key below is the fully qualified class name followed directly by its suffix. Example:
     * STREAMING_MESSAGE is that name plus ".message".
     */
    private static String TAG = DataStreamingSettings.class.getName();
    public static final String STREAMING_ACTION_PROGRESS = TAG + "action..progress";
    /**
     * DataStreaming sends every progress text on this action, with the text stored under
     * STREAMING_MESSAGE.
     */
    public static final String STREAMING_ACTION_MESSAGE = TAG + "action.message";
    public static final String STREAMING_ACTION_DONE = TAG + "action.done";
    public static final String STREAMING_ACTION_CANCELLED = TAG + "action.cancelled";
    public static final String STREAMING_IMPORT_MAX = TAG + ".max";
    public static final String STREAMING_IMPORT_PROGRESS = TAG + ".counter";
    public static final String STREAMING_MESSAGE = TAG + ".message";

    /**
     * Reads the stored format label, defaulting to "XML". A missing or unknown label resolves to
     * formatXml through ExportDataFormat.getFormat.
     */
    public static ExportDataFormat getDataFormatParam(Context context) {
        // XML, CSV lub JSON
        String dataFormat = Android.storage(context).getString(
                context.getString(R.string.pref_export_data_format_key),
                ExportDataFormat.formatXml.toString());

        return ExportDataFormat.getFormat(dataFormat);
    }

    public enum ExportDataFormat {
        formatXml("XML"), formatCsv("CSV"), formatJson("JSON");

        private String format;

        ExportDataFormat(String format) {
            this.format = format;
        }

        public String getFormat() {
            return this.format;
        }

        /**
         * Compares against toString, which returns the label, ignoring case. Example: "csv" gives
         * formatCsv, while the constant name "formatCsv" matches nothing and falls back to
         * formatXml.
         */
        public static ExportDataFormat getFormat(String format) {
            for (ExportDataFormat exportDataFormat : ExportDataFormat.values()) {
                if (exportDataFormat.toString().equalsIgnoreCase(format)) {
                    return exportDataFormat;
                }
            }
            return formatXml;
        }

        /**
         * Overriding toString makes the label, not the constant name, the text that is stored as
         * the default and compared in getFormat.
         */
        @Override
        @NonNull
        public String toString() {
            return getFormat();
        }
    }

    public enum DataSource {
        targetProduct,
        targetCustomer,
        targetDocument,
        targetCrmTasks;

        /**
         * Returns the relative path of the stylesheet for this source and the JSON or CSV format.
         * For formatXml no inner case matches, so control breaks out and the method returns null.
         */
        public String getXslFileName(final ExportDataFormat importExportDataType) {
            switch (this) {
                case targetProduct: {
                    switch (importExportDataType) {
                        case formatJson: {
                            return "xsl/products_xml_to_json.xsl";
                        }
                        case formatCsv: {
                            return "xsl/products_xml_to_csv.xsl";
                        }
                    }
                    break;
                }
                case targetCustomer: {
                    switch (importExportDataType) {
                        case formatJson: {
                            return "xsl/customers_xml_to_json.xsl";
                        }
                        case formatCsv: {
                            return "xsl/customers_xml_to_csv.xsl";
                        }
                    }
                    break;
                }
                case targetDocument: {
                    switch (importExportDataType) {
                        case formatJson: {
                            return "xsl/documents_xml_to_json.xsl";
                        }
                        case formatCsv: {
                            return "xsl/documents_xml_to_csv.xsl";
                        }
                    }
                    break;
                }
                case targetCrmTasks: {
                    switch (importExportDataType) {
                        case formatJson: {
                            return "xsl/tasklist_xml_to_json.xsl";
                        }
                        case formatCsv: {
                            return "xsl/tasklist_xml_to_csv.xsl";
                        }
                    }
                    break;
                }
            }
            return null;
        }
    }
}
