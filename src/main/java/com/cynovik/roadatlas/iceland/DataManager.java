/*
 * Keeps one process-wide copy of the road atlas (regions, categories, types and their places),
 * loaded from the local SQLite Database, and downloads, unzips and stores new base data and region
 * data from the configured server. init must run before anything else: it picks the server URL,
 * creates the DownloadManager and directories, then fills mAtlas and mPlaces from the database,
 * falling back to a blocking download when forced. A region download goes from downloadRegion to
 * the DownloadManager, whose completion starts a RegionDownloadInterface task. That task unzips
 * the archive, parses the region's KML and rewrites its place rows in one transaction before
 * reloading mPlaces and notifying the listener. The static helpers resolve category icons from
 * downloaded files, scaled to the screen density and cached, or else from bundled drawables.
 */
package com.cynovik.roadatlas.iceland;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.collection.SparseArrayCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.maps.android.PolyUtil;
import com.cynovik.library.downloader.DownloadManager;
import com.cynovik.library.downloader.IDownloadInterface;
import com.cynovik.roadatlas.iceland.model.Atlas;
import com.cynovik.roadatlas.iceland.model.Category;
import com.cynovik.roadatlas.iceland.model.Database;
import com.cynovik.roadatlas.iceland.model.LocaleText;
import com.cynovik.roadatlas.iceland.model.Place;
import com.cynovik.roadatlas.iceland.model.Region;
import com.cynovik.roadatlas.iceland.model.Type;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The single instance is created eagerly in sInstance and the constructor is private, so every
 * caller shares the same atlas, places, directories and download manager.
 */
public class DataManager {
    /**
     * Refreshed from RoadAtlasApp.id on every init and placed in each region download URL.
     */
    private static String sDeviceId;
    private static DataManager sInstance = new DataManager();
    /**
     * Style string taken from the base data. downloadAndSaveAtlas sets it in memory,
     * downloadBaseData writes it to the "style" preferences file only after a full base download
     * succeeds, and each init reads it back from there.
     */
    public static String sStyle = null;
    private Atlas mAtlas;
    private Database mDatabase;
    /**
     * Every loaded place across all regions of the atlas, keyed by place id. readAtlasFromDB and
     * setPlacesForRegion replace the whole map rather than editing it.
     */
    private SparseArrayCompat<Place> mPlaces = new SparseArrayCompat<>();
    private DownloadManager mDownloadManager;
    /**
     * Target directory for downloaded zip archives; their unzipped contents go to mDownloadDir.
     */
    private File mCacheDir;
    /**
     * Lives under the app's files directory and holds the unzipped base data
     * (mobilebaseservice/...) and the unzipped region data.
     */
    private File mDownloadDir;
    private OnPlacesChangedListener mListener;
    /**
     * Application resources kept so that the static getCategoryIconResource can work out density
     * paths without a Context.
     */
    private Resources mRes;
    private String mServerUrl;
    /**
     * Bundled drawable ids keyed by icon file name, filled by the static block; used when no
     * downloaded icon file exists.
     */
    private static HashMap<String, Integer> sCategoryIcons = new HashMap<>();
    /**
     * Decoded downloaded icons keyed by file name. Entries are added once, never removed, and
     * shared by every caller.
     */
    private static HashMap<String, Bitmap> sCategoryIconBms = new HashMap<>();


    private DataManager() {
    }

    public static DataManager getInstance() {
        return sInstance;
    }

    /**
     * Holds a single listener; setOnPlaceChangedListener replaces any previous one.
     */
    public interface OnPlacesChangedListener {
        void onPlacesChanged(SparseArrayCompat<Place> places);
    }

    /**
     * Implemented by callers of downloadRegion. RegionDownloadInterface forwards progress updates,
     * then reports the end of a download through onDownloadFinished or onDownloadError with the
     * region id it was created for.
     */
    public interface RegionDownloadCallback {
        void onDownloadFinished(int regionId);
        void onDownloadError(int regionId);
        void onDownloadProgress(int regionId, float progress);
    }

    /**
     * Used here by the blocking base-data download in downloadAndSaveAtlas.
     */
    interface AtlasDownloadCallback {
        void onDownloadFinished();
        void onDownloadError();
    }

    /**
     * Must run before any other instance method, since it creates mDatabase and the directories.
     * The server URL is recomputed on every call from the "staging" preference, unless the
     * "server_url" preference names one. With force set and no usable atlas in the database, it
     * downloads the base data synchronously, so a forced call must be made off the main thread.
     */
    public void init(Context context, boolean force) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isStaging = settings.getBoolean("staging", false);

        if (isStaging) {
            mServerUrl = "https://staging.atlas-backend.example/";
        } else {
            mServerUrl = "https://atlas-backend.example/";
        }
        // When the "server_url" key holds a value, that value wins over the staging choice;
        // otherwise getString hands back the URL just chosen.
        mServerUrl = settings.getString("server_url", mServerUrl);

