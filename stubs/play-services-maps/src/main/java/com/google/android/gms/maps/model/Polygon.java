// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A filled area on the map. Changes are passed to its Owner, the map view that draws it. */
public final class Polygon {
    /** The map side of a polygon. It lives in another package, hence this public interface. */
    public interface Owner {
        void onPolygonChanged(Polygon polygon);

        void removePolygon(Polygon polygon);
    }

    private final Owner owner;
    private final List<LatLng> points;
    private final int fillColor;
    private boolean visible = true;

    public Polygon(PolygonOptions options, Owner owner) {
        this.owner = owner;
        this.points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        this.fillColor = options.getFillColor();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getFillColor() {
        return fillColor;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        owner.onPolygonChanged(this);
    }

    public void remove() {
        owner.removePolygon(this);
    }
}
