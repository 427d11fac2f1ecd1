/*
 * Stores an atlas and its regions, categories, types and places in SQLite and reads them back. The
 * insert and delete methods take the caller's SQLiteDatabase, so several calls can share one
 * transaction. The first insert of a region, category or type creates the atlas row through
 * ensureAtlas and writes its id back into the Atlas object. The query methods return open Cursors
 * that the caller closes. Foreign keys are turned on at each writable open, so deleting an atlas
 * row cascades down through the child tables to the places.
 */
package com.cynovik.roadatlas.iceland.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

public class Database {
	/**
	 * Creates or upgrades the schema when the database is first opened, and supplies the readable
	 * and writable handles that every method uses.
	 */
	private final DatabaseHelper mDatabaseOpenHelper;

	private static final String TABLE_ATLAS = "atlas";
	private static final String TABLE_REGION = "region";
	private static final String TABLE_CATEGORY = "place_category";
	private static final String TABLE_TYPE = "place_type";
	private static final String TABLE_PLACE = "place";
		
	public Database(Context context) {
		mDatabaseOpenHelper = new DatabaseHelper(context);
	}
	
	public void deleteAllAtlases(SQLiteDatabase db) {
		db.delete(TABLE_ATLAS, null, null); // all other previous data would cascade delete
	}

	/**
	 * atlas.id of -1 means the row is not stored yet. After the insert, later children reuse the
	 * stored id, so repeated calls insert nothing more. This runs on the helper's writable
	 * database, not on the db passed to the caller.
	 */
	private void ensureAtlas(Atlas atlas) {
		if (atlas.id != -1) {
			return;
		}
		ContentValues initialValues = new ContentValues();
		initialValues.put("title", atlas.title);
		initialValues.put("subtitle", atlas.subtitle);
		atlas.id = mDatabaseOpenHelper.getWritableDatabase().insert(TABLE_ATLAS, null, initialValues);
		// SQLiteDatabase.insert returns -1 on failure. Throwing here stops a child row from being
		// written with atlas id -1.
		if (atlas.id == -1) {
			throw new SQLiteException("cannot create the atlas");
		}
	}
	
	/**
	 * Saves the names as the JSON array from LocaleText.toJSON. Returns false when the insert
	 * fails, for example because region_id, the primary key, already exists.
	 */
	public boolean insertRegion(SQLiteDatabase db, Region r) {
		ensureAtlas(r.atlas);
		ContentValues initialValues = new ContentValues();
		initialValues.put("region_id", r.id);
		initialValues.put("icon_path", r.logo);
		initialValues.put("name", r.names.toJSON(new StringBuilder(100)));
		initialValues.put("product_id", r.productId);
		initialValues.put("default_zoom_level", r.defaultZoom);
		initialValues.put("latitude", r.latitude);
		initialValues.put("longitude", r.longitude);
		initialValues.put("price", r.price);
		initialValues.put("currency", r.currency);
		initialValues.put("region_atlas", r.atlas.id);
		return db.insert(TABLE_REGION, null, initialValues) != -1;
	}

	/**
	 * Updates only download_date, matching on region_id. Returns true only when exactly one row
	 * changed, so an unknown region gives false.
	 */
	public boolean regionDownloaded(Region region) {
		ContentValues values = new ContentValues();
		values.put("download_date", region.downloadDate);
		int ret = getWritableDatabase().update(TABLE_REGION, values, "region_id = ?", new String[] {String.valueOf(region.id)});
		return ret == 1;
	}
	
	/**
	 * Returns how many place rows were removed. This is 0 when the region has none.
	 */
	public int deletePlacesInRegion(SQLiteDatabase db, int regionId) {
		return db.delete(TABLE_PLACE, "place_region = ?", new String[]{ String.valueOf(regionId) });
	}
	

	/**
	 * Booleans are stored as 1 or 0 because the schema declares them as INTEGER. As with regions,
	 * a duplicate category_id makes this return false.
	 */
	public boolean insertCategory(SQLiteDatabase db, Category c) {
		ensureAtlas(c.atlas);
		ContentValues initialValues = new ContentValues();
		initialValues.put("category_id", c.id);
		initialValues.put("name", c.names.toJSON(new StringBuilder(100)));
		initialValues.put("min_zoom_level", c.minZoom);
		initialValues.put("max_zoom_level", c.maxZoom);
		initialValues.put("icon_path_default", c.defaultIcon);
		initialValues.put("icon_path_active", c.activeIcon);
		initialValues.put("icon_anchor_x", c.anchorX);
		initialValues.put("icon_anchor_y", c.anchorY);
		initialValues.put("visible", c.visible ? 1 : 0);
		initialValues.put("atlas_category", c.atlas.id);
		initialValues.put("z_index", c.zIndex);
		initialValues.put("is_service", c.isService ? 1 : 0);
		return db.insert(TABLE_CATEGORY, null, initialValues) != -1;
	}

