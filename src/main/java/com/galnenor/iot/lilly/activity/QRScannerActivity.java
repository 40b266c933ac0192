/*
 * Runs a live camera scan with the ZBar library and returns the first symbol with non-empty text
 * to the caller. The scan_type extra (default 0) picks the layout, the titles and how far the scan
 * line travels; for type 0 it also trims the text to what follows html?t=. Each preview frame is
 * cropped to the on-screen scan area and decoded while decodeEnabled is true. That area is mapped
 * into camera pixels once, by computeScanRect and computeCropRect, and then cached. The camera
 * opens in onCreate and onRestart and is released in onStop and onDestroy, and a hit beeps,
 * vibrates and finishes with raw_result and extra_scan_result.
 */
package com.galnenor.iot.lilly.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zbar.scan.CameraPreview;
import com.dtr.zbar.scan.CameraManager;
import com.galnenor.iot.lilly.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Iterator;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class QRScannerActivity extends BaseActivity {

    private final String logTag = "QRScannerActivity";

    private FrameLayout previewContainer;
    private RelativeLayout viewfinderLayout;
    private RelativeLayout scanAreaLayout;
    private ImageView scanLine;

    private int scanType;

    private Handler handler;
    private CameraManager cameraHelper;

    private Camera camera;
    private CameraPreview cameraPreview;

    /**
     * The scan area in portrait camera pixels and its landscape crop. Both are computed on the
     * first decoded frame and reused for the rest of the activity's life.
     */
    private Rect scanRect = null;
    private Rect cropRect = null;

    private boolean autoFocusEnabled = true;
    private ImageScanner imageScanner = null;

    private boolean decodeEnabled = true;

    /**
     * Counts failed camera opens over the whole activity. It is never reset, so five retries are
     * allowed in total.
     */
    private int cameraRetryCount = 0;

    private MediaPlayer beepPlayer;

    static {
        // Loaded once when the class initialises, so the native library is present before onCreate
        // builds the first ImageScanner.
        System.loadLibrary("iconv");
    }

    @Override
    public void onBackPressed() {
        // Finishes without the superclass behaviour and without setting a result, so the caller
        // gets RESULT_CANCELED and skips it.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanType = getIntent().getIntExtra("scan_type", 0);
        // Types 0 and 3 use the horizontal layout; 1, 2 and any other value use the vertical one.
        if (scanType == 0 || scanType == 3) {
            setContentView(R.layout.activity_qrscan_horizontal);
        } else {
            setContentView(R.layout.activity_qrscan_vertical);
        }

        initViews();
        initBeep(this);
        startCamera();
    }

    private void initViews() {
        TextView titleView = findViewById(R.id.tv_title);
        if (scanType == 1) {
            titleView.setText(R.string.ydy_qr_p_title2);
        } else if (scanType == 2) {
            titleView.setText(R.string.ydy_qr_p_title1);
            TextView titleText = findViewById(R.id.tv_qr_scan_hint);
            TextView subTitleText = findViewById(R.id.tv_qr_title_msg);
            titleText.setText(R.string.ydy_qr_p_title1);
            subTitleText.setText(R.string.ydy_bar_scan_hint);
        } else if (scanType == 3) {
            titleView.setText(R.string.ydy_qr_id_title);
            TextView titleText = findViewById(R.id.tv_qr_scan_hint);
            TextView subTitleText = findViewById(R.id.tv_qr_title_msg);
            titleText.setText(R.string.ydy_qr_id_title);
            subTitleText.setText(R.string.ydy_qr_id_hint);
        } else {
            titleView.setText(R.string.ydy_qr_p_title);
        }
        TextView backButton = findViewById(R.id.tv_nav_back);
        backButton.setText(R.string.ydy_return);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        previewContainer = findViewById(R.id.fl_qr_preview_container);
        viewfinderLayout = findViewById(R.id.rl_qr_viewfinder_view);
        scanAreaLayout = findViewById(R.id.rl_qr_scan_area);

        scanLine = findViewById(R.id.iv_qr_scan_line);
    }

    private void startScanLineAnimation(View scanView) {
        // The line starts a quarter of the parent's height above its place and slides to 0.65 of
        // that height below it for type 0, or 0.5 otherwise. It sweeps back and forth every 3
        // seconds without end.
        float toY = scanType == 0 ? 0.65f : 0.5f;

        TranslateAnimation mAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, -0.25f,
                Animation.RELATIVE_TO_PARENT, toY);
        mAnimation.setDuration(3000);
        mAnimation.setRepeatCount(-1);
        mAnimation.setRepeatMode(Animation.REVERSE);

        scanView.clearAnimation();
        scanView.startAnimation(mAnimation);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();
        releaseBeepPlayer();
        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop's releaseCamera cleared decodeEnabled, and startCamera does not set it, so it has
        // to be set again here before reopening.
        decodeEnabled = true;
        startCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releaseCamera();
    }

    private void startCamera() {
        autoFocusEnabled = true;

        // A fresh scanner is made on each start, with density 3 in both directions. The handler
        // and CameraManager below are created once and kept across restarts.
        imageScanner = new ImageScanner();
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
        imageScanner.enableCache(true);
        if (handler == null) {
            handler = new Handler();
        }
        if (cameraHelper == null) {
            cameraHelper = new CameraManager(this);
        }

        try {
            cameraHelper.openDriver();

            camera = cameraHelper.getCamera();
            cameraPreview = new CameraPreview(this, camera, previewCallback,
                    autoFocusCallback);
            previewContainer.addView(cameraPreview);
            startScanLineAnimation(scanLine);
        } catch (Exception e) {
            e.printStackTrace();
            // Each failure releases what was opened and calls startCamera again. After five
            // retries in total, it shows a toast and finishes.
            if (cameraRetryCount < 5) {
                cameraRetryCount ++;
                releaseCamera();
                startCamera();
            } else {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), R.string.ydy_get_camera_permission_failure, Toast.LENGTH_SHORT).show();
                finish();
            }
            // The retry that opened the camera has set up the flash; with no camera there is none.
            return;
        }

        final TextView flashIcon = findViewById(R.id.tv_flash_switch);
        if (hasFlash()) {
            Camera.Parameters parameter = camera.getParameters();
            // With no readable parameters or flash mode, the icon is hidden and no click handler
            // is attached.
            if (parameter == null || parameter.getFlashMode() == null) {
                flashIcon.setVisibility(View.GONE);
                return ;
            }
            if (parameter.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                updateFlashIcon(flashIcon, 0);
            } else {
                // Off, or another mode such as auto: a tap turns the torch on.
                updateFlashIcon(flashIcon, 1);
            }

            flashIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag holds the action the next tap performs: 0 turns the torch on, 1
                    // turns it off. updateFlashIcon then flips it; for example, tag 0 sets TORCH,
                    // shows the on icon and stores 1. The parameters used are the ones read when
                    // the camera opened.
                    int tag = (Integer) flashIcon.getTag();
                    switch (tag) {
                        case 0:
                            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            break;
                        case 1:
                            parameter.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            break;
                    }
                    updateFlashIcon(flashIcon, tag);
                    camera.setParameters(parameter);
                }
            });
        } else {
            flashIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Tag 0 means the torch is now on: it shows the on text and icon and stores 1. Any other tag
     * shows the off state and stores 0.
     */
    private void updateFlashIcon(TextView flashIcon, int tag) {
        if (tag == 0) {
            flashIcon.setText(R.string.ydy_flash_open);
            flashIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_qr_code_flash_on, 0, 0);
            flashIcon.setTag(1);
        } else {
            flashIcon.setText(R.string.ydy_flash_close);
            flashIcon.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_qr_code_flash_off, 0, 0);
            flashIcon.setTag(0);
        }
    }

    /**
     * Searches the system's available feature list for the camera-flash feature name.
     */
    private boolean hasFlash() {
        PackageManager pm = getPackageManager();
        FeatureInfo[] featureInfos = pm.getSystemAvailableFeatures();
        for (FeatureInfo featureInfo : featureInfos) {
            if (PackageManager.FEATURE_CAMERA_FLASH.equals(featureInfo.name)) {
                return true;
            }
        }
        return false;
    }

    private void releaseCamera() {
        autoFocusEnabled = false;
        decodeEnabled = false;
        // Clearing both flags and removing the pending focus runnable before the release stops
        // queued work from reaching the released camera.
        handler.removeCallbacks(autoFocusRunnable);

        if (camera != null) {
            // Dropping the preview callback before stopping keeps further frames from reaching
            // onPreviewFrame. The preview view is removed only when a camera was open, but
            // closeDriver always runs.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;

            previewContainer.removeView(cameraPreview);
        }

        cameraHelper.closeDriver();
    }

    private void releaseBeepPlayer() {
        try {
            // If initBeep left beepPlayer null, the resulting exception is caught and only logged.
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initBeep(Context context) {
        beepPlayer = new MediaPlayer();
        beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beepPlayer
                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // Rewinds after each play, so the next start beeps from the beginning.
                        mp.seekTo(0);
                    }
                });

        AssetFileDescriptor file = context.getResources()
                .openRawResourceFd(R.raw.scan_beep);
        try {
            beepPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            file.close();
            beepPlayer.prepare();
        } catch (IOException e) {
            // A load failure leaves no player.
            beepPlayer = null;
        }
    }

    private void finishWithResult(String rawResult, String result) {
        // An empty result does nothing, not even a beep.
        if (!TextUtils.isEmpty(result)) {
            playBeepAndVibrate();

            try {
                // The launch intent itself carries the results back, so any extras the caller
                // sent, such as scan_type, come back too.
                Intent intent = getIntent();
                intent.putExtra("raw_result", rawResult);
                intent.putExtra("extra_scan_result", result);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // finish also runs from finally, so the screen closes even if building the result
                // throws. In that case the caller sees RESULT_CANCELED unless setResult had
                // already run.
                finish();
            }
        }
    }

    private void playBeepAndVibrate() {
        beepPlayer.start();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // Vibrates for 500 ms, using VibrationEffect on API 26 and up and the older call below
            // that.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            }else{
                vibrator.vibrate(500);
            }
        }
    }

    private void computeScanRect() {
        Point screenResolution = cameraHelper.getCameraResolution();
        // The camera resolution's y is used as width and x as height, treating the frame as
        // portrait, and the scan area's place in the viewfinder is scaled into those pixels. For
        // example, resolution 1920x1080, viewfinder 540x960 and scan area (90, 200) of size
        // 360x360 give x1 = 1080*90/540 = 180, y1 = 1920*200/960 = 400 and the rect (180, 400,
        // 900, 1120).
        int sw = screenResolution.y;
        int sh = screenResolution.x;

        int[] scanLocations = new int[2];
        scanAreaLayout.getLocationInWindow(scanLocations);
        int scanLeft = scanLocations[0]; // 该View的左上x
        // Window coordinates include the status bar; subtracting its height makes top relative to
        // the area below it. A failed lookup subtracts 0.
        int scanTop = scanLocations[1] - getStatusBarHeight(); // 该View的左上y

        int scanWidth = scanAreaLayout.getWidth();
        int scanHeight = scanAreaLayout.getHeight();

        int layoutWidth = viewfinderLayout.getWidth();
        int layoutHeight = viewfinderLayout.getHeight();

        // 原比例
        int x1 = sw * (scanLeft) / layoutWidth;
        int y1 = sh * (scanTop) / layoutHeight;
        int x2 = x1 + sw * scanWidth / layoutWidth;
        int y2 = y1 + sh * scanHeight / layoutHeight;

        scanRect = new Rect(x1, y1, x2, y2);
    }

    private Rect computeCropRect(Rect scanRect) {
        Point screenResolution = cameraHelper.getCameraResolution();
        // Turns the portrait rect back into landscape frame pixels: x comes from its top, y from
        // the frame height minus its right edge, and width and height swap. Continuing the
        // example, sh = 1080 gives x1 = 400, y1 = 1080 - 900 = 180 and the crop (400, 180, 1120,
        // 900).
        int sh = screenResolution.y;

        // 原比例
        int x1 = scanRect.top;
        int y1 = sh - (scanRect.left + scanRect.width());

        int cropWidth = scanRect.height();
        int cropHeight = scanRect.width();

        return new Rect(x1, y1, x1 + cropWidth, y1 + cropHeight);
    }

    /** 获取状态栏高度 **/
    private int getStatusBarHeight() {
        // Reads the resource id from the platform's internal dimension class by reflection. Any
        // failure is logged and gives 0.
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object dimens = c.newInstance();
            Field field = c.getField("status_bar_height");
            int resourceId = Integer.parseInt(field.get(dimens).toString());
            return getResources().getDimensionPixelSize(resourceId);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Together with autoFocusRunnable this forms a loop: each finished focus schedules another one
     * second later. The loop runs until releaseCamera clears autoFocusEnabled and removes the
     * pending runnable.
     */
    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera focusCamera) {
            // 自动对焦完成后，一秒后重新自动对焦
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };

    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            if (autoFocusEnabled) {
                try {
                    // An error here is only logged, and since no callback then arrives, the focus
                    // loop stops.
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            if (!decodeEnabled) {
                return;
            }

            Camera.Size size = null;
            try {
                // A frame whose parameters cannot be read is skipped.
                Camera.Parameters parameters = camera.getParameters();
                size = parameters.getPreviewSize();
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // 求扫描区域
            if (null == scanRect) {
                computeScanRect();
            }

            // 构建YUV数据
            Image barcode = new Image(size.width, size.height, "Y800");
            // Y800 is 8-bit grayscale at the preview size. With the default NV21 preview format,
            // the first width*height bytes are the luminance plane, so only that is read.
            barcode.setData(data);

            // 求裁剪区域
            if (cropRect == null) {
                cropRect = computeCropRect(scanRect);
            }
            // 设置裁剪区域
            barcode.setCrop(cropRect.left, cropRect.top, cropRect.width(),
                    cropRect.height());
            // 扫描
            int found = imageScanner.scanImage(barcode);
            // scanImage returned the number of symbols found. The image is freed here, while its
            // results stay with the scanner.
            barcode.destroy();
            if (found != 0) {
                SymbolSet result = imageScanner.getResults();
                Iterator<Symbol> iterator = result.iterator();
                while (iterator.hasNext()) {
                    Symbol symbol = iterator.next();
                    String symbolText = symbol.getData();
                    if (!TextUtils.isEmpty(symbolText)) {
                        // Only the first symbol with text is used. Checking and clearing
                        // decodeEnabled inside the lock lets a single result through even if
                        // frames overlap.
                        synchronized (QRScannerActivity.class) {
                            if (decodeEnabled) {
                                decodeEnabled = false;
                                String scanResult;
                                if (scanType == 0 && symbolText.contains("html?t=")) {
                                    // For type 0, the text after html?t= (7 characters) is kept
                                    // and trimmed; for example, x.html?t= 42 gives 42. The full
                                    // symbol text still goes out as raw_result.
                                    scanResult = symbolText.substring(symbolText.indexOf("html?t=") + 7).trim();
                                } else {
                                    scanResult = symbolText;
                                }
                                finishWithResult(symbolText, scanResult);
                            }
                        }
                        break;
                    }
                }
                result.destroy();
            }
        }
    };
}
