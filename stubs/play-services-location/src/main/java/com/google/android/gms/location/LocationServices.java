// Stand-in for Google Play services fused location (Play services not available here): only the members this app calls, handed on to Android's LocationManager.
package com.google.android.gms.location;

import android.app.Activity;

/** Where the fused location client comes from. */
public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
