/*
 * Draws one place as a filled polygon on a map and lets map clicks select it. The constructor adds
 * the polygon hidden, so callers show it through setVisible. onMapClick tests a tap against the
 * outline at the camera's zoom and, on a hit, stores the tap as mPosition.
 * onBeforeClusterItemRendered then places a label marker there, and a click on that marker opens
 * the place's detail screen.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.ui.IconGenerator;
import com.cynovik.roadatlas.iceland.model.Place;

import java.util.List;

final class PlacePolygon implements PlaceOverlay {
	/**
	 * Null until onMapClick records a tap inside the polygon; cleared again by remove.
	 */
	private LatLng mPosition;

	// the Polygon data
	// a polygon will have only one place
	private Place mPlace;

	private Polygon mPolygon;

	public PlacePolygon(GoogleMap googleMap, Place place) {
		mPlace = place;
		mPolygon = googleMap.addPolygon(new PolygonOptions()
				.addAll(mPlace.positions)
				.fillColor(Color.parseColor("#7fffc581")).strokeColor(Color.TRANSPARENT));
		mPolygon.setVisible(false);
	}

	public String getTitle() {
		return mPlace.titles.getLocaleText();
	}

	public String getSnippet() {
		return mPlace.subtitles.getLocaleText();
	}

	@Override
	public LatLng getPosition() {
		return mPosition;
	}

	@Override
	public void remove() {
		mPolygon.remove();
		mPosition = null;
	}

	public void setVisible(boolean isVisible) {
		mPolygon.setVisible(isVisible);
	}

	@Override
	public boolean isVisible(float zoom) {
		return mPlace.isVisible(zoom);
	}

	@Override
	public void getAllVisiblePlaces(List<Place> vs,
			float zoom) {
		vs.clear();
		if (mPlace.isVisible(zoom)) {
			vs.add(mPlace);
		}
	}

	@Override
	public boolean onMarkerClick(Activity activity, float zoom) {
		Intent intent = new Intent(activity, PlaceActivity.class);
		intent.putExtra("place_id", mPlace.id);
		activity.startActivity(intent);
		// Returning true marks the click as handled once the detail screen is started.
		return true;
	}

	// use this function in on map click to determine if a polygon is clicked
	// this click must take into account the current zoom of the map,
	// hence, we get the zoom from the google map
	public boolean onMapClick(GoogleMap googleMap, LatLng position) {
		// Visibility is checked at the map's current zoom, so a polygon hidden at this zoom never
		// captures a click.
		float zoom = googleMap.getCameraPosition().zoom;
		if (mPlace.isVisible(zoom)) {
			// The tap is tested against the outline with geodesic set to false.
			if (PolyUtil.containsLocation(position, mPlace.positions, false)) {
				mPosition = position;
				return true;
			}
		}
		return false;
	}

	@Override
	public void onBeforeClusterItemRendered(Context context,
			MarkerOptions markerOptions) {
		// Renders a TextView holding the title, type name and type logo into a bitmap; the anchor
		// is taken from the generator to match that bitmap.
		IconGenerator iconFactory = new IconGenerator(context);
		TextView result = new TextView(context);
		String text = String
				.format("<font size=\"20\" color=\"#000000\">%s</font><br /><font size=\"16\" color=\"#C0C0C0\">%s</font>",
						mPlace.titles.getLocaleText(),
						mPlace.type.names.getLocaleText());
		result.setText(Html.fromHtml(text));
		result.setCompoundDrawablesWithIntrinsicBounds(DataManager.getCategoryIcon(result.getResources(), mPlace.type.logo), null, null, null);
		result.setCompoundDrawablePadding(10);
		result.setPadding(10, 10, 10, 10);
		iconFactory.setContentView(result);
		Bitmap overlayIcon = iconFactory.makeIcon();

		// mPosition must already be set by onMapClick. The title and snippet are fixed strings,
		// not the place's text.
		markerOptions
			.position(mPosition)
			.title("polygon")
			.snippet("polygon")
			.anchor(iconFactory.getAnchorU(), iconFactory.getAnchorV())
			.icon(BitmapDescriptorFactory.fromBitmap(overlayIcon));
	}

	@Override
	public View getInfoContents(Context context) {
		return null;
	}

	@Override
	public View getInfoWindow(Context context) {
		return null;
	}

	@Override
	public void onInfoWindowClick(Context context) {
	}

}
