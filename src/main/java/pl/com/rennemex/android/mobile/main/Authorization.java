/*
 * Manages licensing and document permissions, keeping their state in the preference storage
 * returned by Android.storage. Each installation gets a random UUID once. isAppRegistered strips
 * the seller's VAT number to digits and checks it and that UUID against the built-in clients
 * table. setPermission turns a list of codes 0 to 4, given as comma text or a JSON array, into one
 * full-access flag plus one flag per document type. isPermissionGranted reads those flags back,
 * and noPermissionDialog reports a refusal. getNextAuthDate starts a 30-day demo period on its
 * first call and returns the later of that date and the one saved by setNextAuthDate.
 */
package pl.com.rennemex.android.mobile.main;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.models.LicitClientClass;
import pl.com.rennemex.java.LibJava;

public final class Authorization {
  /**
   * These codes are also indexes into permissionKey and permissionName, and are the numbers both
   * setPermission overloads accept, so reordering either array changes what each code means.
   */
  public static final int PERMISSION_CODE_DOC_SALES = 0;
  public static final int PERMISSION_CODE_DOC_PURCHASE = 1;
  public static final int PERMISSION_CODE_DOC_STOCKTAKING = 2;
  public static final int PERMISSION_CODE_DOC_SALES_CRM = 3;
  public static final int PERMISSION_CODE_DOC_VERIFICATION = 4;

  /**
   * Preference keys of the per-document flags, in code order; the key at index 3 (sales and CRM)
   * also grants sales in isPermissionGranted.
   */
  private static int[] permissionKey =
      {R.string.permission_documents_sales_key,
       R.string.permission_documents_purchase_key,
       R.string.permission_documents_stocktaking_key,
       R.string.permission_documents_sales_and_crm_key,
       R.string.permission_documents_verification_key};

  /**
   * Display names shown by noPermissionDialog, indexed by the same codes, so this array needs five
   * entries in the same order as permissionKey.
   */
  public static int[] permissionName =
      {pl.com.rennemex.dgcs.R.string.maas_app_name_0_0,
       pl.com.rennemex.dgcs.R.string.maas_app_name_0_1,
       pl.com.rennemex.dgcs.R.string.maas_app_name_0_2,
       pl.com.rennemex.dgcs.R.string.maas_app_name_0_3,
       pl.com.rennemex.dgcs.R.string.maas_app_name_0_4};

  /**
   * The first call creates a random UUID and saves it, and later calls read it back, so the value
   * stays the same for as long as the stored preference exists.
   */
  public static String getAppUuid(Context context) {
    String uuid = Android.storage(context).getString(context.getString(R.string.app_uuid_private_key), null);
    if(uuid == null) {
      uuid = UUID.randomUUID().toString();
      Android.storage(context).edit().putString(context.getString(R.string.app_uuid_private_key), uuid).apply();
    }
    return uuid;
  }

  /**
   * Linear search of clients comparing clientNIP with each entry's getId(), returning the first
   * match or null; clientNIP must not be null, since equals is called on it.
   */
  public static LicitClientClass getClientData(String clientNIP) {
    for(LicitClientClass item : clients)
      if(clientNIP.equals(item.getId()))
        return item;
    return null;
  }

  public static boolean isAppRegistered(Context context) {
    // Trimming and then removing every non-digit turns e.g. "PL 123-456-78-90" into "1234567890",
    // the digit-only form compared against the client ids.
    String sellerNIP = DocSettings.getSellerVatNo(context).trim().replaceAll("[^0-9]", "");
    LicitClientClass licitClient = getClientData(sellerNIP);
    // True only when digits remain, a client with that id exists and its UUID list holds this
    // installation's UUID; getAppUuid may create and save that UUID as a side effect.
    return (!sellerNIP.isEmpty()) && (licitClient != null) && licitClient.getUuidList().contains(getAppUuid(context));
  }

  /**
   * Restores the default state: full access on and every per-document flag off, each value written
   * through its own edit() and apply().
   */
  public static void resetPermission(Context context) {
    Android.storage(context).edit().putBoolean(context.getString(R.string.permission_full_key), true).apply();
    for(int key : permissionKey)
      Android.storage(context).edit().putBoolean(context.getString(key), false).apply();
  }

