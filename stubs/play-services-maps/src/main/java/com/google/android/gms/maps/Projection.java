// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Web-Mercator screen projection for one camera and view size, taken when GoogleMap.getProjection
 * was called. It never changes afterwards, so background threads may use it. The world is
 * 256 * 2^zoom * density px wide and the camera target sits at the view's centre.
 */
public final class Projection {
    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centerX = worldX(camera.target);
        this.centerY = worldY(camera.target);
        this.worldSize = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
    }

    /** Pixels from the view's top left, using the copy of the world nearest the view's centre. */
    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - centerX;
        dx -= Math.floor(dx + 0.5);
        double dy = worldY(location) - centerY;
        return new Point((int) Math.round(width / 2.0 + dx * worldSize),
                (int) Math.round(height / 2.0 + dy * worldSize));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromWorld(centerX + (point.x - width / 2.0) / worldSize,
                centerY + (point.y - height / 2.0) / worldSize);
    }

    /** The view's rectangle; when the view is wider than the world it spans all longitudes. */
    public VisibleRegion getVisibleRegion() {
        double halfWidth = width / 2.0 / worldSize;
        double halfHeight = height / 2.0 / worldSize;
        LatLng northwest = fromWorld(centerX - halfWidth, centerY - halfHeight);
        LatLng southeast = fromWorld(centerX + halfWidth, centerY + halfHeight);
        double west = northwest.longitude;
        double east = southeast.longitude;
        if (halfWidth >= 0.5) {
            west = -180.0;
            east = Math.nextDown(180.0);
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(southeast.latitude, west),
                new LatLng(northwest.latitude, east)));
    }

    /** The world's width in px at this zoom. */
    static double worldSize(float zoom, float density) {
        return 256.0 * Math.pow(2.0, zoom) * density;
    }

    /** 0 at longitude -180, 1 at +180. */
    static double worldX(LatLng point) {
        return (point.longitude + 180.0) / 360.0;
    }

    /** 0 at the top of the Mercator world (about 85.05 N), 1 at the bottom. */
    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(point.latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        double latitude = 2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0;
        return new LatLng(Math.toDegrees(latitude), x * 360.0 - 180.0);
    }
}
