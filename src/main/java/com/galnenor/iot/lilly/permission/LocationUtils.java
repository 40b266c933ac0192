package com.galnenor.iot.lilly.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class LocationUtils {

    /**
     * On API 29+ this also needs background location permission granted. From 23 on it needs the
     * network or GPS provider enabled. Below 23 it is always true.
     */
    public static final boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 29 && ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            boolean network_enabled = locationManager.isProviderEnabled(
                    LocationManager.NETWORK_PROVIDER);
            boolean gps_enabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!network_enabled && !gps_enabled) {
                return false;
            }
        }
        return true;

    }
}
