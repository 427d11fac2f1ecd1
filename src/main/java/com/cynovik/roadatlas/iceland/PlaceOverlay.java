/*
 * Common contract for map items that stand for places, whether point markers or polygons. It
 * covers removal, zoom visibility, clicks, info windows and marker rendering, and extends the
 * clustering item type so a cluster manager can hold them.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.cynovik.roadatlas.iceland.model.Place;

import java.util.List;

interface PlaceOverlay extends ClusterItem {
	public void remove();

	public boolean isVisible(float zoom);

	public void getAllVisiblePlaces(List<Place> vs,
			float zoom);

	public boolean onMarkerClick(Activity activity, float zoom);

	public View getInfoContents(Context context);

	public void onInfoWindowClick(Context context);

	public View getInfoWindow(Context context);

	public void onBeforeClusterItemRendered(Context context,
			MarkerOptions markerOptions);
}
