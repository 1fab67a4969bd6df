/*
 * Static accessors for the app's settings and for the state of the document being edited. Every
 * method opens the SharedPreferences returned by Android.storage(context) and uses keys taken from
 * string resources. Getters return a fixed fallback or a resource default when a key is absent,
 * and the fallback differs from setting to setting. Setters write with apply(): the in-memory
 * value is visible to the next read at once, while the disk write happens later. Besides settings,
 * this class keeps the current document's record id, type, number and XML, plus an indexed list of
 * item XML strings with a separately stored count.
 */
package pl.com.rennemex.android.mobile.doc;

import android.content.Context;
import android.content.SharedPreferences;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.java.LibJava;

public class DocSettings {

    public static String getSalesman(final Context context) {
        // Odczytanie nazwy sprzedawcy dokumentu
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.salesman_name_key),
                context.getString(R.string.salesman_name_default));
    }

    public static String getDatawarehouseId(final Context context) {
        // Odczytanie ID magazynu sprzedawcy dokumentu
        final SharedPreferences preferences = Android.storage(context);
        // The "-1" fallback covers an absent key. The next line also maps a stored empty string to
        // "-1", so callers see "-1" in both cases.
        final String id = preferences.getString(context.getString(R.string.datawarehouse_key), "-1");
        return ((id == null || id.isEmpty()) ? "-1" : id);
    }

    public static String getUserLogin(final Context context) {
        // Odczytanie LOGIN'u użytkownika
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.salesman_login_key),
                context.getString(R.string.salesman_login_default));
    }

    public static String getSellerName(final Context context) {
        // Odczytanie nazwy sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        // All seller details from here on fall back to an empty string, not to a resource default.
        return preferences.getString(context.getString(R.string.seller_name_key), "");
    }

    public static String getSellerVatNo(final Context context) {
        // Odczytanie NIP'u sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_vat_no_key), "");
    }

    public static String getSellerAddress1(final Context context) {
        // Odczytanie adresu sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_address_1_key), "");
    }

    public static String getSellerAddress2(final Context context) {
        // Odczytanie adresu sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_address_2_key), "");
    }

    public static String getSellerPostCode(final Context context) {
        // Odczytanie adresu sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_postCode_key), "");
    }

    public static String getSellerBankName(final Context context) {
        // Odczytanie nazwy banku sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_bank_name_key), "");
    }

    public static String getSellerBankSwift(final Context context) {
        // Odczytanie nazwy SWIFT banku sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_bank_swift_key), "");
    }

    public static String getSellerBankAccount(final Context context) {
        // Odczytanie numeru rachunku bankowego sprzedawcy z parametrów globalnych
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getString(context.getString(R.string.seller_bank_account_key), "");
    }

    /**
     * Returns a boxed Boolean that is FALSE when the setting was never saved.
     */
    public static Boolean isMergeDocItemOn(final Context context) {
        final SharedPreferences preferences = Android.storage(context);
        return preferences.getBoolean(context.getString(R.string.doc_merge_item_key), Boolean.FALSE);
    }

    public static Boolean isButtonScanEnabled(final Context context) {
        final SharedPreferences preferences = Android.storage(context);
        // Defaults to FALSE, so the scan button stays off until the setting is saved.
        return preferences.getBoolean(context.getString(R.string.doc_stocktaking_search_button_key), Boolean.FALSE);
    }

    public static String getDocPaymentType(final Context context) {
        final SharedPreferences storage = Android.storage(context);
        return storage.getString(context.getString(R.string.invoice_payment_type_key),
                context.getString(R.string.invoice_payment_type_default));
    }

    /**
     * Read and written through the same key by setForcedCustomer; the verification screen resets
     * it to false on Back.
     */
    public static boolean isForcedCustomer(final Context context) {
        final SharedPreferences storage = Android.storage(context);
        return storage.getBoolean(context.getString(R.string.doc_forced_customer_key), false);
    }

    public static void setForcedCustomer(final Context context, final boolean value) {
        Android.storage(context).edit().putBoolean(context.getString(R.string.doc_forced_customer_key), value).apply();
    }

    public static boolean isKeepCustomerOn(final Context context) {
        // Defaults to true, unlike most flags in this class.
        return Android.storage(context).getBoolean(context.getString(R.string.doc_keep_customer_key), true);
    }

    public static long getKeptCustomerID(final Context context) {
        // Shares its key with setKeepCustomerID; -1 means no customer has been saved.
        return Android.storage(context).getLong(context.getString(R.string.db_customerID_key), -1);
    }

    public static boolean isItemEditRequested(final Context context) {
        // Defaults to true when never saved.
        return Android.storage(context).getBoolean(context.getString(R.string.item_edit_request_key), true);
    }

    public static void setDocRecID(final Context context, final long recordID) {
        // Paired with getDocRecID, which returns -1 when nothing was stored.
        Android.storage(context).edit().putLong(context.getString(R.string.db_doc_record_id_key), recordID).apply();
    }

    public static void setDocType(final Context context, final int documentType) {
        Android.storage(context).edit().putInt(context.getString(R.string.db_document_type_key), documentType).apply();
    }

    public static void setDocNumber(final Context context, final int documentNumber) {
        // Stored as text and parsed back by getDocNumber; e.g. 42 is saved as "42" and read back
        // as 42.
        Android.storage(context).edit().putString(context.getString(R.string.db_document_number_key), Integer.toString(documentNumber)).apply();
    }

    /**
     * Zapisanie dokumentu jako ostatnio tworzony
     */
    public static void setDocXml(final Context context, final String xml) {
        // Read back by getDocXml, which the preview and verification screens use to rebuild the
        // current document.
        Android.storage(context).edit().putString(context.getString(R.string.db_document_xml_key), xml).apply();
    }

    public static void setKeepCustomerID(final Context context, final long customerID) {
        Android.storage(context).edit().putLong(context.getString(R.string.db_customerID_key), customerID).apply();
    }

    public static long getDocRecID(final Context context) {
        // Returns -1 when no record id was stored.
        return Android.storage(context).getLong(context.getString(R.string.db_doc_record_id_key), -1L);
    }

    public static int getDocType(final Context context) {
        // Returns -1 when no type was stored.
        return Android.storage(context).getInt(context.getString(R.string.db_document_type_key), -1);
    }

    public static int getDocNumber(final Context context) {
        // With no saved number the string "1" is used, so the first document is numbered 1. The
        // fallback 1 passed to asInteger covers text it cannot parse.
        final String value = Android.storage(context).getString(context.getString(R.string.db_document_number_key), "1");
        return LibJava.asInteger(value, 1);
    }

    public static boolean isNetPriceCalcTypeParam(final Context context) {
        // Uses a different key from isDocNetPriceCalcType; this one is the parameter, while the
        // next is the calculation type of the current document.
        return Android.storage(context).getBoolean(context.getString(R.string.priceCalcTypeParam_key), true);
    }

    public static boolean isDocNetPriceCalcType(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.priceCalcType_key), true);
    }

    public static void setDocPriceCalcType(final Context context, final String value) {
        // Stores true only when value is exactly "NE" (case-sensitive); any other text, e.g. "ne",
        // stores false. The value must not be null.
        Android.storage(context).edit().putBoolean(context.getString(R.string.priceCalcType_key), value.equals("NE")).apply();
    }

    public static String getDocXml(final Context context) {
        // Returns null when no document XML was saved.
        return Android.storage(context).getString(context.getString(R.string.db_document_xml_key), null);
    }

    public static boolean getDoc001WithFigures(final Context context) {
        // This flag and the overdue flag default to true; the flags that follow default to false.
        return Android.storage(context).getBoolean(context.getString(R.string.doc_proforma_pdf_figures_key), true);
    }

    public static boolean getPrintOverdue(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.doc_overdue_customer_key), true);
    }

    public static boolean getPrintEanProforma(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.doc_proforma_ean_key), false);
    }

    public static boolean getProformaDeliveryNotesOn(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.doc_proforma_delivery_notes_key), false);
    }

    public static boolean isBatchOn(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.doc_verify_batch_no_key), false);
    }

    public static boolean isPackagingOn(final Context context) {
        return Android.storage(context).getBoolean(context.getString(R.string.doc_verify_packaging_codes_key), false);
    }

    public static String getDocItemUnitsDefault(final Context context) {
        final SharedPreferences storage = Android.storage(context);
        // Falls back to the string resource default when the user never set a default quantity.
        return storage.getString(context.getString(R.string.doc_quantity_key),
            context.getString(R.string.doc_quantity_default));
    }

    /**
     * Zapisanie w pamięci trwałej liczby pozycji dokumentu.
     */
    public static void setItemCountStored(final Context context, final int count) {
        // Stored apart from the items themselves; neither setter updates the other's key, so
        // callers must keep the count in step.
        Android.storage(context).edit().putInt(context.getString(R.string.db_item_count_key), count).apply();
    }

    /**
     * Zapisanie w pamięci trwałej pozycji dokumentu.
     */
    public static void setItemXMLStored(final Context context, final int number, final String itemXML) {
        // The key is the resource prefix plus "_" plus the index, e.g. index 3 gives "<prefix>_3".
        // Passing null removes that key instead of storing null.
        final String key = context.getString(R.string.db_item_xml_key) + "_" + number;
        if (itemXML == null) {
            Android.storage(context).edit().remove(key).apply();
        } else {
            Android.storage(context).edit().putString(key, itemXML).apply();
        }
    }

    /**
     * Weryfikacja liczby pozycji dokumentu zapisanych w pamięci trwałej.
     */
    public static int getItemCountStored(final Context context) {
        // Returns 0 when no count was stored.
        return Android.storage(context).getInt(context.getString(R.string.db_item_count_key), 0);
    }

    /**
     * Odczytanie XML pozycji zapisanej w liście w pamięci trwałej
     */
    public static String getItemXMLStored(final Context context, final int number) {
        // Builds the same key format as setItemXMLStored; returns null for an index never stored
        // or one removed with null.
        final String key = context.getString(R.string.db_item_xml_key) + "_" + number;
        return Android.storage(context).getString(key, null);
    }

}
