/*
 * Lets the user search places by text under one of four tabs, lists the matches with an optional
 * distance from the last known location, and hands the chosen place's id back to the caller as the
 * activity result. Each text edit, IME search action or tab change restarts loader 0. That loader
 * reads the current text and the selected tab on a background thread, runs the matching database
 * query and saves the query. onLoadFinished then swaps the cursor into the adapter, which looks up
 * each row's place through DataManager. The last query is kept in the "search" preferences and put
 * back into the box on the next open.
 */
package com.cynovik.roadatlas.iceland;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.cynovik.roadatlas.iceland.model.Place;
import com.cynovik.roadatlas.iceland.model.Region;

public class SearchActivity extends FragmentActivity implements
        OnClickListener, OnEditorActionListener, LoaderCallbacks<Cursor>, TextWatcher {

    /**
     * Query projection; the "_id" column is required by CursorAdapter, and bindView reads the
     * place id by index 2, so the column order matters.
     */
    private static final String[] COLUMNS = new String[]{
            "_id", "place_region",
            "place_id"
    };
    private View mClearSearch;
    private EditText mSearch;
    private TextView mSearchAll;
    private TextView mSearchPlaces;
    private TextView mSearchServices;
    private TextView mSearchNearby;
    private ProgressBar mProgress;
    private TextView mNoResult;
    private ListView mResult;
    private CursorAdapter mAdapter = null;
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Last known device location, or null when permission is missing or the provider has none;
     * distances are only shown once it is set.
     */
    private Location mLocation = null;
    /**
     * Copy of mLocation reused in bindView as a scratch target whose coordinates are overwritten
     * per row, so no Location is allocated for each list item.
     */
    private Location mTmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fine and coarse permission must already be granted; nothing is requested here, so
        // without them no distances appear.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // initialize location
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            mLocation = location;
                            if (mLocation != null) {
                                // mTmp is created only when a real location arrives, which lets
                                // bindView test mTmp alone before calling mLocation.distanceTo.
                                mTmp = new Location(mLocation);
                            }
                        }
                    });
        }

        setContentView(R.layout.search);

        // word
        mSearch = (EditText) findViewById(R.id.search_box);
        mSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        mSearch.setOnEditorActionListener(this);
        // The watcher is attached before the saved query is restored, so setText fires
        // afterTextChanged and starts a search for the restored text right away.
        mSearch.addTextChangedListener(this);
        SharedPreferences sp = getSharedPreferences("search", MODE_PRIVATE);
        String query = sp.getString("search", "");
        mSearch.setText(query);

        mClearSearch = findViewById(R.id.clear_serach);
        mClearSearch.setOnClickListener(this);

        // tab
        mSearchAll = (TextView) findViewById(R.id.search_all);
        // The "all" tab starts selected; the selected state of the four tabs is the only search
        // filter, and the loader reads it.
        mSearchAll.setSelected(true);
        mSearchAll.setOnClickListener(mSearchTypeListener);

        mSearchPlaces = (TextView) findViewById(R.id.search_places);
        mSearchPlaces.setOnClickListener(mSearchTypeListener);

        mSearchServices = (TextView) findViewById(R.id.search_services);
        mSearchServices.setOnClickListener(mSearchTypeListener);

        mSearchNearby = (TextView) findViewById(R.id.search_nearby);
        mSearchNearby.setOnClickListener(mSearchTypeListener);

        // list
        mProgress = (ProgressBar) findViewById(R.id.search_progress);
        mNoResult = (TextView) findViewById(R.id.search_no_result);
        mResult = (ListView) findViewById(R.id.search_result);

        mAdapter = new CursorAdapter(this, null, false) {

            @Override
            public View newView(Context context, Cursor cursor, ViewGroup parent) {
                // Views are cached in a ViewHolder tag so bindView avoids repeated findViewById
                // calls when rows are recycled.
                View v = getLayoutInflater().inflate(R.layout.place, null);
                ViewHolder vh = new ViewHolder();

                vh.icon = (ImageView) v.findViewById(R.id.icon);
                vh.title = (TextView) v.findViewById(R.id.title);
                vh.subtitle = (TextView) v.findViewById(R.id.subtitle);

                v.setTag(vh);

                return v;
            }

            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                ViewHolder vh = (ViewHolder) view.getTag();
                int placeId = cursor.getInt(2);
                Place p = DataManager.getInstance().getPlace(placeId);
                Region region = p.region;
                // Tags carry the row's ids for the click listener; when the place has no region,
                // 1000 is stored in place of a region id.
                view.setTag(R.id.tag_region_id, region != null ? region.id : 1000);
                view.setTag(R.id.tag_place_id, p.id);
                Drawable icon = DataManager.getCategoryIcon(view.getResources(), p.category.defaultIcon);
                vh.icon.setImageDrawable(icon);
                vh.title.setText(p.titles.getLocaleText());
                // distance
                String distance = "";
                if (mTmp != null) {
                    mTmp.setLatitude(p.latitude);
                    mTmp.setLongitude(p.longitude);
                    float f = mLocation.distanceTo(mTmp);
                    // Distances above 10000 m are shown in kilometres, for example 12345 m becomes
                    // " - 12.35 km", while 850 m becomes " - 850.00 m".
                    if (f > 10000) {
                        distance = String.format(" - %.2f km", f / 1000);
                    } else {
                        distance = String.format(" - %.2f m", f);
                    }
                }
                // category
                vh.subtitle.setText(p.category.names.getLocaleText() + distance);
            }
        };
        mResult.setAdapter(mAdapter);
        mResult.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // The place id comes from the tag set in bindView, not from the list position, and
                // is returned as the "place_id" extra before the activity closes.
                int placeId = (Integer) view.getTag(R.id.tag_place_id);
                data.putExtra("place_id", placeId);
                setResult(Activity.RESULT_OK, data);
                SearchActivity.this.finish();
            }
        });
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every edit restarts the loader, so a pending load for older text is dropped in favour of
        // the current text.
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroying loader 0 lets its onReset close the cursor it still holds.
        getSupportLoaderManager().destroyLoader(0);
    }

    @Override
    public void onClick(View v) {
        if (v == mClearSearch) {
            // Clearing the text fires afterTextChanged; an empty query loads null, which shows the
            // no-result view.
            mSearch.setText("");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        getSupportLoaderManager().restartLoader(0, null, this);
        // Returning true consumes the editor action after restarting the search with the current
        // text.
        return true;
    }

    /**
     * Makes the four tabs behave as one exclusive group: clicking the selected tab does nothing,
     * and any other click moves the selection and reloads.
     */
    private OnClickListener mSearchTypeListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                return;
            }
            mSearchAll.setSelected(false);
            mSearchPlaces.setSelected(false);
            mSearchServices.setSelected(false);
            mSearchNearby.setSelected(false);
            v.setSelected(true);
            getSupportLoaderManager().restartLoader(0, null, SearchActivity.this);
        }
    };

    private void saveQuery(String query) {
        SharedPreferences sp = getSharedPreferences("search", MODE_PRIVATE);
        // commit writes synchronously, which is acceptable here because the caller runs on the
        // loader's background thread.
        sp.edit().putString("search", query).commit();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        return new AsyncTaskLoader<Cursor>(this) {

            private Cursor mCursor;

            @Override
            public Cursor loadInBackground() {
                String query = mSearch.getText().toString();
                // An empty query returns null before saveQuery, so clearing the box never
                // overwrites the stored query, and the previous one comes back on the next open.
                if (query == null || query.length() == 0) {
                    return null;
                }

                saveQuery(query);

                Cursor data = null;
                if (mSearchAll.isSelected()) {
                    data = DataManager.getInstance().getDatabase()
                            .searchPlaces(COLUMNS, query);
                } else if (mSearchPlaces.isSelected()) {
                    data = DataManager.getInstance().getDatabase()
                            .searchPlacesByType(COLUMNS, query, false);
                } else if (mSearchServices.isSelected()) {
                    data = DataManager.getInstance().getDatabase()
                            .searchPlacesByType(COLUMNS, query, true);
                } else {
                    data = DataManager.getInstance().getDatabase()
                            .searchPlaces(COLUMNS, query);
                }
                return data;
            }

            @Override
            public void deliverResult(Cursor data) {
                // A result arriving after reset is not kept, so it is closed here to avoid leaking
                // the cursor.
                if (isReset()) {
                    if (data != null) {
                        data.close();
                    }
                    return;
                }
                Cursor oldCursor = mCursor;
                mCursor = data;
                if (isStarted()) {
                    super.deliverResult(data);
                }
                // The replaced cursor is closed only after the new one has been delivered, so the
                // adapter never holds a closed cursor.
                if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
                    oldCursor.close();
                }
            }

            @Override
            protected void onStartLoading() {
                if (mCursor != null) {
                    deliverResult(mCursor);
                }
                // A cached cursor is delivered at once; a new load runs only when content changed
                // or nothing is cached, which includes an earlier null result for empty text.
                if (takeContentChanged() || mCursor == null) {
                    forceLoad();
                }
            }

            @Override
            protected void onStopLoading() {
                cancelLoad();
            }

            @Override
            public void onCanceled(Cursor data) {
                // A load that was cancelled may still produce a cursor, and nobody else will close
                // it.
                if (data != null && !data.isClosed()) {
                    data.close();
                }
            }

            @Override
            protected void onReset() {
                super.onReset();

                // Ensure the loader is stopped
                onStopLoading();

                if (mCursor != null && !mCursor.isClosed()) {
                    mCursor.close();
                }
                mCursor = null;
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mProgress.setVisibility(View.GONE);
        // Both a null cursor (empty query) and a cursor with zero rows show the no-result text and
        // hide the list.
        if (data == null || data.getCount() == 0) {
            mAdapter.changeCursor(null);
            mResult.setVisibility(View.GONE);
            mNoResult.setVisibility(View.VISIBLE);
        } else {
            mAdapter.changeCursor(data);
            mResult.setVisibility(View.VISIBLE);
            mNoResult.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The progress bar is visible only between a reset and the next finished load, because
        // onLoadFinished always hides it.
        mProgress.setVisibility(View.VISIBLE);
        mResult.setVisibility(View.GONE);
        mNoResult.setVisibility(View.GONE);
        mAdapter.changeCursor(null);
    }

    /**
     * Holds the three child views of one inflated R.layout.place row.
     */
    static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView subtitle;
    }
}
