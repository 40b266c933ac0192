package com.dtr.zbar.scan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the barcode sample's CameraManager, written from this app's calls, over
 * android.hardware.Camera: opens the back camera, sets the preview size nearest the screen's pixel
 * count, tells that size, and closes the camera.
 */
public class CameraManager {

    private final Context context;
    private Camera camera;
    private Point cameraResolution;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera and sets its preview size. Does nothing when it is open already.
     *
     * @throws IOException when no camera can be opened
     */
    public synchronized void openDriver() throws IOException {
        if (camera != null) {
            return;
        }
        // the camera service refuses an app without the camera permission (Robolectric's camera
        // opens for any app)
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            throw new IOException("the camera cannot be opened without the camera permission");
        }
        Camera opened;
        try {
            opened = Camera.open();
        } catch (RuntimeException e) {
            throw new IOException("the camera cannot be opened", e);
        }
        if (opened == null) {
            throw new IOException("the device has no back camera");
        }
        camera = opened;
        Camera.Parameters parameters = camera.getParameters();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        long screenPixels = (long) metrics.widthPixels * metrics.heightPixels;
        Camera.Size best = parameters.getPreviewSize();
        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        if (sizes != null) {
            for (Camera.Size size : sizes) {
                if (best == null || Math.abs((long) size.width * size.height - screenPixels)
                        < Math.abs((long) best.width * best.height - screenPixels)) {
                    best = size;
                }
            }
        }
        if (best != null) {
            parameters.setPreviewSize(best.width, best.height);
            camera.setParameters(parameters);
            cameraResolution = new Point(best.width, best.height);
        }
    }

    /** The open camera, or null. */
    public Camera getCamera() {
        return camera;
    }

    /** The preview size set by openDriver (x = width, y = height, as the camera sees it). */
    public Point getCameraResolution() {
        return cameraResolution;
    }

    /**
     * Releases the camera unless its user has released it already (QRScannerActivity releases it
     * itself and then calls this).
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            try {
                camera.release();
            } catch (RuntimeException e) {
                // Released already by its user.
            }
            camera = null;
        }
    }
}
