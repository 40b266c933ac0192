/*
 * Stand-in for the phone's camera sensor, which can't be had here: it shows a code to the camera
 * that a scanner screen opened (android.hardware.Camera under Robolectric's ShadowCamera, opened
 * and previewed through the camera helpers com.dtr.zbar.scan.CameraManager and CameraPreview in
 * stubs/libs). It draws a QR code or a barcode with ZXing, black on white, where the user holds it:
 * level with the screen, inside the scan area that the screen shows over the preview. It draws into
 * a preview frame of the camera's preview size in the camera's format (NV21: the grey plane, then
 * the colour plane), and hands it to the preview callback that the app set on the camera, as the
 * camera does with each frame.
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
import com.galnenor.iot.lilly.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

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
        if (sensor.getDisplayOrientation() != 90) {
            throw new IllegalStateException("the preview is not turned as CameraPreview turns it");
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Unlike android.hardware.Camera on a device, which calls the preview callback with each
        // frame on its own, ShadowCamera calls it only here, so the app sees exactly one frame for
        // each call to show.
        sensor.invokePreviewCallback(frame(size.width, size.height, preview,
                screen.findViewById(R.id.rl_qr_scan_area), format, text));
    }

    /**
     * An NV21 frame: white, then neutral colour, with the code in the middle of the scan area. The
     * preview shows the frame turned by 90 degrees: the frame's x runs down the preview, its y from
     * the preview's right edge to its left. A barcode is drawn as wide as the area with no margin
     * around its bars (and half as high as the area's shorter side), a QR code nine tenths of that
     * side.
     */
    private static byte[] frame(int width, int height, View preview, View area, BarcodeFormat format, String text)
            throws WriterException {
        int[] at = new int[2];
        int[] areaAt = new int[2];
        preview.getLocationInWindow(at);
        area.getLocationInWindow(areaAt);
        int left = (areaAt[1] - at[1]) * width / preview.getHeight();
        int right = (areaAt[1] - at[1] + area.getHeight()) * width / preview.getHeight();
        int top = height - (areaAt[0] - at[0] + area.getWidth()) * height / preview.getWidth();
        int bottom = height - (areaAt[0] - at[0]) * height / preview.getWidth();
        int across = bottom - top;
        int side = Math.min(across, right - left);
        boolean qr = format == BarcodeFormat.QR_CODE;
        BitMatrix code = new MultiFormatWriter().encode(text, format, qr ? side * 9 / 10 : across,
                qr ? side * 9 / 10 : side / 2, Map.of(EncodeHintType.MARGIN, 0));
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, 0, width * height, (byte) 255);
        Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        // the code's top row at x0, its left column at y0: right along the screen is up the frame
        int x0 = left + (right - left - code.getHeight()) / 2;
        int y0 = bottom - 1 - (across - code.getWidth()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                if (code.get(x, y)) {
                    nv21[(y0 - x) * width + x0 + y] = 0;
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
