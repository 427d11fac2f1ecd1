package com.cynovik.roadatlas.iceland.model;

import com.google.android.gms.maps.model.LatLng;
import com.cynovik.roadatlas.iceland.KMLParser;

import java.util.ArrayList;
import java.util.List;

public class Place implements Comparable<Place> {
	public int id;
	public LocaleText titles;
	public LocaleText subtitles;
	public int defaultZoom;

	/**
	 *  The location of the place on the map.
	 */
	public float latitude;
	public float longitude;
	public long position;

	/**
	 * An array of LatLng objects representing the polygon's vertices for polygon places.
	 */
	public List<LatLng> positions;

	public String uuid;

	/**
	 * Whether the place was marked as a favorite.
	 */
	public boolean isFavorite;

	public Region region;
	public Category category;
	public Type type;
	public String keyword;

	public Place () {}

	public Place (Atlas atlas, KMLParser.KMLPlace kmlPlace) {
		id = kmlPlace.id;
		titles = kmlPlace.title;
		subtitles = kmlPlace.body;
		// Polygon places keep latitude, longitude and position at 0; point places leave positions
		// null.
		if (kmlPlace.isPolygon) {
			positions = getPolygon(kmlPlace.polygon);
		} else {
			latitude = kmlPlace.latitude;
			longitude = kmlPlace.longitude;
			position = Place.getPosition(latitude, longitude);
		}
		uuid = kmlPlace.uuid;
		isFavorite = false;
		// categoryId must name a category already in the atlas, since the zoom clamp below reads
		// it.
		region = atlas.getRegion(kmlPlace.regionId);
		category = atlas.getCategory(kmlPlace.categoryId);
		type = atlas.getType(kmlPlace.typeId);
		// Clamps into the category's zoom range, e.g. min 6, max 12, requested 15 gives 12.
		defaultZoom = Math.min(category.maxZoom, Math.max(category.minZoom, kmlPlace.defaultZoom));
		keyword = kmlPlace.keyword;
	}
	
	/**
	 * Favorites show even when their category is hidden, but only inside its zoom range, ends
	 * included.
	 */
	public boolean isVisible(float zoomLevel) {
		return (isFavorite || category.visible)
			&& category.maxZoom >= zoomLevel
			&& category.minZoom <= zoomLevel;
	}

	@Override
	public String toString() {
		return String.format(
				"place (id: %s, region: %s, category: %s, type: %s, title: %s, keyword: %s, position: (%s, %s))", 
				id, region.id, category.id, type.id, titles.getLocaleText(), keyword, latitude, longitude);
	}
	
	@Override
	public boolean equals(Object o) {
		return o instanceof Place && ((Place)o).id == this.id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}

	// default sort places by z-index
	@Override
	public int compareTo(Place another) {
		// Higher zIndex sorts first.
		return another.category.zIndex - this.category.zIndex;
	}

	/**
	 * Coordinates are space-separated "longitude,latitude" pairs, so index 1 is the latitude.
	 */
	public static List<LatLng> getPolygon(String polygon) {
		String[] latLngList = polygon.split(" ");
		List<LatLng> result = new ArrayList<LatLng>(latLngList.length);
		for (String latLng : latLngList) {
			String[] split = latLng.split(",");
			LatLng latlng = new LatLng(Double.parseDouble(split[1]), Double.parseDouble(split[0]));
			result.add(latlng);
		}
		return result;
	}

	public static long getPosition(double latitude, double longitude) {
		// Both values are in millionths of a degree, truncated toward zero. Latitude goes into the
		// bits from 31 up, and longitude keeps its low 31 bits, so a negative one leaves it intact.
		return (((long) (latitude * 1E6)) << 31) | (((long) (longitude * 1E6)) & 0x7FFFFFFFL);
	}
}
