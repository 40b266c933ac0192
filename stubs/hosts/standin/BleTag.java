/*
 * Stand-in for the BLE temperature tag (the code's "MMC") that the app's BleService scans for,
 * connects to, configures and downloads, and for the gateway tag that a gateway phone's
 * BleScanService reads from its advertisements; neither can be had here. It works on Robolectric's
 * Bluetooth shadows: it advertises to the adapter's LE scans and to the running LE scanner scans,
 * answers connectGatt for its address with its GATT services, and answers the reads, writes and
 * notifications as the tag does. Its readings are worked out from its own settings (when logging
 * started, the interval, a temperature course, the battery), never canned.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.Closeable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongToDoubleFunction;

/**
 * One tag, by its address. The protocol, as BleService speaks it:
 * <ul>
 * <li>Advertisement (every 100 ms while {@link #on()}): flags, service 0x1809, then manufacturer
 * data whose first two bytes (record bytes 9-10, little-endian) are the protocol code 0xC1C4;
 * bytes 11-16 the address, 17-20 the firmware number, 21-24 the newest index, 25 the status
 * (bit 0: logging), 26 the battery in %, 27-28 the temperature now in 0.01 °C (0xFFFF: no
 * reading).</li>
 * <li>As a gateway tag ({@link #gateway()}) it advertises type 0xC184 in bytes 9-10 instead, then
 * the address in 11-16, the temperature now in 0.01 °C (LE, signed) in 17-18, no humidity in
 * 19-20, the seconds since reading 1 (LE int32) in 21-24 and the battery in % in 26.</li>
 * <li>As a tag of the older protocol 0xC1C3 ({@link #voltage}) byte 26 is its battery voltage in
 * the app's raw steps instead (138 empty, 170 full, as the app works the percent out).</li>
 * <li>Service 180A: model number 2A24 and firmware revision 2A28, as text.</li>
 * <li>Service FFF0: FFF2 the configuration {delay in 5 min, 0, interval in 30 s, 0}, read and
 * write; a write starts a new log (index 1 after the delay). FFF1 (read) the newest index and the
 * count, two LE int32; indexes run from 1, reading i taken at start + (i - 1) * interval. FFFB
 * (read) the status: byte 5 the battery in %, bytes 8-9 (LE) the days in use, the rest 0. FFFA
 * (write) the MTU in one byte. FFF4 (write) the range to send, two LE int32 (first, last). FFF3
 * notifies the range once notifications are enabled on its 2902 descriptor: packets of an LE int32
 * index and then as many LE int16 readings (0.01 °C) as the MTU leaves room for.</li>
 * </ul>
 */
public final class BleTag implements Closeable {

    public static final int PROTOCOL = 0xC1C4;
    public static final int GATEWAY = 0xC184;
    public static final int OLDER = 0xC1C3;
    private static final UUID SCAN_SERVICE = uuid(0x1809);
    private static final UUID INFO = uuid(0x180A), MODEL = uuid(0x2A24), FIRMWARE = uuid(0x2A28);
    private static final UUID MAIN = uuid(0xFFF0), INDEX = uuid(0xFFF1), CONFIG = uuid(0xFFF2),
            LOG = uuid(0xFFF3), RANGE = uuid(0xFFF4), MTU = uuid(0xFFFA), STATUS = uuid(0xFFFB),
            CCCD = uuid(0x2902);

    private static final Map<Class<?>, Service> SERVED = new ConcurrentHashMap<>();

    private final String mac;
    /** The name it advertises (the app's "device type"). */
    private final String name = "MMC";
    private final String model = "MOT-U501";
    private String firmware = "4.0.6";
    private volatile int type = PROTOCOL;
    private int battery = 80;
    private volatile int voltage;
    private int days = 30;
    private LongToDoubleFunction course = t -> 5.0;
    /** when reading 1 was (or will be) taken, ms; the interval, s */
    private volatile long startMs = System.currentTimeMillis();
    private volatile int intervalS = 300;
    private volatile byte[] config = {0, 0, 10, 0};
    private volatile int missWrites;
    private volatile int missPackets;
    private volatile int mtu = 23;
    private volatile int[] range;
    private volatile boolean connected;
    private volatile ShadowBluetoothGatt client;

