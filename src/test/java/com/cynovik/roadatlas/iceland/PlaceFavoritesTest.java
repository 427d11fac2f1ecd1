/*
 * Robolectric tests of a place's page and of favorites. They cover the HTML body shown in the
 * WebView with the base URL of its region folder, saving a favorite to the place table and undoing
 * it when the save fails, sharing as plain text, and the favorites list whose choice is sent back
 * to the map, which then frames the place. Each test installs the backend and starts the map
 * screen before it opens any page.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaceFavoritesTest {
	@Rule
	public TestHost host = new TestHost();

	/**
	 * Builds PlaceActivity with the place_id extra and runs it through its full setup.
	 */
	private static PlaceActivity page(int placeId) {
		Intent intent = new Intent().putExtra("place_id", placeId);
		return Robolectric.buildActivity(PlaceActivity.class, intent).setup().get();
	}

	/**
	 * Each call opens a new page; the 10 ms idle lets posted main-looper work run before the
	 * caller checks the box.
	 */
	private static CheckBox clickFavorite(int placeId) {
		CheckBox favorite = page(placeId).findViewById(R.id.favorite);
		favorite.performClick();
		TestHost.idleFor(10);
		return favorite;
	}

	/**
	 * Reads the column straight from the place table, not through DataManager, so the checks see
	 * what was written.
	 */
	private static int storedFavorite(int placeId) {
		Cursor c = DataManager.getInstance().getDatabase().getWritableDatabase()
				.rawQuery("SELECT is_favorite FROM place WHERE place_id = ?", new String[] {String.valueOf(placeId)});
		c.moveToFirst();
		int favorite = c.getInt(0);
		c.close();
		return favorite;
	}

	@Test
	public void pageShowsTheStoredBodyInTheAtlasStyleFromTheRegionFolder() {
		TestHost.install(TestHost.backend().url());
		MapScreen.start();

		PlaceActivity activity = page(101);
		ShadowWebView.LoadDataWithBaseURL load =
				shadowOf((WebView) activity.findViewById(R.id.place_body)).getLastLoadDataWithBaseURL();
		// The base URL is the region 10 folder on disk, and info.html must exist there for the
		// relative link below to resolve.
		assertTrue(load.baseUrl, load.baseUrl.endsWith("/region/10/"));
		assertTrue(new File(Uri.parse(load.baseUrl).getPath(), "info.html").isFile());
		assertTrue(load.data.contains(DataManager.sStyle));
		assertTrue(load.data, load.data.contains("<a href=\"info.html\">"));

		// Without a place_id extra the page finishes itself.
		assertTrue(Robolectric.buildActivity(PlaceActivity.class).setup().get().isFinishing());
	}

	@Test
	public void favoriteIsStoredAndRevertsWhenTheStoreFails() {
		TestHost.install(TestHost.backend().url());
		MapScreen.start();

		// One click must set the checkbox, the in-memory place and the stored column, which reads
		// 1.
		assertTrue(clickFavorite(101).isChecked());
		assertTrue(DataManager.getInstance().getPlace(101).isFavorite);
		assertEquals(1, storedFavorite(101));

		// With row 102 deleted the save fails, so the checkbox and the in-memory flag must go back
		// to false.
		DataManager.getInstance().getDatabase().getWritableDatabase().delete("place", "place_id = ?", new String[] {"102"});
		assertFalse(clickFavorite(102).isChecked());
		assertFalse(DataManager.getInstance().getPlace(102).isFavorite);
	}

	@Test
	public void shareOffersAText() {
		TestHost.install(TestHost.backend().url());
		MapScreen.start();
		PlaceActivity activity = page(105);

		activity.findViewById(R.id.share).performClick();
		Intent sent = shadowOf(activity).getNextStartedActivity();
		// Sharing may be wrapped in a chooser; the inner EXTRA_INTENT holds the send.
		if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
			sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertFalse(sent.getStringExtra(Intent.EXTRA_TEXT).isEmpty());
	}

	@Test
	public void favoriteIsListedAndChosenMovesTheMapToIt() {
		TestHost.install(TestHost.backend().url());
		MapScreen screen = MapScreen.start();
		clickFavorite(106);

		// The intent the map screen started is reused to build FavoritesActivity and to send its
		// result back.
		screen.activity.findViewById(R.id.btn_favorites).performClick();
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, intent).setup().get();
		ListView list = favorites.findViewById(android.R.id.list);
		// The list fills asynchronously; 20 ms of idle lets its one row appear.
		TestHost.idleFor(20);
		assertEquals(1, list.getChildCount());
		View row = list.getChildAt(0);
		assertEquals("Thingvellir National Park", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Nature", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));
		assertTrue(favorites.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(favorites).getResultCode());
		assertEquals(106, shadowOf(favorites).getResultIntent().getIntExtra("place_id", -1));
		// receiveResult hands the result to the map activity as onActivityResult would.
		shadowOf(screen.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());
		TestHost.idleFor(10);

		// The polygon is framed: the camera is at its centre.
		CameraPosition camera = screen.map().getCameraPosition();
		assertEquals(64.26, camera.target.latitude, 0.01);
		assertEquals(-21.085, camera.target.longitude, 0.01);

		// A second click clears the favorite, so a new list is empty and shows its empty view.
		clickFavorite(106);
		FavoritesActivity none = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
		assertEquals(0, ((ListView) none.findViewById(android.R.id.list)).getAdapter().getCount());
		assertEquals(View.VISIBLE, none.findViewById(android.R.id.empty).getVisibility());
	}
}