        // The download manager, directories and resources are created on the first call only, so
        // later calls keep the first Context's values.
        if (mDownloadManager == null) {
            mDownloadManager = new DownloadManager(context);
            mCacheDir = context.getCacheDir();
            mDownloadDir = new File(context.getFilesDir(), "region");
            mRes = context.getApplicationContext().getResources();
        }
        // readStyle assigns sStyle itself as well, so this assignment stores the same value again.
        sStyle = readStyle(context);
        sDeviceId = RoadAtlasApp.id(context);
        // Reloads only when forced or when nothing usable is loaded yet, and builds a new Database
        // object each time it does.
        if (force || mAtlas == null) {
            mDatabase = new Database(context.getApplicationContext());
            Cursor c = mDatabase.getAllAtlases(null);
            try {
                    // readAtlasFromDB reads the first row without checking for one, so it is
                    // called only when the cursor has rows.
                    if (c != null && c.getCount() != 0) {
                    readAtlasFromDB();
                }
                // readAtlasFromDB leaves mAtlas null when no places load, so a stored atlas with
                // no region data also leads to a download here when forced.
                if (mAtlas == null && force) {
                    mAtlas = downloadBaseData(context.getApplicationContext());
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
    }

    /**
     * Writes sStyle synchronously through commit into a preferences file separate from the default
     * one. downloadBaseData calls it only after both the base data and region 10 have been saved.
     */
    private static void saveStyle(Context context) {
        SharedPreferences pref = context.getSharedPreferences("style", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("style", sStyle);
        editor.commit();
    }

    /**
     * Stores the value into sStyle as well as returning it; both are null when nothing was saved
     * before.
     */
    private static String readStyle(Context context) {
        SharedPreferences pref = context.getSharedPreferences("style", Context.MODE_PRIVATE);
        sStyle = pref.getString("style", null);
        return sStyle;
    }

    public Database getDatabase() {
        return mDatabase;
    }

    /**
     * Flips the "staging" flag, deletes all stored atlases and drops mAtlas, so the next init call
     * goes through its load path again. The URL set here comes from the flag alone; the next init
     * call applies any "server_url" preference over it.
     */
    public void switchServer(Activity activity) {
        boolean isStaging = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("staging", false);
        isStaging = !isStaging;

        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("staging", isStaging).commit();
        mDatabase.deleteAllAtlases(mDatabase.getWritableDatabase());
        mAtlas = null;
        if (isStaging) {
            mServerUrl = "https://staging.atlas-backend.example/";
        } else {
            mServerUrl = "https://atlas-backend.example/";
        }
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public Atlas getAtlas() {
        return mAtlas;
    }

    public SparseArrayCompat<Place> getPlaces() {
        return mPlaces;
    }

    /**
     * Returns null when no loaded place has this id.
     */
    public Place getPlace(int id) {
        return mPlaces.get(id);
    }

    /**
     * Replaces mPlaces with a fresh map read from the database for every region of atlas, then
     * calls the listener, if one is set, on the calling thread. When called from saveRegion, that
     * is the AsyncTask's background thread.
     */
    private void setPlacesForRegion(Atlas atlas, Region region, ArrayList<Place> placesList) {
        SparseArrayCompat<Place> clearPlaces = mPlaces;
        mPlaces = loadAllPlaces(atlas);
        if (mListener != null) {
            mListener.onPlacesChanged(clearPlaces);
        }
    }

    public void setOnPlaceChangedListener(OnPlacesChangedListener listener) {
        mListener = listener;
    }

    /**
     * Builds an Atlas from the first row of the atlases cursor. Regions, categories and types are
     * loaded before places because loadPlacesForRegion resolves each place's region, category and
     * type through the atlas. mPlaces is replaced even when empty, but mAtlas is set only when at
     * least one place loaded.
     */
    private void readAtlasFromDB() {
        Cursor c = mDatabase.getAllAtlases(null);
        try {
            int id = c.getColumnIndex(BaseColumns._ID);
            int title = c.getColumnIndex("title");
            int subtitle = c.getColumnIndex("subtitle");

            c.moveToFirst();
            Atlas atlas = new Atlas();
            atlas.id = c.getInt(id);
            atlas.title = c.getString(title);
            atlas.subtitle = c.getString(subtitle);

            loadRegions(atlas);
            loadCategories(atlas);
            loadTypes(atlas);
            SparseArrayCompat<Place> places = loadAllPlaces(atlas);
            mPlaces = places;
            if (places.size() != 0) {
                mAtlas = atlas;
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Creates one Region per row, each linked back to atlas. The do-while reads the first row
     * before testing, so the table must hold at least one row. Names are JSON that
     * LocaleText.fromJSON parses; an IOException from it stops reading and keeps the regions added
     * so far.
     */
    private void loadRegions(Atlas atlas) {
        Cursor db_regions = mDatabase.getAllPlaceRegions(null);
        try {
            db_regions.moveToFirst();
            int region_id = db_regions.getColumnIndex("region_id");
            int price = db_regions.getColumnIndex("price");
            int currency = db_regions.getColumnIndex("currency");
            int icon_path = db_regions.getColumnIndex("icon_path");
            int name = db_regions.getColumnIndex("name");
            int product_id = db_regions.getColumnIndex("product_id");
            int default_zoom = db_regions.getColumnIndex("default_zoom_level");
            int latitude_column = db_regions.getColumnIndex("latitude");
            int longitude_column = db_regions.getColumnIndex("longitude");
            int download_date = db_regions.getColumnIndex("download_date");
            int receipt_data = db_regions.getColumnIndex("receipt_data");

            do {
                Region region = new Region();
                region.atlas = atlas;
                region.id = db_regions.getInt(region_id);
                region.price = db_regions.getFloat(price);
                region.currency = db_regions.getString(currency);
                region.logo = db_regions.getString(icon_path);
                region.names = LocaleText.fromJSON(db_regions.getString(name));
                region.productId = db_regions.getString(product_id);
                region.defaultZoom = db_regions.getFloat(default_zoom);
                region.latitude = db_regions.getFloat(latitude_column);
                region.longitude = db_regions.getFloat(longitude_column);
                region.downloadDate = db_regions.getLong(download_date);
                region.receiptData = db_regions.getString(receipt_data);
                atlas.regions.add(region);
            } while (db_regions.moveToNext());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (db_regions != null) {
                db_regions.close();
            }
        }
    }

    /**
     * Follows the same pattern as loadRegions, with the same at-least-one-row rule and IOException
     * behaviour. visible and is_service are stored as integers: 1 means true and any other value
     * means false.
     */
    private void loadCategories(Atlas atlas) {
        Cursor categories = mDatabase.getAllPlaceCategories(null);
        try {
            categories.moveToFirst();
            int _name = categories.getColumnIndex("name");
            int _max_zoom = categories.getColumnIndex("max_zoom_level");
            int _min_zoom = categories.getColumnIndex("min_zoom_level");
            int _anchor_x = categories.getColumnIndex("icon_anchor_x");
            int _anchor_y = categories.getColumnIndex("icon_anchor_y");
            int _icon_active = categories.getColumnIndex("icon_path_active");
            int _icon_default = categories.getColumnIndex("icon_path_default");
            int _visible = categories.getColumnIndex("visible");
            int _z_index = categories.getColumnIndex("z_index");
            int _is_service = categories.getColumnIndex("is_service");
            int _id = categories.getColumnIndex("category_id");
            do {
                Category category = new Category();
                category.atlas = atlas;
                category.id = categories.getInt(_id);
                category.names = LocaleText.fromJSON(categories.getString(_name));
                category.maxZoom = categories.getInt(_max_zoom);
                category.minZoom = categories.getInt(_min_zoom);
                category.anchorX = categories.getFloat(_anchor_x);
                category.anchorY = categories.getFloat(_anchor_y);
                category.activeIcon = categories.getString(_icon_active);
                category.defaultIcon = categories.getString(_icon_default);
                category.visible = categories.getInt(_visible) == 1;
                category.zIndex = categories.getInt(_z_index);
                category.isService = categories.getInt(_is_service) == 1;
                atlas.categories.add(category);
            } while (categories.moveToNext());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (categories != null) {
                categories.close();
            }
        }
    }

    /**
     * Follows the same pattern and row rule as loadRegions. show_name_on_map is kept as its raw
     * integer rather than turned into a boolean.
     */
    private void loadTypes(Atlas atlas) {
        Cursor types = mDatabase.getAllPlaceTypes(null);
        try {
            types.moveToFirst();
            int _id = types.getColumnIndex("type_id");
            int _name = types.getColumnIndex("name");
            int _max_zoom = types.getColumnIndex("max_zoom_level");
            int _min_zoom = types.getColumnIndex("min_zoom_level");
            int _icon_path = types.getColumnIndex("icon_path");
            int _show_name_on_map = types.getColumnIndex("show_name_on_map");
            do {
                Type type = new Type();
                type.atlas = atlas;
                type.id = types.getInt(_id);
                type.names = LocaleText.fromJSON(types.getString(_name));
                type.maxZoom = types.getInt(_max_zoom);
                type.minZoom = types.getInt(_min_zoom);
                type.logo = types.getString(_icon_path);
                type.displayNameOnMap = types.getInt(_show_name_on_map);
                atlas.types.add(type);
            } while (types.moveToNext());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (types != null) {
                types.close();
            }
        }
    }

    /**
     * Merges every region's places into one map keyed by id. If two regions return the same id,
     * the place from the region later in atlas.regions replaces the earlier one.
     */
    private SparseArrayCompat<Place> loadAllPlaces(Atlas atlas) {
        SparseArrayCompat<Place> places = new SparseArrayCompat<>();
        for (Region region : atlas.regions) {
            ArrayList<Place> placesInRegion = loadPlacesForRegion(region);
            for (Place place : placesInRegion) {
                places.put(place.id, place);
            }
        }
        return places;
    }

    /**
     * Queries places by the region's id. Unlike the loaders above, it tests moveToFirst, so an
     * empty region yields an empty list. An IOException from LocaleText stops reading and returns
     * the places collected so far.
     */
    private ArrayList<Place> loadPlacesForRegion(Region region) {
        ArrayList<Place> ret = new ArrayList<>();
        Cursor c = mDatabase.getPlacesInRegion(null, String.valueOf(region.id));

        try {
            if (c.moveToFirst()) {
                int _place_id = c.getColumnIndex("place_id");
                int _latitude = c.getColumnIndex("latitude");
                int _longitude = c.getColumnIndex("longitude");
                int _polygon = c.getColumnIndex("polygon");
                int _title = c.getColumnIndex("title");
                int _subtitle = c.getColumnIndex("subtitle");
                int _is_favorite = c.getColumnIndex("is_favorite");
                int _cms_uuid = c.getColumnIndex("cms_uuid");
                int _default_zoom_level = c.getColumnIndex("default_zoom_level");
                int _place_region = c.getColumnIndex("place_region");
                int _place_category = c.getColumnIndex("place_category");
                int _place_type = c.getColumnIndex("place_type");
                int _keyword = c.getColumnIndex("place_keyword");
                do {
                    Place place = new Place();
                    place.id = c.getInt(_place_id);
                    place.latitude = c.getFloat(_latitude);
                    place.longitude = c.getFloat(_longitude);
                    // The polygon column holds a PolyUtil-encoded path, the same encoding
                    // saveRegion writes. A null column leaves positions unset.
                    place.position = Place.getPosition(place.latitude, place.longitude);
                    String polygon_str = c.getString(_polygon);
                    if (polygon_str != null) {
                        place.positions = PolyUtil.decode(polygon_str);
                    }
                    place.titles = LocaleText.fromJSON(c.getString(_title));

                    place.isFavorite = c.getInt(_is_favorite) == 1;
                    place.uuid = c.getString(_cms_uuid);
                    place.defaultZoom = c.getInt(_default_zoom_level);
                    // Region, category and type come from the row's own ids, looked up through the
                    // atlas lists, so each is null when the atlas has no entry with that id.
                    place.region = region.atlas.getRegion(c.getInt(_place_region));
                    place.category = region.atlas.getCategory(c.getInt(_place_category));
                    place.type = region.atlas.getType(c.getInt(_place_type));
                    place.keyword = c.getString(_keyword);
                    // Clamps the zoom into the category's range: with minZoom 6 and maxZoom 12, a
                    // stored 3 becomes 6 and a stored 15 becomes 12. If minZoom exceeds maxZoom,
                    // the result is maxZoom.
                    if (place.category != null) {
                        place.defaultZoom = Math.min(place.category.maxZoom, Math.max(place.category.minZoom, place.defaultZoom));
                    }

                    // A place with any unresolved reference is logged with a RuntimeException
                    // attached, which puts a stack trace in the log, and is left out of the
                    // result.
                    if (place.region == null || place.category == null || place.type == null) {
                        Log.e("DataManager", "load place from database failed for place " + place.id
                                        + " region " + c.getInt(_place_region) + " category " + c.getInt(_place_category) + " type " + c.getInt(_place_type)
                                , new RuntimeException());
                    } else {
                        ret.add(place);
                    }
                } while (c.moveToNext());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return ret;
    }

    /**
     * The subtitle text is read from the database on each call, since saveRegion clears subtitles
     * on the in-memory Place once it is stored.
     */
    public String getPlaceBody(Place place) {
        return mDatabase.getPlaceSubtitle(place);
    }

    /**
     * Gives the file URI of the region's unzip folder, which is the files directory plus
     * "/region/7" for region 7.
     */
    public String getRegionUrl(Region region) {
        return Uri.fromFile(new File(mDownloadDir, String.valueOf(region.id))).toString();
    }

    /**
     * For region 7 this yields "region_7". downloadRegion and isDownloadingRegion both use it, so
     * they refer to the same transfer in the DownloadManager.
     */
    private String getRegionDownloadUid(int region) {
        return "region_" + region;
    }

    public boolean isDownloadingRegion(int region) {
        return mDownloadManager.isReceiving(getRegionDownloadUid(region));
    }

    /**
     * Returns without any callback when atlas is null. Otherwise the zip goes to mCacheDir and a
     * new RegionDownloadInterface handles the events, one object per request, since an AsyncTask
     * can be executed only once.
     */
    public void downloadRegion(Atlas atlas, int region, String iapReceipt, RegionDownloadCallback callback) {
        if (atlas == null) {
            return;
        }
        // "index.php" is appended directly to mServerUrl, so the server URL must end with a slash.
        // app_version is sent as 1.
        String urlString = String.format("%sindex.php" + "?cmsszi=mobileregionservice&app_version=%s&device_serial=%s&resource=zip&POI_R=%s",
                mServerUrl, 1, sDeviceId, region);
        // The receipt is appended as is after an ampersand, so it must already be encoded
        // query-string text.
        if (iapReceipt != null) {
            urlString = urlString + "&" + iapReceipt;
        }
        mDownloadManager.sendRequestWithURL(getRegionDownloadUid(region), urlString, mCacheDir.getAbsolutePath(), null,
                new RegionDownloadInterface(atlas, callback, region));
    }

    /**
     * Downloads region 10 and blocks the calling thread until the callback reports. Returns true
     * only after onDownloadFinished. Success and failures after the download arrive through
     * onPostExecute on the main thread, so this must not be called on the main thread or the wait
     * would never be released.
     */
    public boolean downloadFreeRegion(final Atlas atlas) {
        final Object lock = new Object();
        // A one-element array lets the anonymous callback hand back a result while the local stays
        // final. It is written under the same lock the caller waits on. done tells that the
        // callback has come, so one that comes before the wait, or a spurious wakeup, is not lost.
        final boolean[] result = {false};
        final boolean[] done = {false};
        RegionDownloadCallback callback = new RegionDownloadCallback() {
            @Override
            public void onDownloadFinished(int regionId) {
                synchronized (lock) {
                    result[0] = true;
                    done[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onDownloadError(int regionId) {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onDownloadProgress(int region, float progress) {

            }
        };
        // Region 10 is fixed here; no purchase receipt is sent.
        downloadRegion(atlas, 10, null, callback);
        // Blocks the calling thread until the download callback reports back
        synchronized(lock) {
            try {
                // Looping on done, rather than waiting once, covers a callback that came before
                // the wait began and spurious wakeups.
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                // An interrupt ends the wait early. The method then returns whatever result holds,
                // which is false unless the callback has already reported success.
                e.printStackTrace();
            }
        }
        return result[0];
    }

    /**
     * Bridges DownloadManager events to an AtlasDownloadCallback. On success it runs itself as an
     * AsyncTask that unzips the archive into mDownloadDir and reports from onPostExecute. Errors
     * are forwarded straight away on whatever thread reports them. Parsing the unzipped data is
     * left to the waiting caller in downloadAndSaveAtlas.
     */
    class AtlasDownloadInterface extends AsyncTask<String, Void, Boolean> implements IDownloadInterface {
        private AtlasDownloadCallback mCallback;

        AtlasDownloadInterface(AtlasDownloadCallback callback) {
            this.mCallback = callback;
        }

        @Override
        public void downloadStarted(DownloadManager manager, int fileSize) {

        }

        @Override
        public void downloadProgress(DownloadManager manager, float progress) {

        }

        @Override
        public void downloadRemoved(DownloadManager manager) {

        }

        @Override
        public void downloadPaused(DownloadManager manager) {

        }

        @Override
        public void downloadError(DownloadManager manager) {
            mCallback.onDownloadError();
        }

        @Override
        public void downloadDoneOK(DownloadManager manager, String targetFile) {
            Log.i("DataManager", "atlas download OK " + targetFile);
            // THREAD_POOL_EXECUTOR lets the unzip run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            executeOnExecutor(THREAD_POOL_EXECUTOR, targetFile);
        }

        @Override
        public void downloadGetBaseInfo(DownloadManager manager, String fileName, int fileSize) {

        }

        @Override
        protected Boolean doInBackground(String... args) {
            String saveFile = args[0];
            Log.i("DataManager", "unzipping region zip " + saveFile);
            File zipFile = new File(saveFile);
            // A null return from unzipArchive counts as failure; any other value counts as
            // success.
            File unzippedFiles = DownloadManager.FileUtils.unzipArchive(zipFile, mDownloadDir);
            if (unzippedFiles == null) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mCallback.onDownloadFinished();
            } else {
                mCallback.onDownloadError();
            }
        }
    }

    /**
     * Handles one region download. Once the DownloadManager reports completion, it runs itself as
     * an AsyncTask that unzips the archive, stores the region's places and reports progress and
     * the result to the RegionDownloadCallback on the main thread.
     */
    class RegionDownloadInterface extends AsyncTask<String, Integer, Boolean> implements IDownloadInterface {
        /**
         * Hides DataManager.mAtlas: saveRegion updates the atlas given when the request was made,
         * not whatever the outer field holds later.
         */
        private Atlas mAtlas;
        private RegionDownloadCallback mDownloadCallback;
        private int mRegionId;

        RegionDownloadInterface(Atlas atlas, RegionDownloadCallback callback, int regionId) {
            this.mAtlas = atlas;
            mDownloadCallback = callback;
            mRegionId = regionId;
        }

        @Override
        public void downloadStarted(DownloadManager manager, int fileSize) {

        }

        @Override
        public void downloadProgress(DownloadManager manager, float progress) {
            // Scales the manager's progress by 20, so a reported 0.5 is forwarded as 10. The unzip
            // and save steps then report 0, 25, 40 and finally 40 to 100.
            mDownloadCallback.onDownloadProgress(mRegionId, progress * 20);
        }

        @Override
        public void downloadRemoved(DownloadManager manager) {

        }

        @Override
        public void downloadPaused(DownloadManager manager) {

        }

        @Override
        public void downloadError(DownloadManager manager) {
            mDownloadCallback.onDownloadError(mRegionId);
        }

        @Override
        public void downloadDoneOK(DownloadManager manager, String targetFile) {
            Log.i("DataManager", "download OK " + Thread.currentThread().getName());
            executeOnExecutor(THREAD_POOL_EXECUTOR, targetFile);
        }

        @Override
        public void downloadGetBaseInfo(DownloadManager manager, String fileName, int fileSize) {

        }

        @Override
        protected Boolean doInBackground(String... args) {
            String saveFile = args[0];
            publishProgress(0);
            Log.i("DataManager", "unzipping region zip " + saveFile);
            File zipFile = new File(saveFile);
            File unzippedFiles = DownloadManager.FileUtils.unzipArchive(zipFile, mDownloadDir);
            publishProgress(25);
            if (unzippedFiles != null) {
                File region_kml = new File(unzippedFiles, mRegionId + ".kml");
                InputStream is = null;
                try {
                    is = new FileInputStream(region_kml);
                    return saveRegion(mAtlas, mRegionId, is);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            return false;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            mDownloadCallback.onDownloadProgress(mRegionId, progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                mDownloadCallback.onDownloadFinished(mRegionId);
            } else {
                mDownloadCallback.onDownloadError(mRegionId);
            }
        }

        /**
         * Parses every place first, then deletes the region's old rows and inserts the new ones
         * inside one transaction, using precompiled statements. The region id must be in
         * atlas.regions, because regionObj is used for each place and for the download date. An
         * XmlPullParserException returns false; an IOException passes to doInBackground, which
         * also ends with false.
         */
        boolean saveRegion(Atlas atlas, int region, InputStream inputStream) throws IOException {
            SQLiteDatabase db = null;
            try {
                long startTime = System.currentTimeMillis();
                Database database = getDatabase();
                ArrayList<KMLParser.KMLPlace> parsedPlaces = KMLParser.parsePlaces(inputStream);
                Log.i("DataManager", "parsing place data for " + region + " parsing data " + (System.currentTimeMillis() - startTime) + " ms");
                publishProgress(40);

                int total = parsedPlaces.size();
                startTime = System.currentTimeMillis();
                ArrayList<Place> places = new ArrayList<>(total);
                db = database.getWritableDatabase();
                // If anything throws before setTransactionSuccessful, endTransaction in the
                // finally block rolls back the delete and all the inserts, and the region's old
                // rows stay.
                db.beginTransaction();
                database.deletePlacesInRegion(db, region);
                Region regionObj = atlas.getRegion(region);
                Log.i("DataManager", "parsing place data for " + region + " deleted all old places " + (System.currentTimeMillis() - startTime) + " ms");
                startTime = System.currentTimeMillis();

                String insertSQL = String.format("INSERT INTO %s (%s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s, %s) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                        "place",
                        "place_id",
                        "latitude",
                        "longitude",
                        "polygon",
                        "title",
                        "subtitle",
                        "is_favorite",
                        "cms_uuid",
                        "default_zoom_level",
                        "place_region",
                        "place_category",
                        "place_type",
                        "place_keyword");
                SQLiteStatement insertStmt = db.compileStatement(insertSQL);
                String deleteSQL = "DELETE FROM place WHERE place_id = ?";
                SQLiteStatement deleteStmt = db.compileStatement(deleteSQL);
                StringBuilder stringBuilder = new StringBuilder(200);
                int current = 0;
                for (KMLParser.KMLPlace parsedPlace : parsedPlaces) {
                    current++;
                    // Maps place number current of total onto 40..100. With 3 places, the loop
                    // reports 60, 80 and 100. When total is 0, the loop body never runs, so there
                    // is no division by zero.
                    publishProgress(60 * current / total + 40);
                    // The Place constructor takes category and type from atlas; the insert below
                    // reads their ids, and the region is set from regionObj.
                    Place place = new Place(atlas, parsedPlace);
                    place.region = regionObj;

                    // Removes any row still holding this place_id, whichever region it was filed
                    // under, so the table ends up with one row per id.
                    deleteStmt.bindLong(1, place.id);
                    deleteStmt.executeUpdateDelete();

                    insertStmt.bindLong(1, place.id);
                    insertStmt.bindDouble(2, place.latitude);
                    insertStmt.bindDouble(3, place.longitude);
                    if (place.positions == null) {
                        insertStmt.bindNull(4);
                    } else {
                        insertStmt.bindString(4, PolyUtil.encode(place.positions));
                    }
                    // One StringBuilder is passed to every toJSON call rather than a new one per
                    // place.
                    insertStmt.bindString(5, place.titles.toJSON(stringBuilder));
                    insertStmt.bindString(6, place.subtitles.toJSON(stringBuilder));
                    // After this, the subtitle text exists only in the database; getPlaceBody
                    // reads it from there.
                    place.subtitles = null;
                    // is_favorite is written as 0, so every place saved by a download starts out
                    // as not a favorite.
                    insertStmt.bindLong(7, 0);
                    insertStmt.bindString(8, place.uuid);
                    insertStmt.bindLong(9, place.defaultZoom);
                    insertStmt.bindLong(10, place.region.id);
                    insertStmt.bindLong(11, place.category.id);
                    insertStmt.bindLong(12, place.type.id);
                    insertStmt.bindString(13, place.keyword);
                    long id = insertStmt.executeInsert();
                    // A failed insert is logged and that place is left out of the list, but the
                    // transaction carries on and still commits.
                    if (id == -1) {
                        Log.e("DataManager", "insertPlace failed for " + parsedPlace.id);
                    } else {
                        // Removes an entry equal to place, if the list holds one, before appending
                        // it, so a place repeated in the KML is listed once.
                        places.remove(place);
                        places.add(place);
                    }
                }
                insertStmt.close();
                deleteStmt.close();

                // Marks the transaction as successful, but the commit only happens at
                // endTransaction in the finally block. The download-date update and the reload of
                // places below therefore still run while the transaction is open, on this thread.
                db.setTransactionSuccessful();
                Log.i("DataManager", "parsing place data for " + region + " inserted " + places.size()
                        + " places to database " + (System.currentTimeMillis() - startTime) + " ms");

                startTime = System.currentTimeMillis();
                // The download date is stored as epoch milliseconds.
                regionObj.downloadDate = System.currentTimeMillis();
                boolean result = database.regionDownloaded(regionObj);
                if (!result) {
                    Log.e("DataManager", "update region " + regionObj.id + " download date failed");
                }
                Log.i("DataManager", "parsing place data for " + region + " updated the download date of region "
                        + (System.currentTimeMillis() - startTime) + " ms");

                // Reloads places for the whole atlas from the database, which now holds the rows
                // inserted above.
                setPlacesForRegion(atlas, regionObj, places);
                return true;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (db != null) {
                    db.endTransaction();
                }
            }
        }
    }

    /**
     * Requests the base-data zip under the id "atlas_data" and blocks until the
     * AtlasDownloadCallback reports. It then parses the unzipped XML and replaces every stored
     * atlas row in one transaction. Returns null on download failure, on a parse or I/O error, or
     * when an interrupt ends the wait before success. As with downloadFreeRegion, success arrives
     * through onPostExecute on the main thread, so it must be called off the main thread.
     */
    private Atlas downloadAndSaveAtlas(final Context context) {
        final Object lock = new Object();
        final boolean[] result = {false};
        final boolean[] done = {false};
        mDownloadManager.sendRequestWithURL("atlas_data", mServerUrl + "index.php/?cmsszi=mobilebaseservice&resource=zip&app_version=1.0&device_serial=" + RoadAtlasApp.id(context),
                mCacheDir.getAbsolutePath(), null, new AtlasDownloadInterface(new AtlasDownloadCallback() {
            @Override
            public void onDownloadFinished() {
                synchronized (lock) {
                    result[0] = true;
                    done[0] = true;
                    lock.notifyAll();
                }
            }

            @Override
            public void onDownloadError() {
                synchronized (lock) {
                    done[0] = true;
                    lock.notifyAll();
                }
            }
        }));
        synchronized(lock) {
            try {
                // This loop follows the same done-flag rule as downloadFreeRegion: it waits until
                // a callback has really arrived.
                while (!done[0]) {
                    lock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (result[0]) {
            Atlas atlas = null;
            InputStream is = null;
            SQLiteDatabase db = null;

            try {
                // The path is relative to mDownloadDir, where AtlasDownloadInterface unpacked the
                // archive.
                File xmlFile = new File(mDownloadDir, "mobilebaseservice/mobilebaseservice.cms.xml");
                is = new BufferedInputStream(new FileInputStream(xmlFile));
                KMLParser.KMLAtlas kmlAtlas = KMLParser.parseAtlas(is);
                db = mDatabase.getWritableDatabase();
                // The delete of the old atlases runs inside the transaction, so a failure while
                // inserting rolls it back and the previous atlas rows stay.
                db.beginTransaction();
                mDatabase.deleteAllAtlases(db);
                atlas = new Atlas();

                for (KMLParser.KMLRegion kmlRegion : kmlAtlas.regions) {
                    Region region = new Region(atlas, kmlRegion);
                    // Only rows the database accepted join the in-memory atlas, which keeps the
                    // returned Atlas and the tables in step; the same rule holds for categories
                    // and types below.
                    if (mDatabase.insertRegion(db, region)) {
                        atlas.regions.add(region);
                    }
                }
                for (KMLParser.KMLCategory kmlCategory : kmlAtlas.categories) {
                    Category category = new Category(atlas, kmlCategory);
                    if (mDatabase.insertCategory(db, category)) {
                        atlas.categories.add(category);
                    }
                }
                for (KMLParser.KMLType kmlType : kmlAtlas.types) {
                    Type type = new Type(atlas, kmlType);
                    if (mDatabase.insertType(db, type)) {
                        atlas.types.add(type);
                    }
                }
                // The style is set in memory only; downloadBaseData saves it to preferences after
                // region 10 has also been stored.
                sStyle = kmlAtlas.style;

                db.setTransactionSuccessful();
                Log.i("DataManager", "download and parsed atlas regions " + atlas.regions.size() + "  category " + atlas.categories.size() + "  types " + atlas.types.size());
            } catch (IOException e) {
                e.printStackTrace();
                // Returning null here means endTransaction in the finally block runs without
                // setTransactionSuccessful, so all changes are rolled back.
                return null;
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
                if (db != null) {
                    db.endTransaction();
                }
            }
            return atlas;
        } else {
            return null;
        }
    }

    /**
     * Tries the base download up to five times, sleeping 7 ms after each failed try, the fifth
     * included. With a saved atlas it then downloads region 10. If that fails, the method returns
     * null even though the atlas rows were already committed, and the style is saved only when
     * both steps succeed.
     */
    private Atlas downloadBaseData(Context context) {
        Atlas atlas = null;
        int retryTimes = 0;
        while (atlas == null && retryTimes < 5) {
            atlas = downloadAndSaveAtlas(context);
            retryTimes++;
            if (atlas == null) {
                try {
                    Thread.sleep(7);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (atlas != null) {
            if (!downloadFreeRegion(atlas)) {
                atlas = null;
            } else {
                saveStyle(context);
            }
        }
        return atlas;
    }

    private static String getDensityFile(Resources res, File file) {
        int density = res.getDisplayMetrics().densityDpi;
        String path = file.getAbsolutePath();
        // The path must contain a dot; with none, lastIndexOf gives -1 and substring throws.
        int dot = path.lastIndexOf('.');
        String densityPath = path.substring(0, dot) + "@" + density + path.substring(dot);

        File densityFile = new File(densityPath);
        if (!densityFile.exists()) {
            // The decoded bitmap is discarded here; only the file that decodeFileWithDensity
            // writes matters.
            decodeFileWithDensity(res, file);
        }
        return densityPath;
    }

    private static Bitmap decodeFileWithDensity(Resources res, File file) {
        String path = file.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        int density = res.getDisplayMetrics().densityDpi;
        String densityPath = path.substring(0, dot) + "@" + density + path.substring(dot);
        File densityFile = new File(densityPath);
        if (densityFile.exists()) {
            return BitmapFactory.decodeFile(densityPath);
        }
        String path2x = path.substring(0, dot) + "@2x" + path.substring(dot);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        if (new File(path2x).exists()) {
            path = path2x;
            opt.inDensity = DisplayMetrics.DENSITY_XHIGH;
        } else {
            opt.inDensity = DisplayMetrics.DENSITY_DEFAULT;
        }
        opt.inTargetDensity = density;
        // BitmapFactory scales by inTargetDensity over inDensity: on a 480 dpi screen, a 96 px
        // wide @2x file becomes 144 px, and a 48 px plain file also becomes 144 px.
        Bitmap orgImage = BitmapFactory.decodeFile(path, opt);

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(densityPath));
            // Chooses JPEG for .jpg and .jpeg names and PNG otherwise. Quality 100 affects JPEG
            // only, since PNG is lossless. If the file cannot be opened, the error is logged and
            // the bitmap is still returned.
            orgImage.compress((densityPath.endsWith(".jpg") || densityPath.endsWith(".jpeg") ? Bitmap.CompressFormat.JPEG
                    : Bitmap.CompressFormat.PNG), 100, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        return orgImage;
    }

    static {
        // The keys are the same file names looked up under mobilebaseservice/map, so a bundled
        // drawable stands in when that name has no downloaded file.
        sCategoryIcons.put("cat_acc.png", R.drawable.cat_acc);
        sCategoryIcons.put("cat_acc_active.png", R.drawable.cat_acc_active);
        sCategoryIcons.put("cat_clt.png", R.drawable.cat_clt);
        sCategoryIcons.put("cat_clt_active.png", R.drawable.cat_clt_active);
        sCategoryIcons.put("cat_fav.png", R.drawable.cat_fav);
        sCategoryIcons.put("cat_fav_active.png", R.drawable.cat_fav_active);
        sCategoryIcons.put("cat_gst.png", R.drawable.cat_gst);
        sCategoryIcons.put("cat_gst_active.png", R.drawable.cat_gst_active);
        sCategoryIcons.put("cat_inm.png", R.drawable.cat_inm);
        sCategoryIcons.put("cat_inm_active.png", R.drawable.cat_inm_active);
        sCategoryIcons.put("cat_lei.png", R.drawable.cat_lei);
        sCategoryIcons.put("cat_lei_active.png", R.drawable.cat_lei_active);
        sCategoryIcons.put("cat_mms.png", R.drawable.cat_mms);
        sCategoryIcons.put("cat_mms_active.png", R.drawable.cat_mms_active);
        sCategoryIcons.put("cat_nat.png", R.drawable.cat_nat);
        sCategoryIcons.put("cat_nat_active.png", R.drawable.cat_nat_active);
        sCategoryIcons.put("cat_rpl.png", R.drawable.cat_rpl);
        sCategoryIcons.put("cat_rpl_active.png", R.drawable.cat_rpl_active);
        sCategoryIcons.put("cat_trn.png", R.drawable.cat_trn);
        sCategoryIcons.put("cat_trn_active.png", R.drawable.cat_trn_active);
        sCategoryIcons.put("cat_webcam.png", R.drawable.cat_webcam);
        sCategoryIcons.put("cat_webcam_active.png", R.drawable.cat_webcam_active);
    }

    /**
     * Looks first in the decoded-bitmap cache, then in the downloaded icon file, which is decoded
     * for the screen density and cached, and finally in the bundled drawables. Each call returns a
     * new BitmapDrawable wrapping the shared cached bitmap. mDownloadDir is read from the
     * instance, so init must have run.
     */
    public static Drawable getCategoryIcon(Resources res, String iconName) {
        if (sCategoryIconBms.containsKey(iconName)) {
            return new BitmapDrawable(res, sCategoryIconBms.get(iconName));
        }
        File file = new File(getInstance().mDownloadDir, "mobilebaseservice/map/" + iconName);
        if (file.exists()) {
            sCategoryIconBms.put(iconName, decodeFileWithDensity(res, file));
            return new BitmapDrawable(res, sCategoryIconBms.get(iconName));
        }
        // The fallback unboxes the map's Integer, so the name must be one of the keys put in by
        // the static block.
        return res.getDrawable(sCategoryIcons.get(iconName));
    }

    /**
     * Keeps no bitmap in memory: a downloaded icon is handed to the Maps API by the path of its
     * density-scaled copy, which is written on first use; otherwise the bundled resource is used.
     * init must have run, since mDownloadDir and mRes come from it.
     */
    public static BitmapDescriptor getCategoryIconResource(String iconName) {
        File file = new File(getInstance().mDownloadDir, "mobilebaseservice/map/" + iconName);
        if (file.exists()) {
            return BitmapDescriptorFactory.fromPath(getDensityFile(getInstance().mRes, file));
        }
        return BitmapDescriptorFactory.fromResource(sCategoryIcons.get(iconName));
    }
}
