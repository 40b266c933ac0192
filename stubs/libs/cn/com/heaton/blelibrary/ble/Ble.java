package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.UUID;

import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

/**
 * Stand-in for the BLE library's Ble, written from this app's calls: scanning only, over
 * BluetoothAdapter's LE scanner. A scan runs until stopScan or the end of the options' scan
 * period, and hands each result on with its device address, RSSI and scan record. Callbacks run on
 * the main thread.
 */
public class Ble {

    /** InitCallback.failed: the device has no Bluetooth LE. */
    public static final int NOT_SUPPORT_BLE = 2001;
    /** onScanFailed: Bluetooth is off, so there is no LE scanner. */
    public static final int BLUETOOTH_NOT_ENABLED = 2002;
    /** onScanFailed: a scan is already running. */
    public static final int SCAN_ALREADY_STARTED = 2003;
    /** onScanFailed: the app may not scan (SecurityException). */
    public static final int NO_SCAN_PERMISSION = 2004;

    private static final Ble instance = new Ble();
    private static Options options = new Options();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private BleScanCallback<BleDevice> scanCallback;
    private boolean scanning;

    /** Stops the scan when the scan period is over. */
    private final Runnable periodEnd = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private final ScanCallback leCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                handleResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (!scanning) {
                return;
            }
            BleScanCallback<BleDevice> callback = scanCallback;
            endScan();
            callback.onScanFailed(errorCode);
        }
    };

    /** Told whether the device can use the library. */
    public interface InitCallback {
        void success();

        void failed(int failedCode);
    }

    /**
     * The library's settings. Only the log switch and the scan period act in this stand-in; the
     * app turns the repeat filter off, and this stand-in makes no connections.
     */
    public static class Options {
        boolean logBleEnable = true;
        long scanPeriod = 10000L;

        public Options setLogBleEnable(boolean logBleEnable) {
            this.logBleEnable = logBleEnable;
            return this;
        }

        public Options setThrowBleException(boolean throwBleException) {
            return this;
        }

        public Options setAutoConnect(boolean autoConnect) {
            return this;
        }

        public Options setIgnoreRepeat(boolean ignoreRepeat) {
            // The argument is ignored, so every result is handed on. In the library, true drops
            // repeated results from a device already seen in the scan, so this matches the library
            // only when false is passed.
            return this;
        }

        public Options setConnectTimeout(long connectTimeout) {
            return this;
        }

        public Options setMaxConnectNum(int maxConnectNum) {
            return this;
        }

        /** How long a scan runs, in milliseconds. */
        public Options setScanPeriod(long scanPeriod) {
            this.scanPeriod = scanPeriod;
            return this;
        }

        public Options setUuidService(UUID uuidService) {
            return this;
        }

        /**
         * Makes these the options of Ble and checks the device: success when it has Bluetooth LE,
         * failed(NOT_SUPPORT_BLE) otherwise.
         */
        public Ble create(Context context, InitCallback callback) {
            Ble.options = this;
            BleLog.isPrint = logBleEnable;
            boolean supported = BluetoothAdapter.getDefaultAdapter() != null
                    && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
            if (supported) {
                callback.success();
            } else {
                callback.failed(NOT_SUPPORT_BLE);
            }
            return instance;
        }
    }

    private Ble() {
    }

    /** A fresh set of options; create makes them the ones in force. */
    public static Options options() {
        return new Options();
    }

    public static Ble getInstance() {
        return instance;
    }

    /**
     * Starts a scan for the options' scan period. Calls onStart, or onScanFailed when Bluetooth is
     * off, the app may not scan, or a scan is already running.
     */
    public void startScan(BleScanCallback<BleDevice> callback) {
        if (scanning) {
            callback.onScanFailed(SCAN_ALREADY_STARTED);
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner leScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            callback.onScanFailed(BLUETOOTH_NOT_ENABLED);
            return;
        }
        try {
            leScanner.startScan(leCallback);
        } catch (SecurityException e) {
            BleLog.e("Ble", "startScan: " + e);
            callback.onScanFailed(NO_SCAN_PERMISSION);
            return;
        }
        scanner = leScanner;
        scanCallback = callback;
        scanning = true;
        handler.postDelayed(periodEnd, options.scanPeriod);
        callback.onStart();
    }

    /** Ends the running scan and calls its onStop; does nothing when no scan runs. */
    public void stopScan() {
        if (!scanning) {
            return;
        }
        BleScanCallback<BleDevice> callback = scanCallback;
        try {
            scanner.stopScan(leCallback);
        } catch (SecurityException e) {
            BleLog.e("Ble", "stopScan: " + e);
        }
        endScan();
        callback.onStop();
    }

    private void endScan() {
        handler.removeCallbacks(periodEnd);
        scanning = false;
        scanner = null;
        scanCallback = null;
    }

    private void handleResult(ScanResult result) {
        if (!scanning) {
            return;
        }
        String address = result.getDevice().getAddress();
        byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
        scanCallback.onLeScan(new BleDevice(address), result.getRssi(), scanRecord);
    }
}