	/**
	 * Saves only each category's visible flag, all inside one transaction. If any update throws,
	 * endTransaction runs without the success mark and every change is rolled back. The one
	 * ContentValues is reused because each pass overwrites the same key. An id missing from the
	 * table updates zero rows and raises no error.
	 */
	public void updateCategories(ArrayList<Category> categories) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			for (Category c : categories) {
				values.put("visible", c.visible ? 1 : 0);
				db.update(TABLE_CATEGORY, values, "category_id = ?", new String[]{String.valueOf(c.id)});
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * displayNameOnMap is stored as the int it already holds, with no conversion.
	 */
	public boolean insertType(SQLiteDatabase db, Type t) {
		ensureAtlas(t.atlas);
		ContentValues initialValues = new ContentValues();
		initialValues.put("type_id", t.id);
		initialValues.put("name", t.names.toJSON(new StringBuilder(100)));
		initialValues.put("min_zoom_level", t.minZoom);
		initialValues.put("max_zoom_level", t.maxZoom);
		initialValues.put("icon_path", t.logo);
		initialValues.put("show_name_on_map", t.displayNameOnMap);
		initialValues.put("atlas_types", t.atlas.id);
		return db.insert(TABLE_TYPE, null, initialValues) != -1;
	}

	/**
	 * Returns the handle that the insert and delete methods expect, so callers can wrap them in
	 * one transaction.
	 */
	public SQLiteDatabase getWritableDatabase() {
		return mDatabaseOpenHelper.getWritableDatabase();
	}

	/**
	 * Writes is_favorite as 1 or 0 to the row whose place_id matches and logs how many rows
	 * changed. Returns true only when exactly one row matched.
	 */
	public boolean placeFavorited(Place p) {
		ContentValues values = new ContentValues();
		values.put("is_favorite", p.isFavorite ? 1 : 0);
		int ret = getWritableDatabase().update(TABLE_PLACE, values, "place_id = ?", new String[]{String.valueOf(p.id)});
		Log.i("RoadAtlasDatabase", "placeFavorited " + p.id + " database return " + ret);
		return ret == 1;
	}
	
	/**
	 * Reads the subtitle column, a LocaleText JSON array, from the first matching row and returns
	 * its text for the current language, falling back to the default locale. Returns null when no
	 * row matches, when parsing fails, or when neither locale has text. The finally block closes
	 * the cursor on the found path, and the check below closes it when no row was found.
	 */
	public String getPlaceSubtitle(Place p) {
		String[] columns = new String[] { "subtitle" };
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_PLACE, columns, 
				"place_id = ?", new String[] { 
						String.valueOf(p.id) }, null, null, null);
		if (cursor != null && cursor.moveToFirst()) {
			try {
				LocaleText titles = LocaleText.fromJSON(cursor.getString(0));
				return titles.getLocaleText();
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				cursor.close();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return null;
	}
	
	/**
	 * The get* methods return open Cursors over whole tables, and the caller must close them. A
	 * null columns array selects every column.
	 */
	public Cursor getAllAtlases(String[] columns) {
		return mDatabaseOpenHelper.getReadableDatabase().query(TABLE_ATLAS, columns, null, null, null, null, null);
	}

	public Cursor getAllPlaceRegions(String[] columns) {		
		return mDatabaseOpenHelper.getReadableDatabase().query(TABLE_REGION, columns, null, null, null, null, null);		
	}

	public Cursor getAllPlaceCategories(String[] columns) {
		return mDatabaseOpenHelper.getReadableDatabase().query(TABLE_CATEGORY, columns, null, null, null, null, null);		
	}

	public Cursor getAllPlaceTypes(String[] columns) {
		return mDatabaseOpenHelper.getReadableDatabase().query(TABLE_TYPE, columns, null, null, null, null, null);		
	}

	/**
	 * regionId is bound as a selection argument, so it is compared against place_region as given.
	 */
	public Cursor getPlacesInRegion(final String[] columns, final String regionId) {
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

		return db.query(TABLE_PLACE, columns, "place_region = ?", new String[]{regionId}, null, null, null);
	}

	/**
	 * Matches text anywhere in place_keyword, ignoring case. For text "vik" the bound argument is
	 * "%vik%". Any % or _ in the text also acts as a wildcard. The limit is added after the WHERE
	 * condition, so at most 50 rows come back.
	 */
	public Cursor searchPlaces(final String[] columns, final String text) {
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

		final String where = "place_keyword LIKE ? COLLATE NOCASE limit 50";
		String wildcard = '%' + text + '%';
		String[] selectionArgs = new String[] { wildcard };

		return db.query(TABLE_PLACE, columns, where, selectionArgs, null, null, null);
	}
	/**
	 * Runs the same keyword search, but only over places whose category's is_service equals
	 * byService, by joining place_category on place_category = category_id. Each column gets the
	 * place alias: {"title", "latitude"} becomes "P.title, P.latitude", and null becomes P.*.
	 * Results are capped at 50.
	 */
	public Cursor searchPlacesByType(final String[] columns, final String text, boolean byService) {
		SQLiteDatabase db = mDatabaseOpenHelper.getReadableDatabase();

		String wildcard = '%' + text + '%';
		String[] selectionArgs = new String[] {
				byService ? "1" : "0",
				wildcard
		};

		String sql = "SELECT ";
		if (columns == null) {
			sql += "P.*";
		} else {
			for (int i = 0; i < columns.length; i++) {
				if (i != 0) {
					sql += ", ";
				}
				sql += "P." + columns[i];
			}
		}
		return db.rawQuery(sql + " FROM place P INNER JOIN place_category C ON (C.category_id = P.place_category) WHERE (C.is_service = ? and place_keyword LIKE ?) limit 50", selectionArgs);
	}

	/**
	 * Builds the five tables and rebuilds them when the version changes.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		/**
		 * Raising this number makes onUpgrade run on existing installs. That drops every table and
		 * all data stored in them.
		 */
		private static final int DATABASE_VERSION = 13;
		private static final String DATABASE_NAME = "roadatlas";

		/**
		 * Set only in onCreate and onUpgrade, so the create and drop helpers can act on the
		 * database handed to those callbacks.
		 */
		private SQLiteDatabase mDatabase;

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/* ATLAS table */

		private void createAtlasTable() {
			StringBuilder table = new StringBuilder();
			table.append("CREATE TABLE ").append(TABLE_ATLAS).append(" (");
			table.append(" _id INTEGER PRIMARY KEY,");
			table.append(" last_updated TIMESTAMP,");
			table.append(" receipt VARCHAR,");
			table.append(" title VARCHAR,");
			table.append(" subtitle VARCHAR");
			table.append(" );");
			mDatabase.execSQL(table.toString());
		}

		private void dropAtlasTable() {
			mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_ATLAS);
		}

		/* PLACE table */

		private void createPlaceTable() {
			StringBuilder table = new StringBuilder();
			table.append("CREATE TABLE ").append(TABLE_PLACE).append(" (");
			table.append(" _id INTEGER PRIMARY KEY,");
			table.append(" default_zoom_level INTEGER,");
			table.append(" place_id INTEGER,");
			table.append(" title VARCHAR,");
			table.append(" subtitle VARCHAR,");
			table.append(" icon_path VARCHAR,");
			table.append(" latitude FLOAT,");
			table.append(" longitude FLOAT,");
			table.append(" is_favorite INTEGER,");
			table.append(" cms_uuid VARCHAR,");
			table.append(" place_region INTEGER,");
			table.append(" place_category INTEGER,");
			table.append(" place_type INTEGER,");
			table.append(" place_keyword VARCHAR,");
			table.append(" polygon VARCHAR,");
			// Each place cascades from its region, category and type. Removing any of those rows
			// removes the places that reference it.
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "place_region", TABLE_REGION, "region_id"));
			table.append(",");
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "place_category", TABLE_CATEGORY, "category_id"));
			table.append(",");
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "place_type", TABLE_TYPE, "type_id"));
			table.append(" );");
			mDatabase.execSQL(table.toString());

			// The index uses the same NOCASE collation as the keyword LIKE searches.
			mDatabase.execSQL("CREATE INDEX place_place_keyword_idx ON " + TABLE_PLACE + "(place_keyword COLLATE NOCASE);");
		}

		private void dropPlaceTable() {
			mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACE);
		}
				

		/* REGION table */

		private void createRegionTable() {
			StringBuilder table = new StringBuilder();
			table.append("CREATE TABLE ").append(TABLE_REGION).append(" (");
			// region_id is the id parsed from KML, and the place foreign key references it. No
			// rowid alias is generated here.
			table.append(" region_id INTEGER PRIMARY KEY,");
			table.append(" download_date TIMESTAMP,"); // by default, should be NULL
			table.append(" icon_path VARCHAR,");
			table.append(" name VARCHAR,");
			table.append(" product_id VARCHAR,");
			table.append(" receipt_data VARCHAR,");
			table.append(" region_atlas INTEGER,");
			table.append(" default_zoom_level FLOAT NOT NULL DEFAULT 0,");
			table.append(" latitude FLOAT NOT NULL DEFAULT 0,");
			table.append(" longitude FLOAT NOT NULL DEFAULT 0,");
			table.append(" price FLOAT NOT NULL DEFAULT 0,");
			table.append(" currency VARCHAR,");
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "region_atlas", TABLE_ATLAS, "_id"));
			table.append(" );");
			mDatabase.execSQL(table.toString());
		}

		private void dropRegionTable() {
			mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_REGION);
		}

		
		/* place CATEGORY table */

		private void createPlaceCategoryTable() {
			StringBuilder table = new StringBuilder();
			table.append("CREATE TABLE ").append(TABLE_CATEGORY).append(" (");
			table.append(" category_id INTEGER PRIMARY KEY,");
			table.append(" name VARCHAR,");
			table.append(" max_zoom_level INTEGER,");
			table.append(" min_zoom_level INTEGER,");
			table.append(" icon_anchor_x FLOAT,");
			table.append(" icon_anchor_y FLOAT,");
			table.append(" icon_path_active VARCHAR,");
			table.append(" icon_path_default VARCHAR,");
			table.append(" visible INTEGER,"); // boolean
			table.append(" atlas_category INTEGER,");
			table.append(" z_index INTEGER NOT NULL DEFAULT 0,");
			table.append(" is_service INTEGER NOT NULL DEFAULT 0,");
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "atlas_category", TABLE_ATLAS, "_id"));
			table.append(" );");
			mDatabase.execSQL(table.toString());
		}

		private void dropPlaceCategoryTable() {
			mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
		}

		/* place TYPE table */

		private void createPlaceTypeTable() {
			StringBuilder table = new StringBuilder();
			table.append("CREATE TABLE ").append(TABLE_TYPE).append(" (");
			table.append(" type_id INTEGER PRIMARY KEY,");
			table.append(" name VARCHAR,");
			table.append(" max_zoom_level INTEGER,");
			table.append(" min_zoom_level INTEGER,");
			table.append(" icon_path VARCHAR,");
			table.append(" show_name_on_map INTEGER,"); // boolean
			table.append(" atlas_types INTEGER,");
			table.append(String.format(" FOREIGN KEY(%s) REFERENCES %s(%s) ON DELETE CASCADE", "atlas_types", TABLE_ATLAS, "_id"));
			table.append(" );");
			mDatabase.execSQL(table.toString());
		}

		private void dropPlaceTypeTable() {
			mDatabase.execSQL("DROP TABLE IF EXISTS " + TABLE_TYPE);
		}

		/**
		 * Creates the atlas table first, then the three tables that reference it, and the place
		 * table last because it references region, category and type.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			mDatabase = db;
			createAtlasTable();
			createRegionTable();
			createPlaceCategoryTable();
			createPlaceTypeTable();
			createPlaceTable();
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
			// SQLite turns foreign keys off by default and the setting lasts only for the
			// connection, so it is set on every writable open. Without it the ON DELETE CASCADE
			// clauses have no effect and deleteAllAtlases leaves child rows behind.
			if (!db.isReadOnly()) {
				// Enable foreign key constraints
				db.execSQL("PRAGMA foreign_keys=ON;");
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i("RoadAtlasDatabase",  "upgrade database from " + oldVersion + " to " + newVersion);
			mDatabase = db;

			// Drops all tables, including the base_place table that this schema no longer creates.
			// place goes first and atlas last, then onCreate rebuilds an empty schema.
			if (oldVersion < DATABASE_VERSION) {
				db.execSQL("DROP TABLE IF EXISTS base_place");
				dropPlaceTable();
				dropRegionTable();
				dropPlaceCategoryTable();
				dropPlaceTypeTable();
				dropAtlasTable();
				onCreate(db);
			}
		}
	}	
}
