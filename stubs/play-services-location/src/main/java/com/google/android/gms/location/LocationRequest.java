// Stand-in for Google Play services fused location (Play services not available here): only the members this app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

/**
 * How often to deliver fixes. LocationManager takes a single interval, so only setInterval has an
 * effect here; the fastest interval and the priority are accepted and not used.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long interval = 60 * 60 * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
