package com.king.location;

import android.location.LocationListener;

/**
 * Stand-in for the location library's OnLocationListener, written from this app's calls: a
 * LocationListener whose callers only override onLocationChanged.
 */
public abstract class OnLocationListener implements LocationListener {
}
