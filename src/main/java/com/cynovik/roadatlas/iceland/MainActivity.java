/*
 * Runs the main map screen of the road atlas. The place data comes from the DataManager singleton,
 * which is downloaded on first start. Once the GoogleMap is ready, it feeds zoom- and
 * category-filtered place markers into a clustering manager and draws region polygons straight
 * onto the map. Only one selected item is drawn at a time, in its own marker collection, and it is
 * taken out of the cluster manager until hideSelected puts it back. Location tracking, the
 * premium-region purchase and download, the update check, the help overlay and the embedded web
 * page all share the main-thread Handler and the mSelectedPlace, mLastZoom and mLastLocation
 * fields. Everything that touches markers waits for onMapReady to create mClusterManager, and
 * initViews polls until then.
 */
package com.cynovik.roadatlas.iceland;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;
import androidx.collection.SparseArrayCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.algo.AbstractAlgorithm;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.NonHierarchicalDistanceBasedAlgorithm;
import com.google.maps.android.clustering.algo.PreCachingAlgorithmDecorator;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.collections.MarkerManager;
import com.cynovik.library.util.ScaleFactory;
import com.cynovik.roadatlas.iceland.model.Category;
import com.cynovik.roadatlas.iceland.model.Place;
import com.cynovik.roadatlas.iceland.model.Region;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import paypal.PayPal;
import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends Activity implements View.OnClickListener, DataManager.OnPlacesChangedListener,
        GoogleMap.OnCameraChangeListener, GoogleMap.InfoWindowAdapter, GoogleMap.OnInfoWindowClickListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, LocationListener,
        AdapterView.OnItemClickListener,
        ClusterManager.OnClusterClickListener<PlaceMarker>,
        ClusterManager.OnClusterItemClickListener<PlaceMarker>,
        ClusterManager.OnClusterItemInfoWindowClickListener<PlaceMarker>, OnMapReadyCallback {
    private static final String TAG = "MainActivity";
    /**
     * What mHandler does for each message: UI_MSG_RESUME_TRACK ends the pause in tracking that a
     * map touch causes, and UI_MSG_HIDE_UPGRADE hides the upgrade banner.
     */
    private static final int UI_MSG_RESUME_TRACK = 0;
    private static final int UI_MSG_HIDE_UPGRADE = 1;

    /**
     * Used while the activity is resumed: a fix every 2 s with high accuracy. LOW_REQUEST below (5
     * s, balanced power) replaces it in onPause. The 16 ms fastest interval lets fixes that other
     * requesters obtain arrive almost at once.
     */
    private static final LocationRequest HIGH_REQUEST = LocationRequest.create()
            .setInterval(2000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    private static final LocationRequest LOW_REQUEST = LocationRequest.create()
            .setInterval(5000)
            .setFastestInterval(16)
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    /**
     * The map fields stay null until onMapReady runs, so any code that uses them before then has
     * to wait or check for null.
     */
    private MainMap mMapView;
    private GoogleMap mMap;
    private MarkerManager mMarkerManager;
    private ClusterManager<PlaceMarker> mClusterManager;
    private PlaceMarkerRender mClusterRenderer;
    /**
     * mSelectedCollection holds at most one marker, mSelectedMarker, which stands for the overlay
     * in mSelectedPlace. That overlay is either a point marker removed from the cluster manager or
     * a region polygon.
     */
    private MarkerManager.Collection mSelectedCollection;
    private Marker mSelectedMarker;
    /**
     * These three flags together gate onLocationChanged. The camera follows the user only while
     * the activity is resumed, tracking is switched on and no map touch happened in the last 9 s.
     */
    private boolean mResumed = false;
    private boolean mTrackingMode = false;
    private boolean mTouchingMode = false;
    /**
     * The zoom that filtering and visibility tests use. onCameraChange updates it only when the
     * zoom moves by more than 0.5, so it can lag the real camera zoom slightly.
     */
    private float mLastZoom;
    private Location mLastLocation;
    /**
     * Keyed by Place.position, so places that share a position are merged into one PlaceMarker
     * through addPlace instead of being drawn on top of each other.
     */
    private LongSparseArray<PlaceMarker> mMarkerItems = new LongSparseArray<>();
    private PlaceOverlay mSelectedPlace;
    /**
     * A buffer reused on each filterPlaces pass, so the visible markers are handed to the cluster
     * manager in a single addItems call.
     */
    private ArrayList<PlaceMarker> mTmpMarkers = new ArrayList<>();
    private ArrayList<PlacePolygon> mPolygons = new ArrayList<>(5);
    private Animation mAnimHideTop;
    private Animation mAnimShowTop;
    private ImageView mBtnLocateMe;
    private View mWebViewContainer;
    private WebView mWebView;
    private MapToolbar mMapToolbar;
    private TextView mMapInfo;
    private ListPopupWindow mLangWindow;
    /**
     * The pre-caching wrapper around POIAlgorithm. The cluster-toggle dialog asks it directly for
     * clusters at mLastZoom.
     */
    private PreCachingAlgorithmDecorator<PlaceMarker> mAlgorithm;
    private ViewGroup mHelpView;
    /**
     * Non-null only while an update check runs; checkUpdate uses it to refuse to start a second
     * check.
     */
    private UpdateTask mCheckUpdateTask;
    private ProgressBar mLoadingProgress;
    /**
     * Created only in requestLocation, that is, once the fine-location permission is granted.
     * Every location method therefore returns early while it is null.
     */
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Created on the main thread, so its posted runnables and delayed messages run on the UI
     * thread, where views may be touched.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Sent 9 s after the last map touch in tracking mode. It clears the touch pause and
            // re-centres on a freshly read last location.
            if (msg.what == UI_MSG_RESUME_TRACK) {
                mTouchingMode = false;
                getLastLocation(() -> onLocationChanged(mLastLocation));
            } else if (msg.what == UI_MSG_HIDE_UPGRADE) {
                View upgrade = findViewById(R.id.upgrade_notification);
                if (upgrade != null) {
                    upgrade.setVisibility(View.GONE);
                }
            }
        }
    };

    /**
     * Counts overlapping show and hide requests; the spinner stays visible while the count is
     * above zero. Example: initViews shows (1), the renderer shows (2), the renderer hides (1),
     * initViews hides (0) and the spinner disappears.
     */
    private int mProgressShowed = 0;

    /**
     * The callback for the premium region download. Progress is cut to an int, so 42.7 becomes 42.
     * mLoadingProgress is null until showLoadingView has inflated its stub, hence the check.
     */
    private DataManager.RegionDownloadCallback mDownloadCallback = new DataManager.RegionDownloadCallback() {
        @Override
        public void onDownloadFinished(int region) {
            hideLoadingView();
            Toast.makeText(MainActivity.this, "Content Downloaded", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDownloadError(int region) {
            hideLoadingView();
            Toast.makeText(MainActivity.this, "Content Download Failed", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onDownloadProgress(int region, float progress) {
            if (mLoadingProgress != null) {
                mLoadingProgress.setProgress((int) progress);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");

        setContentView(R.layout.main);

        // The map is set up first, so its async load and the location permission request start
        // while the atlas is still loading.
        initMapView(savedInstanceState);

        // Registers for place changes, which onPlacesChanged turns into a rebuild of the markers;
        // onDestroy unregisters with null.
        DataManager.getInstance().setOnPlaceChangedListener(this);
        mAnimHideTop = AnimationUtils.loadAnimation(this, R.anim.push_up_out);
        mAnimShowTop = AnimationUtils.loadAnimation(this, R.anim.push_up_in);
        // Fill-after keeps the web container at the end state of the slide-in animation rather
        // than snapping back.
        mAnimShowTop.setFillEnabled(true);
        mAnimShowTop.setFillAfter(true);

        // When DataManager already holds an atlas (for example a new instance after a language
        // change), the views are set up without the automatic help. Otherwise downloadAtlas
        // fetches it and then calls initViews(true).
        if (DataManager.getInstance().getAtlas() != null) {
            initViews(false);
        } else {
            downloadAtlas();
        }
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = (MainMap) findViewById(R.id.mapview);
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
        // The generated dispatcher runs requestLocation only if ACCESS_FINE_LOCATION is granted,
        // asking the user first when needed. Without it, fusedLocationClient stays null.
        MainActivityPermissionsDispatcher.requestLocationWithPermissionCheck(this);
    }

    /**
     * openWebsite calls this only while mWebViewContainer is null, so the stub is inflated exactly
     * once. JavaScript is enabled for the loaded site, and both clients keep all navigation inside
     * this WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        ((ViewStub) findViewById(R.id.stub_webview_container)).inflate();
        mWebViewContainer = findViewById(R.id.webview_container);
        mWebView = (WebView) findViewById(R.id.webview);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith("vhb://")) {
                    mWebView.freeMemory();
                    mWebView.clearView();
                    mWebView.clearHistory();
                    mWebViewContainer.setVisibility(View.GONE);
                    mWebViewContainer.startAnimation(mAnimHideTop);
                    animateToPlace(url.replace("vhb://show_point?POI_G=", ""));
                } else {
                    view.loadUrl(url);
                }
                // Return true here to indicate that this event is handled and shouldn't
                // be processed anymore.
                return true;
            }
        });
        ProgressBar progress = (ProgressBar) findViewById(R.id.webview_progress);
        progress.setMax(100);
        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int percent) {
                // The bar is shown only while the container is visible and loading is below 100
                // percent. Otherwise it is reset to 0 and hidden, so a stale value never shows on
                // the next load.
                if (mWebViewContainer.getVisibility() == View.VISIBLE && percent < 100) {
                    progress.setVisibility(View.VISIBLE);
                    progress.setProgress(percent);
                } else {
                    progress.setProgress(0);
                    progress.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * autoHelp is true only after a fresh atlas download. With no voucher or receipt stored, help
     * and the upgrade banner are shown; otherwise the premium region download starts. Place
     * loading is delayed by 1000 ms, and by a second more each time the map is not ready yet.
     */
    private void initViews(final boolean autoHelp) {
        // Every button routes to onClick, which switches on the view id.
        findViewById(R.id.btn_banner).setOnClickListener(this);
        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_upgrade).setOnClickListener(this);
        mBtnLocateMe = (ImageView) findViewById(R.id.btn_locate_myself);
        mBtnLocateMe.setOnClickListener(this);
        findViewById(R.id.btn_favorites).setOnClickListener(this);
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.btn_filter).setOnClickListener(this);
        findViewById(R.id.btn_globe).setOnClickListener(this);
        // Balanced by hideProgress inside the delayed runnable once places are on the map, so the
        // spinner covers the whole first load.
        showProgress();
        // The runnable reposts itself as this every second until onMapReady has created
        // mClusterManager.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Places are added to the map, so until it is ready they wait another second.
                if (mClusterManager == null) {
                    // The isDestroyed check stops the polling once the activity is gone, so a map
                    // that never loads does not keep a finished activity alive.
                    if (!isDestroyed()) {
                        mHandler.postDelayed(this, 1000);
                    }
                    return;
                }
                // The order matters. addPlaces rebuilds mMarkerItems and the polygons,
                // filterPlaces hands the visible markers to the cluster manager, and cluster()
                // draws them.
                addPlaces();
                filterPlaces();
                mClusterManager.cluster();
                hideProgress();
                if (autoHelp) {
                    // Both stored credentials are empty strings when absent; only then are help
                    // and the banner shown instead of a premium download.
                    if (Settings.getVoucher(MainActivity.this).isEmpty() &&
                            Settings.getReceipt(MainActivity.this).isEmpty()) {
                        showHelpView();
                        showUpgradeNotification();
                    } else {
                        downloadNonFreeRegion();
                    }
                }
            }
        }, 1000);
    }

    /**
     * The spinner view is touched only on the change from 0 to 1 and from 1 to 0 of the counter.
     */
    private void showProgress() {
        if (mProgressShowed == 0) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        }
        ++mProgressShowed;
    }

    private void hideProgress() {
        --mProgressShowed;
        if (mProgressShowed == 0) {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }
    }

    /**
     * DataManager.init(this, true) runs on the thread pool because it downloads and parses.
     * onPostExecute runs back on the UI thread and either builds the views or shows the error
     * dialog, which finishes the activity if there is still no atlas.
     */
    private void downloadAtlas() {
        showProgress();
        new AsyncTask<Void, Void, Void>() {
            protected Void doInBackground(Void... params) {
                DataManager.getInstance().init(MainActivity.this, true);
                return null;
            }

            protected void onPostExecute(Void result) {
                hideProgress();
                if (DataManager.getInstance().getAtlas() != null) {
                    initViews(true);
                } else {
                    showDialog(R.id.dialog_download_error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showUpgradeNotification() {
        // The banner is pointless once region 0 has a download date.
        if (isNonFreeRegionDownloaded()) {
            return;
        }
        View upgrade = findViewById(R.id.upgrade_notification);
        if (upgrade == null) {
            // The stub is inflated on first use only; afterwards findViewById finds the inflated
            // view.
            upgrade = ((ViewStub) findViewById(R.id.stub_upgrade_notification)).inflate();
        }
        upgrade.setVisibility(View.VISIBLE);
        // Removing any pending hide message first restarts the 5 s timer, so showing the banner
        // again does not let an older message hide it early.
        mHandler.removeMessages(UI_MSG_HIDE_UPGRADE);
        mHandler.sendEmptyMessageDelayed(UI_MSG_HIDE_UPGRADE, 5000);
    }

    /**
     * Disables the upgrade button while a download or check runs, so it cannot be started again
     * from there. The stub is inflated the first time and its progress bar is kept for
     * mDownloadCallback.
     */
    void showLoadingView() {
        findViewById(R.id.btn_upgrade).setEnabled(false);
        View loading = findViewById(R.id.loading_region);
        if (loading == null) {
            ViewStub progress = (ViewStub) findViewById(R.id.stub_loading_region);
            loading = progress.inflate();
            mLoadingProgress = (ProgressBar) loading.findViewById(R.id.loading_progress);
        }
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Re-enables the upgrade button even when the loading view was never inflated.
     */
    void hideLoadingView() {
        findViewById(R.id.btn_upgrade).setEnabled(true);
        View loading = findViewById(R.id.loading_region);
        if (loading != null) {
            loading.setVisibility(View.GONE);
        }
    }

    private void showLanguageSelection() {
        // Built once and reused. Row order: 0 English, 1 Icelandic, 2 German, 3 help, 4 cluster
        // toggle. onItemClick relies on the same positions, so the two must change together.
        if (mLangWindow == null) {
            mLangWindow = new ListPopupWindow(this);
            final int padding = getResources().getDimensionPixelOffset(R.dimen.lang_item_padding);
            mLangWindow.setModal(true);
            mLangWindow.setOnItemClickListener(this);
            mLangWindow.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return 5;
                }

                @Override
                public Object getItem(int position) {
                    return position;
                }

                @Override
                public long getItemId(int position) {
                    return position;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    TextView text = new TextView(parent.getContext());
                    text.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.WRAP_CONTENT));
                    text.setTextColor(Color.BLACK);
                    text.setBackgroundColor(Color.WHITE);
                    text.setGravity(Gravity.CENTER);
                    text.setTextSize(18);
                    text.setPadding(padding, padding, padding, padding);
                    if (position == 3) {
                        text.setText(R.string.show_help);
                    } else if (position == 0) {
                        text.setText(R.string.language_en);
                    } else if (position == 1) {
                        text.setText(R.string.language_is);
                    } else if (position == 2) {
                        text.setText(R.string.language_de);
                    } else if (position == 4) {
                        // The label is read each time the row is drawn, so it always shows the
                        // opposite of the current clustering setting.
                        text.setText(Settings.isClusterEnabled(MainActivity.this)
                                ? R.string.disable_cluster : R.string.enable_cluster);
                    }
                    return text;
                }
            });
        }

        // An offset of 0 means the popup is not positioned yet; onConfigurationChanged resets it
        // to 0 so rotation forces a new layout. The offset centres the window over the bottom bar:
        // a 720 px bar and a 400 px window give (720 - 400) / 2 = 160.
        if (mLangWindow.getHorizontalOffset() == 0) {
            View anchor = findViewById(R.id.bottom_bar);
            anchor.setFocusable(true);
            anchor.setFocusableInTouchMode(true);

            int width = getResources().getDimensionPixelSize(R.dimen.lang_window_width);
            mLangWindow.setContentWidth(width);
            mLangWindow.setHorizontalOffset((anchor.getMeasuredWidth() - width) / 2);
            mLangWindow.setAnchorView(anchor);
        }
        // The same button opens and closes the popup.
        if (mLangWindow.isShowing()) {
            mLangWindow.dismiss();
        } else {
            mLangWindow.show();
        }
    }

    private void changeLocale(String locale) {
        // The locale is stored before the new instance starts, so that instance reads it from
        // Settings. The 2000 ms delay comes from mHandler, which is why the finish runs on the UI
        // thread.
        Settings.setLocale(this, locale);
        // 切换语言时先启动一个，然后把此activity finish
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 2000);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the adapter's row order. The language rows do not dismiss the popup,
        // because the activity is replaced.
        if (position == 3) {
            mLangWindow.dismiss();
            showHelpView();
        } else if (position == 0) {
            changeLocale("en");
        } else if (position == 1) {
            changeLocale("is");
        } else if (position == 2) {
            changeLocale("de");
        } else if (position == 4) {
            mLangWindow.dismiss();
            showDialog(R.id.dialog_confirm_cluster);
        }
    }

    private void checkUpdate() {
        // The loading view is shown even when a check is already running, so a repeated tap still
        // shows progress. mCheckUpdateTask is cleared in onPostExecute, and only then can a new
        // check start.
        showLoadingView();
        if (mCheckUpdateTask != null) {
            return;
        }
        mCheckUpdateTask = new UpdateTask();
        mCheckUpdateTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Compares the server's timestamps with the stored download dates of region 0 (premium) and
     * region 10 (free). In the background it reads the update XML, where each region element's
     * first attribute chooses the region that the following timestamp element refers to. A
     * free-region update starts right there, and the result reports whether region 0 needs
     * downloading again.
     */
    final class UpdateTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            DataManager dm = DataManager.getInstance();
            Region nonFreeRegion = null;
            Region freeRegion = null;
            for (Region region : dm.getAtlas().regions) {
                if (region.id == 0) {
                    nonFreeRegion = region;
                } else if (region.id == 10) {
                    freeRegion = region;
                }
            }

            boolean nonFreeUpdate = false;
            boolean freeUpdate = false;
            InputStream in = null;
            // The request carries the device id from RoadAtlasApp. The stream is closed in the
            // finally block whether parsing succeeds or not.
            try {
                in = new URL(dm.getServerUrl() + "index.php?app_version=1.0&device_serial=" + RoadAtlasApp.id(MainActivity.this) + "&cmsszi=mobileupdateservice").openStream();
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                Region region = null;
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    // After next() the event type is the event just read; getEventType repeats it.
                    int tag = parser.getEventType();
                    if (tag == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        if (name.equals("region")) {
                            // A region id other than "0" or "10" leaves region as it was, so its
                            // timestamp is checked against the previously matched region.
                            String id = parser.getAttributeValue(0);
                            if ("0".equals(id)) {
                                region = nonFreeRegion;
                            } else if ("10".equals(id)) {
                                region = freeRegion;
                            }
                        } else if (name.equals("timestamp")) {
                            try {
                                // An update is flagged when the server time is later. For example,
                                // a stored downloadDate of 1000 ms and a server timestamp parsing
                                // to 2000 ms marks that region. Timestamps that fail to parse are
                                // skipped.
                                long serverDate = KMLParser.sTimestampFormat.parse(parser.nextText()).getTime();
                                if (region.downloadDate < serverDate) {
                                    if (region == nonFreeRegion) {
                                        nonFreeUpdate = true;
                                    } else if (region == freeRegion) {
                                        freeUpdate = true;
                                    }
                                }
                                Log.i(TAG, "check update " + region.id + " timestamp " + region.downloadDate + " " + serverDate);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            // The free region is refreshed from this worker thread; only the premium result goes
            // back to the UI thread.
            if (freeUpdate) {
                dm.downloadFreeRegion(dm.getAtlas());
            }
            return nonFreeUpdate;
        }

        protected void onPostExecute(Boolean updated) {
            Log.i(TAG, "update result " + updated);
            // A premium update hands the loading view on to downloadNonFreeRegion. Otherwise the
            // check ends here and hides it.
            if (updated) {
                downloadNonFreeRegion();
            } else {
                hideLoadingView();
                Toast.makeText(MainActivity.this, "Content Updated", Toast.LENGTH_SHORT).show();
            }
            mCheckUpdateTask = null;
        }
    }

    private void downloadNonFreeRegion() {
        String receipt = null;
        // The receipt is preferred over the voucher. Base64 with NO_WRAP keeps the value on one
        // line for the query string; the voucher "ABC" becomes "store=voucher&receipt=QUJD".
        if (!Settings.getReceipt(this).isEmpty()) {
            receipt = "store=paypal&receipt=" + Base64.encodeToString(Settings.getReceipt(this).getBytes(),
                    Base64.NO_WRAP);
        } else if (!Settings.getVoucher(this).isEmpty()) {
            receipt = "store=voucher&receipt=" + Base64.encodeToString(Settings.getVoucher(this).getBytes(),
                    Base64.NO_WRAP);
        }
        // With no credential the purchase dialog is shown instead, and the loading view from a
        // caller is taken down first.
        if (receipt == null) {
            hideLoadingView();
            showDialog(R.id.dialog_download_premium_content);
            return;
        }
        showLoadingView();
        // Region 0 is already downloading, so only the loading view is shown and no second
        // download is started.
        if (DataManager.getInstance().isDownloadingRegion(0)) {
            Log.i(TAG, "download non free region but it's already in downloading");
            return;
        }
        DataManager.getInstance().downloadRegion(DataManager.getInstance().getAtlas(), 0,
                receipt, mDownloadCallback);
    }

    @Override
    public void onPlacesChanged(SparseArrayCompat<Place> places) {
        // DataManager may call back from another thread. The rebuild runs on the UI thread, in the
        // same order as in initViews.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addPlaces();
                filterPlaces();
                mClusterManager.cluster();
            }
        });
    }

    private void animateToPlace(String guid) {
        // Every place whose uuid matches, ignoring case, is animated to; with duplicates the last
        // match ends up selected.
        if (guid == null) {
            return;
        }
        SparseArrayCompat<Place> places = DataManager.getInstance().getPlaces();
        for (int i = 0, size = places.size(); i < size; ++i) {
            Place place = places.valueAt(i);
            if (guid.equalsIgnoreCase(place.uuid)) {
                animateToPlace(place);
            }
        }
    }

    private void animateToPlace(Place place) {
        // Turns tracking off through the button's own handler so its icon and messages stay
        // consistent and the camera is not pulled back to the user.
        if (mTrackingMode) {
            mBtnLocateMe.performClick();
        }
        hideSelected();
        Category category = place.category;
        // Selecting a place in a hidden category makes the whole category visible and filters
        // again, so its marker can be found and shown.
        if (!category.visible) {
            category.visible = true;
            filterPlaces();
        }
        // A place with no positions list is a point. Its shared PlaceMarker is looked up by
        // position and drawn in the selected collection with its info window open.
        if (place.positions == null) {
            mSelectedPlace = mMarkerItems.get(place.position);
            // The camera never zooms out to reach a place: current 9 with default 13 gives 13, and
            // current 15 with default 13 stays 15.
            float targetZoom = Math.max(mLastZoom, place.defaultZoom);
            ((PlaceMarker) mSelectedPlace).updateWithZoom(targetZoom);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(mSelectedPlace.getPosition());
            mSelectedPlace.onBeforeClusterItemRendered(this, markerOptions);
            mSelectedMarker = mSelectedCollection.addMarker(markerOptions);
            mSelectedMarker.showInfoWindow();
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(place.latitude, place.longitude),
                    targetZoom));
        } else {
            // A polygon place is framed with 50 px padding. Then a simulated map click at the
            // bounds' centre selects whichever polygon claims that point.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng point : place.positions) {
                builder.include(point);
            }
            LatLngBounds bounds = builder.build();
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
            onMapClick(bounds.getCenter());
        }
    }

    private void addPlaces() {
        // Polygons are drawn directly on mMap, so they are removed from the map before the list is
        // cleared. Otherwise they would stay visible with no way to reach them.
        for (PlaceOverlay polygon : mPolygons) {
            polygon.remove();
        }
        mMarkerItems.clear();
        mPolygons.clear();
        // The old selection points to objects that are being replaced, so it is dropped together
        // with its marker.
        mSelectedPlace = null;
        if (mSelectedMarker != null) {
            mSelectedMarker.remove();
            mSelectedMarker = null;
        }
        SparseArrayCompat<Place> places = DataManager.getInstance().getPlaces();
        for (int i = 0, size = places.size(); i < size; ++i) {
            Place place = places.valueAt(i);
            if (place.positions == null) {
                PlaceMarker m = mMarkerItems.get(place.position);
                if (m == null) {
                    m = new PlaceMarker(place);
                    mMarkerItems.put(place.position, m);
                } else {
                    m.addPlace(place);
                }
            } else {
                // A place with a positions list becomes its own PlacePolygon and is drawn at once;
                // filterPlaces later sets its visibility.
                mPolygons.add(new PlacePolygon(mMap, place));
            }
        }
    }

    /**
     * Only updates the cluster manager's items and the polygons' visibility; callers run cluster()
     * themselves to redraw.
     */
    private void filterPlaces() {
        mClusterManager.clearItems();
        mTmpMarkers.clear();
        final int size = mMarkerItems.size();
        mTmpMarkers.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            PlaceMarker marker = mMarkerItems.valueAt(i);
            // The selected item is skipped because it is drawn in mSelectedCollection; adding it
            // here would draw it twice.
            if (marker == mSelectedPlace) {
                continue;
            }
            // Each marker is brought up to date for the current zoom before the visibility test,
            // since PlaceMarker.updateWithZoom can change which of its merged places it shows.
            marker.updateWithZoom(mLastZoom);
            if (marker.isVisible(mLastZoom)) {
                mTmpMarkers.add(marker);
            }
        }
        mClusterManager.addItems(mTmpMarkers);

        for (PlacePolygon polygon : mPolygons) {
            if (polygon == mSelectedPlace) {
                continue;
            }
            polygon.setVisible(polygon.isVisible(mLastZoom));
        }
    }

    /**
     * Stores the category visibility flags changed in FilterActivity, which share the objects in
     * the atlas.
     */
    private void saveCategories() {
        DataManager.getInstance().getDatabase().updateCategories(
                DataManager.getInstance().getAtlas().categories);
    }

    /**
     * Region 0 counts as downloaded when its downloadDate is above 0. An atlas without region 0
     * returns false.
     */
    private boolean isNonFreeRegionDownloaded() {
        boolean done = false;
        for (Region region : DataManager.getInstance().getAtlas().regions) {
            if (region.id == 0) {
                done = region.downloadDate > 0;
                break;
            }
        }
        return done;
    }

    /**
     * Builds the query from an optional credential, an optional last position and the locale, for
     * example "?store=voucher&receipt=QUJD&coordinate=64.1,-21.9&locale=en"; the locale is always
     * last, so no trailing '&' remains.
     */
    private void openWebsite() {
        StringBuilder builder = new StringBuilder("https://m.mapsite.example/?");
        String receipt = null;
        if (!Settings.getReceipt(this).isEmpty()) {
            receipt = "store=paypal&receipt=" + Base64.encodeToString(Settings.getReceipt(this).getBytes(),
                    Base64.NO_WRAP);
        } else if (!Settings.getVoucher(this).isEmpty()) {
            receipt = "store=voucher&receipt=" + Base64.encodeToString(Settings.getVoucher(this).getBytes(),
                    Base64.NO_WRAP);
        }
        if (receipt != null) {
            builder.append(receipt);
            builder.append('&');
        }
        if (mLastLocation != null) {
            builder.append("coordinate=");
            builder.append(mLastLocation.getLatitude());
            builder.append(',');
            builder.append(mLastLocation.getLongitude());
            builder.append('&');
        }
        builder.append("locale=");
        builder.append(Settings.getLocale(this).getLanguage().toLowerCase());
        if (mWebViewContainer == null) {
            initWebView();
        }
        mWebView.loadUrl(builder.toString());
        mWebViewContainer.setVisibility(View.VISIBLE);
        mWebViewContainer.startAnimation(mAnimShowTop);
    }

    public void onClick(View v) {
        // With a support phone number set, the banner opens the website and the left button offers
        // a call; without one, only the left button opens the website.
        final boolean call = BuildConfig.PHONE != null;
        // Any button press closes the help overlay first.
        if (mHelpView != null) {
            mHelpView.setVisibility(View.GONE);
        }
        switch (v.getId()) {
            case R.id.btn_banner: {
                if (call) {
                    openWebsite();
                }
                break;
            }
            case R.id.btn_left: {
                if (!call) {
                    openWebsite();
                } else {
                    showDialog(R.id.dialog_confirm_call);
                }
                break;
            }
            // The request codes 100, 300 and 200 are matched again in onActivityResult.
            case R.id.btn_filter:
                startActivityForResult(new Intent(this, FilterActivity.class), 100);
                break;
            case R.id.btn_search:
                startActivityForResult(new Intent(this, SearchActivity.class), 300);
                break;
            case R.id.btn_favorites:
                startActivityForResult(new Intent(this, FavoritesActivity.class), 200);
                break;
            case R.id.btn_globe:
                showLanguageSelection();
                break;
            case R.id.btn_locate_myself:
                // Turning tracking off also cancels a pending resume, so a touch made just before
                // cannot switch following back on.
                if (mTrackingMode) {
                    mTrackingMode = false;
                    mHandler.removeMessages(UI_MSG_RESUME_TRACK);
                    mBtnLocateMe.setImageResource(R.drawable.btn_locate_me);
                } else {
                    mTrackingMode = true;
                    mTouchingMode = false;
                    mBtnLocateMe.setImageResource(R.drawable.btn_tracking);
                    LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    // When GPS is off, the user is only offered the location settings; tracking
                    // stays on either way.
                    if (!enabled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(R.string.dialog_enable_gps_message);
                        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                    // The callback runs only for a non-null fix. The camera never zooms out below
                    // 12.6: at zoom 8 it goes to 12.6, and at 14 it stays at 14.
                    getLastLocation(() ->
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                    new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()),
                                    Math.max(12.6f, mLastZoom)))
                    );
                }
                break;
            case R.id.btn_upgrade: {
                // Removing the pending hide and sending an immediate one hides the banner at once.
                mHandler.removeMessages(UI_MSG_HIDE_UPGRADE);
                mHandler.sendEmptyMessage(UI_MSG_HIDE_UPGRADE);
                if (isNonFreeRegionDownloaded()) {
                    checkUpdate();
                } else {
                    downloadNonFreeRegion();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * mLastLocation is replaced even by a null result. The callback runs only for a non-null
     * location, so callbacks may read mLastLocation directly. Nothing runs without the location
     * permission.
     */
    @SuppressLint("MissingPermission")
    private void getLastLocation(Runnable callback) {
        if (fusedLocationClient == null) {
            return;
        }
        fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
            mLastLocation = location;
            if (callback != null && location != null) {
                callback.run();
            }
        });
    }

    private void showHelpView() {
        // The overlay is inflated on first use, and a tap anywhere on it closes it.
        if (mHelpView == null) {
            ((ViewStub) findViewById(R.id.stub_help_container)).inflate();
            mHelpView = (ViewGroup) findViewById(R.id.help_container);
            mHelpView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHelpView.setVisibility(View.GONE);
                }
            });
        }

        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Measured once, so the children have measured widths before alignCenter uses them.
        if (mHelpView.getMeasuredWidth() == 0) {
            mHelpView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        }
        // Centres are given for a 720 px reference width and scaled to the screen. On a 1080 px
        // screen the first centre is 90 * 1080 / 720 = 135 px from the left edge; the last two are
        // measured from the right edge.
        alignCenter(((ViewGroup) mHelpView.getChildAt(0)).getChildAt(0), width * 90 / 720, true);
        alignCenter(((ViewGroup) mHelpView.getChildAt(0)).getChildAt(1), width * 220 / 720, true);
        alignCenter(((ViewGroup) mHelpView.getChildAt(0)).getChildAt(2), width * 213 / 720, false);
        alignCenter(((ViewGroup) mHelpView.getChildAt(0)).getChildAt(3), width * 96 / 720, false);
        mHelpView.setVisibility(View.VISIBLE);
    }

    /**
     * The margin is the centre minus half the view's measured width. For example, a centre of 135
     * and a width of 60 gives a margin of 105; left picks the left margin, otherwise the right
     * margin.
     */
    private void alignCenter(View v, int center, boolean left) {
        if (left) {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).leftMargin = center - v.getMeasuredWidth() / 2;
        } else {
            ((FrameLayout.LayoutParams) v.getLayoutParams()).rightMargin = center - v.getMeasuredWidth() / 2;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A zero offset makes showLanguageSelection centre the popup again for the new width. The
        // help overlay is hidden because its positions were computed for the old width.
        if (mLangWindow != null) {
            mLangWindow.setHorizontalOffset(0);
            mLangWindow.dismiss();
        }
        if (mHelpView != null) {
            mHelpView.setVisibility(View.GONE);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any returning child activity brings the upgrade banner back, unless the premium region
        // is downloaded.
        showUpgradeNotification();
        switch (requestCode) {
            case 100: {
                // The new category flags are saved, then filtering waits 500 ms behind the spinner
                // before the map is redrawn.
                saveCategories();
                showProgress();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        filterPlaces();
                        mClusterManager.cluster();
                        hideProgress();
                    }
                }, 500);
                break;
            }
            case 300: {
                // A search result only goes on when OK with data. It then falls through into the
                // favourites case, which reads place_id and moves to that place.
                if (resultCode != RESULT_OK || data == null) {
                    break;
                }
            }
            case 200: {
                if (resultCode == RESULT_OK && data != null) {
                    int pid = data.getIntExtra("place_id", -1);
                    Place place = DataManager.getInstance().getPlace(pid);
                    if (place != null) {
                        animateToPlace(place);
                    }
                }
                break;
            }
        }
    }

    @SuppressLint("MissingPermission")
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        mResumed = true;

        // Without the location permission there is no client yet; once it is granted, the
        // resume after the permission dialog starts the updates.
        if (fusedLocationClient == null) {
            // Nothing else here needs the location client, so the method can stop early.
            return;
        }
        // Removing before requesting keeps this listener registered once, replacing the low-power
        // request that onPause set.
        fusedLocationClient.removeLocationUpdates(this);
        fusedLocationClient.requestLocationUpdates(HIGH_REQUEST, this, null);
        // Applies the last known fix at once instead of waiting for the first update.
        getLastLocation(() -> onLocationChanged(mLastLocation));
    }

    @SuppressLint("MissingPermission")
    protected void onPause() {
        super.onPause();
        mResumed = false;
        mMapView.onPause();
        if (mMap != null) {
            // The camera is saved on every pause; onMapReady restores it with getSavedMapCamera.
            Settings.saveMapCamera(this, mMap);
        }

        if (fusedLocationClient != null) {
            // Updates keep coming at the balanced 5 s rate while paused; onLocationChanged ignores
            // them because mResumed is false.
            fusedLocationClient.removeLocationUpdates(this);
            fusedLocationClient.requestLocationUpdates(LOW_REQUEST, this, null);
        }

        if (mLangWindow != null && mLangWindow.isShowing()) {
            mLangWindow.dismiss();
        }

        // The web page is dropped on pause, so returning shows the map.
        if (mWebViewContainer != null && mWebViewContainer.getVisibility() == View.VISIBLE) {
            mWebView.freeMemory();
            mWebView.clearView();
            mWebView.clearHistory();
            mWebViewContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Detaches from DataManager and from location updates so neither is delivered to this activity
     * after it is destroyed.
     */
    protected void onDestroy() {
        // The map objects are cleared only when mMap is set, because the cluster manager exists
        // only after onMapReady.
        super.onDestroy();
        if (fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(this);
        }
        if (mMap != null) {
            mClusterManager.clearItems();
            mPolygons.clear();
            mMap.clear();
        }
        if (mMapView != null) {
            mMapView.onDestroy();
        }
        DataManager.getInstance().setOnPlaceChangedListener(null);
    }

    /**
     * MapView needs the activity's lifecycle calls forwarded; the same applies to
     * onSaveInstanceState below.
     */
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // While the web page is open, Back walks its history and closes it at the first page;
        // otherwise the default behaviour applies.
        if (mWebViewContainer != null && mWebViewContainer.getVisibility() == View.VISIBLE) {
            showUpgradeNotification();
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                mWebView.freeMemory();
                mWebView.clearView();
                mWebViewContainer.setVisibility(View.GONE);
                mWebViewContainer.startAnimation(mAnimHideTop);
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * These managed dialogs are built once per id and then reused by showDialog; onPrepareDialog
     * refreshes their changing parts before each showing.
     */
    protected Dialog onCreateDialog(int id) {
        if (id == R.id.dialog_download_error) {
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.download_error_title)
                    .setMessage(R.string.download_base_data_error)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (DataManager.getInstance().getAtlas() == null) {
                                finish();
                            }
                        }
                    }).create();
        } else if (id == R.id.dialog_choose_point) {
            // Lists every visible place merged into the selected marker. A picked place becomes
            // the marker's shown place and its details open in PlaceActivity.
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Common);
            dialog.setCanceledOnTouchOutside(true);
            ListView container = new ListView(this);
            container.setAdapter(new PlaceAdapter());
            container.setId(R.id.point_list);
            container.setCacheColorHint(Color.TRANSPARENT);
            dialog.setContentView(container);
            container.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long itemId) {
                    // The cast holds because onPrepareDialog fills the list from mSelectedPlace
                    // before it is shown.
                    Place place = (Place) parent.getAdapter().getItem(position);
                    ((PlaceMarker) mSelectedPlace).showPlace(place, mSelectedMarker);
                    mSelectedMarker.showInfoWindow();
                    dismissDialog(R.id.dialog_choose_point);
                    Intent intent = new Intent(MainActivity.this, PlaceActivity.class);
                    intent.putExtra("place_id", place.id);
                    startActivity(intent);
                }
            });
            return dialog;
        } else if (id == R.id.dialog_download_premium_content) {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Common);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_download_premium_content);
            dialog.findViewById(R.id.voucher).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    showDialog(R.id.dialog_voucher);
                }
            });
            TextView tvPayPal = (TextView) dialog.findViewById(R.id.purchase_in_app);
            // The price label uses the US-locale symbol of region 0's currency followed by its
            // price; currency "USD" and price 9.99 add ": $9.99".
            Region r = DataManager.getInstance().getAtlas().getRegion(0);
            tvPayPal.append(": " + Currency.getInstance(r.currency).getSymbol(Locale.US) + r.price);
            tvPayPal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startPaypal();
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        } else if (id == R.id.dialog_voucher) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText voucher = new EditText(this);
            voucher.setText(Settings.getVoucher(this));
            // The action is on the negative button, labelled btn_ok; the positive button, labelled
            // btn_cancel, only closes the dialog.
            builder.setTitle(R.string.download_premium_content)
                    .setMessage(R.string.dialog_text_enter_voucher)
                    .setView(voucher)
                    .setPositiveButton(R.string.btn_cancel, null)
                    .setNegativeButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String text = voucher.getText().toString();
                            // Empty input is ignored. One fixed keyword switches the data server
                            // and downloads the atlas again; any other text is stored as the
                            // voucher and used for the premium download.
                            if (text.length() == 0) {
                                return;
                            }
                            // switch the data server
                            if ("napoli".equalsIgnoreCase(text)) {
                                DataManager.getInstance().switchServer(MainActivity.this);
                                downloadAtlas();
                            } else {
                                Settings.saveVoucher(MainActivity.this, text);
                                downloadNonFreeRegion();
                            }
                        }
                    });
            return builder.create();
        } else if (id == R.id.dialog_confirm_call) {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Common);
            dialog.setCanceledOnTouchOutside(true);
            // Shows the support number from BuildConfig; the call link opens a tel: URI.
            dialog.setContentView(R.layout.dialog_confirm_call);
            ((TextView) dialog.findViewById(R.id.call)).setText(getString(R.string.call_service, BuildConfig.PHONE));
            dialog.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel://" + BuildConfig.PHONE)));
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        } else if (id == R.id.dialog_confirm_cluster) {
            final Dialog dialog = new Dialog(this, R.style.Theme_Dialog_Common);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_confirm_cluster);
            dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The setting is flipped before anything is redrawn, so shouldRenderAsCluster
                    // reads the new value.
                    dialog.dismiss();
                    Settings.setClusterEnabled(MainActivity.this, !Settings.isClusterEnabled(MainActivity.this));
                    // Below 15.99 the renderer first draws an empty set to remove the current
                    // markers, then redraws the algorithm's clusters in a later posted runnable.
                    // At higher zoom nothing is clustered anyway, so nothing changes.
                    if (mLastZoom < 15.99f) {
                        mClusterRenderer.onClustersChanged(new HashSet<Cluster<PlaceMarker>>());
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mClusterRenderer.onClustersChanged(mAlgorithm.getClusters(mLastZoom));
                            }
                        });
                    }
                }
            });
            dialog.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == R.id.dialog_choose_point) {
            // The list is filled from the selected marker at the current zoom, because which
            // places are visible depends on zoom.
            if (mSelectedPlace != null) {
                ((PlaceAdapter) ((ListView) dialog.findViewById(R.id.point_list)).getAdapter())
                        .setTargetPlace(mSelectedPlace, mLastZoom);
            }
        } else if (id == R.id.dialog_confirm_cluster) {
            ((TextView) dialog.findViewById(R.id.title)).setText(Settings.isClusterEnabled(this)
                    ? R.string.dialog_title_confirm_cluster_disable : R.string.dialog_title_confirm_cluster_enable);
        }
        super.onPrepareDialog(id, dialog, args);
    }

    /**
     * Asks PayPal to pay region 0's price. A paid answer is stored as the receipt, which then
     * downloads the premium region.
     */
    private void startPaypal() {
        Region r = DataManager.getInstance().getAtlas().getRegion(0);
        PayPal.pay(this, r.price, r.currency, new PayPal.Callback() {
            @Override
            public void onResult(String receipt) {
                // A null receipt means the payment did not finish; nothing is stored.
                if (receipt == null) {
                    Toast.makeText(MainActivity.this, "Payment Not Completed", Toast.LENGTH_SHORT).show();
                    return;
                }
                Settings.saveReceipt(MainActivity.this, receipt);
                downloadNonFreeRegion();
            }
        });
    }

    /**
     * Holds the places for the choose-point dialog. Ids are place ids, so they stay stable across
     * refreshes. Each row shows the type icon, the localized title and the category's zIndex in
     * parentheses.
     */
    static final class PlaceAdapter extends BaseAdapter {
        private ArrayList<Place> mPlaces = new ArrayList<>(10);

        public void setTargetPlace(PlaceOverlay overlay, float z) {
            // getAllVisiblePlaces fills the reused list for zoom z, then the ListView is told to
            // redraw.
            overlay.getAllVisiblePlaces(mPlaces, z);
            notifyDataSetChanged();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return mPlaces.size();
        }

        @Override
        public Object getItem(int position) {
            return mPlaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mPlaces.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView v;
            // Recycled rows keep the text size and colour set at creation, so only the icon and
            // text are set each time.
            if (convertView == null) {
                v = new TextView(parent.getContext());
                v.setTextSize(18);
                v.setTextColor(Color.WHITE);
            } else {
                v = (TextView) convertView;
            }
            Place p = mPlaces.get(position);
            Drawable d = DataManager.getCategoryIcon(v.getResources(), p.type.logo);
            v.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
            v.setCompoundDrawablePadding(10);
            v.setText(p.titles.getLocaleText() + "(" + p.category.zIndex + ")");
            return v;
        }
    }

    /**
     * Wraps every cluster redraw in showProgress and hideProgress, so the counter spinner stays up
     * while markers are drawn. Item rendering and updates are passed on to PlaceMarker.
     */
    final class PlaceMarkerRender extends DefaultClusterRenderer<PlaceMarker> {
        public PlaceMarkerRender(Context context, GoogleMap map, ClusterManager<PlaceMarker> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        public void onClustersChanged(Set<? extends Cluster<PlaceMarker>> clusters) {
            onStartRendering();
            super.onClustersChanged(clusters);
            onRendered();
        }

        protected void onStartRendering() {
            showProgress();
        }

        protected void onRendered() {
            hideProgress();
        }

        @Override
        protected void onBeforeClusterItemRendered(PlaceMarker item, MarkerOptions markerOptions) {
            item.onBeforeClusterItemRendered(MainActivity.this, markerOptions);
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster<PlaceMarker> cluster) {
            // Groups are drawn as clusters only when clustering is on, the zoom is below 15.99 and
            // the library's own size rule agrees; otherwise each item gets its own marker.
            return Settings.isClusterEnabled(MainActivity.this)
                    && mLastZoom < 15.99f && super.shouldRenderAsCluster(cluster);
        }

        @Override
        protected void onClusterItemUpdated(PlaceMarker item, Marker marker) {
            item.onClusterItemUpdated(MainActivity.this, marker);
        }
    }

    /**
     * Splits items by the category of each marker's current place: ids 1000 and 3000 go to mPOIs,
     * all others to mOtherMarkers. A distance-based algorithm created by reflection does the
     * clustering. getClusters refills that algorithm on every call and treats the POIs differently
     * by zoom.
     */
    static class POIAlgorithm extends AbstractAlgorithm<PlaceMarker> {
        private final Algorithm<PlaceMarker> mOtherAlgorithm;
        private final ArrayList<PlaceMarker> mPOIs = new ArrayList<>();
        private final ArrayList<PlaceMarker> mOtherMarkers = new ArrayList<>();

        POIAlgorithm(Class<? extends Algorithm> algorithmClass) {
            Algorithm<PlaceMarker> tmp = null;
            try {
                tmp = (Algorithm<PlaceMarker>) algorithmClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            mOtherAlgorithm = tmp;
        }

        @Override
        public Set<? extends Cluster<PlaceMarker>> getClusters(float zoom) {
            // POIs are only clustered when zoomed out; otherwise they are added as single items.
            mOtherAlgorithm.clearItems();
            // The lists are locked because the clustering library may call getClusters off the
            // main thread while items are added on it.
            synchronized (mOtherMarkers) {
                mOtherAlgorithm.addItems(mOtherMarkers);
            }
            // At zoom 11.99 or below the POIs are clustered with everything else. Above it they
            // are added to the result one by one, so at zoom 14 each POI stays its own marker.
            if (zoom <= 11.99f) {
                synchronized (mPOIs) {
                    mOtherAlgorithm.addItems(mPOIs);
                }
                return mOtherAlgorithm.getClusters(zoom);
            } else {
                Set<? extends Cluster<PlaceMarker>> clusters = mOtherAlgorithm.getClusters(zoom);
                // Each POI is added to the result set as a cluster in its own right.
                synchronized (mPOIs) {
                    ((Set<PlaceMarker>) clusters).addAll(mPOIs);
                }
                return clusters;
            }
        }

        @Override
        public int getMaxDistanceBetweenClusteredItems() {
            return mOtherAlgorithm.getMaxDistanceBetweenClusteredItems();
        }

        @Override
        public boolean addItem(PlaceMarker item) {
            // The category comes from the marker's current place, which can change; updateItem
            // relies on removeItem to find the item in either list.
            int category = item.getCurrentPlace().category.id;
            if (category == 1000 || category == 3000) {
                synchronized (mPOIs) {
                    mPOIs.add(item);
                }
            } else {
                synchronized (mOtherMarkers) {
                    mOtherMarkers.add(item);
                }
            }
            return true;
        }

        @Override
        public boolean addItems(Collection<PlaceMarker> items) {
            for (PlaceMarker i : items) {
                addItem(i);
            }
            return true;
        }

        @Override
        public boolean removeItem(PlaceMarker item) {
            // Both lists are searched, so removal works whichever list the item went into.
            boolean removed;
            synchronized (mPOIs) {
                removed = mPOIs.remove(item);
            }
            synchronized (mOtherMarkers) {
                removed |= mOtherMarkers.remove(item);
            }
            return removed;
        }

        @Override
        public boolean removeItems(Collection<PlaceMarker> items) {
            boolean removed = false;
            for (PlaceMarker i : items) {
                removed |= removeItem(i);
            }
            return removed;
        }

        /**
         * Puts the item back into the list of its current place's category.
         */
        @Override
        public boolean updateItem(PlaceMarker item) {
            // Only an item that was present is added back, so updating an unknown item adds
            // nothing.
            boolean removed = removeItem(item);
            if (removed) {
                addItem(item);
            }
            return removed;
        }

        @Override
        public void setMaxDistanceBetweenClusteredItems(int maxDistance) {
            mOtherAlgorithm.setMaxDistanceBetweenClusteredItems(maxDistance);
        }

        @Override
        public void clearItems() {
            synchronized (mPOIs) {
                mPOIs.clear();
            }
            synchronized (mOtherMarkers) {
                mOtherMarkers.clear();
            }
            mOtherAlgorithm.clearItems();
        }

        @Override
        public Collection<PlaceMarker> getItems() {
            // Returns a fresh list with the POIs first, so callers cannot change the internal
            // lists.
            ArrayList<PlaceMarker> allItems = new ArrayList<>();
            allItems.addAll(mPOIs);
            allItems.addAll(mOtherMarkers);
            return allItems;
        }
    }

    private void animateToLocationIfNotInScreen(Location location) {
        if (location != null) {
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            Point p = mMap.getProjection().toScreenLocation(latLng);
            // The camera moves only when the fix falls outside the map's bounds. A point exactly
            // on an edge, such as x = 0, counts as outside, and the camera recentres without
            // changing zoom.
            if (p.x > 0 && p.x < mMapView.getRight()
                    && p.y > 0 && p.y < mMapView.getBottom()) {
                return;
            }
            mMap.animateCamera(CameraUpdateFactory.newLatLng(latLng));
        }
    }

    public void onLocationChanged(Location location) {
        // Fixes are ignored while paused, while not tracking, and for 9 s after a map touch.
        if (mResumed && mTrackingMode && !mTouchingMode) {
            animateToLocationIfNotInScreen(location);
        }
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        // Filtering is the costly step, so it runs only when the zoom moves by more than 0.5. From
        // 10.0, a move to 10.4 is ignored and a move to 10.6 refilters and stores 10.6. The info
        // text updates on every change.
        if (Math.abs(position.zoom - mLastZoom) > 0.5f) {
            mLastZoom = position.zoom;
            filterPlaces();
        }
        updateMapInfoText(position);
    }

    private void updateMapInfoText(CameraPosition position) {
        // Shows the zoom and the centre's latitude and longitude, formatted by the map_info_text
        // resource.
        mMapInfo.setText(getString(R.string.map_info_text, position.zoom,
                position.target.latitude, position.target.longitude));
    }

    private void hideSelected() {
        // A point marker goes back into the cluster manager only if it is visible at the current
        // zoom. A polygon is just deselected, since it never left the map.
        if (mSelectedPlace != null) {
            if (mSelectedPlace instanceof PlaceMarker) {
                PlaceMarker marker = (PlaceMarker) mSelectedPlace;
                marker.updateWithZoom(mLastZoom);
                if (mSelectedPlace.isVisible(mLastZoom)) {
                    mClusterManager.addItem(marker);
                }
            }
            mSelectedPlace = null;
            if (mSelectedMarker != null) {
                mSelectedMarker.remove();
                mSelectedMarker = null;
            }
        }
        // The toolbar selector is hidden whether or not something was selected.
        if (mMapToolbar != null) {
            mMapToolbar.hideSelector();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // A click on the selected marker is handed to its overlay, whose return value decides
        // whether the default handling is skipped. Any other marker clears the selection and goes
        // to the cluster manager.
        if (marker.equals(mSelectedMarker)) {
            return mSelectedPlace.onMarkerClick(this, mLastZoom);
        } else {
            hideSelected();
            return mClusterManager.onMarkerClick(marker);
        }
    }

    @Override
    public void onMapClick(LatLng position) {
        // The first polygon that claims the point becomes the selection and gets a marker in the
        // selected collection. If none claims it, the map click simply ends the selection.
        hideSelected();
        for (PlacePolygon polygon : mPolygons) {
            if (!polygon.onMapClick(mMap, position)) {
                continue;
            }
            mSelectedPlace = polygon;
            MarkerOptions markerOptions = new MarkerOptions();
            polygon.onBeforeClusterItemRendered(this, markerOptions);
            mSelectedMarker = mSelectedCollection.addMarker(markerOptions);
            return;
        }
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // This adapter serves the selected collection, so only the selected marker gets a custom
        // window. Returning null lets the map use its default.
        if (marker.equals(mSelectedMarker)) {
            return mSelectedPlace.getInfoWindow(this);
        }
        Log.e(TAG, "getInfoWindow error marker is not selected marker");
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        if (marker.equals(mSelectedMarker)) {
            return mSelectedPlace.getInfoContents(this);
        }
        Log.e(TAG, "getInfoContents error marker is not selected marker");
        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        if (marker.equals(mSelectedMarker)) {
            mSelectedPlace.onInfoWindowClick(this);
        } else {
            Log.e(TAG, "getInfoWindow error marker is not selected marker");
        }
    }

    @Override
    public boolean onClusterClick(Cluster<PlaceMarker> pointCluster) {
        // The camera frames every item in the tapped cluster with 100 px padding, which usually
        // zooms far enough to split it.
        if (pointCluster != null) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (ClusterItem item : pointCluster.getItems()) {
                builder.include(item.getPosition());
            }
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    builder.build(), 100));
            return true;
        }
        return false;
    }

    /**
     * The selected item leaves the cluster manager, as hideSelected puts it back, and is drawn
     * again in mSelectedCollection. Its info window opens unless the item handles the click itself.
     */
    @Override
    public boolean onClusterItemClick(PlaceMarker item) {
        // The item leaves the cluster manager before it is drawn again, so it never appears twice.
        mClusterManager.removeItem(item);
        mSelectedPlace = item;
        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(mSelectedPlace.getPosition());
        mSelectedPlace.onBeforeClusterItemRendered(this, markerOptions);
        mSelectedMarker = mSelectedCollection.addMarker(markerOptions);
        if (!item.onMarkerClick(this, mLastZoom)) {
            mSelectedMarker.showInfoWindow();
        }
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(PlaceMarker item) {
        // Opening the item's details is left to the item itself.
        if (item != null) {
            item.onInfoWindowClick(this);
        }
    }

    /*
    Permission Dispatcher
     */

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void requestLocation() {
        // Runs only with the permission granted, so a non-null client also means location is
        // allowed.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @SuppressLint("MissingPermission")
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    public void enableLocation() {
        // Draws the user's location on the map. The map's own locate button is turned off in
        // onMapReady because btn_locate_myself replaces it.
        mMap.setMyLocationEnabled(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to the generated dispatcher, which then runs the waiting
        // @NeedsPermission method if the permission was granted.
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMapInfo = (TextView) findViewById(R.id.map_info);
        // Each touch in tracking mode pauses following and restarts the 9 s timer, after which
        // UI_MSG_RESUME_TRACK resumes it.
        mMapView.setMapTouchListener(new MainMap.MapTouchListener() {
            @Override
            public void onTouchEvent(MotionEvent ev) {
                if (mTrackingMode) {
                    mTouchingMode = true;
                    mHandler.removeMessages(UI_MSG_RESUME_TRACK);
                    mHandler.sendEmptyMessageDelayed(UI_MSG_RESUME_TRACK, 9000);
                }
            }
        });

        mMap = map;
        // Restores the camera that onPause saved.
        map.moveCamera(Settings.getSavedMapCamera(this));
        mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        mMap.getUiSettings().setMapToolbarEnabled(false);
        mMap.getUiSettings().setMyLocationButtonEnabled(false);
        mMarkerManager = new MarkerManager(mMap);
        // POIAlgorithm wrapped for pre-caching; the renderer and algorithm are set before any
        // items exist, and animation is off so redraws stay synchronous with the spinner
        // bracketing.
        mAlgorithm = new PreCachingAlgorithmDecorator<PlaceMarker>(
                new POIAlgorithm(NonHierarchicalDistanceBasedAlgorithm.class));
        mClusterManager = new ClusterManager<PlaceMarker>(this, mMap, mMarkerManager);
        mClusterRenderer = new PlaceMarkerRender(this, mMap, mClusterManager);
        mClusterRenderer.setAnimation(false);
        mClusterManager.setRenderer(mClusterRenderer);
        mClusterManager.setAlgorithm(mAlgorithm);
        // The starting zoom for filtering; until this runs, mLastZoom is 0.
        mLastZoom = mMap.getCameraPosition().zoom;

        MainActivityPermissionsDispatcher.enableLocationWithPermissionCheck(this);

        mMap.setOnCameraChangeListener(this);
        // Camera idle events go to the cluster manager, which clusters again for the new view;
        // camera changes come here for filtering.
        mMap.setOnCameraIdleListener(mClusterManager);
        mMap.setOnMapClickListener(this);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);
        mClusterManager.setOnClusterItemInfoWindowClickListener(this);
        // A separate collection, so the selected marker gets its own click and info-window
        // handlers and is never touched by the cluster manager.
        mSelectedCollection = mMarkerManager.newCollection();
        mSelectedCollection.setInfoWindowAdapter(this);
        mSelectedCollection.setOnMarkerClickListener(this);
        mSelectedCollection.setOnInfoWindowClickListener(this);

        updateMapInfoText(mMap.getCameraPosition());

        // The toolbar is added once, at index 1 of the map container, anchored top-right.
        if (mMapToolbar == null) {
            mMapToolbar = new MapToolbar(this, mMap);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;

            if(RoadAtlasApp.sIsTablet) {
                params.topMargin = (int) (ScaleFactory.getDensity(this) * 20);
            } else {
                params.topMargin = (int) (ScaleFactory.getDensity(this) * 10);
            }

            // Margins scale with screen density: at density 2 the top margin is 20 px on phones
            // and 40 px on tablets, and the right margin is 24 px.
            params.rightMargin = (int) (ScaleFactory.getDensity(this) * 12);
            ((FrameLayout) findViewById(R.id.map_container)).addView(mMapToolbar.getView(),
                    1, params);
        }
    }
}
