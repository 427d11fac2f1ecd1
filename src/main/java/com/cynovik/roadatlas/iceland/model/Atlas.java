/*
 * Holds one atlas's regions, categories and types in memory and finds each by id. The id stays -1
 * until Database inserts the atlas row and writes back its row id.
 */
package com.cynovik.roadatlas.iceland.model;

import java.util.ArrayList;

public class Atlas {
	public long id = -1;
	public String title = "Road Atlas";
	public String subtitle = "Copyright 2013 Northwind Guides";
	public ArrayList<Region> regions = new ArrayList<>();
	public ArrayList<Category> categories = new ArrayList<>();
	public ArrayList<Type> types = new ArrayList<>();

	/**
	 * Scans the list in order and returns the first entry whose id matches, or null if none does.
	 * getCategory and getType use the same scan.
	 */
	public Region getRegion(int id) {
		for (Region r : regions) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	public Category getCategory(int id) {
		for (Category r : categories) {
			if (r.id == id) {
				return r;
			}
		}
		return null;
	}

	public Type getType(int id) {
		for (Type t : types) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}
}
