// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move made by CameraUpdateFactory. It is worked out against the map when applied, since
 * fitting bounds depends on the view's size at that moment.
 */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    /** Either target (zoom NaN keeps the current zoom) or bounds with padding. */
    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    /** The camera after this move, from current, for a view of width x height px. Not clamped. */
    CameraPosition apply(CameraPosition current, int width, int height, float density) {
        if (bounds == null) {
            return CameraPosition.fromLatLngZoom(target, Float.isNaN(zoom) ? current.zoom : zoom);
        }
        double west = Projection.worldX(bounds.southwest);
        double east = Projection.worldX(bounds.northeast);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.worldY(bounds.northeast);
        double south = Projection.worldY(bounds.southwest);
        double zoomZeroSize = Projection.worldSize(0f, density);
        // A single point gives an infinite scale, which the map clamps to its largest zoom.
        double scale = Math.min(Math.max(1, width - 2 * padding) / ((east - west) * zoomZeroSize),
                Math.max(1, height - 2 * padding) / ((south - north) * zoomZeroSize));
        float fitZoom = (float) (Math.log(scale) / Math.log(2.0));
        return CameraPosition.fromLatLngZoom(
                Projection.fromWorld((west + east) / 2.0, (north + south) / 2.0), fitZoom);
    }
}
