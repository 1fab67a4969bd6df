/*
 * Static helpers for Android apps: view animation and soft keyboard control, reading text and
 * images from assets, raw resources and files, decoding, scaling and Base64-encoding bitmaps,
 * connectivity checks, and reflection tweaks of framework internals. The methods keep no shared
 * state and can be called in any order. A few build on one another: readAssetTextFileLocalized
 * goes through getLocalizedFileName, isLocalePolish and readAssetTextFile, getFileOutputStream
 * resolves its path with getFile, and lineSeparator relies on buildVersionIsAbove. Many methods
 * report failure by returning null or false after logging instead of throwing.
 */
package pl.com.rennemex.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CalendarView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Locale;

/**
 * Holds only static methods and no fields, so each call depends solely on its arguments and on
 * device or framework state.
 */
public final class Android {

    /**
     * Compares against the running platform's API level and also returns true when the two are
     * equal. The result is a boxed Boolean.
     */
    public static Boolean buildVersionIsAbove(int version) {
        return Build.VERSION.SDK_INT >= version;
    }

    public static String lineSeparator() {
        // On KITKAT or later this returns the platform's own separator. On older levels it always
        // returns "\n".
        return (buildVersionIsAbove(Build.VERSION_CODES.KITKAT)) ? System.lineSeparator() : "\n";
    }

