/*
 * Converts an epoch millisecond timestamp into a Date that, formatted in the default zone, reads
 * as that instant's UTC wall time cut to the minute.
 */
package com.galnenor.iot.lilly.permission;

import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    /**
     * The UTC wall time of timeStamp (ms), cut to the minute as DataParser.formatUtcTime does, as
     * a Date that a SimpleDateFormat in the default zone shows as that UTC time. For example, in
     * UTC+8, 2024-01-01 08:30:45 local gives a Date shown as "2024-01-01 00:30:00".
     */
    public static Date formatUtcTime(long timeStamp) {
        long utcWallTime = timeStamp - TimeZone.getDefault().getOffset(timeStamp);
        long minute = 60 * 1000;
        // floorDiv, not plain division, cuts times before 1970 downward as well, e.g. -30000 ms
        // gives -60000 rather than 0.
        return new Date(Math.floorDiv(utcWallTime, minute) * minute);
    }
}
