/*
 * Describes one place type with names, zoom range, icon and an int flag for showing names on the
 * map. It is built from a parsed KML type.
 */
package com.cynovik.roadatlas.iceland.model;

import com.cynovik.roadatlas.iceland.KMLParser;

public class Type {
	public int id;
	public LocaleText names;
	public int minZoom;
	public int maxZoom;
	public String logo;
	public int displayNameOnMap;
	public Atlas atlas;

	public Type() {
	}

	public Type(Atlas atlas, KMLParser.KMLType kmlType) {
		this.atlas = atlas;
		// Throws NumberFormatException for a non-integer KML id. Equality and hashCode both use
		// this id alone.
		this.id = Integer.parseInt(kmlType.id);
		this.names = kmlType.names;
		this.minZoom = kmlType.minZoom;
		this.maxZoom = kmlType.maxZoom;
		this.logo = kmlType.logo;
		this.displayNameOnMap = kmlType.displayNameOnMap;
	}
	@Override
	public boolean equals(Object o) {
		return o instanceof Type && ((Type)o).id == this.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