    private final BluetoothGattService info = new BluetoothGattService(INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattService main = new BluetoothGattService(MAIN, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ble-tag");
        t.setDaemon(true);
        return t;
    });
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    /** A tag with this address (any case, with or without colons). */
    public BleTag(String address) {
        String hex = address.replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        this.mac = hex.replaceAll("(..)(?!$)", "$1:");
        int read = BluetoothGattCharacteristic.PROPERTY_READ, write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        info.addCharacteristic(characteristic(MODEL, read));
        info.addCharacteristic(characteristic(FIRMWARE, read));
        main.addCharacteristic(characteristic(INDEX, read));
        main.addCharacteristic(characteristic(CONFIG, read | write));
        main.addCharacteristic(characteristic(STATUS, read));
        main.addCharacteristic(characteristic(MTU, write));
        main.addCharacteristic(characteristic(RANGE, write));
        BluetoothGattCharacteristic log = characteristic(LOG, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        log.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        main.addCharacteristic(log);
    }

    /** Firmware revision text, e.g. "4.0.6" (the app reads its digits as 406). */
    public BleTag firmware(String firmware) {
        this.firmware = firmware;
        return this;
    }

    public BleTag battery(int percent) {
        this.battery = percent;
        return this;
    }

    public BleTag daysInUse(int days) {
        this.days = days;
        return this;
    }

    /**
     * Its log as if configured before: reading 1 taken at startMs, one every intervalS (a multiple
     * of 30 s).
     */
    public BleTag logging(long startMs, int intervalS) {
        this.startMs = startMs;
        this.intervalS = intervalS;
        this.config = new byte[]{0, 0, (byte) (intervalS / 30), 0};
        return this;
    }

    /** A tag of the older protocol 0xC1C3 that advertises this raw battery voltage. */
    public BleTag voltage(int raw) {
        this.type = OLDER;
        this.voltage = raw;
        return this;
    }

    /** A gateway tag: it advertises type 0xC184, as a gateway phone's scan reads it. */
    public BleTag gateway() {
        this.type = GATEWAY;
        return this;
    }

    /** The temperature (°C) at a time (ms); NaN for a time the sensor gives no reading. */
    public BleTag course(LongToDoubleFunction celsiusAt) {
        this.course = celsiusAt;
        return this;
    }

    /** The next n writes to FFF2 are acknowledged but lost, as when the radio drops them. */
    public BleTag missConfigWrites(int n) {
        this.missWrites = n;
        return this;
    }

    /** The next n log packets after the first of a range are sent but lost, as when the radio drops them. */
    public BleTag missLogPackets(int n) {
        this.missPackets = n;
        return this;
    }

    /**
     * Switches it on: from now it answers connections to its address and advertises to every LE
     * scan of the default adapter.
     */
    public BleTag on() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connect);
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
        return this;
    }

    /** Switches it off: no more advertising or answers. */
    @Override
    public void close() {
        radio.shutdownNow();
        if (device != null) {
            shadowOf(device).setGattConnectionInterceptor(null);
        }
    }

    /** FFF2 as last written (or as {@link #logging} set it). */
    public byte[] config() {
        return config.clone();
    }

    public boolean isConnected() {
        return connected;
    }

    /** The link drops, as when it is carried out of range: the phone's client hears so now. */
    public void dropLink() {
        if (client != null && connected) {
            client.notifyDisconnection(mac);
        }
    }

    /** How many readings it has logged by now. */
    public int count() {
        long now = System.currentTimeMillis();
        return now < startMs ? 0 : (int) ((now - startMs) / (intervalS * 1000L)) + 1;
    }

    /** Reading i (from 1) in 0.01 °C, 0xFFFF when the sensor gave none. */
    private short reading(int index) {
        return centi(course.applyAsDouble(startMs + (index - 1) * intervalS * 1000L));
    }

    /**
     * Robolectric creates no service for bindService: this creates the app's service (onCreate)
     * and hands its binder to every bindService for it, as Android does while a client holds it.
     */
    public static <T extends Service> T serve(Class<T> service) {
        T created = Robolectric.setupService(service);
        // held as Android holds a running service (its handler may hold it only weakly)
        SERVED.put(service, created);
        ComponentName component = new ComponentName(RuntimeEnvironment.getApplication(), service);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, created.onBind(null));
        return created;
    }

    private void advertise() {
        long now = System.currentTimeMillis();
        ByteBuffer buffer = ByteBuffer.allocate(62).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[]{2, 0x01, 0x06})                       // flags
                .put(new byte[]{3, 0x03}).putShort((short) 0x1809)     // 16-bit service UUID
                .put((byte) (type == GATEWAY ? 23 : 21)).put((byte) 0xFF).putShort((short) type)  // manufacturer data
                .put(addressBytes());
        if (type == GATEWAY) {
            buffer.putShort(centi(course.applyAsDouble(now))).putShort((short) 0)
                    .putInt((int) Math.max(0, (now - startMs) / 1000)).put((byte) 0).put((byte) battery);
        } else {
            buffer.putInt(Integer.parseInt(firmware.replaceAll("\\D", "")))
                    .putInt(count())
                    .put((byte) (count() > 0 ? 1 : 0))
                    .put((byte) (type == OLDER ? voltage : battery))
                    .putShort(centi(course.applyAsDouble(now)));
        }
        byte[] record = buffer.array();
        try {
            for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                // Every advertisement reaches the legacy LE scan callbacks with the same signal
                // strength, -60, unlike a real radio, where the RSSI varies with distance and
                // interference.
                scan.onLeScan(device, -60, record);
            }
        } catch (ConcurrentModificationException e) {
            // a scan started or stopped meanwhile: the next round reaches it
        }
        // the LE scanner hands its results to the main thread, as Android does
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner != null && !shadowOf(scanner).getScanCallbacks().isEmpty()) {
            ScanResult result = new ScanResult(device, ReflectionHelpers.callStaticMethod(ScanRecord.class,
                    "parseFromBytes", ClassParameter.from(byte[].class, record)), -60, SystemClock.elapsedRealtimeNanos());
            new Handler(Looper.getMainLooper()).post(() -> {
                // Every result goes to every running LE scanner callback, whatever ScanFilter list
                // or ScanSettings the app passed when it started the scan. Android instead
                // delivers only results that match the scan's filters.
                for (ScanCallback scan : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    // The callback type is always CALLBACK_TYPE_ALL_MATCHES, and no onScanResult
                    // with CALLBACK_TYPE_MATCH_LOST ever comes, not even after close(). Android
                    // reports the type the scan's settings asked for, such as first match or match
                    // lost, so code that branches on that type only ever sees the all-matches case
                    // here.
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            });
        }
    }

    /** A new GATT client for its address: it takes the client's calls and connects. */
    private void connect(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        client = shadow;
        shadow.setGattCallback(new Air(shadow.getGattCallback()));
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(main);
        shadow.allowCharacteristicNotification(main.getCharacteristic(LOG));
        radio.schedule(() -> shadow.notifyConnection(mac), 20, TimeUnit.MILLISECONDS);
    }

    /** What it answers when read now. */
    private byte[] valueOf(UUID characteristic) {
        if (characteristic.equals(MODEL)) {
            return model.getBytes(StandardCharsets.US_ASCII);
        } else if (characteristic.equals(FIRMWARE)) {
            return firmware.getBytes(StandardCharsets.US_ASCII);
        } else if (characteristic.equals(CONFIG)) {
            return config.clone();
        } else if (characteristic.equals(INDEX)) {
            int count = count();
            return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(count).putInt(count).array();
        } else if (characteristic.equals(STATUS)) {
            return ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
                    .put(5, (byte) battery).putShort(8, (short) days).array();
        }
        return null;
    }

    /** Takes a write. */
    private void written(UUID characteristic, byte[] value) {
        if (characteristic.equals(CONFIG) && missWrites > 0) {
            missWrites--;
        } else if (characteristic.equals(CONFIG) && value != null && value.length >= 3) {
            config = value.clone();
            intervalS = Math.max(1, value[2] & 0xFF) * 30;
            startMs = System.currentTimeMillis() + (value[0] & 0xFF) * 5 * 60000L;
        } else if (characteristic.equals(MTU) && value != null && value.length >= 1) {
            mtu = value[0] & 0xFF;
        } else if (characteristic.equals(RANGE) && value != null && value.length >= 8) {
            ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
            range = new int[]{b.getInt(0), b.getInt(4)};
        }
    }

    /** Notifies the readings of the range written last, as far as it has logged them. */
    private void sendRange(BluetoothGatt gatt, BluetoothGattCallback app) {
        int[] r = range;
        if (r == null) {
            return;
        }
        BluetoothGattCharacteristic log = main.getCharacteristic(LOG);
        int perPacket = Math.max(1, (mtu - 3 - 4) / 2);
        int last = Math.min(r[1], count());
        for (int first = Math.max(r[0], 1); first <= last && connected; first += perPacket) {
            int n = Math.min(perPacket, last - first + 1);
            ByteBuffer packet = ByteBuffer.allocate(4 + 2 * n).order(ByteOrder.LITTLE_ENDIAN).putInt(first);
            for (int i = first; i < first + n; i++) {
                packet.putShort(reading(i));
            }
            byte[] value = packet.array();
            if (first > Math.max(r[0], 1) && missPackets > 0) {
                missPackets--;
                continue;
            }
            log.setValue(value);
            app.onCharacteristicChanged(gatt, log, value);
        }
    }

    /** Between the shadow client and the app's callback: the tag's side of each exchange. */
    private final class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            connected = newState == BluetoothProfile.STATE_CONNECTED;
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] now = valueOf(c.getUuid());
            c.setValue(now);
            app.onCharacteristicRead(gatt, c, now, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            written(c.getUuid(), c.getValue());
            app.onCharacteristicWrite(gatt, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(gatt, d, status);
            if (d.getUuid().equals(CCCD) && d.getCharacteristic().getUuid().equals(LOG)
                    && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                radio.schedule(() -> sendRange(gatt, app), 20, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }
    }

    private byte[] addressBytes() {
        byte[] b = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return b;
    }

    private static short centi(double celsius) {
        return Double.isNaN(celsius) ? (short) 0xFFFF : (short) Math.round(celsius * 100);
    }

    /** With a value from the start: the shadow client answers no read of a characteristic without one. */
    private static BluetoothGattCharacteristic characteristic(UUID id, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(id, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        c.setValue(new byte[0]);
        return c;
    }

    private static UUID uuid(int shortId) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", shortId));
    }
}
