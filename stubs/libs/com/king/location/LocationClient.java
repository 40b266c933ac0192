package com.king.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Stand-in for the location library's LocationClient, written from this app's calls, over
 * Android's LocationManager. startLocation requests updates at the option's minimum time and
 * distance, then hands on the provider's last known fix when the option asks for it; with
 * onceLocation the updates stop after the first fix. Failures to start go to the exception
 * listener.
 */
public class LocationClient {

    /** The app lacks the location permission (a SecurityException). */
    public static final int ERROR_NO_PERMISSION = 1;
    /** No provider by that name (an IllegalArgumentException). */
    public static final int ERROR_NO_PROVIDER = 2;

    private final LocationManager locationManager;
    private LocationOption locationOption = new LocationOption();
    private OnLocationListener onLocationListener;
    private OnExceptionListener onExceptionListener;

    /** Registered with the LocationManager while updates run. */
    private final LocationListener updatesListener = this::deliver;

    public LocationClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    public LocationOption getLocationOption() {
        return locationOption;
    }

    public void setLocationOption(LocationOption locationOption) {
        this.locationOption = locationOption;
    }

    public void setOnLocationListener(OnLocationListener onLocationListener) {
        this.onLocationListener = onLocationListener;
    }

    public void setOnExceptionListener(OnExceptionListener onExceptionListener) {
        this.onExceptionListener = onExceptionListener;
    }

    /**
     * Starts locating with the current option. Updates are delivered on the main thread.
     */
    public void startLocation() {
        try {
            String provider = locationOption.getProvider();
            Location last = locationOption.isLastKnownLocation() ? locationManager.getLastKnownLocation(provider) : null;
            locationManager.requestLocationUpdates(provider, locationOption.getMinTime(),
                    locationOption.getMinDistance(), updatesListener, Looper.getMainLooper());
            if (last != null) {
                deliver(last);
            }
        } catch (SecurityException e) {
            notifyException(ERROR_NO_PERMISSION, e);
        } catch (IllegalArgumentException e) {
            notifyException(ERROR_NO_PROVIDER, e);
        }
    }

    /** Stops the updates; harmless when none run. */
    public void stopLocation() {
        locationManager.removeUpdates(updatesListener);
    }

    private void deliver(Location location) {
        if (locationOption.isOnceLocation()) {
            stopLocation();
        }
        if (onLocationListener != null) {
            onLocationListener.onLocationChanged(location);
        }
    }

    private void notifyException(int code, Exception e) {
        if (onExceptionListener != null) {
            onExceptionListener.onException(code, e);
        }
    }
}
