/*
 * Groups places that share a map position into one marker and keeps them ordered by category
 * zIndex, highest first. One current place is shown at a time: addPlace and updateWithZoom pick it
 * through showPlace. The rendering callbacks read it, falling back to the first place when none is
 * current. The marker also acts as a one-item cluster of itself, so the clustering library can
 * treat it as an item or a cluster. A click raises a choice dialog only when two or more places
 * are visible at the zoom.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.cynovik.roadatlas.iceland.model.LocaleText;
import com.cynovik.roadatlas.iceland.model.Place;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

final class PlaceMarker implements PlaceOverlay, ClusterItem, Cluster<PlaceMarker> {
	private LatLng mPosition;
	// marker can have multiple place on the same position
	// currently places only differ in zIndex, hence I use an array to sort them
	private ArrayList<Place> places = new ArrayList<Place>();

	// the place that is currently show in the map, changing as time goes by
	private Place mPlace;

	// this marker acts as a cluster holding only itself
	private Collection<PlaceMarker> mItem;

	public PlaceMarker(Place place) {
		this.mPosition = new LatLng(place.latitude, place.longitude);
		places.add(place);
		mPlace = place;

		// Built once so getItems always returns the same single-element collection holding this
		// marker.
		mItem = Collections.singleton(this);
	}

	public String getTitle() {
		LocaleText titles = mPlace.titles;
		return titles == null ? null : titles.getLocaleText();
	}

	public String getSnippet() {
		LocaleText subtitle = mPlace.subtitles;
		return subtitle == null ? null : subtitle.getLocaleText();
	}

	public Place getCurrentPlace() {
		return mPlace;
	}

	// belows are to implement ClusterItem
	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	// to implement Cluster
	@Override
	public Collection<PlaceMarker> getItems() {
		return mItem;
	}

	public void addPlace(Place place) {
		// A place whose position differs from the first place's is logged and dropped.
		if (place.position != places.get(0).position) {
			Log.e("PlaceMarker",
					"adding a place to a place marker which have different position");
			return;
		}

		// A duplicate is only logged; it is still inserted below.
		if (places.contains(place)) {
			Log.e("PlaceMarker",
					"add duplicate place " + place + " "
							+ places.get(places.indexOf(place)));
		}

		// Stops at the first index whose zIndex is not greater than the new one, keeping
		// descending order with ties placed before existing equals. Example: zIndexes [5, 3] plus
		// a 3 stops at 1, giving [5, 3new, 3]; plus a 7 stops at 0.
		int i = 0;
		while (i < places.size() && place.category.zIndex < places.get(i).category.zIndex) {
			i++;
		}

		places.add(i, place);
		// A new head has the highest zIndex, so it becomes the shown place; no marker is passed,
		// so only mPlace changes.
		if (i == 0) {
			showPlace(place, null);
		}
	}

	@Override
	public void remove() {
		// Clears only the current place; the list stays, so rendering falls back to its first
		// entry.
		mPlace = null;
	}

	@Override
	public void onBeforeClusterItemRendered(Context context,
			MarkerOptions markerOptions) {
		// The constructor adds one place and nothing removes any, so places.get(0) always exists.
		Place p = mPlace == null ? places.get(0) : mPlace;
		markerOptions
				.title(p.titles.getLocaleText())
				.snippet(p.type.names.getLocaleText())
				.icon(DataManager.getCategoryIconResource(p.category.defaultIcon));
		markerOptions.anchor(p.category.anchorX, p.category.anchorY);
	}

	public void onClusterItemUpdated(Context context, Marker marker) {
		Place p = mPlace == null ? places.get(0) : mPlace;
		marker.setTitle(p.titles.getLocaleText());
		marker.setSnippet(p.type.names.getLocaleText());
		marker.setIcon(DataManager.getCategoryIconResource(p.category.defaultIcon));
		marker.setAnchor(p.category.anchorX, p.category.anchorY);
	}

	public void updateWithZoom(float zoom) {
		Place place = null;
		// Because the list is in descending zIndex order, this picks the highest visible place. If
		// none is visible, null is shown, which makes isVisible return false.
		for (Place p : places) {
			if (p.isVisible(zoom)) {
				place = p;
				break;
			}
		}

		showPlace(place, null);
	}

	public boolean isVisible(float zoom) {
		return mPlace != null && mPlace.isVisible(zoom);
	}

	// update marker info and icon
	public void showPlace(Place place, Marker marker) {
		// An unchanged place is skipped. A null place clears mPlace and leaves the marker
		// untouched.
		if (mPlace == place)
			return;
		mPlace = place;
		if (place == null)
			return;
		
		if (marker != null) {
			marker.setTitle(place.titles.getLocaleText());
			marker.setSnippet(place.type.names.getLocaleText());
			marker.setIcon(DataManager.getCategoryIconResource(mPlace.category.defaultIcon));
			marker.setAnchor(place.category.anchorX, place.category.anchorY);
		}
	}

	public void getAllVisiblePlaces(List<Place> vs,
			float zoom) {
		vs.clear();
		for (Place place : places) {
			if (place.isVisible(zoom)) {
				vs.add(place);
			}
		}
	}

	@Override
	public boolean onMarkerClick(Activity activity, float zoom) {
		// A single place needs no choice, so false leaves the click to the caller.
		if (places.size() == 1) {
			return false;
		}

		// Scans until the second visible place; with zero or one visible, false is returned.
		boolean isFirstVisiblePlace = true;
		int i = 0;
		while (i < places.size()) {
			if (places.get(i).isVisible(zoom)) {
				if (isFirstVisiblePlace) {
					isFirstVisiblePlace = false;
				} else {
					activity.showDialog(R.id.dialog_choose_point);
					return true;
				}
			}
			i++;
		}

		return false;
	}

	// info contents, not info window
	@Override
	public View getInfoContents(Context context) {
		TextView result = new TextView(context);
		String text = String
				.format("<font size=\"20\" color=\"#000000\">%s</font><br /><font size=\"16\" color=\"#C0C0C0\">%s</font>",
						mPlace.titles.getLocaleText(),
						mPlace.type.names.getLocaleText());
		result.setText(Html.fromHtml(text));
		result.setCompoundDrawablesWithIntrinsicBounds(DataManager.getCategoryIcon(result.getResources(), mPlace.type.logo), null, null, null);
		result.setCompoundDrawablePadding(10);
		return result;
	}

	// info click
	@Override
	public void onInfoWindowClick(Context context) {
		Intent intent = new Intent(context, PlaceActivity.class);
		intent.putExtra("place_id", mPlace.id);
		context.startActivity(intent);
	}

	// info window
	@Override
	public View getInfoWindow(Context context) {
		return null;
	}

	@Override
	public int getSize() {
		// we don't do a clustering here, hence, will be 1
		return 1;
	}
}
