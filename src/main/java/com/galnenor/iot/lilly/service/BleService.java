/*
 * Runs a bound Android service that drives one Bluetooth LE temperature logger over GATT for a
 * client that reaches it through Messengers. BleHandler takes each client request and stores its
 * replyTo and its what code in currentCommand. It then scans, connects, reads device or battery
 * data, writes a recording interval or starts a download, and the GATT callbacks and onLeScan
 * answer with Messages carrying numeric what codes. A download runs as a chain: an optional MTU
 * request with a write to fffA, a count read on fff1, an index range planned by UploadPlanner and
 * written to fff4, fff3 notifications enabled once that write completes, and a worker thread that
 * drains notified packets from dataQueue and re-requests gaps. Callbacks use currentCommand to
 * tell which flow a result belongs to, and most reads and writes are skipped unless
 * connectionState and servicesStatus show a connected, discovered link.
 */
package com.galnenor.iot.lilly.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.data_module.ModuleTemperature;
import com.galnenor.iot.lilly.permission.DataParser;
import com.galnenor.iot.lilly.permission.DebugLog;
import com.galnenor.iot.lilly.permission.DelayedThreadPool;
import com.galnenor.iot.lilly.permission.LogUtils;
import com.galnenor.iot.lilly.permission.StringUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements LeScanCallback so the service itself is passed to startLeScan and stopLeScan and
 * receives each advertisement in onLeScan.
 */
public class BleService extends Service implements BluetoothAdapter.LeScanCallback {

    private final String logTag = "BleService";
    /**
     * Created in onCreate on the service's main thread, so client requests are handled there; its
     * Messenger's binder is what onBind returns, and handler.obtainMessage also supplies many of
     * the reply Messages.
     */
    private BleHandler handler;
    /**
     * 用于执行和延时执行任务
     */
    private DelayedThreadPool mTimeHelper;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Current GATT client: set by connectRunnable and again by a successful connection callback,
     * and cleared to null when the link drops or a connection attempt fails.
     */
    private BluetoothGatt gatt;
    /**
     * Replaced by the replyTo of every incoming client message, even one with an unhandled code;
     * while it is null, sendMessage drops replies.
     */
    private Messenger clientMessenger;
    private Messenger selfMessenger;
    /**
     * Holds the most recent scan, connection or range-stop reply; each one is sent as soon as it
     * is built, so the field only keeps the last one.
     */
    private Message pendingMessage;


    /**
     * Text read from characteristic 2a28. After StringUtils.removeMacSeparators the rest is parsed
     * as an int and compared with 200, 300 and 405 to pick protocol, decoder, MTU negotiation and
     * write verification; resetData sets it back to null.
     */
    private String firmwareVersion;

    private String deviceName;
    /**
     * 协议版本
     */
    private int deviceProtocol;
    /**
     * 当前连接的设备Mac地址
     */
    private String targetAddress;
    //当前测量周期内,后台发送涉及到所有选项回复,前台cmd记录一下 某回复
    private int currentCommand;

    private byte statusByte = 0x13;
    private int pendingIndex;
    //上一个包的index
    private int lastPackageIndex;
    private SimpleDateFormat fileDateFormat, logDateFormat;
    /**
     * 缓存未处理的蓝牙数据
     */
    private ConcurrentLinkedQueue<byte[]> dataQueue;
    /**
     * Loop flag of the worker started by startReading; it is set true there and set false only by
     * resetData.
     */
    private boolean readingData;
    private Runnable readDataRunnable;

    /**
     * True when the client sent a first_point with command 27; it is passed to UploadPlanner
     * together with realStartTime.
     */
    private boolean hasFirstPoint;
    /**
     * Set when a packet's index lies outside indexRange; every later reading reply then carries
     * arg2 -1 until readIntervalCount or resetData clears it.
     */
    private boolean hasIndexError;
    /**
     * Reading count from fff1 bytes 4 to 7 in the download flow; a count of 0 ends the download
     * with what 28 and arg2 -1.
     */
    private long allCount;
    /**
     * Gap currently being refetched; its end index marks where the resend finishes.
     */
    private int[] lastMissedRange;
    /**
     * Array sent by the client with command 27, in milliseconds: element 0 is the previous end
     * time, and element 1 is a device end timestamp or 0 when there is none.
     */
    private long[] indexTimes;
    /**
     * Becomes true once a gap refetch starts and only resetData clears it, so every later reply
     * from processPacket carries arg1 99.
     */
    private boolean resending;
    /**
     * 实际开始记录温度的时间
     */
    private long realStartTime = 0;
    /**
     * Plan from UploadPlanner; processPacket time-stamps readings from its startTime and
     * firstIndex and attaches no reading once its limitTime, in seconds, is passed.
     */
    private UploadPlanner.PlanResult timeIndex;
    /**
     * True when the plan is not valid. Then timeRange runs from the plan's period start to the
     * limit time; otherwise it runs from the previous end time to the plan's period end.
     */
    private boolean useStartTime = true;
    /**
     * Inclusive first and last index requested from the device; also the bounds for progress and
     * for the out-of-range check.
     */
    private int[] indexRange;
    private long[] timeRange;
    /**
     * Gaps found during a download, as inclusive [first, last] index pairs, used as a stack: the
     * gap found last is refetched first.
     */
    private ArrayList<int[]> missedPackets;
    /**
     * Last newState from the connection callback for the target; -1 before any connection and
     * after resetData.
     */
    private AtomicInteger connectionState;
    /**
     * True from connectGatt until the next connection callback for the target address, so
     * connectRunnable does not open a second client meanwhile.
     */
    private AtomicBoolean connecting;
    /**
     * Result of service discovery: -1 after resetData and GATT_FAILURE after a disconnect; the
     * guarded reads and writes need GATT_SUCCESS here.
     */
    private AtomicInteger servicesStatus;
    //温度间隔
    private int intervalMs;
    /**
     * Bytes of the last fff2 write the stack accepted; a command-23 re-read of fff2 is compared
     * with them, and they are written again on a mismatch.
     */
    private byte[] lastWrittenInterval;
    /**
     * Number of rewrites made after mismatching fff2 re-reads; reset to 0 on a match or after
     * giving up.
     */
    private int writeRetryCount;

