package com.king.location;

import android.os.Bundle;
import android.location.LocationListener;

/**
 * Stand-in for the location library's OnLocationListener, written from this app's calls: a
 * LocationListener whose callers only override onLocationChanged.
 */
public abstract class OnLocationListener implements LocationListener {

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