  public static void setPermission(Context context, String text) {
    // Resetting first clears the flags left by any earlier list, so codes missing from text end up
    // false.
    resetPermission(context);
    // A null or empty text leaves full access on; any other text, even "," which splits into no
    // items, switches to restricted mode.
    if(text != null && !text.isEmpty()) {
      Android.storage(context).edit().putBoolean(context.getString(R.string.permission_full_key), false).apply();
      for(String item : text.split(",")) {
        int permissionCode = LibJava.asInteger(item, -1);
        // Codes below 0, including the -1 fallback passed to asInteger, and codes from 5 up are
        // ignored; e.g. "0,3,9" sets the sales and sales-and-CRM flags and drops 9.
        if(permissionCode >= 0 && permissionCode < permissionKey.length)
          Android.storage(context).edit().putBoolean(context.getString(permissionKey[permissionCode]), true).apply();
      }
    }
  }

  public static void setPermission(Context context, JSONArray array) {
    resetPermission(context);
    // Only a null array keeps full access; any non-null array, even an empty one, turns it off, so
    // an empty array denies every document type.
    if(array != null) {
      Android.storage(context).edit().putBoolean(context.getString(R.string.permission_full_key), false).apply();
      for(int loop = 0; loop < array.length(); loop++) {
        try {
          // getInt also accepts numbers stored as strings that org.json can coerce to int; codes
          // outside 0 to 4 are skipped as in the text overload.
          int permissionCode = array.getInt(loop);
          if(permissionCode >= 0 && permissionCode < permissionKey.length)
            Android.storage(context).edit().putBoolean(context.getString(permissionKey[permissionCode]), true).apply();
        } catch(final JSONException exc) {
          // entries that are not numbers are skipped
        }
      }
    }
  }

  public static void setExtraSettings(Context context, JSONArray array) {
  }

  /**
   * Defaults to true when the key was never written, so access stays full until setPermission
   * stores a restricted list.
   */
  public static boolean isFullPermissionGranted(Context context) {
    return Android.storage(context).getBoolean(context.getString(R.string.permission_full_key), true);
  }

  /**
   * Full access short-circuits every check, and sales is also granted by the sales-and-CRM flag.
   * permission must be one of the PERMISSION_CODE_ values, since other numbers index outside
   * permissionKey and throw.
   */
  public static boolean isPermissionGranted(Context context, int permission) {
    if(isFullPermissionGranted(context))
      return true;
    else if(permission == PERMISSION_CODE_DOC_SALES)
      return Android.storage(context).getBoolean(context.getString(R.string.permission_documents_sales_key), false) ||
             Android.storage(context).getBoolean(context.getString(R.string.permission_documents_sales_and_crm_key), false);
    else
      return Android.storage(context).getBoolean(context.getString(permissionKey[permission]), false);
  }

  /**
   * The demo date is stored only on the first call, as now plus 2,592,000,000 ms (86400 s × 30
   * days × 1000); the long literal keeps that product from overflowing int.
   */
  public static long getNextAuthDate(Context context) {
    if(Android.storage(context).getLong(context.getString(R.string.app_auth_demo_date_key), -1) == -1) {
      // 30 days from now
      Android.storage(context).edit()
                              .putLong(context.getString(R.string.app_auth_demo_date_key),
                                       Calendar.getInstance().getTimeInMillis() + (86400L * 30) * 1000)
                              .apply();
    }
    // An authorization date that was never saved reads as -1, so until setNextAuthDate is called
    // the demo date is returned.
    return Math.max(Android.storage(context).getLong(context.getString(R.string.app_auth_date_key), -1),
                    Android.storage(context).getLong(context.getString(R.string.app_auth_demo_date_key), -1));
  }

  /**
   * Because getNextAuthDate returns the larger of the two dates, a timestamp earlier than the demo
   * date does not shorten the date it returns.
   */
  public static void setNextAuthDate(Context context, long timestamp) {
    Android.storage(context).edit().putLong(context.getString(R.string.app_auth_date_key), timestamp).apply();
  }

