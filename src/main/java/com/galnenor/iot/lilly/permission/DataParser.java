/*
 * Normalises MAC address strings, decodes BLE advertisement payloads into ScanRecord objects, and
 * formats timestamps. parseSensorData checks the payload length and rebuilds the MAC from bytes 11
 * to 16. It returns null unless that MAC equals the paired address. Otherwise it decodes the
 * little-endian fields, maps the battery byte according to the device type, and builds the record.
 */
package com.galnenor.iot.lilly.permission;

import android.text.TextUtils;
import android.util.Log;

import com.galnenor.iot.lilly.permission.model.ScanRecord;

import org.threeten.bp.Instant;
import org.threeten.bp.ZoneId;
import org.threeten.bp.ZonedDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DataParser {
    public static String stripSeparators(String mac){
        if (TextUtils.isEmpty(mac)){
            return mac;
        }
        // The class [\s+] matches one whitespace character or a literal plus sign; each such
        // character is removed, and so is every colon.
        return mac.replaceAll("[\\s+]|[:]","");
    }

    public static String formatMacAddress(String mac){
        StringBuilder stringBuilder=new StringBuilder();
        String stripped = stripSeparators(mac);
        if (TextUtils.isEmpty(stripped)){
            return null;
        }
        // Needs at least 12 characters after stripping: fewer throws
        // StringIndexOutOfBoundsException, and any beyond 12 are dropped. For example,
        // a1b2c3d4e5f6 becomes a1:b2:c3:d4:e5:f6, with case kept.
        for (int i = 0; i < 12; i++) {
            stringBuilder.append(stripped.charAt(i));
            if (i%2==1&&i!=11){
                stringBuilder.append(":");
            }
        }
        return stringBuilder.toString();
    }

    public static String removeColons(String mac){
        return mac.replace(":","");
    }

    public static ScanRecord parseSensorData(
            String pairedDeviceAddress,
            byte[] data,
            int value_rssi) {

        // Index 30 is the highest byte read, so 31 bytes is the minimum.
        if (data == null || data.length < 31) {
            return null;
        }
        // For a byte argument %02X prints the unsigned value in upper case. pairedDeviceAddress
        // must be in the same upper-case, colon-separated form, because TextUtils.equals is
        // case-sensitive.
        String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                data[11], data[12], data[13],
                data[14], data[15], data[16]);
        Log.e("MMCLOG_"+"tempsSize : ",mac);
        if(!TextUtils.equals(pairedDeviceAddress, mac)){
            return null;
        }
        // Multi-byte fields are little-endian. For temperature, bytes 0x34 0x09 give 0x0934 =
        // 2356, which is 23.56. Temperature is signed (0xD0 0xF8 gives -1840, which is -18.40);
        // humidity is unsigned.
        int deviceType = ((0xFF & data[9]) | ((0xFF & data[10]) << 8));
        float temperature = (float) ((short) ((0xFF & data[17]) | ((0xFF & data[18]) << 8)) / 100.0);
        float humidity = (float) (((0xFF & data[19]) | ((0xFF & data[20]) << 8)) / 100.0);
        // Four little-endian bytes go into a signed int, so raw values of 2^31 and above come out
        // negative.
        int seconds = (0xFF & data[21])
                | (0xFF & data[22]) << 8
                | (0xFF & data[23]) << 16
                | (0xFF & data[24]) << 24;

        float battery = (float) ((short) ((0xFF & data[27]) | ((0xFF & data[28]) << 8)) / 100.0);
        int motionCount = 0xFF & data[29];
        int sound = 0xFF & data[30];
        // The raw battery byte, 0 to 255. Byte 25 is never read.
        int battery_result = (0xFF & data[26]);

        // Types 0xC184 and 0xC185 keep the raw byte; 0xC183 and every unknown type go through
        // convertBattery.
        if (deviceType == 0xC183) {
            //convert raw battery value
            battery_result = DataParser.convertBattery(battery_result);
        } else if (deviceType == 0xC184) {

        } else if (deviceType == 0xC185) {

        } else {
            battery_result = DataParser.convertBattery(battery_result);
        }
        DebugLog.log("battery_result"+battery_result);

        ScanRecord scanRecord = new ScanRecord(pairedDeviceAddress, temperature, humidity,
                seconds, battery,
                motionCount, sound, battery_result, value_rssi);
        DebugLog.log(scanRecord.toString());

        return scanRecord;
    }

    /**
     * Needs at least 8 bytes, read as two little-endian ints. For example, from 100 and interval
     * 10 give {91, 100, 10}, where the first value is from + 1 - interval.
     */
    public static int[] decodeTimestamp(byte[] state) {
        int[] result = new int[3];
        int from = (0xFF & state[0])
                | (0xFF & state[1]) << 8
                | (0xFF & state[2]) << 16
                | (0xFF & state[3]) << 24;

        int interval = (0xFF & state[4])
                | (0xFF & state[5]) << 8
                | (0xFF & state[6]) << 16
                | (0xFF & state[7]) << 24;

        result[0] = from + 1 - interval;

        result[1] = from;
        result[2] = interval;
        return result;
    }

    /**
     * Seconds are scaled to milliseconds. Like formatMillis, this uses the device's default time
     * zone.
     */
    public static String formatUnixSeconds(long seconds){
        Date date = new Date(seconds * 1000);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    public static String formatMillis(long millis){
        Date date = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Formats in UTC, then replaces the seconds by cutting at the last colon. For example, 90000
     * ms gives 1970-01-01 00:01:30, which becomes 1970-01-01 00:01:00.
     */
    public static String formatUtcTime(long timeStamp) {
        String result = ZonedDateTime.ofInstant(Instant.ofEpochMilli(timeStamp), ZoneId.of("UTC")).
                format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.of("UTC")));
        return result.substring(0,result.lastIndexOf(":"))+":00";
    }

    /**
     * Integer division drops the seconds and milliseconds, so 125500 gives 120000. A null argument
     * throws NullPointerException on unboxing.
     */
    public static Date roundToMinute(Long millis) {
        int second = 1000;
        int minute = 1000 * 60;
        long resultMillis = (millis / second / 60) * minute;
        return new Date(resultMillis);
    }

    /**
     * A linear map whose result is truncated toward zero and capped at 100, with no lower bound.
     * For example, 150 gives 37, 200 is capped to 100, and 130 gives -25.
     */
    public static int convertBattery(int battery_result) {
        int result = (int) ( (double) (battery_result) * 3.1 - 428);
        return result > 100 ? 100 : result;
    }

}
