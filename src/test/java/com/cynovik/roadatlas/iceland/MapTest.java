/*
 * Robolectric tests of the map screen, driven through MapScreen against the local backend that
 * setUp installs. They cover which places appear at which zoom, clustering and the zoom at which a
 * cluster tap frames its items, the camera text and its saving and restoring, the toolbar's map
 * types, taps on markers, info windows and polygons, and location tracking and permission. Each
 * test starts its own screen, and the TestHost rule clears the app's static state after each test.
 * Tests that look up single places by title turn clustering off in Settings before the screen
 * starts.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.cynovik.roadatlas.iceland.model.Category;
import com.cynovik.roadatlas.iceland.model.Place;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
	/**
	 * Camera targets and tap points at places in the backend's data; the tests move the camera to
	 * them or tap them.
	 */
	private static final LatLng GEYSIR = new LatLng(64.3104, -20.3024);
	private static final LatLng GULLFOSS = new LatLng(64.3262, -20.1210);
	private static final LatLng HVERAGERDI = new LatLng(63.9986, -21.1870);

	@Rule
	public TestHost host = new TestHost();

	/**
	 * Set in setUp and used to reach the default preferences and the location service.
	 */
	private Application mApp;

	@Before
	public void setUp() {
		// Writes server_url to the default preferences, binds DownloadService and grants both
		// location permissions, all before any screen starts.
		mApp = TestHost.install(TestHost.backend().url());
	}

	/**
	 * With clustering off, each place is its own marker, so titles() can find a place by its
	 * title.
	 */
	private MapScreen startSingleMarkers() {
		Settings.setClusterEnabled(mApp, false);
		return MapScreen.start();
	}

	@Test
	public void placesShowInsideTheirCategoryZoomRange() {
		// At the starting camera Geysir is shown but the pool is not, because the pool's category
		// is outside its zoom range there.
		MapScreen screen = startSingleMarkers();
		assertTrue(screen.titles().contains("Geysir"));
		assertFalse(screen.titles().contains("Selfoss Swimming Pool"));
		// Kerid and Skalholt lie west of Greenwich on one meridian, yet are two markers.
		assertTrue(screen.titles().containsAll(java.util.Arrays.asList("Kerid Crater", "Skalholt Cathedral")));

		// At zoom 10 near Selfoss the pool's category comes into range; the last argument is the
		// condition that must hold at that camera.
		screen.move(63.934, -20.9985, 10, "the pool", () -> screen.titles().contains("Selfoss Swimming Pool"));
	}

	@Test
	public void nearbyPlacesClusterBelowZoomSixteenAndATapFramesThem() {
		// Clustering is left on here, unlike in startSingleMarkers.
		MapScreen screen = MapScreen.start();
		// At zoom 8 near Geysir, markers(true) holds cluster markers and Geysir no longer has a
		// marker of its own.
		screen.move(GEYSIR.latitude, GEYSIR.longitude, 8, "a cluster", () -> !screen.markers(true).isEmpty()
				&& !screen.titles().contains("Geysir"));

		Marker cluster = screen.markers(true).get(0);
		// The renderer maps the tapped cluster marker back to its Cluster, which must merge at
		// least four places.
		Cluster<PlaceMarker> items = ((DefaultClusterRenderer<PlaceMarker>) screen.clusterManager().getRenderer()).getCluster(cluster);
		assertTrue(items.getSize() >= 4);

		// The tap must move the camera so that every place in the cluster lies inside the visible
		// bounds checked below.
		screen.tap(cluster.getPosition());

		LatLngBounds visible = screen.map().getProjection().getVisibleRegion().latLngBounds;
		for (PlaceMarker item : items.getItems()) {
			assertTrue(item.getTitle(), visible.contains(item.getPosition()));
		}
		// At zoom 16.5, above sixteen, no cluster markers remain and Strokkur has its own marker.
		screen.move(GEYSIR.latitude, GEYSIR.longitude, 16.5f, "single markers",
				() -> screen.markers(true).isEmpty() && screen.titles().contains("Strokkur"));
	}

	@Test
	public void webcamsStayApartFromClustersAboveZoomTwelve() {
		// Both places sit at the same point (see place), so only the category, 1000 or 1, can keep
		// them apart.
		Place webcam = place(1, 1000);
		Place nature = place(2, 1);
		// The algorithm wraps the distance-based clustering class passed in.
		MainActivity.POIAlgorithm algorithm = new MainActivity.POIAlgorithm(
				com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm.class);
		PlaceMarker poi = new PlaceMarker(webcam);
		PlaceMarker other = new PlaceMarker(nature);
		algorithm.addItem(poi);
		algorithm.addItem(other);

		// At zoom 11.99 the two places form one cluster; at exactly 12 they form two.
		assertEquals(1, algorithm.getClusters(11.99f).size());
		assertEquals(2, algorithm.getClusters(12f).size());

		// Once poi has the same category, updateItem must succeed and the two merge again at zoom
		// 12, so a category change counts only after updateItem.
		webcam.category = nature.category;
		assertTrue(algorithm.updateItem(poi));
		assertEquals(1, algorithm.getClusters(12f).size());
		assertTrue(algorithm.removeItem(poi));
		assertEquals(1, algorithm.getItems().size());
	}

	/**
	 * Every place built here is at 64, -21 with a fresh Category, so two of them differ only by id
	 * and category id.
	 */
	private static Place place(int id, int categoryId) {
		Place place = new Place();
		place.id = id;
		place.latitude = 64f;
		place.longitude = -21f;
		place.category = new Category();
		place.category.id = categoryId;
		return place;
	}

	@Test
	public void infoTextFollowsTheCameraWhichIsSavedOnPauseAndRestored() {
		MapScreen screen = MapScreen.start();
		// The condition is always true: only the camera matters here, not the markers.
		screen.move(64.1, -21.9, 7.5f, "camera", () -> true);
		TextView info = screen.activity.findViewById(R.id.map_info);
		// map_info_text is filled with zoom, latitude and longitude in that order, e.g. 7.5, 64.1,
		// -21.9.
		assertEquals(screen.activity.getString(R.string.map_info_text, 7.5f, 64.1, -21.9), info.getText().toString());

		// Pausing writes the camera to the default preferences; a second screen then starts from
		// it.
		screen.controller.pause();
		assertEquals(7.5f, PreferenceManager.getDefaultSharedPreferences(mApp).getFloat("pref_map_camera_zoom", 0), 0);
		CameraPosition restored = MapScreen.start().map().getCameraPosition();

		assertEquals(7.5f, restored.zoom, 0.001f);
		assertEquals(64.1, restored.target.latitude, 1e-4);
		assertEquals(-21.9, restored.target.longitude, 1e-4);
	}

	@Test
	public void toolbarSwitchesMapAndHybrid() throws Exception {
		MapScreen screen = MapScreen.start();
		// The toolbar is reached by position: the second child of map_container. The settings
		// button is the first child of its first child, and the selector is its second child, so a
		// change in layout order breaks these lookups.
		ViewGroup toolbar = (ViewGroup) ((ViewGroup) screen.activity.findViewById(R.id.map_container)).getChildAt(1);
		View settings = ((ViewGroup) toolbar.getChildAt(0)).getChildAt(0);
		ViewGroup selector = (ViewGroup) toolbar.getChildAt(1);

		// Settings shows the selector; its first entry sets the normal map and hides the selector,
		// and its second sets hybrid and stays selected.
		settings.performClick();
		assertEquals(View.VISIBLE, selector.getVisibility());
		selector.getChildAt(0).performClick();
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapType(screen.map()));
		assertEquals(View.GONE, selector.getVisibility());
		settings.performClick();
		selector.getChildAt(1).performClick();
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, mapType(screen.map()));
		assertTrue(selector.getChildAt(1).isSelected());
	}

	/**
	 * Reads the map type from GoogleMap's declared field mapType; if that field is renamed,
	 * getDeclaredField throws NoSuchFieldException.
	 */
	private static int mapType(GoogleMap map) throws Exception {
		Field field = GoogleMap.class.getDeclaredField("mapType");
		field.setAccessible(true);
		return field.getInt(map);
	}

	@Test
	public void markerTapOpensItsInfoWindowWhoseTapOpensThePlace() {
		MapScreen screen = startSingleMarkers();
		screen.move(GULLFOSS.latitude, GULLFOSS.longitude, 14, "Gullfoss", () -> screen.titles().contains("Gullfoss Waterfall"));

		// Tapping Gullfoss stores its marker in the activity's mSelectedMarker and shows its info
		// window.
		screen.tap(GULLFOSS);
		Marker selected = screen.field("mSelectedMarker");
		assertTrue(selected.isInfoWindowShown());
		ViewGroup mapView = screen.activity.findViewById(R.id.mapview);
		// The info window is the mapview's last child, and its first child is a TextView holding
		// the title.
		View window = mapView.getChildAt(mapView.getChildCount() - 1);
		assertTrue(((TextView) ((ViewGroup) window).getChildAt(0)).getText().toString().contains("Gullfoss Waterfall"));
		// Taps the centre of the window in pixels, worked out from its layout bounds.
		screen.tap((window.getLeft() + window.getRight()) / 2, (window.getTop() + window.getBottom()) / 2);

		Intent started = shadowOf(screen.activity).getNextStartedActivity();
		assertEquals(PlaceActivity.class.getName(), started.getComponent().getClassName());
		// In the backend's data, 105 is the id of Gullfoss Waterfall.
		assertEquals(105, started.getIntExtra("place_id", -1));
	}

	@Test
	public void markerOfTwoVisiblePlacesAsksWhichOne() {
		MapScreen screen = startSingleMarkers();
		screen.move(HVERAGERDI.latitude, HVERAGERDI.longitude, 14, "Hveragerdi", () -> screen.titles().contains("Geothermal Exhibition"));

		// At Hveragerdi one marker stands for two visible places, so the tap opens
		// dialog_choose_point instead of an info window.
		screen.tap(HVERAGERDI);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog calls only the two-argument onPrepareDialog; Android calls this one.
		screen.activity.onPrepareDialog(R.id.dialog_choose_point, dialog, null);
		ListView points = dialog.findViewById(R.id.point_list);
		assertEquals(2, points.getAdapter().getCount());
		// Choosing row 0 starts the page of place 109.
		points.performItemClick(points.getAdapter().getView(0, null, points), 0, 0);

		assertEquals(109, shadowOf(screen.activity).getNextStartedActivity().getIntExtra("place_id", -1));
	}

	@Test
	public void tapInsideAVisiblePolygonAddsItsLabel() {
		MapScreen screen = MapScreen.start();
		screen.move(64.262, -21.085, 10, "camera", () -> true);

		// A tap inside a polygon adds a label marker titled "polygon" near the tap, checked to
		// 0.01 degrees, and makes it the selected marker.
		screen.tap(new LatLng(64.262, -21.085));

		Marker label = screen.field("mSelectedMarker");
		assertEquals("polygon", label.getTitle());
		assertEquals(64.262, label.getPosition().latitude, 0.01);
		// A tap outside any polygon clears the selected marker to null.
		screen.tap(new LatLng(64.5, -19.5));
		assertEquals(null, screen.field("mSelectedMarker"));
	}

	@Test
	public void locateMeTracksTheLocationUntilTheMapIsTouched() {
		// The fix is given before the screen starts so that it is already known when locate-me is
		// pressed.
		TestHost.giveLocation(64.1, -21.9);
		MapScreen screen = MapScreen.start();
		// With GPS enabled, locate-me follows the location instead of offering the location
		// settings.
		shadowOf((android.location.LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.widget.ImageView button = screen.activity.findViewById(R.id.btn_locate_myself);

		// The click moves the camera to the fix at zoom 12.6 or more and shows the tracking
		// drawable.
		button.performClick();
		TestHost.idleFor(10);
		CameraPosition camera = screen.map().getCameraPosition();
		assertEquals(64.1, camera.target.latitude, 1e-6);
		assertTrue(camera.zoom >= 12.6f);
		assertEquals(R.drawable.btn_tracking, shadowOf(button.getDrawable()).getCreatedFromResId());

		// Touching the map at pixel 10, 10 stops following for a while: a new fix 2.1 s later
		// leaves the camera at 64.1, yet 9 s on it has moved to 65.5.
		screen.tap(10, 10);
		TestHost.idleFor(2100);
		TestHost.giveLocation(65.5, -18.0);
		TestHost.idleFor(10);
		assertEquals(64.1, screen.map().getCameraPosition().target.latitude, 1e-6);
		TestHost.idleFor(9000);
		assertEquals(65.5, screen.map().getCameraPosition().target.latitude, 1e-6);

		// A second click ends tracking and restores the locate-me drawable.
		button.performClick();
		assertEquals(R.drawable.btn_locate_me, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aDestroyedMapNoLongerAsksForLocationUpdates() {
		MapScreen screen = MapScreen.start();
		android.location.LocationManager manager =
				(android.location.LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE);
		// A started screen has a GPS request; destroying it must remove every request.
		assertFalse(shadowOf(manager).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());

		screen.controller.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).isEmpty());
	}

	@Test
	public void placesWaitForAMapThatIsReadyLate() {
		// A first screen is started and destroyed, then the next map becomes ready 2.5 s late; its
		// places must still show. TestHost resets the delay after each test.
		MapScreen.start().controller.pause().stop().destroy();
		com.google.android.gms.maps.MapView.setReadyDelayForTest(2500);
		MapScreen screen = startSingleMarkers();
		assertTrue(screen.titles().contains("Geysir"));
	}

	@Test
	public void locateMeWithGpsOffOffersTheLocationSettings() {
		MapScreen screen = MapScreen.start();
		// With GPS disabled, locate-me shows a dialog whose positive button opens the system's
		// location settings.
		shadowOf((android.location.LocationManager) mApp.getSystemService(android.content.Context.LOCATION_SERVICE))
				.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);

		screen.activity.findViewById(R.id.btn_locate_myself).performClick();
		android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleFor(10);

		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(screen.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void withoutThePermissionTheMapRunsAndFollowsOnceItIsGranted() {
		// With both permissions denied, two clicks must not move the camera to the fix.
		String[] location = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION};
		shadowOf(mApp).denyPermissions(location);
		TestHost.giveLocation(64.1, -21.9);
		MapScreen screen = MapScreen.start();
		View button = screen.activity.findViewById(R.id.btn_locate_myself);
		button.performClick();
		button.performClick();
		TestHost.idleFor(10);
		assertNotEquals(64.1, screen.map().getCameraPosition().target.latitude, 1e-6);

		shadowOf(mApp).grantPermissions(location);
		// Request code 1 and results of 0, which is PERMISSION_GRANTED, stand for the user's
		// answer; the pause and resume that follow let the screen act on it before the next click
		// follows the fix.
		screen.activity.onRequestPermissionsResult(1, location, new int[] {0, 0});
		screen.controller.pause().resume();
		button.performClick();
		TestHost.idleFor(10);

		assertEquals(64.1, screen.map().getCameraPosition().target.latitude, 1e-6);
	}
}