  /**
   * permission indexes permissionName, so it must be one of the five codes; the message places the
   * document name and the denial text on separate lines framed by blank lines.
   */
  public static void noPermissionDialog(final Context context, final int permission) {
    final View notice = LayoutInflater.from(context).inflate(R.layout.app_auth_rejected, null);
    final String message = Android.lineSeparator() + context.getString(Authorization.permissionName[permission]) + Android.lineSeparator() +
                           Android.lineSeparator() + context.getString(R.string.permission_denied_message) + Android.lineSeparator();
    ((TextView)notice.findViewById(R.id.auth_message_id)).setText(message);
    // The OK button has no listener, so clicking it only dismisses the dialog.
    new AlertDialog.Builder(context)
        .setIcon(R.drawable.ic_copyright_black_24dp)
        .setTitle(R.string.permission_denied_title)
        .setView(notice)
        .setNeutralButton(R.string.action_contact, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // ACTION_SEND with the message/rfc822 type targets email apps, and the chooser lets
            // the user pick one with recipient, subject and app details prefilled.
            Intent intent = new Intent(Intent.ACTION_SEND)
              .setType("message/rfc822")
              .putExtra(Intent.EXTRA_EMAIL, new String[] {context.getString(R.string.app_contact_email)})
              .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.contact_mail_subject_permission))
              .putExtra(Intent.EXTRA_TEXT, LibDgcs.getAppDetailsForContactLetter(context));
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_email_chooser_title)));
          }
        })
        .setPositiveButton(R.string.ok, null)
        .show();
  }

  /**
   * Registration table searched by getClientData; this class compares only each entry's getId()
   * with the seller's digits and reads the matching entry's getUuidList().
   */
  public static final LicitClientClass[] clients = new LicitClientClass[] {
    new LicitClientClass("8761176610", "",            "",                  3, "FIRMA PRYWATNA",                                    "c9498444-f22a-45d5-beb8-28b7ebe8944c,a1829490-3f6f-4d0e-97f8-48fcef1d1edc,2aa46b12-c132-4dc3-9f30-90147b36a437"),
    new LicitClientClass("7822158297", "",            "",                  3, "FIRMA PRYWATNA",                                    ""),
    new LicitClientClass("1250070700", "",            "0,1,2,3",           1, "KLIENT 01",                                         ""),
    new LicitClientClass("1251663997", "",            "0,1,2,3",           1, "KLIENT 02",                                         ""),
    new LicitClientClass("5070015357", "",            "0,1,2,3",           1, "GOSPODARSTWO ROLNE",                                ""),
    new LicitClientClass("5510001194", "",            "0,1,2,3",           1, "KLIENT 03",                                         ""),
    new LicitClientClass("5750015126", "16.03.2020",  "0,1,2,3",           1, "KLIENT 04",                                         ""),
    new LicitClientClass("6170000551", "",            "0,1,2,3",           1, "KLIENT 05",                                         ""),
    new LicitClientClass("6180041936", "",            "0,1,2,3",           1, "KLIENT 06",                                         ""),
    new LicitClientClass("6181244009", "",            "0,1,2,3",           1, "KLIENT 07",                                         ""),
    new LicitClientClass("6181548962", "",            "1,2",               1, "KLIENT 08",                                         ""),
    new LicitClientClass("6451000057", "15.02.2020",  "0",                 2, "KLIENT 09",
                                                                            "b93d084f-f74a-4387-bb0e-238d1b328c8f,55573da0-4017-48d2-8ed9-0eaadcc56633"),
    new LicitClientClass("6451036026", "",            "0,1,2,3",           1, "ZAKLAD USŁUGOWO-HANDLOWY",                          ""),
    new LicitClientClass("6490004958", "",            "0,1,2,3",           1, "KLIENT 10",                                         ""),
    new LicitClientClass("6491612737", "20.02.2020",  "0,1",               1, "KLIENT 11",                                         ""),
    new LicitClientClass("6680002075", "",            "0,1,2",             1, "HURTOWNIA ARTYKUŁÓW PRZEMYSŁOWYCH",                 ""),
    new LicitClientClass("6980005557", "",            "0,1,2,3",           1, "KLIENT 12",                                         ""),
    new LicitClientClass("7282210610", "",            "0,3",               3, "KLIENT 13",                                         "fe82d16d-d9f1-4102-8353-df4ab6f8494a,5c822949-1b86-4927-aec2-f2ff87b0b983,6fc0a039-a093-434e-a5e0-8c53e66cc470"),
    new LicitClientClass("7551048673", "",            "0,1,2,3",           1, "FIRMA HANDLOWO-USŁUGOWA",                           ""),
    new LicitClientClass("8351557689", "",            "0,1,2,3",           1, "KLIENT 14",                                         ""),
    new LicitClientClass("8460001040", "01.07.2019",  "0,1,2,3",           2, "KLIENT 15",                                         "0b4b5d3d-861e-4eab-b309-a06cecf102da,9e8a3e6e-a5bf-4cd3-b3db-0060afcd0a5d"),
    new LicitClientClass("9482601138", "",            "0,1,2,3",           1, "KLIENT 16",                                         ""),
    new LicitClientClass("9522126271", "",            "0,1,2,3",           1, "KLIENT 17",                                         "66d96a2a-c4c7-489e-a7ae-50453e143a8b"),
    new LicitClientClass("9680874871", "",            "0,1,2,3",           1, "KLIENT 18",                                         "")
  };
}
