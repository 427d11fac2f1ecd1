// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps;

/** Called on the main thread once MapView.getMapAsync has a map to give. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
