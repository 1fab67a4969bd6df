package pl.com.rennemex.android.mobile.main;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.Calendar;
import java.util.List;

import pl.com.rennemex.android.Android;
import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.mobile.doc.DocSettings;
import pl.com.rennemex.java.LibJava;

/**
 * Screen and file helpers of the app.
 */
public final class LibAndroid
{
	// translucent blue laid over the selected list row
	private static final int SELECTED_ROW_COLOR = 0x6033B5E5;
	// vibration on a failed scan, in ms
	private static final long FAILURE_VIBRATION = 400L;

	/**
	 * Exchange file name PREFIX_login_yyyy.MM.dd.HH.mm.ss.SSS.format, the form DataStreaming sorts
	 * by and getImportFileNamePrefix matches. Null time means now, empty format "xml".
	 */
	public static String getExportFileName(Context context, String prefix, String format, Long millisTime)
	{
		if (millisTime == null)
			millisTime = Calendar.getInstance().getTimeInMillis();
		if (format == null || format.isEmpty())
			format = "xml";
		return getImportFileNamePrefix(context, prefix) + LibJava.getTimeAsString(millisTime, LibJava.DATE_FORMAT_IN_FILE)
				+ "." + format.toLowerCase();
	}

	public static String getExportFileName(Context context, String prefix)
	{
		return getExportFileName(context, prefix, "xml", null);
	}

	/**
	 * PREFIX_login_: the start of the names of the files meant for this user.
	 */
	public static String getImportFileNamePrefix(Context context, String prefix)
	{
		return prefix + "_" + DocSettings.getUserLogin(context) + "_";
	}

	/**
	 * The messages of the given string ids, one a line.
	 */
	public static String getValidationMessage(Context context, List<Integer> messageIds)
	{
		StringBuilder message = new StringBuilder();
		for (Integer id : messageIds)
		{
			if (message.length() > 0)
				message.append(Android.lineSeparator());
			message.append(context.getString(id));
		}
		return message.toString();
	}

	/**
	 * Dual pane (list and details side by side) on screens at least 600dp wide at their narrowest.
	 */
	public static boolean isDualPane(Context context)
	{
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * Feedback for a code that matched nothing: a vibration.
	 */
	@SuppressWarnings("deprecation")
	public static void onFailureAction(Context context)
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator())
			return;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			vibrator.vibrate(VibrationEffect.createOneShot(FAILURE_VIBRATION, VibrationEffect.DEFAULT_AMPLITUDE));
		else
			vibrator.vibrate(FAILURE_VIBRATION);
	}

	/**
	 * Plain row background: highlighted when selected, clear otherwise.
	 */
	public static void setListItemColor(View view, boolean selected)
	{
		if (view != null)
			view.setBackgroundColor(selected ? SELECTED_ROW_COLOR : Color.TRANSPARENT);
	}

	public static void setListItemShape(View view, boolean selected)
	{
		setListItemShape(view, selected, 0);
	}

	/**
	 * Row background by state: 0 none, 1 rounded_shape_1, 2 rounded_shape_2; the selected row gets
	 * the highlight laid over it.
	 */
	public static void setListItemShape(View view, boolean selected, int shapeType)
	{
		if (view == null)
			return;
		Drawable background = null;
		if (shapeType == 1)
			background = ContextCompat.getDrawable(view.getContext(), R.drawable.rounded_shape_1);
		else if (shapeType == 2)
			background = ContextCompat.getDrawable(view.getContext(), R.drawable.rounded_shape_2);
		if (selected)
		{
			Drawable highlight = new ColorDrawable(SELECTED_ROW_COLOR);
			background = background == null ? highlight : new LayerDrawable(new Drawable[]{background, highlight});
		}
		view.setBackground(background);
	}
}
