package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.cynovik.downloader.service.DownloadService;
import com.google.android.gms.maps.MapView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import atlasbackend.AtlasBackend;
import paypal.PayPal;

/**
 * Does the host's part for the tests and no more: the content-server stand-in, the server setting,
 * DownloadService's binder for bindService, the location permission and a location fix. After each
 * test it clears the app's static state, as a new process would.
 */
public class TestHost extends ExternalResource {
	private static AtlasBackend sBackend;

	public static AtlasBackend backend() {
		if (sBackend == null) {
			try {
				sBackend = new AtlasBackend(new File(System.getProperty("atlas.data", "stubs/atlas-backend/data")));
				sBackend.start(0);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return sBackend;
	}

	/** A URL of this machine where nothing listens. */
	public static String deadUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}

	/** A new install pointed at serverUrl, with the download service bound and location granted. */
	public static Application install(String serverUrl) {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", serverUrl).commit();
		DownloadService service = Robolectric.setupService(DownloadService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class),
				service.onBind(new Intent()));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		return app;
	}

	public static void giveLocation(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Runs the main looper, with the clock moving 10 ms a round, until the condition holds. */
	public static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out waiting for " + what);
	}

	public static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Clears the app's static state and creates the application again, as a new process would. */
	public static void newProcess() {
		clearStatics();
		RuntimeEnvironment.getApplication().onCreate();
	}

	@Override
	protected void after() {
		clearStatics();
	}

	private static void clearStatics() {
		try {
			Constructor<DataManager> constructor = DataManager.class.getDeclaredConstructor();
			constructor.setAccessible(true);
			set(DataManager.class, "sInstance", constructor.newInstance());
			set(DataManager.class, "sCategoryIconBms", new HashMap<>());
			DataManager.sStyle = null;
			for (String name : new String[] {"sReceipt", "sVoucher", "sLocaleStr", "sLocale"}) {
				set(Settings.class, name, null);
			}
			set(RoadAtlasApp.class, "sID", null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		PayPal.setPaidForTest(false);
		MapView.setReadyDelayForTest(0);
	}

	private static void set(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
