package pl.com.rennemex.android.mobile.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.android.mobile.models.DocumentItemClass;
import pl.com.rennemex.java.LibJava;

/**
 * App details for the letters to the maker, and document item sums.
 */
public final class LibDgcs
{
	/**
	 * Body of the registration request: what the maker needs to register this copy.
	 */
	public static String getAppDetailsForAuthorizationLetter(Context context)
	{
		return "Please register this copy of the application." + Android.lineSeparator()
				+ Android.lineSeparator() + getAppDetails(context);
	}

	/**
	 * Body of a contact letter: the app details under the space for the message.
	 */
	public static String getAppDetailsForContactLetter(Context context)
	{
		return Android.lineSeparator() + Android.lineSeparator() + "--" + Android.lineSeparator()
				+ getAppDetails(context);
	}

	/**
	 * Units of the product already on the document (sum of its item rows), 0 if none.
	 */
	public static double getRegisteredItemUnits(Context context, String docRecordId, String prodRecordId)
	{
		double units = 0.0;
		Cursor cursor = context.getContentResolver().query(DatabaseContentProvider.TABLE_DOCUMENT_ITEM_URI,
				new String[]{"item_XML"}, "item_doc_id=? and item_store_id=?",
				new String[]{docRecordId, prodRecordId}, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
				units += LibJava.asDouble(new DocumentItemClass(cursor.getString(0)).getItemUnits(), 0.0);
			cursor.close();
		}
		return units;
	}

	private static String getAppDetails(Context context)
	{
		String version;
		try
		{
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			version = "";
		}
		String nl = Android.lineSeparator();
		return "Application: " + context.getString(pl.com.rennemex.android.R.string.app_name) + " " + version + nl
				+ "Application ID: " + Authorization.getAppUuid(context) + nl
				+ "Seller: " + DocSettings.getSellerName(context) + nl
				+ "VAT No: " + DocSettings.getSellerVatNo(context) + nl
				+ "Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
				+ " (API " + Build.VERSION.SDK_INT + ")" + nl;
	}
}
