package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity as a user sees it: launched, its map, the markers on it, and taps on the map.
 */
public class MapScreen {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private MapScreen(Intent intent) {
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		// Places can reach the map during the first download, before the buttons are wired.
		TestHost.waitUntil("places on the map", () -> clusterManager() != null
				&& markers(false).size() + markers(true).size() > 0
				&& activity.findViewById(R.id.btn_upgrade).hasOnClickListeners());
	}

	/** Starts MainActivity directly. */
	public static MapScreen start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	public static MapScreen start(Intent intent) {
		return new MapScreen(intent);
	}

	/** Starts the app as the launcher does: SplashActivity, which opens MainActivity. */
	public static MapScreen launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
		TestHost.waitUntil("the splash to open MainActivity", () -> splash.isFinishing());
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		return new MapScreen(next);
	}

	@SuppressWarnings("unchecked")
	<T> T field(String name) {
		try {
			Field field = MainActivity.class.getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public GoogleMap map() {
		return field("mMap");
	}

	ClusterManager<PlaceMarker> clusterManager() {
		return field("mClusterManager");
	}

	/** The cluster markers, or the single place markers. */
	public List<Marker> markers(boolean clusters) {
		ClusterManager<PlaceMarker> manager = clusterManager();
		return new ArrayList<>((clusters ? manager.getClusterMarkerCollection() : manager.getMarkerCollection())
				.getMarkers());
	}

	public List<String> titles() {
		List<String> titles = new ArrayList<>();
		for (Marker marker : markers(false)) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/** Moves the camera and waits until the markers show what the condition wants. */
	public void move(double latitude, double longitude, float zoom, String what, java.util.function.BooleanSupplier shown) {
		map().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), zoom));
		TestHost.waitUntil(what, shown);
	}

	/** Taps the map view just above the point, where a bottom-anchored icon is. */
	public void tap(LatLng position) {
		Point p = map().getProjection().toScreenLocation(position);
		tap(p.x, p.y - 3);
	}

	/** Taps the map view at a point of its own. */
	public void tap(int x, int y) {
		View mapView = activity.findViewById(R.id.mapview);
		long now = SystemClock.uptimeMillis();
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestHost.idleFor(10);
	}
}
