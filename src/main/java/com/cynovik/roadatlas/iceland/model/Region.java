/*
 * Describes one region: its name, icon, store product id and price, map center and starting zoom.
 * It is built from a parsed KML region and points back to its atlas.
 */
package com.cynovik.roadatlas.iceland.model;

import com.cynovik.roadatlas.iceland.KMLParser;

public class Region {
	public int id;
	public LocaleText names;
	public String logo;
	/**
	 * Stays -1 until something sets it. Database.regionDownloaded writes whatever value this field
	 * holds.
	 */
	public long downloadDate = -1;
	public String productId;
	public String receiptData = null;
	public float price;
	public String currency;
	public Atlas atlas;	
	public float defaultZoom;
	public float latitude;
	public float longitude;

	public Region() {
	}

	public Region(Atlas atlas, KMLParser.KMLRegion kmlRegion) {
		this.atlas = atlas;
		// Throws NumberFormatException for a non-integer KML id. downloadDate and receiptData are
		// not set from KML.
		this.id = Integer.parseInt(kmlRegion.id);
		this.names = kmlRegion.names;
		this.logo = kmlRegion.logo;
		this.price = kmlRegion.price;
		this.currency = kmlRegion.currency;
		this.productId = kmlRegion.productId;
		this.defaultZoom = kmlRegion.defaultZoom;
		this.latitude = kmlRegion.latitude;
		this.longitude = kmlRegion.longitude;
	}

	@Override
	public boolean equals(Object o) {
		// Equality uses the id alone, which matches hashCode.
		return o instanceof Region && ((Region)o).id == this.id;
	}
	
	@Override
	public int hashCode() {
		return id;
	}
}
