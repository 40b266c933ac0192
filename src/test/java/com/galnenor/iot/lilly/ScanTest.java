/*
 * Exercises QRScannerActivity and the two screens that open it, feeding decoded frames through
 * CameraFrames.show in place of a live camera. phone() runs before each test and gives the device
 * a camera with a flash, the camera permission and media info, so the scanner's beep can be
 * prepared. A scan always follows the same path: the calling screen opens the scanner, next()
 * picks it up, CameraFrames.show delivers one frame, and returnResult hands the scanner's result
 * intent back to the caller. Unlike the helper in the reset test, this returnResult does not idle
 * the main looper.
 */
package com.galnenor.iot.lilly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.widget.TextView;

import com.galnenor.iot.lilly.activity.ModifyInfoActivity;
import com.galnenor.iot.lilly.activity.PrintQRActivity;
import com.galnenor.iot.lilly.activity.QRScannerActivity;
import com.galnenor.iot.lilly.activity.SendMultipleActivity;
import com.galnenor.iot.lilly.activity.SettingsActivity;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;

import standin.CameraFrames;

/** Job 4: the scanner with the camera stand-in, editing a field, printing a QR label. */
public class ScanTest extends AppHarness {

    /**
     * The URL prefix of scanned tags, which some scan types cut off and others keep.
     */
    private static final String TAG_URL = "https://tags.example/p.html?t=";

    /** The phone: it has a camera with a flash that the app may use, and plays the scanner's beep. */
    @Before
    public void phone() {
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_FLASH}) {
            FeatureInfo camera = new FeatureInfo();
            camera.name = feature;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addSystemAvailableFeature(camera);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Every media source reports a 200 ms duration and no preparation delay, so the beep
        // player can be prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    @Test
    public void scannerReturnsEachScanTypeAsItCutsIt() throws Exception {
        // Each row holds scan_type, barcode format, the code read and the expected
        // extra_scan_result. Type 0 keeps only the tail after the prefix (MMC-0001), type 1 keeps
        // the whole URL, type 2 passes a CODE_128 code unchanged and type 3 passes the gateway
        // JSON unchanged.
        Object[][] cases = {
                {0, BarcodeFormat.QR_CODE, TAG_URL + "MMC-0001", "MMC-0001"},
                {1, BarcodeFormat.QR_CODE, TAG_URL + "SF-0001", TAG_URL + "SF-0001"},
                {2, BarcodeFormat.CODE_128, "TRAY-B-06120", "TRAY-B-06120"},
                {3, BarcodeFormat.QR_CODE, "{\"mac\":\"L2C0FFEE0001\"}", "{\"mac\":\"L2C0FFEE0001\"}"},
        };
        for (Object[] c : cases) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), QRScannerActivity.class);
            intent.putExtra("scan_type", (int) c[0]);
            QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
            // The flash is checked only once, on the first scanner.
            if (c == cases[0]) {
                // the camera's flash is on auto: a tap turns the light on (and it stays on)
                TextView flash = scanner.findViewById(R.id.tv_flash_switch);
                assertEquals(scanner.getString(R.string.ydy_flash_close), flash.getText().toString());
                click(scanner, R.id.tv_flash_switch);
                assertEquals(scanner.getString(R.string.ydy_flash_open), flash.getText().toString());
            }
            CameraFrames.show(scanner, (BarcodeFormat) c[1], (String) c[2]);
            assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
            assertEquals(c[3], shadowOf(scanner).getResultIntent().getStringExtra("extra_scan_result"));
            // raw_result always carries the code exactly as read, whatever the scan type cut away.
            assertEquals(c[2], shadowOf(scanner).getResultIntent().getStringExtra("raw_result"));
        }
    }

    @Test
    public void scannerClosesWithItsMessageWhenTheCameraIsRefused() {
        // Denying the permission overrides the grant made in phone(), so the scanner finishes at
        // once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        QRScannerActivity scanner = Robolectric.buildActivity(QRScannerActivity.class).setup().get();
        assertTrue(scanner.isFinishing());
        assertEquals(scanner.getString(R.string.ydy_get_camera_permission_failure), lastToast());
    }

    @Test
    public void modifyInfoReturnsTheTypedOrTheWholeScannedNumber() throws Exception {
        savedLogin("sender");
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        click(home, R.id.tv_build_ble);
        click(home, R.id.courier_edit_icon);
        ModifyInfoActivity edit = next(home, ModifyInfoActivity.class);
        // Confirm stays disabled while the field is empty.
        assertFalse(edit.findViewById(R.id.btn_confirm).isEnabled());
        type(edit, R.id.et_modify, "SF-100");
        click(edit, R.id.btn_confirm);
        returnResult(home, edit);
        // The typed number comes back into the home screen's search_input.
        assertEquals("SF-100", text(home, R.id.search_input));

        // a first scan: location is asked first, then the camera
        click(home, R.id.courier_edit_icon);
        edit = next(home, ModifyInfoActivity.class);
        // On the second opening confirm is enabled at once, unlike the first time.
        assertTrue(edit.findViewById(R.id.btn_confirm).isEnabled());
        click(edit, R.id.iv_scan);
        // Permissions are granted first, and the location request result is then delivered by hand
        // with request code 0, after which the screen opens the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        edit.onRequestPermissionsResult(0, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});
        scan(edit, BarcodeFormat.QR_CODE, TAG_URL + "SF-200");
        // This screen keeps the whole scanned URL, not just the tail.
        assertEquals(TAG_URL + "SF-200", text(edit, R.id.et_modify));
        click(edit, R.id.btn_confirm);
        returnResult(home, edit);
        assertEquals(TAG_URL + "SF-200", text(home, R.id.search_input));
    }

    @Test
    public void printQrPrintsTheScannedLabel() throws Exception {
        savedLogin("sender");
        SendMultipleActivity home = Robolectric.buildActivity(SendMultipleActivity.class).setup().get();
        click(home, R.id.iv_hand);
        SettingsActivity settings = next(home, SettingsActivity.class);
        click(settings, R.id.item_print_qrcode);
        PrintQRActivity print = next(settings, PrintQRActivity.class);
        assertFalse(print.findViewById(R.id.btn_confirm).isEnabled());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(print, R.id.iv_scan);
        scan(print, BarcodeFormat.QR_CODE, TAG_URL + "ID-0077");
        // The print screen cuts the scanned URL down to its tail, ID-0077.
        assertEquals("ID-0077", text(print, R.id.et_modify));
        click(print, R.id.btn_confirm);
        // The label print is read back from printout.txt in the app's files directory: a QR line
        // that carries the full URL, and a text line that carries the ID.
        String printout = new String(Files.readAllBytes(new File(app.getFilesDir(), "printout.txt").toPath()));
        assertTrue(printout, printout.contains("[QR size 7, error level 3] " + TAG_URL + "ID-0077"));
        assertTrue(printout, printout.contains("ID:ID-0077"));
    }

    /** The scanner that the screen opened reads the code, and its result goes back. */
    private static void scan(Activity from, BarcodeFormat format, String code) throws Exception {
        QRScannerActivity scanner = next(from, QRScannerActivity.class);
        CameraFrames.show(scanner, format, code);
        returnResult(from, scanner);
    }

    private static void returnResult(Activity caller, Activity called) {
        assertTrue(called.isFinishing());
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(),
                shadowOf(called).getResultIntent());
    }

    private static String text(Activity a, int id) {
        // Reads a TextView's current text as a String for comparison.
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
