package pl.com.rennemex.android.mobile.barcodes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.api.CommonStatusCodes;

import pl.com.rennemex.android.mobile.business.R;
import pl.com.rennemex.android.vision.camera.Barcodes;

/**
 * Barcode scanner screen. While shown it passes the back camera's frames to the detector; the first
 * barcode read is returned with CommonStatusCodes.SUCCESS, for the caller to take with
 * Barcodes.getBarcode. Going back returns no barcode.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {

    // Pause between two camera frames.
    private static final long FRAME_INTERVAL_MS = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            String barcode = Barcodes.detect();
            if (barcode != null) {
                setResult(CommonStatusCodes.SUCCESS, new Intent().putExtra(Barcodes.BARCODE_OBJECT, barcode));
                finish();
            } else {
                handler.postDelayed(this, FRAME_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_capture);
    }

    @Override
    protected void onResume() {
        super.onResume();
        frame.run();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera is released while the screen is not in front.
        handler.removeCallbacks(frame);
    }
}