    /**
     * Starts an LE scan filtered to service 1809. While the adapter is neither ON nor TURNING_ON
     * it calls enable() and reposts itself after one second; if enable() returns false, no retry
     * is scheduled.
     */
    private Runnable startScanRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (bluetoothAdapter == null) {
                    bluetoothAdapter = bluetoothManager.getAdapter();
                }
                //如果蓝牙未打开，定时器轮询等是否打开
                if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON
                        || bluetoothAdapter.getState() == BluetoothAdapter.STATE_TURNING_ON) {
                    LogUtils.logDebug("startLeScan  : ");
                    bluetoothAdapter.startLeScan(new UUID[]{UUID.fromString("00001809-0000-1000-8000-00805f9b34fb")}, BleService.this);
                } else {
                    //如果蓝牙未打开自动打开
                    if (bluetoothAdapter.enable()) {
                        mTimeHelper.scheduleDelayed(this, 1000);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private BluetoothManager bluetoothManager;
    /**
     * Receives the GATT events for every client opened with it; results go back to the client
     * according to the characteristic UUID and currentCommand.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // Returns false for null or different lengths. Otherwise it joins Integer.toHexString of
        // each byte, with no zero padding and negative bytes sign-extended (-1 gives ffffffff),
        // and compares the two strings ignoring case.
        private boolean isSameTag(byte[] targetValue, byte[] writeValue) {
            StringBuilder targetStringBuilder = new StringBuilder();
            StringBuilder writeStringBuilder = new StringBuilder();
            if (targetValue == null || writeValue == null) {
                return false;
            }

            if (targetValue.length != writeValue.length) {
                return false;
            }

            for (int i = 0; i < targetValue.length; i++) {
                targetStringBuilder.append(Integer.toHexString(targetValue[i]));
                writeStringBuilder.append(Integer.toHexString(writeValue[i]));
            }
            String targetTag = targetStringBuilder.toString();
            String writeTag = writeStringBuilder.toString();
            return targetTag.equalsIgnoreCase(writeTag);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            byte[] value = characteristic.getValue();
            String uuid = characteristic.getUuid().toString();
            // Data packets from fff3 are queued; a worker is started only when none is running, so
            // one loop drains the packets in arrival order.
            if (uuid.equals("0000fff3-0000-1000-8000-00805f9b34fb")) {
                if (dataQueue.offer(value) && !readingData) {
                    startReading();
                }
            } else if (value != null && value.length >= 4) {
                // index
                byte indexByte3 = value[3];
                byte indexByte2 = value[2];
                byte indexByte1 = value[1];
                byte indexByte0 = value[0];
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            String uuid = characteristic.getUuid().toString();
            byte[] characteristicValue = characteristic.getValue();
            // Only successful reads that return a value are handled; anything else is just logged
            // and no reply is sent.
            if (characteristicValue != null && status == BluetoothGatt.GATT_SUCCESS) {
                Message message = handler.obtainMessage();
                // Bytes are decoded with the platform default charset; this string is used for the
                // firmware and hardware replies.
                String characteristicValueStr = new String(characteristicValue);
                //读取固件版本结果
                if (uuid.equals("00002a28-0000-1000-8000-00805f9b34fb")) {
                    // Stored for the later version checks and also sent to the client as what 24.
                    firmwareVersion = characteristicValueStr;
                    message.what = 24;
                    message.obj = characteristicValueStr;
                    sendMessage(message);
                } else if (uuid.equals("00002a24-0000-1000-8000-00805f9b34fb")) {
                    //读取设备硬件信息
                    message.what = 25;
                    message.obj = characteristicValueStr;
                    sendMessage(message);
                } else if (uuid.equals("0000fffb-0000-1000-8000-00805f9b34fb")) {
                    message.what = 29;

                    Log.e(logTag, "onCharacteristicRead: " + Arrays.toString(characteristicValue));
                    List<Integer> electricLevels = new ArrayList<>();
                    // 第4、5字节单独取值，其余两字节一组(小端)
                    for (int i = 0; i < characteristicValue.length; i++) {
                        if (i == 4 || i == 5) {
                            electricLevels.add(characteristicValue[i] & 0xFF);
                        } else if (i + 1 < characteristicValue.length) {
                            electricLevels.add((characteristicValue[i] & 0xFF) | ((characteristicValue[++i] & 0xFF) << 8));
                        }
                    }

                    Log.e(logTag, "onCharacteristicRead: FFFB读取结果: " + electricLevels.toString());

                    message.obj = electricLevels;
                    sendMessage(message);
                } else if (uuid.equals("0000fff2-0000-1000-8000-00805f9b34fb")) {

                    // With command 23 this read checks an interval write: the value read back is
                    // compared with lastWrittenInterval.
                    if (currentCommand == 23) {
                        message.what = currentCommand;
                        //重新读设置与标签  相同为true不同为false
                        boolean isSucceed = isSameTag(characteristic.getValue(), lastWrittenInterval);
                        if (isSucceed) {
                            Log.e(logTag, "XYZ: 重读设置与标签 " + isSucceed + "标签:" + Arrays.toString(characteristic.getValue()) + "FFF2:" + Arrays.toString(lastWrittenInterval));
                            // On a match the count on fff1 is read after 200 ms with a new Timer
                            // and no reply is sent yet; the fff1 branch reports the result.
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    Log.e(logTag, "XYZ: 准备去校验温度数量");
                                    readCharacteristicByType(30);
                                }
                            };
                            timer.schedule(task, 200);
                            writeRetryCount = 0;
                            return;
                        }
                        // On a mismatch the interval is written again, and each write leads back
                        // here through onCharacteristicWrite. Up to three rewrites are tried, and
                        // the fourth mismatch replies what 23 with arg1 257.
                        if (writeRetryCount < 3) {
                            writeInterval(lastWrittenInterval);
                            writeRetryCount++;
                            return;
                        } else {
                            message.arg1 = 257;
                            writeRetryCount = 0;
                        }
                    } else {
                        // Plain fff2 read: byte 2 is the interval in 30-second units and byte 0 a
                        // count. For bytes 12, x, 10 intervalMs becomes 10 × 30 × 1000 = 300000,
                        // and reply -23 carries arg1 10 and arg2 12; two bytes or fewer give arg1
                        // 10, arg2 0 and a 5-minute interval.
                        int interval = 10;
                        int temperatureCount = 0;
                        if (characteristicValue.length > 2) {
                            // -- 间隔 - 温度数量
                            interval = characteristicValue[2] & 0xFF;
                            temperatureCount = characteristicValue[0] & 0xFF;
                            intervalMs = interval * 30 * 1000;
                        } else {
                            intervalMs = 5 * 60 * 1000;
                        }
                        message.what = -23;
                        message.arg1 = interval;
                        message.arg2 = temperatureCount;
                    }
                    sendMessage(message);
                } else if (uuid.equals("0000fff1-0000-1000-8000-00805f9b34fb")) {

                    Log.e(logTag, "XYZ: 收到设置间隔后标签温度总数MSG" + currentCommand);
                    if (currentCommand == 23) {

                        // Fewer than 8 bytes is reported as a failed interval write, arg1 257.
                        if (characteristicValue.length < 8) {
                            message.what = 23;
                            message.arg1 = 257;
                            sendMessage(message);
                            return;
                        }

                        // 获取的标签数量
                        int tagCount = characteristicValue[4] & 0xff | characteristicValue[5] << 8 & 0xff00
                                | characteristicValue[6] << 16 & 0xff0000 | characteristicValue[7] << 24 & 0xff000000;
                        Log.e(logTag, "XYZ: 设置间隔后标签温度总数:" + tagCount + "个");

                        message.what = 23;

                        // 如果从flash 获取的标签 只有编号1
                        if (tagCount <= 1) {

                            message.arg1 = 0;
                        } else {
                            message.arg1 = 257;
                        }
                        sendMessage(message);
                    } else {

                        //获取flash中标签的数目
                        if (characteristicValue.length < 8) {
                            message.what = 28;
                            // 读取flash 失败没数据
                            message.arg1 = 100;
                            message.arg2 = -1;
                            sendMessage(message);
                            disableNotify();
                            return;
                        }

                        // Same little-endian layout as the command-23 count; the int is widened to
                        // long after it is assembled.
                        allCount = characteristicValue[4] & 0xff | characteristicValue[5] << 8 & 0xff00
                                | characteristicValue[6] << 16 & 0xff0000 | characteristicValue[7] << 24 & 0xff000000;
                        LogUtils.logDebug("allCount --->   " + allCount);
                        if (allCount == 0) {

                            Message msg = handler.obtainMessage();
                            msg.what = 28;
                            // 虽然获取到数据包,但是数据包中数据无效
                            msg.arg2 = -1;
                            sendMessage(msg);
                        } else {
                            // The upper bound is now rounded by DataParser.roundToMinute, or
                            // indexTimes[1] when the client gave a nonzero one; indexTimes must
                            // have been set by command 27 with at least two elements.
                            Date roundLimitTime = DataParser.roundToMinute(System.currentTimeMillis());
                            long limitTimeL = roundLimitTime.getTime();
                            //上次结束时间
                            long lastTimeL = indexTimes[0];
                            //新设备传过有最后的时间
                            long temperatureEndTimestamp = indexTimes[1];
                            if (temperatureEndTimestamp != 0) {
                                limitTimeL = temperatureEndTimestamp;
                            }
                            // decodeTimestamp reads the same raw fff1 value; its three elements go
                            // to the planner, and element 2 is also sent to the client as
                            // tag_count.
                            int[] decodeTimestamp = DataParser.decodeTimestamp(characteristicValue);
                            // All times passed to the planner are in seconds. Its firstIndex
                            // and lastIndex become the requested index range.
                            timeIndex = UploadPlanner.planParts(deviceName,
                                    "", realStartTime / 1000, hasFirstPoint,
                                    lastTimeL / 1000, limitTimeL / 1000,
                                    System.currentTimeMillis() / 1000, decodeTimestamp[0], decodeTimestamp[1], decodeTimestamp[2], intervalMs / 1000);
                            indexRange = new int[2];
                            timeRange = new long[2];
                            indexRange[0] = timeIndex.firstIndex;
                            indexRange[1] = timeIndex.lastIndex;
                            // An invalid plan makes timeRange start at the plan's period start; a
                            // valid one runs from the previous end time to the plan's period end,
                            // both in milliseconds.
                            useStartTime = !timeIndex.valid;
                            if (useStartTime) {
                                timeRange[0] = timeIndex.periodStart * 1000L;
                                timeRange[1] = limitTimeL;
                            } else {
                                timeRange[1] = timeIndex.periodEnd * 1000L;
                                timeRange[0] = lastTimeL;
                            }
                            // What 27 with end_time and tag_count is sent before the range is
                            // written.
                            Message limitTimeMessage = handler.obtainMessage();
                            limitTimeMessage.what = 27;
                            Bundle bundle = new Bundle();
                            bundle.putLong("end_time", timeRange[1]);
                            bundle.putInt("tag_count", decodeTimestamp[2]);
                            limitTimeMessage.setData(bundle);
                            sendMessage(limitTimeMessage);
                            // The fff4 write continues in onCharacteristicWrite, which enables
                            // fff3 notifications while currentCommand is 27.
                            writeIndexRange(indexRange);

                        }
                    }
                }
            } else {
                Log.e(logTag, "onCharacteristicRead: status= " + status);
                Log.e(logTag, "onCharacteristicRead: uuid= " + uuid);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            String uuid = characteristic.getUuid().toString();

            // Completions are routed by currentCommand and the characteristic UUID.
            switch (currentCommand) {
                case 23:

                    if (uuid.equalsIgnoreCase("0000fff2-0000-1000-8000-00805f9b34fb")) {

                        // Firmware 405 or above checks the interval by re-reading fff2 after 200
                        // ms: type -23 maps to fff2, and with currentCommand still 23 the read
                        // lands in the check branch. Older firmware reports success, arg1 0, at
                        // once.
                        if (Integer.parseInt(StringUtils.removeMacSeparators(firmwareVersion)) >= 405) {

                            Log.e(logTag, "XYZ: 已写间隔成功,准备去比较当前标签,与目标FFF2");
                            Timer timer = new Timer();
                            TimerTask task = new TimerTask() {
                                @Override
                                public void run() {
                                    readCharacteristicByType(-23);
                                }
                            };
                            timer.schedule(task, 200);

                        } else {
                            Log.e(logTag, "XYZ: 走这个错误else 发送了成功");
                            Message message = handler.obtainMessage();
                            message.what = currentCommand;
                            message.arg1 = 0;
                            sendMessage(message);
                        }

                    }

                    break;
                case 27:
                    // Download chain: the fff4 range write is followed by enabling notifications,
                    // and the fffA MTU write by the count read on fff1.
                    if (uuid.equalsIgnoreCase("0000fff4-0000-1000-8000-00805f9b34fb")) {
                        enableNotify(gatt);
                    } else if (characteristic.getUuid().toString().equalsIgnoreCase("0000fffA-0000-1000-8000-00805f9b34fb")) {
                        readIntervalCount();
                    }
                    break;
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            LogUtils.logDebug("curConnDeviceAddr: + " + targetAddress);
            LogUtils.logDebug("gatt.getDevice().getAddress(): + " + gatt.getDevice().getAddress());
            LogUtils.logDebug("address: " + gatt.getDevice().getAddress() + " status: " + status + " newState: " + newState);
            // Only events for targetAddress update connectionState and clear connecting; a
            // disconnect from any other address just closes that client.
            if (gatt.getDevice().getAddress().equalsIgnoreCase(targetAddress)) {
                connectionState.set(newState);
                connecting.set(false);
                Log.i(logTag, "onConnectionStateChange: status= " + status);
                Log.i(logTag, "onConnectionStateChange: newState= " + newState);
                //无论成功失败都先移除未连接成功的runnable
                mTimeHelper.remove(connectRunnable);

                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        // The connection reply waits: discoverServices follows, and
                        // onServicesDiscovered sends what 20.
                        BleService.this.gatt = gatt;
                        deviceName = gatt.getDevice().getName();
                        // 连接成功
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // Both the callback's client and the stored one are closed. Setting
                        // servicesStatus to GATT_FAILURE makes the connected-and-discovered checks
                        // fail until services are found again.
                        gatt.close();
                        if (BleService.this.gatt != null) {
                            BleService.this.gatt.close();
                            BleService.this.gatt = null;
                        }
                        servicesStatus.set(BluetoothGatt.GATT_FAILURE);
                        pendingMessage = Message.obtain(handler);
                        pendingMessage.what = 20;
                        // During command 27 arg1 is -27; otherwise it carries status, which is
                        // GATT_SUCCESS in this branch. arg2 is the new state.
                        if (currentCommand == 27) {
                            pendingMessage.arg1 = -27;
                        } else {
                            pendingMessage.arg1 = status;
                        }
                        pendingMessage.arg2 = newState;
                        sendMessage(pendingMessage);
                    }
                } else {
                    // A failed attempt's client is closed, so it holds no client slot.
                    gatt.close();
                    BleService.this.gatt = null;
                    //连接出错时重新连接对应的mac
                    if (currentCommand == 22) {
                        // The connection is retried only while currentCommand is 22; connecting
                        // was cleared above, so connectRunnable opens a new client.
                        mTimeHelper.execute(connectRunnable);
                    }
                }
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

            // On success the negotiated MTU is written to fffA as one byte holding its low 8 bits,
            // so 247 is sent as 0xF7; on failure the count is read directly.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setMtu(gatt, new byte[]{(byte) mtu});
            } else {
                readIntervalCount();
            }

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // The status is stored before the check, so later guards also see a failed discovery.
            servicesStatus.set(status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
                // The connection is reported only when service 180a exists, as what 20 with arg1
                // STATE_CONNECTED and arg2 the command that led here, after which currentCommand
                // is cleared; without 180a no reply is sent.
                if (service != null) {
                    pendingMessage = Message.obtain(handler);
                    pendingMessage.what = 20;
                    pendingMessage.arg1 = BluetoothGatt.STATE_CONNECTED;
                    pendingMessage.arg2 = currentCommand;
                    sendMessage(pendingMessage);
                    currentCommand = 0;
                }
            }
        }
    };


    /**
     * 向客户端传输消息
     */
    private void sendMessage(Message message) {
        // Replies are dropped while no client Messenger is known, and an exception thrown by send
        // is only printed.
        try {
            if (clientMessenger != null) {
                clientMessenger.send(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the MTU byte to fffA, and the completion of that write under command 27 reads the
     * count; if fffA is missing the count is read at once. Service fff0 must exist on the given
     * client.
     */
    private void setMtu(BluetoothGatt gatt, byte[] valueBytes) {

        BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic mtuCharacteristic = service.getCharacteristic(UUID.fromString("0000fffA-0000-1000-8000-00805f9b34fb"));
        if (mtuCharacteristic != null) {
            mtuCharacteristic.setValue(valueBytes);
            boolean write = gatt.writeCharacteristic(mtuCharacteristic);
            Log.i(logTag, "setDeviceMTU: " + write + valueBytes.length + " " + valueBytes[0]);
        } else {
            readIntervalCount();
        }
    }


    /**
     * 连接超时或连接失败的runnable
     */

    Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            // Locks on the runnable itself, so concurrent runs on the pool cannot interleave their
            // checks and connectGatt calls.
            synchronized (this) {
                Log.e(logTag, "mConnectRunnable: curMac:" + targetAddress);

                if (connectionState.get() != BluetoothGatt.STATE_CONNECTED) {

                    if (!TextUtils.isEmpty(targetAddress)) {
                        if (bluetoothAdapter == null) {
                            bluetoothAdapter = bluetoothManager.getAdapter();
                        }
                        // With the adapter not ON it calls enable() and retries after one second,
                        // whatever enable() returned.
                        if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                            bluetoothAdapter.enable();
                            mTimeHelper.scheduleDelayed(this, 1000);
                        } else {
                            // connecting prevents a second connectGatt while an attempt is
                            // pending; autoConnect is false, so the stack makes a direct
                            // connection attempt.
                            if (!connecting.get()) {
                                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(targetAddress);

                                LogUtils.logDebug("device: + " + device.getAddress());
                                LogUtils.logDebug("curConnDeviceAddr: + " + targetAddress);
                                gatt = device.connectGatt(BleService.this, false, gattCallback);
                                connecting.set(true);
                            }
                        }
                    }
                } else {
                    //已连接且服务已发现时直接回复连接结果
                    if (servicesStatus.get() == BluetoothGatt.GATT_SUCCESS) {
                        Message msgServiceDiscover = handler.obtainMessage();
                        msgServiceDiscover.what = 20;
                        msgServiceDiscover.arg1 = BluetoothGatt.STATE_CONNECTED;
                        msgServiceDiscover.arg2 = currentCommand;
                        sendMessage(msgServiceDiscover);
                    }
                }
            }

        }
    };


    /**
     * Does nothing unless connected with a client. The bytes are kept in lastWrittenInterval only
     * when writeCharacteristic accepts the request, so a rejected write leaves the earlier value
     * for the re-read check.
     */
    private void writeInterval(byte[] valueBytes) {
        boolean connected = (connectionState.get() == BluetoothGatt.STATE_CONNECTED);

        if (connected) {
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic send = service.getCharacteristic(UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"));
                if (send != null) {
                    send.setValue(valueBytes);
                    boolean isStartSuccess = gatt.writeCharacteristic(send);
                    if (isStartSuccess) {
                        Log.e(logTag, "XYZ: 写入成功的记录间隔:" + Arrays.toString(valueBytes));
                        lastWrittenInterval = valueBytes;
                    }
                }
            }
        }
    }

    /**
     * Marks reading active and submits the single shared worker to the pool;
     * onCharacteristicChanged calls it only while no worker is running.
     */
    private void startReading() {
        readingData = true;
        if (readDataRunnable == null) {
            readDataRunnable = new Runnable() {
                @Override
                public void run() {
                    // Polls without pausing until resetData clears readingData, taking one queued
                    // packet per pass; an exception from one packet is printed and the loop
                    // continues.
                    while (readingData) {
                        if (!dataQueue.isEmpty()) {
                            try {
                                // Protocols 49603 and 49605 split by firmware at 300, 49604 goes
                                // to processPacket and 49602 to the legacy decoder; with any other
                                // code the packet stays queued and only a log line is written.
                                if (deviceProtocol == 49603 || deviceProtocol == 49605) {

                                    if (Integer.parseInt(StringUtils.removeMacSeparators(firmwareVersion)) >= 300) {

                                        processPacketV2(dataQueue.poll());
                                    } else {
                                        processPacketV1(dataQueue.poll());
                                    }

                                } else if (deviceProtocol == 49604) {
                                    processPacket(dataQueue.poll());
                                } else if (deviceProtocol == 49602) {
                                    processLegacyPacket(dataQueue.poll());
                                } else {
                                    Log.i(logTag, "run: 错误的UUID= " + deviceProtocol);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (!readingData) {
                        Log.i(logTag, "run: stop read");
                    }
                }
            };
        }
        mTimeHelper.execute(readDataRunnable);
    }

    /**
     * 写入请求同步的index范围
     */
    private void writeIndexRange(int[] indexRange) {
        // A range whose last index is not above its first, even a single index, ends the download
        // with what 28 and arg2 -1.
        if ((indexRange[1] - indexRange[0]) <= 0) {
            //小于0 停止读取
            Message msg = handler.obtainMessage();
            pendingMessage = msg;
            msg.what = 28;
            msg.arg2 = -1;
            sendMessage(msg);
            return;
        }
        pendingIndex = -1;
        byte[] value = new byte[8];
        // A negative first index is raised to 0 in the caller's array, which is indexRange or the
        // gap being refetched.
        if (indexRange[0] < 0) {
            indexRange[0] = 0;
        }
        // Both indexes go little-endian. For bytes 4 to 7 the int shifts of 32 to 56 wrap to 0 to
        // 24, so first 5 and last 300 give 05 00 00 00 2C 01 00 00.
        for (int i = 0; i < 4; i++) {
            value[i] = (byte) (indexRange[0] >> (8 * i) & 0xff);
        }
        for (int i = 4; i < value.length; i++) {
            value[i] = (byte) (indexRange[1] >> (8 * i) & 0xff);
        }
        // Needs a connected client with service fff0 and characteristic fff4.
        BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic send = service.getCharacteristic(UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb"));
        send.setValue(value);
        gatt.writeCharacteristic(send);
    }

    private int calcBatteryPercent(int batteryVolt) {
        // Worked values: 170 gives 527 − 428 = 99, and 175 gives 114 capped to 100. At 138 and
        // below the level is 0, so 130 gives 0, not −25.
        int batteryLevel = (int) (batteryVolt * 3.1 - 428);
        return batteryLevel > 100 ? 100 : Math.max(batteryLevel, 0);
    }

    /**
     * Used when a download ends without data and on client command -28. It turns off local fff3
     * notifications and writes DISABLE to descriptor 2902, only when connected and services are
     * discovered.
     */
    private void disableNotify() {
        if (gatt != null) {
            boolean connected = connectionState.get() == BluetoothGatt.STATE_CONNECTED;
            boolean servicesDiscovered = servicesStatus.get() == BluetoothGatt.GATT_SUCCESS;
            if (connected && servicesDiscovered) {
                BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                BluetoothGattCharacteristic charResponse = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
                // disconnect notification bound
                if (charResponse != null) {
                    boolean isSuccess = gatt.setCharacteristicNotification(charResponse, false);
                    BluetoothGattDescriptor descriptor = charResponse.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    Log.e(logTag, "DISNOTIFY:" + isSuccess + "   " + gatt.writeDescriptor(descriptor));
                }
            }
        }
    }

    /**
     * Stops scanning, asks the client to disconnect and resets state at once; the later disconnect
     * callback then sets connectionState again and closes the client.
     */
    private void disconnectDevice() {
        LogUtils.logDebug("disconnect -- disconnect");
        try {
            stopScan();
            if (gatt != null && gatt.getDevice() != null) {
                gatt.disconnect();
            }
            resetData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type -23 reads fff2 and 30 reads fff1 in service fff0; type 25 reads 2a24 and any other type
     * reads 2a28 in service 180a. Results arrive in onCharacteristicRead, and exceptions are only
     * printed.
     */
    private void readCharacteristicByType(int whatTag) {

        try {
            boolean connected = connectionState.get() == BluetoothGatt.STATE_CONNECTED;
            boolean servicesDiscovered = servicesStatus.get() == BluetoothGatt.GATT_SUCCESS;
            if (connected && servicesDiscovered) {
                if (gatt == null) {
                    return;
                }

                String uuidService = "0000fff0-0000-1000-8000-00805f9b34fb";
                String uuidCharacteristic;
                if (whatTag == -23) {
                    uuidCharacteristic = "0000fff2-0000-1000-8000-00805f9b34fb";
                } else if (whatTag == 30) {
                    uuidCharacteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                    Log.e(logTag, "XYZ: 收到配置间隔成功,准备发送校验数量msg");
                } else {
                    uuidService = "0000180a-0000-1000-8000-00805f9b34fb";
                    if (whatTag == 25) {
                        uuidCharacteristic = "00002a24-0000-1000-8000-00805f9b34fb";
                    } else {
                        uuidCharacteristic = "00002a28-0000-1000-8000-00805f9b34fb";
                    }
                }
                if (TextUtils.isEmpty(uuidService) || TextUtils.isEmpty(uuidCharacteristic)) {
                    return;
                }
                BluetoothGattService service = gatt.getService(UUID.fromString(uuidService));
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuidCharacteristic));
                    gatt.readCharacteristic(characteristic);
                } else {
                    Log.e(logTag, "getDeviceInfo: service == null");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readStatusCharacteristic() {
        // Not connected, or services not yet found: there is nothing to read.
        if (gatt == null || connectionState.get() != BluetoothGatt.STATE_CONNECTED
                || servicesStatus.get() != BluetoothGatt.GATT_SUCCESS) {
            return;
        }
        // The value comes back in onCharacteristicRead, decoded as a list of levels and sent with
        // what 29.
        BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb"));
        gatt.readCharacteristic(characteristic);
    }

    private void logErrorToFile(String errorMessage) {
        // Below API 23 hasPermission is always true, so only newer systems need a runtime grant
        // before anything is written.
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        try {
            //Sdcard的路径。 可以是SD卡，也可以是外围的sd卡
            String sDPath = Environment.getExternalStorageDirectory().getPath();
            //你新创建文件夹的路径
            String dir = sDPath + "/mmc_iot_lilly/report/";
            File fileFolderNew = new File(dir);
            if (fileDateFormat == null) {
                fileDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm");
            }

            if (!fileFolderNew.exists()) {
                fileFolderNew.mkdirs();
            }
            // Named error_, then the address without separators, the minute as yyyy-MM-dd-HH:mm
            // and the protocol code, so errors within one minute share a file.
            File fileErrorLogFile = new File(fileFolderNew, "error_" + StringUtils.removeMacSeparators(targetAddress) + "_" + fileDateFormat.format(new Date(System.currentTimeMillis())) + "_" + deviceProtocol + ".txt");
            if (!fileErrorLogFile.exists()) {
                fileErrorLogFile.createNewFile();
            }
            // Each message is appended as one line; if any step throws, the stack trace is printed
            // and the message is not written.
            FileWriter fileWriter = new FileWriter(fileErrorLogFile, true);
            BufferedWriter bw = new BufferedWriter(fileWriter);
            bw.write(errorMessage + "\n");
            bw.flush();
            bw.close();
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readIntervalCount() {
        // With no protocol known from a scan, firmware above 200 counts as 49603 and the rest as
        // 49602; a null version makes parseInt throw here.
        if (deviceProtocol == 0) {
            if (Integer.parseInt(StringUtils.removeMacSeparators(firmwareVersion)) > 200) {
                deviceProtocol = 49603;
            } else {
                deviceProtocol = 49602;
            }
            Log.i(logTag, "requestCount: curUUID为空，根据版本号赋值curUUID= " + deviceProtocol);

        }

        // Cleared so the report of each new count read starts without an index error.
        hasIndexError = false;
        boolean connected = connectionState.get() == BluetoothGatt.STATE_CONNECTED;
        boolean servicesDiscovered = servicesStatus.get() == BluetoothGatt.GATT_SUCCESS;
        // The fff1 value is handled in onCharacteristicRead: under command 23 as the interval
        // check, otherwise as the start of a download.
        if (connected && servicesDiscovered) {
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
                if (service == null) {
                    return;
                }
                String uuidS = service.getUuid().toString();
                if (uuidS.equals("0000fff0-0000-1000-8000-00805f9b34fb")) {
                    BluetoothGattCharacteristic countCharacteristic = service.getCharacteristic(UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"));
                    if (countCharacteristic != null) {
                        gatt.readCharacteristic(countCharacteristic);
                    } else {
                        Log.e(logTag, "ERROR:NO CHARACTOR!");
                    }
                } else {
                    Log.e(logTag, "uuid not SERVICE_UUID_MMC: uuid:" + uuidS);
                }
            }
        }
    }

    /**
     * Turns on local fff3 notifications and writes ENABLE to descriptor 2902; packets then arrive
     * in onCharacteristicChanged. Service fff0 must exist.
     */
    private void enableNotify(BluetoothGatt gatt) {

        BluetoothGattService service = gatt.getService(UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"));
        BluetoothGattCharacteristic dataCharacteristic = service.getCharacteristic(UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb"));
        if (dataCharacteristic != null) {
            gatt.setCharacteristicNotification(dataCharacteristic, true);
            BluetoothGattDescriptor descriptor = dataCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Restores the defaults, stops the worker and pending scan or connect runs, and sets the
     * atomics to -1 and false; gatt, targetAddress, indexRange and currentCommand are kept.
     */
    private void resetData() {
        LogUtils.logDebug("resetData -- resetData");
        intervalMs = 5 * 60 * 1000;
        indexTimes = null;
        firmwareVersion = null;
        hasIndexError = false;
        if (missedPackets != null) {
            missedPackets.clear();
        }
        resending = false;
        mTimeHelper.remove(startScanRunnable);
        mTimeHelper.remove(connectRunnable);
        dataQueue.clear();
        readingData = false;
        connectionState.set(-1);
        servicesStatus.set(-1);
        connecting.set(false);
    }

    /**
     * Packet layout: bytes 0 to 3 hold the little-endian index of the first reading, followed by
     * 2-byte little-endian readings in hundredths of a degree. Each reading is sent to the client,
     * and at the range end a recorded gap is refetched or the download is finished.
     */
    private void processPacket(byte[] value) {
        if (value == null) {
            return;
        }
        int packetIndex;
        // 获取当前请求的温度序号
        packetIndex = value[3] << 24 & 0xff000000 | value[2] << 16 & 0xff0000
                | value[1] << 8 & 0xff00 | value[0] & 0xff;
        // An out-of-range index is logged, written to the error file and flagged, but its readings
        // are still processed.
        if (packetIndex < indexRange[0] || packetIndex > indexRange[1]) {
            String errorMessage = " 错误: index_request_new[0]:"
                    + indexRange[0] + "  index_request_new[1]:" + indexRange[1];
            LogUtils.logDebug(errorMessage);
            logErrorToFile(errorMessage);
            hasIndexError = true;
        }
        // Any packet not starting the range that does not follow lastPackageIndex records a gap:
        // last 40 with a packet at 49 records [41, 48].
        if ((packetIndex != indexRange[0] && packetIndex - lastPackageIndex != 1)) {
            LogUtils.logDebug("有丢包了哟哟哟 .. . packageIndex  " + packetIndex);
            if (missedPackets == null) {
                missedPackets = new ArrayList<>();
            }
            int[] missedRange = new int[]{lastPackageIndex + 1, packetIndex - 1};
            LogUtils.logDebug("missedItem[0] " + missedRange[0] + "  missedItem[1] " + missedRange[1]);
            missedPackets.add(missedRange);
        }
        // Readings after the 4-byte header: a 20-byte packet gives 20 / 2 − 2 = 8, and a 21-byte
        // one also 8, with the last byte ignored.
        int num = value.length / 2 - 2;
        int tempIndex = packetIndex;
        int totalCount = (indexRange[1] - indexRange[0] + 1);
        for (int i = 0; i < num; i++) {
            int temp = (value[4 + i * 2 + 1] << 8 & 0xff00) | (value[4 + i * 2] & 0xff);
            // The short cast makes the reading signed: bytes 38 FF give −200, that is −2.00, and
            // 09 0B give 2825, that is 28.25.
            float tempValue = (float) ((short) temp / 100.0);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            // A reading's time is startTime in seconds plus (index − firstIndex) intervals.
            // With startTime 1,000,000 s, firstIndex 5, index 7 and a 300000 ms interval, this
            // gives 1,000,000,000 + 2 × 300,000 = 1,000,600,000 ms.
            long mTime = timeIndex.startTime * 1000L + ((long) tempIndex - timeIndex.firstIndex) * intervalMs;
            String timeText = simpleDateFormat.format(mTime);

            LogUtils.logDeviceError("indexByTimeNew.isEnd:" + timeIndex.valid + " trueTime:" + timeText
                    + " packageIndex: " + tempIndex);
            // Percent of the range reached: for range [0, 199], 200 readings, index 50 gives 25.
            int progress = (int) ((tempIndex - indexRange[0]) * 100f / totalCount);
            Message mMessage = new Message();
            // Past limitTime the message still goes out for progress, but without a temperature
            // bundle.
            if (mTime / 1000 <= timeIndex.limitTime) {
                ModuleTemperature temperatureNew = new ModuleTemperature();
                temperatureNew.setSeq_no(tempIndex);
                temperatureNew.setTime(mTime);
                temperatureNew.setTemperature(tempValue);
                Bundle bundle = new Bundle();
                bundle.putParcelable("temp", temperatureNew);
                mMessage.setData(bundle);
            }
            // Before the range end, or before the end of the gap being refetched, each reading is
            // sent as -27 and the index advances.
            if (tempIndex != indexRange[1] &&
                    (!resending || tempIndex != lastMissedRange[1])) {
                mMessage.what = -27;
                mMessage.arg1 = resending ? 99 : progress;
                mMessage.arg2 = hasIndexError ? -1 : 1;
                sendMessage(mMessage);
                // While resending, lastPackageIndex follows the refetched indices too, so the next
                // packet of a gap longer than one packet chains on and is not taken for a new gap.
                lastPackageIndex = tempIndex;
                tempIndex++;
            } else {
                LogUtils.logDebug("走到了尽头 --  " + progress);
                // At the end the most recently found gap is popped and written as the new range;
                // the fff4 write completion then enables notifications again while currentCommand
                // is 27.
                if (missedPackets != null && missedPackets.size() > 0) {
                    LogUtils.logDebug("有丢包咯咯  -- " + progress);
                    lastMissedRange = missedPackets.get(missedPackets.size() - 1);
                    lastPackageIndex = lastMissedRange[0] - 1;
                    resending = true;
                    writeIndexRange(lastMissedRange);
                    missedPackets.remove(missedPackets.size() - 1);
                    mMessage.what = -27;
                } else {
                    LogUtils.logDebug("没有丢包咯咯 -- " + progress);
                    // With no gaps left the download ends with what 28 and the interval in
                    // milliseconds as obj.
                    mMessage.what = 28;
                    mMessage.obj = intervalMs;
                }
                mMessage.arg1 = resending ? 99 : progress;
                mMessage.arg2 = hasIndexError ? -1 : 1;
                sendMessage(mMessage);
                if (!resending) {
                    lastPackageIndex = tempIndex;
                }
                // Readings left in the packet after the end index are dropped.
                break;
            }
        }
    }

    private void processPacketV1(byte[] value) {

    }

    private void processPacketV2(byte[] value) {

    }

    private void processLegacyPacket(byte[] value) {

    }

    /**
     * Cancels a pending scan start and runs stopLeScan on the pool; the stop runnable is created
     * once and reused.
     */
    public void stopScan() {
        LogUtils.logDebug("stopScan -- stopScan");
        mTimeHelper.remove(startScanRunnable);
        if (stopScanRunnable == null) {
            stopScanRunnable = new Runnable() {
                @Override
                public void run() {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(BleService.this);
                    }
                }
            };
        }
        mTimeHelper.execute(stopScanRunnable);
    }

    private Runnable stopScanRunnable;


    public boolean hasPermission(String permission) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Clients reach the service only through messages sent to this Messenger's binder.
        return selfMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up the defaults that resetData later restores: a 5-minute interval, an empty queue,
        // connection atomics at -1 and a pool whose core threads are kept alive.
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        handler = new BleHandler(this);
        selfMessenger = new Messenger(handler);
        intervalMs = 5 * 60 * 1000;
        logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:sss");
        dataQueue = new ConcurrentLinkedQueue<>();
        mTimeHelper = new DelayedThreadPool();
        mTimeHelper.allowCoreThreadTimeOut(false);
        connecting = new AtomicBoolean(false);
        connectionState = new AtomicInteger(-1);
        servicesStatus = new AtomicInteger(-1);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        String macAddress = device.getAddress();
        // targetAddress, upper-cased and formatted by command 21, is compared case-sensitively
        // with the scanned address; the record must be longer than 10 bytes.
        if (targetAddress.equals(macAddress) && scanRecord != null && scanRecord.length > 10) {
            LogUtils.logDebug("onLeScan  : 匹配成功 ");
            stopScan();
            boolean isTempCorrect = true;
            // Bytes 9 and 10 are read little-endian, so C3 C1 gives 0xC1C3, which is 49603.
            int deviceProtocolCode = scanRecord[9] & 0xff | scanRecord[10] << 8 & 0xff00;
            if (deviceProtocolCode == 15194) {
                // 0x3B5A
                Log.e(logTag, "onLeScan-0x3B5A: " + deviceProtocolCode);
                // For this code no reply is sent; the scan just stopped is started again through
                // the pool.
                mTimeHelper.execute(startScanRunnable);
                return;
            }
            if (deviceProtocolCode == 53199) {
                isTempCorrect = false;
            }
            deviceProtocol = deviceProtocolCode;
            int batteryVoltage;
            short rawTemp;
            float currentTemp;
            if (deviceProtocolCode == 49603 && scanRecord.length > 30) {
                byte version1 = scanRecord[17];
                byte version2 = scanRecord[18];
                byte version3 = scanRecord[19];
                byte version4 = scanRecord[20];
                byte task_index1 = scanRecord[21];
                byte task_index2 = scanRecord[22];
                byte task_index3 = scanRecord[23];
                byte task_index4 = scanRecord[24];
                statusByte = scanRecord[25];
                batteryVoltage = scanRecord[26] & 0xff;
                // Four bytes are assembled, but the short cast keeps only bytes 27 and 28, so 09
                // 0B gives 28.25 and FF FF gives −1, marked as an incorrect reading.
                rawTemp = (short) (scanRecord[27] & 0xff | scanRecord[28] << 8 & 0xff00 | scanRecord[29] << 16 & 0xff0000 | scanRecord[30] << 24 & 0xff000000);
                if (rawTemp == -1) {
                    isTempCorrect = false;
                }
                currentTemp = rawTemp / 100f;
            } else if (deviceProtocolCode == 49604 && scanRecord.length > 28) {
                // 温度 2byte
                byte version1 = scanRecord[17];
                byte version2 = scanRecord[18];
                byte version3 = scanRecord[19];
                byte version4 = scanRecord[20];
                byte task_index1 = scanRecord[21];
                byte task_index2 = scanRecord[22];
                byte task_index3 = scanRecord[23];
                byte task_index4 = scanRecord[24];
                statusByte = scanRecord[25];
                batteryVoltage = scanRecord[26] & 0xff;
                rawTemp = (short) (scanRecord[27] & 0xff | scanRecord[28] << 8 & 0xff00);
                if (rawTemp == -1) {
                    isTempCorrect = false;
                }
                currentTemp = rawTemp / 100f;
            } else if (deviceProtocolCode != 49605 || scanRecord.length <= 30) {
                currentTemp = 0;
                batteryVoltage = 0;
            } else {
                statusByte = scanRecord[25];
                batteryVoltage = scanRecord[26] & 0xff;
                rawTemp = (short) (scanRecord[27] & 0xff | scanRecord[28] << 8 & 0xff00 | scanRecord[29] << 16 & 0xff0000 | scanRecord[30] << 24 & 0xff000000);
                if (rawTemp == -1) {
                    isTempCorrect = false;
                }
                currentTemp = rawTemp / 100f;
            }

            pendingMessage = Message.obtain(handler);
            pendingMessage.what = 21;
            Bundle bundle = new Bundle();
            // For 49604 and 49605 the advertised byte is used as the level; other protocols
            // convert it with calcBatteryPercent.
            if (deviceProtocol != 49604 && deviceProtocol != 49605) {
                batteryVoltage = calcBatteryPercent(batteryVoltage);
            }

            bundle.putFloat("temp_now", currentTemp);
            bundle.putBoolean("isTempCorrect", isTempCorrect);
            bundle.putInt("battery_level", batteryVoltage);
            // Integer arithmetic: level 100 gives 547 and level 50 gives 273.
            bundle.putInt("battery_life", batteryVoltage * 547 / 100);
            bundle.putString("device_type", device.getName());
            pendingMessage.setData(bundle);
            // The result is sent only while the scan request is still current, and currentCommand
            // is then cleared.
            if (currentCommand == 21) {
                currentCommand = 0;
                sendMessage(pendingMessage);
            }
        }
    }


    @Override
    public boolean onUnbind(Intent intent) {
        LogUtils.logDebug("onUnbind    阿拉啦啦啦 了啦啦啦啦 啦啦啦啦: + ");
        // Unbinding disconnects and resets all link state, so a new bind starts from a scan or a
        // connect request.
        disconnectDevice();
        return super.onUnbind(intent);
    }

    /**
     * Holds the service only weakly, and messages handled after it has been collected are ignored.
     */
    private static class BleHandler extends Handler {
        private WeakReference<BleService> serviceWeakReference;

        public BleHandler(BleService service) {
            serviceWeakReference = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BleService mService = serviceWeakReference.get();
            if (mService != null) {
                // Every message, handled or not, replaces the reply target and currentCommand
                // before the switch.
                mService.clientMessenger = msg.replyTo;
                mService.currentCommand = msg.what;
                switch (msg.what) {
                    case 21:
                        // A new scan clears the protocol so the next advertisement sets it, and
                        // stops any running scan before starting.
                        mService.deviceProtocol = 0;

                        mService.stopScan();
                        LogUtils.logDebug("BLE_START_SCAN 停止掉原来的scan, 开启现在的startScan");
                        mService.targetAddress = StringUtils.formatMacAddress(msg.obj.toString().toUpperCase());
                        mService.mTimeHelper.execute(mService.startScanRunnable);
                        break;
                    // Falls through to -20 so command 22 stops scanning and then connects; -20
                    // connects without stopping a scan, and without obj the previous address is
                    // kept.
                    case 22:
                        LogUtils.logDebug("BLE_START_CONNECT: + ");
                        mService.stopScan();
                        // 继续执行连接
                    case -20:

                        if (msg.obj != null) {
                            mService.targetAddress = StringUtils.formatMacAddress(msg.obj.toString().toUpperCase());
                        }

                        mService.mTimeHelper.execute(mService.connectRunnable);
                        break;
                    case -21:
                        LogUtils.logDebug("BLE_STOP_SCAN: + ");
                        mService.stopScan();
                        break;
                    case 27: {
                        // A first_point of −200, also the default when the key is absent, means no
                        // first point, and real_start_time is then left unchanged.
                        mService.indexTimes = msg.getData().getLongArray("index_time");
                        float firstPoint = msg.getData().getFloat("first_point", -200);
                        DebugLog.log("first_point_float : -- " + firstPoint);
                        if (firstPoint == -200) {
                            mService.hasFirstPoint = false;
                        } else {
                            mService.hasFirstPoint = true;
                            mService.realStartTime = msg.getData().getLong("real_start_time");
                        }

                        if (!TextUtils.isEmpty(mService.firmwareVersion)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                                    && Integer.parseInt(StringUtils.removeMacSeparators(mService.firmwareVersion)) >= 300) {

                                // MTU negotiation needs API 21 and firmware 300 or above. If the
                                // link is gone or requestMtu returns false the count is read
                                // directly. With no firmware version read yet, nothing is started.
                                if (mService.gatt == null || !mService.gatt.requestMtu(247)) {
                                    mService.readIntervalCount();
                                }
                            } else {
                                mService.readIntervalCount();
                            }
                        }

                        break;
                    }
                    case -22:
                        mService.disconnectDevice();
                        break;
                    // Notifications are disabled first because disconnectDevice resets the
                    // connection state that disableNotify checks.
                    case -28:
                        mService.disableNotify();
                        mService.disconnectDevice();
                        break;
                    case 29:
                        // Result arrives as what 29 from the fffb read branch.
                        mService.readStatusCharacteristic();
                        Log.e(mService.logTag, "handleMessage: 准备去读取FFFBwhat:" + msg.what);
                        break;
                    case -23:
                    case 24:
                    case 25:
                        // Reads by type: -23 reads fff2, 24 the firmware version and 25 the
                        // hardware information.
                        mService.readCharacteristicByType(msg.what);
                        break;
                    case 23:
                    case 26:
                        // Both codes write the "value" bytes to fff2, but only currentCommand 23
                        // gets the write check and reply.
                        mService.writeInterval(msg.getData().getByteArray("value"));
                        break;
                }
            }
        }
    }
}
