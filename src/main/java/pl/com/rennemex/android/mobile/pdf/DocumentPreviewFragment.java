/*
 * Shows a PDF file as one zoomable, scrollable image. On creation, and after each zoom menu
 * choice, getPdfImage renders every page on a background thread and stacks the pages vertically
 * into one bitmap. It then fits that bitmap to the screen, scales it by the zoom factor, and posts
 * it to the ImageView, while a wait text stands in during rendering. Dragging with one finger
 * scrolls the image. The zoom factor survives recreation through the saved state, and the file
 * name arrives in the fragment arguments.
 */
package pl.com.rennemex.android.mobile.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.com.rennemex.android.mobile.business.R;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class DocumentPreviewFragment extends Fragment {

    public final static String TAG = "pl.com.rennemex.android.mobile.pdf.DocumentPreviewFragment";
    /**
     * Both keys are built from TAG, so they are unlikely to clash with other entries in the same
     * bundle.
     */
    private final static String SCALE_FACTOR = TAG.concat(".scale.factor");
    public final static String PDF_FILE_NAME = TAG.concat(".pdf.file");

    /**
     * Stored in onAttach. getPdfImage casts it to AppCompatActivity, so the host must be an
     * AppCompatActivity.
     */
    private Context context;
    private ImageView imageView;
    private TextView textViewWait;

    /**
     * Kept between 0.2 and 3.8 after each menu change. It is written on the UI thread and compared
     * there against the scale a render was started with.
     */
    private float scaleFactor = 1.f;
    private String pdfFileName = "";
    /**
     * The last touch point seen. Each scroll moves the view by the distance from this point.
     */
    private float lastX = 0, lastY = 0;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putFloat(SCALE_FACTOR, scaleFactor);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_preview, container, false);

        imageView = view.findViewById(R.id.document_image);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float x,y;

                // DOWN records the start point. MOVE scrolls by the delta and then updates the
                // point, so the image follows the finger. UP scrolls by any remaining delta and
                // calls performClick for accessibility. Example: a last point at x 100 and a lift
                // at x 90 scroll 10 pixels right.
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getX();
                        lastY = event.getY();
                        return true;

                    case MotionEvent.ACTION_UP:
                        x = event.getX();
                        y = event.getY();

                        v.scrollBy((int)(lastX - x), (int)(lastY - y));
                        v.performClick();

                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // Moves with more than one finger are not consumed and do not scroll.
                        if (event.getPointerCount() != 1)
                            return false;

                        x = event.getX();
                        y = event.getY();

                        v.scrollBy((int)(lastX - x), (int)(lastY - y));
                        lastX = x;
                        lastY = y;

                        return true;
                }

                return false;
            }

        });

        textViewWait = view.findViewById(R.id.document_image_wait);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setHasOptionsMenu(true);

        // The saved zoom is restored before the first render, defaulting to 1.
        if (savedInstanceState != null)
            scaleFactor = savedInstanceState.getFloat(SCALE_FACTOR, 1.f);

        if (getArguments() != null)
            pdfFileName = getArguments().getString(PDF_FILE_NAME);

        // The first render starts here, once the view exists and the file name is known.
        getPdfImage();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.document_preview, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()){

            case R.id.action_image_zoom_in:
                // Each step changes the zoom by 0.1, so three zoom-ins from 1.0 give about 1.3.
                scaleFactor = scaleFactor + 0.1f;
                break;

            case R.id.action_image_zoom_out:
                scaleFactor = scaleFactor - 0.1f;
                break;

            case R.id.action_image_reset:
                scaleFactor = 1.f;
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        // The image is hidden and the wait text shown until setPdfImageView receives the new
        // bitmap.
        imageView.setVisibility(View.GONE);
        textViewWait.setVisibility(View.VISIBLE);

        // Example: 3.8 plus 0.1 is clamped back to 3.8. Float steps that drift just below 0.2 are
        // raised to 0.2.
        scaleFactor = Math.max(0.2f, Math.min(scaleFactor, 3.8f));
        // The old scroll offset may not fit the new size, so the view returns to the top-left.
        imageView.scrollTo(0, 0);

        getPdfImage();

        return true;
    }

    private void setPdfImageView(Bitmap scaledBitmap) {
        imageView.setImageBitmap(scaledBitmap);
        imageView.setVisibility(View.VISIBLE);
        textViewWait.setVisibility(View.GONE);

    }

    /**
     * Every call starts its own thread and re-renders the whole file. The result is posted to the
     * UI thread, because views may only be touched there, and shown only if the zoom is still the
     * one it was rendered for.
     */
    private void  getPdfImage() {
        // The zoom is captured here so that the thread renders at this value and the posted check
        // can compare it with the current one.
        final float scale = scaleFactor;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Bitmap> list = new ArrayList<>();

                    // A missing or empty file name makes the open throw an IOException, which
                    // leads to the error text below.
                    PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(pdfFileName), ParcelFileDescriptor.MODE_READ_ONLY));
                    final int pageCount = renderer.getPageCount();
                    int maxWidth = 0;
                    int totalHeight = 0;
                    int y = 0;



                    for (int i = 0; i < pageCount; i++) {

                        PdfRenderer.Page page = renderer.openPage(i);

                        // Each page is rendered at its PDF size in points, taken as pixels, so an
                        // A4 page becomes about 595 by 842.
                        Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                        list.add(bitmap);
                        maxWidth = Math.max(bitmap.getWidth(), maxWidth);
                        totalHeight += bitmap.getHeight();

                        page.close();
                    }
                    renderer.close();

                    // Pages are stacked top to bottom in a bitmap as wide as the widest page.
                    // Narrower pages stay left-aligned over a transparent background.
                    Bitmap finalBitmap = Bitmap.createBitmap(maxWidth, totalHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalBitmap);

                    for (int i = 0; i < list.size(); i++) {
                        Bitmap bitmap = list.get(i);
                        canvas.drawBitmap(bitmap, 0, y, null);
                        y += bitmap.getHeight();
                    }

                    AppCompatActivity owner = (AppCompatActivity)context;
                    DisplayMetrics displayMetrics = new DisplayMetrics();

                    owner.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                    float width = displayMetrics.widthPixels;
                    float height = displayMetrics.heightPixels;

                    if (owner.getSupportActionBar() != null)
                        height -= owner.getSupportActionBar().getHeight();

                    // Landscape keeps the screen height and derives the width from the image's
                    // aspect ratio, while portrait keeps the width. Example: a 1080 by 1920
                    // portrait screen and one A4 page give a height of 1080*842/595, about 1528.
                    if (width > height) {
                        width = (height * maxWidth) / totalHeight;
                    }else{
                        height = (width * totalHeight) / maxWidth;
                    }

                    // A Canvas draws no bitmap over 100 MB (25 million pixels here), so the zoom
                    // stops short of that size.
                    float fitScale = Math.min(scale, (float) Math.sqrt(25e6 / (width * height)));
                    // With 1080 by 1528 the cap is sqrt(25e6/1650240), about 3.89, so the 3.8 zoom
                    // limit applies. Taller multi-page images reach the cap sooner. The target
                    // size is truncated to whole pixels.
                    final Bitmap scaledBitmap = Bitmap.createScaledBitmap(finalBitmap, (int) (fitScale * width), (int) (fitScale * height), true);

                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A render is discarded if the zoom changed while it ran, because the
                            // newer render started by that change posts its own result.
                            if (scale == scaleFactor)
                                setPdfImageView(scaledBitmap);
                        }
                    });

                } catch (IOException e) {
                    // Only IOException is handled here. The wait text switches to the not-read
                    // message and the image stays hidden.
                    Log.e(TAG, String.valueOf(e));
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textViewWait.setText(R.string.pdf_not_read);
                        }
                    });
                }
            }
        }).start();

    }

}
