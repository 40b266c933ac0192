package cn.com.heaton.blelibrary.ble.model;

/**
 * Stand-in for the BLE library's BleDevice, written from this app's calls: the device a scan
 * result came from.
 */
public class BleDevice {

    private final String bleAddress;

    /**
     * @param bleAddress the device's MAC address as Android gives it (upper case, with colons)
     */
    public BleDevice(String bleAddress) {
        // Only the address is kept. The library's BleDevice also carries the device's name and its
        // connection state.
        this.bleAddress = bleAddress;
    }

    public String getBleAddress() {
        return bleAddress;
    }
}
