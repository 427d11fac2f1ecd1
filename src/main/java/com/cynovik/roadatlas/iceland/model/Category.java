/*
 * Describes one place category: its zoom range, icons and anchor, draw order, visibility and
 * service flag. It is built from a parsed KML category and points back to its atlas.
 */
package com.cynovik.roadatlas.iceland.model;

import com.cynovik.roadatlas.iceland.KMLParser;

public class Category {
	public int id;
	public LocaleText names;
	public int minZoom;
	public int maxZoom;
	public String defaultIcon;
	public String activeIcon;
	public float anchorX;
	public float anchorY;
	public boolean visible = true;
	public int zIndex;
	public boolean isService;

	public Atlas atlas;
	
	public Category () {
	}

	public Category (Atlas atlas, KMLParser.KMLCategory kmlCategory) {
		this.atlas = atlas;
		// Throws NumberFormatException if the KML id is not an integer. visible is not copied from
		// KML and keeps its default of true.
		this.id = Integer.parseInt(kmlCategory.id);
		this.names = kmlCategory.names;
		this.minZoom = kmlCategory.minZoom;
		this.maxZoom = kmlCategory.maxZoom;
		this.defaultIcon = kmlCategory.defaultIcon;
		this.activeIcon = kmlCategory.activeIcon;
		this.anchorX = kmlCategory.anchorX;
		this.anchorY = kmlCategory.anchorY;
		this.zIndex = kmlCategory.zIndex;
		this.isService = kmlCategory.isService;
	}

	@Override
	public boolean equals(Object o) {
		// Two categories with the same id are equal whatever their other fields hold, which
		// matches hashCode returning the id.
		return o instanceof Category && ((Category)o).id == this.id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