    /**
     * Plays a short dip: the view moves down by 5% of its height over 100 ms, then slides back to
     * 0. A null view is ignored.
     */
    public static void viewAnimationJump(final View vv) {
        if (vv != null)
            vv.animate()
                    .translationY(vv.getHeight() * 0.05f)
                    .setDuration(100)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            // The listener is cleared before the return slide because a view's
                            // animator keeps its listener between animations. Without this, the
                            // end of the return slide would call this callback again and start the
                            // bounce over.
                            vv.animate().translationY(0).setListener(null);
                            vv.clearAnimation();
                        }
                    });
    }

    public static void highlightSearchText(SearchView sv) {
        // Finds the search view's inner text field by its framework resource name. The selection
        // covers the whole current query, from 0 to its length, so the next keystroke replaces it.
        EditText ev = (EditText) sv.findViewById(sv.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
        if (ev != null)
            ev.setSelection(0, ev.getText().toString().length());
    }

    public static void ShowSoftKeyboard(View vv) {
        if (vv != null) {
            // The input method service is looked up through the view's own context. Both this
            // method and the hide method do nothing when the view or the service is null.
            InputMethodManager imm = (InputMethodManager) vv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.showSoftInput(vv, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void HideSoftKeyboard(View vv) {
        if (vv != null) {
            InputMethodManager imm = (InputMethodManager) vv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hiding works through the view's window token, so the view must be attached to a
            // window for it to have an effect.
            if (imm != null)
                imm.hideSoftInputFromWindow(vv.getWindowToken(), 0);
        }
    }

    public static SharedPreferences storage(Context context) {
        // Returns the app's default preferences file. Repeated calls hand back the same shared
        // store, so writes made through one result show up in later calls.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isIntentAvailable(Context ctx, String intentName) {
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what a
        // plain startActivity with this action would reach.
        return !ctx.getPackageManager().queryIntentActivities(new Intent(intentName), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * Generate Bitmap from asset images
     *
     * @param ctx       Context
     * @param fileName  File name
     * @return Bitmap (or null)
     */
    public static Bitmap getBitmapFromAssets(Context ctx, String fileName) {
        InputStream bmp = null;
        Bitmap rv = null;
        try {
            // A missing asset or a stream that cannot be decoded leaves rv null. In both cases the
            // stream, if it was opened, is still closed in finally.
            bmp = ctx.getAssets().open(fileName);
            rv = BitmapFactory.decodeStream(bmp);
        } catch (Exception e) {
            Log.e("getBitmapFromAssets", e.getMessage());
        } finally {
            if (bmp != null) {
                try {
                    bmp.close();
                } catch (Exception e) {
                    Log.e("getBitmapFromAssets", e.getMessage());
                }
            }
        }
        return rv;
    }

    /**
     * Generate Drawable from asset images
     *
     * @param ctx       Context
     * @param fileName  File name
     * @return Drawable (or null)
     */
    public static Drawable getDrawableFromAssets(Context ctx, String fileName) {
        InputStream bmp = null;
        Drawable rv = null;
        try {
            bmp = ctx.getAssets().open(fileName);
            // The null second argument means the drawable is created without a source name. Any
            // failure leaves rv as null.
            rv  = Drawable.createFromStream(bmp, null );
        } catch (Exception e) {
            Log.e("getDrawableFromAssets", e.getMessage());
        } finally {
            if (bmp != null) {
                try {
                    bmp.close();
                } catch (Exception e) {
                    Log.e("getDrawableFromAssets", e.getMessage());
                }
            }
        }
        return rv;
    }

    /**
     * Reads text file from assets
     *
     * @param ctx       Context
     * @param fileName  File name
     * @return Data from text file or null if not found
     */
    public static String readAssetTextFile(Context ctx, String fileName) {
        InputStreamReader isr = null;
        BufferedReader br = null;
        String str = null;
        try {
            InputStream is = ctx.getAssets().open(fileName);
            isr = new InputStreamReader(is);
            br = new BufferedReader(isr);
            StringBuilder builder = new StringBuilder();
            // readLine strips line terminators and nothing is added back, so a two-line asset "a"
            // and "b" comes back as "ab".
            while ((str = br.readLine()) != null) {
                builder.append(str);
            }
            str = builder.toString();
        } catch (IOException e) {
            Log.e("readAssetTextFile", e.getMessage());
            // Any read failure returns null rather than the text read so far.
            str = null;
        } finally {
            try {
                if (isr != null)
                    isr.close();
                if (br != null)
                    br.close();
            } catch (Exception e) {
                Log.e("readAssetTextFile", e.getMessage());
            }
        }
        return str;
    }

    /**
     * Indicator of Polish language and/or location
     *
     * @return True if and only if Polish language and/or location
     */
    @SuppressLint("DefaultLocale")
    public static boolean isLocalePolish()
    {
        // Both the two-letter and the three-letter language code are accepted. Only the language
        // of the default locale is checked, not the country.
        String language = Locale.getDefault().getLanguage().toLowerCase();
        return language.equals("pl") || language.equals("pol");
    }

    public static char getLocaleDecimalPoint()
    {
        // Returns a comma for Polish and a dot for every other language. The result depends only
        // on the language check above.
        return (isLocalePolish()) ? ',' : '.';
    }

    public static String getLocalizedFileName(String fileName)
    {
        // The suffix goes after the whole name, extension included. For example, "help.html"
        // becomes "help.html_pl" under a Polish locale and stays "help.html" otherwise.
        return (isLocalePolish()) ? fileName + "_pl" : fileName;
    }

    public static String readAssetTextFileLocalized(Context ctx, String fileName)
    {
        String locFileName = getLocalizedFileName(fileName);
        String rv = null;
        AssetManager assetManager = ctx.getAssets();
        try {
            // Probe whether the localized asset exists
            assetManager.open(locFileName).close();
            rv = locFileName;
        } catch (IOException e) {
            rv = fileName;
        }
        return readAssetTextFile(ctx, rv);
    }


    /**
     * Reads text file from resource dir
     *
     * @param ctx       Context
     * @param resId     Resource identifier
     * @return Data from text file or null if not found
     */
    public static String readRawTextFile(Context ctx, int resId)
    {
        // Lines are joined without separators, the same way readAssetTextFile joins them. An
        // IOException while reading returns null.
        InputStream is = ctx.getResources().openRawResource(resId);
        InputStreamReader isr = new InputStreamReader(is);
        BufferedReader br = new BufferedReader(isr);
        String line;
        StringBuilder text = new StringBuilder();

        try {
            while (( line = br.readLine()) != null) {
                text.append(line);
            }
            isr.close();
            br.close();
        } catch (IOException e) {
            return null;
        }

        return text.toString();
    }

    public static int dp2px(Context ctx, float dp){
        float scale = ctx.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density
        // 1.5 gives 10 * 1.5 + 0.5 = 15.5, and the cast turns that into 15.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Convert drawable resource to html embeddable image
     *
     * @param ctx       Context
     * @param resId     Resource identifier
     * @return string "data:image/png;base64,..." with the encoded image
     */
    public static String htmlDrawableToBase64(Context ctx, int resId) {
        // Delegates to convertDrawableToBase64 and returns exactly what it returns.
        return convertDrawableToBase64(ctx, resId);
    }

    public static String convertDrawableToBase64(Context ctx, int resId) {
        Bitmap bitmap;

        Drawable drawable = ContextCompat.getDrawable(ctx, resId);
        if (drawable != null) {
            // The resource has to be a bitmap drawable, because the result is cast to
            // BitmapDrawable to get at its pixels.
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            return "data:image/png;base64," + Base64.encodeToString(null, Base64.DEFAULT);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 does not change the output. Base64.DEFAULT
        // wraps the encoded text into lines.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        byte[] imageBytes = baos.toByteArray();

        return "data:image/png;base64," + Base64.encodeToString(imageBytes, Base64.DEFAULT);
    }

    public static String getFileContent(File file) throws IOException {
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(file));
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
                // Unlike the asset and raw readers, this keeps line breaks and appends one after
                // every line, the last line included. Read errors are passed on to the caller,
                // while errors on close are only printed.
                stringBuilder.append(lineSeparator());
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
        return stringBuilder.toString();
    }

    public static Bitmap scalePreserveRatio(Bitmap image, int maxW, int maxH) {
        // A non-positive bound or a null image returns the input unchanged.
        if (maxH <= 0 || maxW <= 0 || image == null) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        float dw = (float) maxW / (float) width;
        float dh = (float) maxH / (float) height;

        // Fit to width first; fall back to height if that overflows
        int finalWidth = (int) Math.floor(width * dw);
        int finalHeight = (int) Math.floor(height * dw);
        if ((finalWidth > maxW) || (finalHeight > maxH)) {
            finalWidth = (int) Math.floor(width * dh);
            finalHeight = (int) Math.floor(height * dh);
        }

        image = Bitmap.createScaledBitmap(image, finalWidth, finalHeight, true);
        // The result is always exactly maxW by maxH, and the scaled image is centred on a
        // transparent background.
        Bitmap output = Bitmap.createBitmap(maxW, maxH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint bgPaint = new Paint();
        bgPaint.setColor(Color.TRANSPARENT);
        bgPaint.setStyle(Paint.Style.FILL);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), bgPaint);
        float left = 0;
        float top = 0;
        float bitmapRatio = (float) finalWidth / (float) finalHeight;
        float canvasRatio = (float) maxW / (float) maxH;
        // Wider images are centred vertically and narrower ones horizontally. For 100x50 in
        // 100x100 the ratio 2 is at least 1, so top = (100 - 50) / 2 = 25. For 50x100 the ratio
        // 0.5 is below 1, so left = 25.
        if (bitmapRatio >= canvasRatio) {
            left = 0;
            top = (float) (maxH - finalHeight) / 2;
        } else if (bitmapRatio < canvasRatio) {
            left = (float) (maxW - finalWidth) / 2;
            top = 0;
        }
        canvas.drawBitmap(image, left, top, null);
        return output;
    }

    public static Bitmap getBitmapFromUri(ContentResolver cr, Uri selectedimage) {
        Bitmap bitmap = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream is = cr.openInputStream(selectedimage);
            // This pass only fills in the image size without allocating pixels. The stream is then
            // reopened because the first pass has consumed it.
            BitmapFactory.decodeStream(is, null, options);
            if (is != null) { is.close(); }
            // A fixed sample size of 3 decodes about a third of the source width and height,
            // whatever the size found in the first pass. An IOException leaves the result null.
            options.inSampleSize = 3;
            options.inJustDecodeBounds = false;
            is = cr.openInputStream(selectedimage);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            if (is != null) { is.close(); }
        } catch (IOException e) {
            Log.e("decodeStreamFromContent", e.getMessage());
        }
        return bitmap;
    }

    public static Bitmap decodeStreamFromUri(ContentResolver cr, Uri selectedimage, int maxWidth, int maxHeight) {
        Bitmap bitmap = null;
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try {
            InputStream is = cr.openInputStream(selectedimage);
            BitmapFactory.decodeStream(is, null, options);
            // The bounds pass leaves outWidth and outHeight set. The stream is reopened for the
            // real decode.
            if (is != null) { is.close(); }
            // Calculate inSampleSize
            int height   = options.outHeight;
            int width    = options.outWidth;
            int inSampleSize = 1;
            if (height > maxHeight || width > maxWidth) {
                final int halfHeight = height / 2;
                final int halfWidth  = width / 2;
                // The sample size keeps doubling while both halved dimensions divided by it still
                // reach the limits. For 4000x3000 with limits of 1000x1000, the halves are 2000
                // and 1500. Size 2 passes (2000 ≥ 1000, 1500 ≥ 1000), then size 2 fails because
                // 750 < 1000. The decode at 2 gives about 2000x1500. An image already within the
                // limits keeps a sample size of 1.
                while ((halfHeight / inSampleSize) >= maxHeight
                    && (halfWidth / inSampleSize) >= maxWidth) {
                    inSampleSize *= 2;
                }
            }
            options.inSampleSize = inSampleSize;
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            is = cr.openInputStream(selectedimage);
            bitmap = BitmapFactory.decodeStream(is, null, options);
            if (is != null) { is.close(); }
        } catch (IOException e) {
            Log.e("decodeStreamFromContent", e.getMessage());
        }
        return bitmap;
    }

    public static Bitmap getBitmapFromView(View v) {
        // The view must already have a width and height above zero, because the bitmap is made at
        // its current size.
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(returnedBitmap);
        Drawable bgDrawable = v.getBackground();
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            // With no background, a white fill shows through the view's transparent areas instead
            // of transparency.
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return returnedBitmap;
    }

    public static boolean isNetworkConnected(Context ctx) {
        boolean rv = false;
        // Without the network-state permission this returns false instead of querying, so a false
        // result can also mean the permission is missing.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                // A network that is still connecting also counts as connected.
                rv = (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
            }
        }
        return rv;
    }

    public static String getIpAddress() {
        String ipaddress = null;
        try {
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                NetworkInterface networkInterface = en.nextElement();
                Enumeration<InetAddress> inetAddresses = networkInterface
                        .getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddress = inetAddresses.nextElement();
                    // Only interfaces whose display name contains "wlan" are considered. When
                    // several site-local IPv4 addresses match, the last one found wins. With no
                    // match, or on a SocketException, the result is null.
                    if (networkInterface
                            .getDisplayName().contains("wlan")) {
                        if (inetAddress.isSiteLocalAddress()
                                && inetAddress instanceof Inet4Address) {
                            ipaddress = inetAddress.getHostAddress();
                        }
                    }
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return ipaddress;
    }

    public static void forceIconsInMenu(Menu menu) {
        try {
            if (menu != null) {
                String mbClassName = menu.getClass().getSimpleName();
                // The private method is only called when the menu's runtime class is named
                // MenuBuilder. Any other menu is left as it is, and reflection failures are
                // ignored.
                if (mbClassName.equals("MenuBuilder")) {
                    Method method = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
                    method.setAccessible(true);
                    method.invoke(menu, true);
                }
            }
        } catch (Exception ignored) {
            // Ignore errors related to forcing icons in menu
        }
    }

    public static PopupMenu getPopupMenu(int menuRid, View anchor) {
        final PopupMenu rv = new PopupMenu(anchor.getContext(), anchor);
        try {
            // Reaches the popup's internal helper through its private field to force icons to
            // show. If any of the caught reflection errors occur, the popup keeps its default
            // look, and the menu is still inflated below.
            Field mPopup = PopupMenu.class.getDeclaredField("mPopup");
            mPopup.setAccessible(true);
            Object menuPopupHelper = mPopup.get(rv);
            Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", Boolean.TYPE);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (NoSuchFieldException | IllegalAccessException | InvocationTargetException | NoSuchMethodException ignored) {
            // Ignore errors related to forcing icons in popup menu
        }
        rv.getMenuInflater().inflate(menuRid, rv.getMenu());
        return rv;
    }

    public static File getFile(Context context, String fileName) {
        // Resolves the name against the root of external storage, so fileName can include
        // subdirectories under that root.
        return new File(new File(Environment.getExternalStorageDirectory(), ""), fileName);
    }

    public static FileOutputStream getFileOutputStream(Context context, String fileName)
            throws FileNotFoundException {
        FileOutputStream rv = null;
        // Returns null when write permission is missing or storage is not mounted, so callers must
        // check for null. A path that cannot be opened throws FileNotFoundException.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                rv = new FileOutputStream(getFile(context, fileName));
            }
        }
        return rv;
    }

    public static void correctTextSizeInCalendarView(final CalendarView cv) {
        // Runs only on the JELLY_BEAN API level exactly. On every other level this does nothing.
        if (android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN)
            try {
                Object delegateObject = cv;
                // Unwrap delegate
                for (Field f : cv.getClass().getDeclaredFields()) {
                    if (f.getName().equals("mDelegate")) {
                        f.setAccessible(true);
                        delegateObject = f.get(cv);
                        break;
                    }
                }
                // Get size of month item text
                Field field = delegateObject.getClass().getDeclaredField("mDateTextSize");
                field.setAccessible(true);
                final int textSize = (int) field.get(delegateObject);
                // Get list view of months
                field = delegateObject.getClass().getDeclaredField("mListView");
                field.setAccessible(true);
                Object listView = field.get(delegateObject);
                Method setHierarchyListener = listView.getClass().getMethod("setOnHierarchyChangeListener", ViewGroup.OnHierarchyChangeListener.class);
                setHierarchyListener.setAccessible(true);
                // Every month row added to the list later gets the stored date text size applied
                // to its month-number paint, so the fix also reaches rows created while scrolling.
                setHierarchyListener.invoke(listView, new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {
                        try {
                            // Apply the date text size to the month number paint
                            for (Field f : child.getClass().getDeclaredFields()) {
                                if (f.getName().equals("mMonthNumDrawPaint")) {
                                    f.setAccessible(true);
                                    Object paint = f.get(child);
                                    Method setTextSize = paint.getClass().getDeclaredMethod("setTextSize", Float.TYPE);
                                    setTextSize.setAccessible(true);
                                    // The int size is unboxed and widened to float to match the
                                    // declared parameter type.
                                    setTextSize.invoke(paint, textSize);
                                    break;
                                }
                            }
                        } catch (Exception ex) {
                            // Ignore errors related to forcing correct size in calendar view
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {
                    }
                });
            } catch (Exception ex) {
                // Ignore errors related to forcing correct size in calendar view
            }
    }

    public static void forceActionMenuWithOverflow(Context context) {
        try {
            final ViewConfiguration config = ViewConfiguration.get(context);
            final Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            menuKeyField.setAccessible(true);
            // The static flag is cleared through the shared configuration, so later checks in this
            // process report that no hardware menu key is present. Any failure leaves the flag
            // unchanged.
            menuKeyField.setBoolean(config, false);
        } catch (Exception ex) {
            // Ignore
        }
    }
}
