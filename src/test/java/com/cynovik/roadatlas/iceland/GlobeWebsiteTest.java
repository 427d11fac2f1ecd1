/*
 * Tests the globe menu and the embedded website on MainActivity. setUp installs the app against
 * the backend, gives a fixed location and waits for the help view, so each test starts once the
 * first run is done. The menu tests choose rows by position. The website tests read the URL loaded
 * into the WebView and feed links and back presses to it.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobeWebsiteTest {
	/**
	 * The point link's id for the farm stay, which sits at 64.3088, -20.2960.
	 */
	private static final String FARM_STAY_UUID = "5ca77bce-e2b5-440a-b687-8b582e6c6056";

	@Rule
	public TestHost host = new TestHost();

	private Application mApp;
	private MapScreen mScreen;

	@Before
	public void setUp() {
		mApp = TestHost.install(TestHost.backend().url());
		TestHost.giveLocation(64.1, -21.9);
		mScreen = MapScreen.start();
		TestHost.waitUntil("help", () -> mScreen.activity.findViewById(R.id.help_container) != null);
	}

	private void click(int id) {
		// performClick is true only when a click listener ran, which catches a button left
		// unwired.
		assertTrue(mScreen.activity.findViewById(id).performClick());
		TestHost.idleFor(10);
	}

	private ListPopupWindow openGlobeMenu() {
		click(R.id.btn_globe);
		// The popup is read from MainActivity's private field by reflection.
		ListPopupWindow menu = mScreen.field("mLangWindow");
		assertTrue(menu.isShowing());
		return menu;
	}

	private void choose(ListPopupWindow menu, int row) {
		assertTrue(menu.performItemClick(row));
		TestHost.idleFor(10);
	}

	private WebView openWebsite() {
		click(R.id.btn_left);
		assertEquals(View.VISIBLE, mScreen.activity.findViewById(R.id.webview_container).getVisibility());
		return mScreen.activity.findViewById(R.id.webview);
	}

	@Test
	public void globeMenuListsItsRowsAndIcelandicRestartsWithIcelandicTitles() {
		ListPopupWindow menu = openGlobeMenu();
		ListView list = menu.getListView();
		ListAdapter adapter = list.getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, list)).getText().toString());
		}
		// Three languages come first, then help and ungrouping; choose uses these positions: 1
		// Icelandic, 3 help, 4 ungroup.
		assertEquals(Arrays.asList("English", "Íslenska", "Deutsch", "Show help", "Ungroup places"), rows);

		choose(menu, 1);

		// The saved locale becomes the code is, and DataManager's titles switch at once, before
		// MainActivity starts itself anew.
		assertEquals("is", PreferenceManager.getDefaultSharedPreferences(mApp).getString("locale", null));
		assertEquals("Sveitagisting Haukadal", DataManager.getInstance().getPlace(103).titles.getLocaleText());
		Intent next = shadowOf(mScreen.activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Gives the old activity time to finish.
		TestHost.idleFor(2000);
		assertTrue(mScreen.activity.isFinishing());
		MapScreen icelandic = MapScreen.start(next);
		// Zoomed in near the farm stay so its marker shows on its own, with the Icelandic title.
		icelandic.move(64.3088, -20.2960, 16.5f, "Icelandic titles",
				() -> icelandic.titles().contains("Sveitagisting Haukadal"));
		assertFalse(icelandic.titles().contains("Haukadalur Farm Stay"));
	}

	@Test
	public void globeMenuShowsHelpAndTogglesClustering() {
		ListPopupWindow menu = openGlobeMenu();
		View help = mScreen.activity.findViewById(R.id.help_container);
		// The help view exists after setUp but is hidden until it is chosen from the menu.
		assertEquals(View.GONE, help.getVisibility());
		choose(menu, 3);
		assertEquals(View.VISIBLE, help.getVisibility());
		assertFalse(menu.isShowing());

		choose(openGlobeMenu(), 4);
		// With clustering on, ungrouping asks first; the dialog's title names disabling, and OK
		// turns clustering off.
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Robolectric's showDialog calls only the two-argument onPrepareDialog; Android calls this one.
		mScreen.activity.onPrepareDialog(R.id.dialog_confirm_cluster, confirm, null);
		assertEquals(mApp.getString(R.string.dialog_title_confirm_cluster_disable),
				((TextView) confirm.findViewById(R.id.title)).getText().toString());
		assertTrue(confirm.findViewById(R.id.ok).performClick());
		TestHost.idleFor(10);
		assertFalse(Settings.isClusterEnabled(mApp));
	}

	@Test
	public void websiteOpensWithVoucherLocationAndLocale() {
		Settings.saveVoucher(mApp, "abc");
		click(R.id.btn_banner);
		// The banner does not create the website view.
		assertNull(mScreen.activity.findViewById(R.id.webview_container));

		// The loaded URL carries the voucher as receipt, the location from setUp as
		// latitude,longitude and the locale en.
		WebView web = openWebsite();

		// YWJj is Base64 of "abc"
		assertEquals("https://m.mapsite.example/?store=voucher&receipt=YWJj&coordinate=64.1,-21.9&locale=en",
				shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void pointLinkClosesTheWebsiteAndMovesTheMapToThePlace() {
		WebView web = openWebsite();

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
				"vhb://show_point?POI_G=" + FARM_STAY_UUID));
		TestHost.idleFor(10);

		// The link hides the website and centres the map on the place at zoom 15.
		assertEquals(View.GONE, mScreen.activity.findViewById(R.id.webview_container).getVisibility());
		CameraPosition camera = mScreen.map().getCameraPosition();
		assertEquals(64.3088, camera.target.latitude, 1e-4);
		assertEquals(-20.2960, camera.target.longitude, 1e-4);
		assertEquals(15, camera.zoom, 0.01);
	}

	@Test
	public void backStepsThroughTheWebHistoryThenClosesTheWebsite() {
		WebView web = openWebsite();
		ShadowWebView page = shadowOf(web);
		// Robolectric's WebView keeps no history of its own: the engine's part is done here.
		page.pushEntryToHistory(page.getLastLoadedUrl());
		// A second page opened through the client and pushed gives two history entries, so back
		// can go back once.
		page.getWebViewClient().shouldOverrideUrlLoading(web, "https://m.mapsite.example/place");
		page.pushEntryToHistory(page.getLastLoadedUrl());
		View container = mScreen.activity.findViewById(R.id.webview_container);

		// The first back steps back in the web history and keeps the website open.
		mScreen.activity.onBackPressed();
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(View.VISIBLE, container.getVisibility());

		// With no more history, the next back closes the website but not the activity.
		mScreen.activity.onBackPressed();
		assertEquals(View.GONE, container.getVisibility());
		assertFalse(mScreen.activity.isFinishing());

		// Only a back with the website closed finishes the activity.
		mScreen.activity.onBackPressed();
		assertTrue(mScreen.activity.isFinishing());
	}
}
