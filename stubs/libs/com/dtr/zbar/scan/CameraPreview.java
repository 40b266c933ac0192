package com.dtr.zbar.scan;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Stand-in for the barcode sample's CameraPreview, written from this app's calls: a SurfaceView
 * that shows the camera's preview turned to portrait, hands each preview frame to the preview
 * callback and starts an autofocus with the autofocus callback whenever its surface changes. The
 * camera belongs to the caller, which stops and releases it.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "CameraPreview";

    private final Camera camera;
    private final Camera.PreviewCallback previewCallback;
    private final Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback,
                         Camera.AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "setPreviewDisplay: " + e);
        }
    }

    /** Restarts the preview on the new surface, with the callbacks, and starts an autofocus. */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        try {
            camera.stopPreview();
        } catch (RuntimeException e) {
            // The preview was not running.
        }
        try {
            camera.setDisplayOrientation(90);
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(previewCallback);
            camera.startPreview();
            camera.autoFocus(autoFocusCallback);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "starting the preview: " + e);
        }
    }

    /** Nothing to do: the caller stops and releases the camera. */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
