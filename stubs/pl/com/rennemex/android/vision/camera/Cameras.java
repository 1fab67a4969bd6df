/*
 * Stands in for the device camera of the vision library. A back camera is there when the device
 * reports PackageManager.FEATURE_CAMERA (under Robolectric: ShadowPackageManager.setSystemFeature).
 * A run points it at a barcode with Cameras.show(code); the next frame taken then holds that code.
 */
package pl.com.rennemex.android.vision.camera;

import android.content.Context;
import android.content.pm.PackageManager;

public final class Cameras {

    // The barcode in front of the back camera, null for none.
    private static String scene;

    private Cameras() {
    }

    public static boolean hasFacingBack(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Points the back camera at a barcode; null points it at nothing.
     */
    public static synchronized void show(String barcode) {
        scene = barcode;
    }

    /**
     * One camera frame: the barcode in view, which is then taken away (the user lowers the phone).
     */
    static synchronized String takeFrame() {
        String frame = scene;
        scene = null;
        return frame;
    }
}
