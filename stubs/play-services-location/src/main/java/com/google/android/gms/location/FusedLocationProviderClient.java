// Stand-in for Google Play services fused location (Play services not available here): only the members this app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixes from the GPS and network providers of Android's LocationManager. Without the location
 * permission the returned tasks fail with the SecurityException, as Play services' would.
 */
public class FusedLocationProviderClient {
    private static final String[] LAST_LOCATION_PROVIDERS =
            {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final LocationManager locationManager;
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newer of the GPS and network providers' last known fixes; null when neither has one. */
    @SuppressLint("MissingPermission")
    public Task<Location> getLastLocation() {
        Location freshest = null;
        try {
            for (String provider : LAST_LOCATION_PROVIDERS) {
                Location location = lastKnownLocation(provider);
                if (location != null
                        && (freshest == null || location.getTime() > freshest.getTime())) {
                    freshest = location;
                }
            }
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(freshest);
    }

    /**
     * Listens on the GPS provider, and on the network provider when it is enabled, every
     * request.getInterval() ms. A null looper means the main looper. Asking again with the same
     * listener replaces its earlier request.
     */
    @SuppressLint("MissingPermission")
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener,
            Looper looper) {
        removeLocationUpdates(listener);
        android.location.LocationListener forwarder = listener::onLocationChanged;
        Looper target = looper != null ? looper : Looper.getMainLooper();
        try {
            requestUpdates(LocationManager.GPS_PROVIDER, request, forwarder, target);
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                requestUpdates(LocationManager.NETWORK_PROVIDER, request, forwarder, target);
            }
        } catch (SecurityException e) {
            locationManager.removeUpdates(forwarder);
            return Tasks.forException(e);
        }
        forwarders.put(listener, forwarder);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) {
            locationManager.removeUpdates(forwarder);
        }
        return Tasks.forResult(null);
    }

    /** Null also when this device has no such provider. */
    @SuppressLint("MissingPermission")
    private Location lastKnownLocation(String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Skips a provider this device does not have. */
    @SuppressLint("MissingPermission")
    private void requestUpdates(String provider, LocationRequest request,
            android.location.LocationListener forwarder, Looper looper) {
        try {
            locationManager.requestLocationUpdates(
                    provider, request.getInterval(), 0f, forwarder, looper);
        } catch (IllegalArgumentException e) {
            // no such provider
        }
    }
}
