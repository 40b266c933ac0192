/*
 * Stand-in for the phone's camera sensor, which can't be had here: it shows a code to the camera
 * that a scanner screen opened (android.hardware.Camera under Robolectric's ShadowCamera, opened
 * and previewed through the camera helpers com.dtr.zbar.scan.CameraManager and CameraPreview in
 * stubs/libs). It draws a QR code or a barcode with ZXing, black on white in the middle of the
 * picture, into a preview frame of the camera's preview size in the camera's format (NV21: the
 * grey plane, then the colour plane), and hands it to the preview callback that the app set on the
 * camera, as the camera does with each frame.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.dtr.zbar.scan.CameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;

public final class CameraFrames {

    private CameraFrames() {
    }

    /**
     * Holds the code in front of the camera of the screen's camera preview for one frame. The
     * preview's surface is made first when the window system has not made it yet, which starts the
     * preview.
     */
    public static void show(Activity screen, BarcodeFormat format, String text) throws WriterException {
        CameraPreview preview = find(screen.getWindow().getDecorView());
        if (preview == null) {
            throw new IllegalStateException("no camera preview on " + screen.getClass().getSimpleName());
        }
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        ShadowCamera sensor = shadowOf(camera);
        if (!sensor.isPreviewing()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
            }
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        sensor.invokePreviewCallback(frame(size.width, size.height, format, text));
    }

    /**
     * An NV21 frame: the code drawn half as wide as the frame's shorter side (a barcode half as
     * high again), centred on white, then neutral colour.
     */
    private static byte[] frame(int width, int height, BarcodeFormat format, String text) throws WriterException {
        int side = Math.min(width, height) / 2;
        BitMatrix code = new MultiFormatWriter().encode(text, format, side,
                format == BarcodeFormat.QR_CODE ? side : side / 2);
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (width - code.getWidth()) / 2;
        int top = (height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(top + y) * width + left + x] = 0;
                }
            }
        }
        return nv21;
    }

    private static CameraPreview find(View view) {
        if (view instanceof CameraPreview) {
            return (CameraPreview) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CameraPreview found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
