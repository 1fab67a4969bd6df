/*
 * Stands in for the barcode detector of the vision library: it "decodes" the frames of the
 * Cameras stand-in, and carries the decoded value in the capture screen's result Intent.
 */
package pl.com.rennemex.android.vision.camera;

import android.content.Intent;

public final class Barcodes {

    // Result Intent extra holding the decoded value.
    public static final String BARCODE_OBJECT = "Barcode";

    private Barcodes() {
    }

    /**
     * Runs the detector on one frame of the back camera; null when no barcode is in view.
     */
    public static String detect() {
        String value = Cameras.takeFrame();
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * The barcode in a capture result, or null when the capture returned none (e.g. cancelled).
     */
    public static String getBarcode(Intent data) {
        return data == null ? null : data.getStringExtra(BARCODE_OBJECT);
    }
}
