// Stand-in for Google Play services Maps (renderer and device not available here): only the members this app and android-maps-utils 2.4.0 call.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Draws its one GoogleMap plainly: a background colour by map type, the polygons filled, and each
 * marker as a child ImageView placed at its projected point by its anchor, in the order the
 * markers were added. The open info window is the topmost child, just above its marker. Taps are
 * judged here (see onTap); the child views never take touches.
 */
public class MapView extends FrameLayout {
    private static final int DEFAULT_DOT_DP = 12;
    private static final int DEFAULT_DOT_COLOR = 0xFFE53935;
    private static final int INFO_WINDOW_PADDING_DP = 8;
    private static long sReadyDelay;

    private final GoogleMap map = new GoogleMap(this);
    private final Map<Marker, ImageView> markerViews = new LinkedHashMap<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int touchSlop;
    private Marker infoWindowMarker;
    private View infoWindowView;
    private float downX;
    private float downY;
    private boolean tapping;

    private final Marker.Owner markerOwner = new Marker.Owner() {
        @Override
        public void onMarkerChanged(Marker marker) {
            ImageView view = markerViews.get(marker);
            if (view == null) {
                return; // already removed
            }
            updateMarkerView(marker, view);
            if (marker == infoWindowMarker && !marker.isVisible()) {
                MapView.this.hideInfoWindow();
            }
            positionMarker(marker, view, map.getProjection());
            if (marker == infoWindowMarker) {
                positionInfoWindow();
            }
        }

        @Override
        public void removeMarker(Marker marker) {
            ImageView view = markerViews.remove(marker);
            if (view == null) {
                return;
            }
            if (marker == infoWindowMarker) {
                MapView.this.hideInfoWindow();
            }
            removeView(view);
        }

        @Override
        public void showInfoWindow(Marker marker) {
            MapView.this.showInfoWindow(marker);
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return marker == infoWindowMarker;
        }
    };

