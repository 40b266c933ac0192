package com.king.location;

/**
 * Stand-in for the location library's LocationOption, written from this app's calls: the settings
 * LocationClient uses for its next startLocation. The setters return this option for chaining.
 */
public class LocationOption {

    /** Provider name such as "gps". */
    private String provider;
    private long minTime;
    private float minDistance;
    /** Stop after the first fix. */
    private boolean onceLocation;
    /** Hand on the provider's last known fix first. */
    private boolean lastKnownLocation;

    public LocationOption setProvider(String provider) {
        this.provider = provider;
        return this;
    }

    /** The provider is always named, so the android.location.Criteria accuracy is not used. */
    public LocationOption setAccuracy(int accuracy) {
        return this;
    }

    public LocationOption setPowerRequirement(int powerRequirement) {
        return this;
    }

    public LocationOption setMinTime(long minTime) {
        this.minTime = minTime;
        return this;
    }

    public LocationOption setMinDistance(float minDistance) {
        this.minDistance = minDistance;
        return this;
    }

    public LocationOption setOnceLocation(boolean onceLocation) {
        this.onceLocation = onceLocation;
        return this;
    }

    public LocationOption setLastKnownLocation(boolean lastKnownLocation) {
        this.lastKnownLocation = lastKnownLocation;
        return this;
    }

    String getProvider() {
        return provider;
    }

    long getMinTime() {
        return minTime;
    }

    float getMinDistance() {
        return minDistance;
    }

    boolean isOnceLocation() {
        return onceLocation;
    }

    boolean isLastKnownLocation() {
        return lastKnownLocation;
    }
}
