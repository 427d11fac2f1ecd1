// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An image for a marker, kept as given (resource id, file path or bitmap). BitmapDescriptorFactory
 * has no Context, so the map view resolves it with its own Resources when it draws the marker.
 */
public final class BitmapDescriptor {
    private final int resourceId;
    private final String path;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, String path, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.path = path;
        this.bitmap = bitmap;
    }

    /** The image as a drawable, or null when the resource or file cannot be read. */
    public Drawable loadDrawable(Resources res) {
        if (bitmap != null) {
            return new BitmapDrawable(res, bitmap);
        }
        if (path != null) {
            // A plain stream, not BitmapFactory.decodeFile: under Robolectric on Java 17 that one
            // needs --add-opens java.base/java.io.
            try (InputStream in = new FileInputStream(path)) {
                Bitmap decoded = BitmapFactory.decodeStream(in);
                return decoded == null ? null : new BitmapDrawable(res, decoded);
            } catch (IOException e) {
                return null;
            }
        }
        try {
            return res.getDrawable(resourceId, null);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }
}