    private final Polygon.Owner polygonOwner = new Polygon.Owner() {
        @Override
        public void onPolygonChanged(Polygon polygon) {
            invalidate();
        }

        @Override
        public void removePolygon(Polygon polygon) {
            polygons.remove(polygon);
            invalidate();
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setWillNotDraw(false);
    }

    // The lifecycle calls have nothing to do: this map loads no tiles and runs no threads.

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** For tests only: the map becomes ready this many ms after getMapAsync, as on a slow device. */
    public static void setReadyDelayForTest(long millis) {
        sReadyDelay = millis;
    }

    /** Posts onMapReady to the main looper; never calls it before returning. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onMapReady(map), sReadyDelay);
    }

    /** The view's width, or the display's while the view has not been laid out. */
    int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in marker options");
        }
        Marker marker = new Marker(options, markerOwner);
        ImageView view = new ImageView(getContext());
        markerViews.put(marker, view);
        // New markers go above the older ones but stay below the open info window.
        int index = infoWindowView == null ? getChildCount() : indexOfChild(infoWindowView);
        addView(view, index,
                new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        updateMarkerView(marker, view);
        positionMarker(marker, view, map.getProjection());
        return marker;
    }

    Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygonOwner);
        polygons.add(polygon);
        invalidate();
        return polygon;
    }

    void clearOverlays() {
        hideInfoWindow();
        for (ImageView view : markerViews.values()) {
            removeView(view);
        }
        markerViews.clear();
        polygons.clear();
        invalidate();
    }

    void onCameraMoved() {
        positionOverlays();
        invalidate();
    }

    /** Loads the icon if it changed (the view's tag holds the one shown); shows or hides. */
    private void updateMarkerView(Marker marker, ImageView view) {
        BitmapDescriptor icon = marker.getIcon();
        if (view.getDrawable() == null || view.getTag() != icon) {
            Drawable drawable = icon == null ? null : icon.loadDrawable(getResources());
            view.setImageDrawable(drawable != null ? drawable : defaultDot());
            view.setTag(icon);
            view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
        view.setVisibility(marker.isVisible() ? VISIBLE : GONE);
    }

    /**
     * A marker without an icon shows this plain round dot, unlike Google Maps, which draws its
     * default pin.
     */
    private Drawable defaultDot() {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(DEFAULT_DOT_COLOR);
        int size = Math.round(DEFAULT_DOT_DP * density());
        dot.setIntrinsicWidth(size);
        dot.setIntrinsicHeight(size);
        return dot;
    }

    private void positionOverlays() {
        Projection projection = map.getProjection();
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            positionMarker(entry.getKey(), entry.getValue(), projection);
        }
        positionInfoWindow();
    }

    private void positionMarker(Marker marker, ImageView view, Projection projection) {
        Point point = projection.toScreenLocation(marker.getPosition());
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        int left = point.x - Math.round(marker.getAnchorU() * width);
        int top = point.y - Math.round(marker.getAnchorV() * height);
        view.layout(left, top, left + width, top + height);
    }

    /** Centred above the marker's view. */
    private void positionInfoWindow() {
        if (infoWindowView == null) {
            return;
        }
        ImageView markerView = markerViews.get(infoWindowMarker);
        int width = infoWindowView.getMeasuredWidth();
        int height = infoWindowView.getMeasuredHeight();
        int left = (markerView.getLeft() + markerView.getRight()) / 2 - width / 2;
        int bottom = markerView.getTop();
        infoWindowView.layout(left, bottom - height, left + width, bottom);
    }

    private void showInfoWindow(Marker marker) {
        if (!markerViews.containsKey(marker) || !marker.isVisible()) {
            return;
        }
        hideInfoWindow();
        View window = makeInfoWindow(marker);
        infoWindowMarker = marker;
        infoWindowView = window;
        // The window is added as a live child view, so later changes to it show at once. Google
        // Maps instead draws a still image of the view, made when the window opens.
        addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        window.measure(MeasureSpec.makeMeasureSpec(mapWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(mapHeight(), MeasureSpec.AT_MOST));
        positionInfoWindow();
    }

    private void hideInfoWindow() {
        if (infoWindowView != null) {
            removeView(infoWindowView);
        }
        infoWindowView = null;
        infoWindowMarker = null;
    }

    private View makeInfoWindow(Marker marker) {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(marker);
        if (window != null) {
            return window;
        }
        View contents = adapter == null ? null : adapter.getInfoContents(marker);
        if (contents == null) {
            contents = defaultContents(marker);
        }
        FrameLayout frame = new FrameLayout(getContext());
        frame.setBackgroundColor(Color.WHITE);
        int padding = Math.round(INFO_WINDOW_PADDING_DP * density());
        frame.setPadding(padding, padding, padding, padding);
        frame.addView(contents);
        return frame;
    }

    private View defaultContents(Marker marker) {
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(getContext());
        title.setText(marker.getTitle());
        title.setTextColor(Color.BLACK);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        column.addView(title);
        if (marker.getSnippet() != null) {
            TextView snippet = new TextView(getContext());
            snippet.setText(marker.getSnippet());
            snippet.setTextColor(Color.GRAY);
            column.addView(snippet);
        }
        return column;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        positionOverlays();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Only this plain colour stands for the map, whatever the map type: no tiles, roads or
        // labels are drawn, unlike Google Maps.
        canvas.drawColor(backgroundColor(map.mapType));
        Projection projection = map.getProjection();
        for (Polygon polygon : polygons) {
            List<LatLng> points = polygon.getPoints();
            if (!polygon.isVisible() || points.size() < 3) {
                continue;
            }
            path.rewind();
            for (int i = 0; i < points.size(); i++) {
                Point point = projection.toScreenLocation(points.get(i));
                if (i == 0) {
                    path.moveTo(point.x, point.y);
                } else {
                    path.lineTo(point.x, point.y);
                }
            }
            path.close();
            fillPaint.setColor(polygon.getFillColor());
            // Polygons are only filled: no outline is drawn, unlike Google Maps, whose polygons
            // get a stroke by default.
            canvas.drawPath(path, fillPaint);
        }
    }

    private static int backgroundColor(int mapType) {
        switch (mapType) {
            case GoogleMap.MAP_TYPE_SATELLITE:
                return 0xFF2E3B2C;
            case GoogleMap.MAP_TYPE_HYBRID:
                return 0xFF3E4C3A;
            default:
                return 0xFFEFEBE3;
        }
    }

    /** Every touch comes to onTouchEvent: the marker and info window views only show things. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    /** A tap is a down and an up no farther apart than the touch slop, with no second finger. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only taps are recognised here. Drags, pinches and double taps never move the camera,
        // unlike Google Maps, where they pan and zoom. The camera changes only through
        // GoogleMap.moveCamera and animateCamera.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                break;
            case MotionEvent.ACTION_MOVE:
                tapping = tapping && isNearDown(event);
                break;
            case MotionEvent.ACTION_UP:
                if (tapping && isNearDown(event)) {
                    onTap(event.getX(), event.getY());
                }
                tapping = false;
                break;
            default:
                tapping = false;
                break;
        }
        return true;
    }

    private boolean isNearDown(MotionEvent event) {
        return Math.hypot(event.getX() - downX, event.getY() - downY) <= touchSlop;
    }

    /**
     * The open info window first (its click listener), then the topmost visible marker (its click
     * listener; when that is absent or returns false, its info window opens), else the map: the
     * info window closes and the map click listener gets the tapped point.
     */
    private void onTap(float x, float y) {
        if (infoWindowView != null && hits(infoWindowView, x, y)) {
            if (map.onInfoWindowClickListener != null) {
                map.onInfoWindowClickListener.onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        Marker tapped = null;
        for (Map.Entry<Marker, ImageView> entry : markerViews.entrySet()) {
            if (hits(entry.getValue(), x, y)) {
                tapped = entry.getKey(); // later markers are drawn above earlier ones
            }
        }
        if (tapped != null) {
            GoogleMap.OnMarkerClickListener listener = map.onMarkerClickListener;
            if (listener == null || !listener.onMarkerClick(tapped)) {
                // Only the info window opens here. Google Maps, in this same default case, also
                // moves the camera to the marker.
                showInfoWindow(tapped);
            }
            return;
        }
        hideInfoWindow();
        if (map.onMapClickListener != null) {
            Point point = new Point(Math.round(x), Math.round(y));
            map.onMapClickListener.onMapClick(map.getProjection().fromScreenLocation(point));
        }
    }

    private static boolean hits(View view, float x, float y) {
        return view.getVisibility() == VISIBLE
                && x >= view.getLeft() && x < view.getRight()
                && y >= view.getTop() && y < view.getBottom();
    }
}
