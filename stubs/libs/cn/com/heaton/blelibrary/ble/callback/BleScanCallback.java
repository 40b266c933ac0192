package cn.com.heaton.blelibrary.ble.callback;

/**
 * Stand-in for the BLE library's BleScanCallback, written from this app's calls: what Ble tells
 * about one scan. onLeScan is called for each advertisement with the device, its RSSI and the raw
 * scan record.
 */
public abstract class BleScanCallback<T> {

    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);

    /** The scan has started. */
    public void onStart() {
    }

    /** The scan has ended, by stopScan or at the end of the scan period. */
    public void onStop() {
    }

    /** The scan could not start or was ended by the system; errorCode says why (see Ble). */
    public void onScanFailed(int errorCode) {
    }
}
