// Stand-in for Google Play services fused location (Play services not available here): only the members this app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/** Receives the fixes asked for with FusedLocationProviderClient.requestLocationUpdates. */
public interface LocationListener {
    void onLocationChanged(Location location);
}
