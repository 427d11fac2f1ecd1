/*
 * Checks the filter and search screens reached from MainActivity's buttons. Each test starts
 * MapScreen against the backend, clicks a button, takes the Intent that MainActivity started and
 * builds that activity from it with Robolectric. Results go back to MainActivity by hand through
 * receiveResult. Lists are read by the title view of each row.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FilterSearchTest {
	@Rule
	public TestHost host = new TestHost();

	/**
	 * Null when the click started no activity.
	 */
	private static Intent opened(MapScreen screen, int button) {
		screen.activity.findViewById(button).performClick();
		return shadowOf(screen.activity).getNextStartedActivity();
	}

	/** The title of each row the list shows, with the row. */
	private static Map<String, View> rows(ListView list) {
		// Lets the list lay out first. Only rows that have views are read, and of rows with the
		// same title the last one is kept.
		TestHost.idleFor(20);
		Map<String, View> rows = new HashMap<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.put(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString(), list.getChildAt(i));
		}
		return rows;
	}

	private static Set<String> search(SearchActivity search, int tab, int count) {
		ListView list = search.findViewById(R.id.search_result);
		// tab 0 leaves the current tab as it is.
		if (tab != 0) {
			search.findViewById(tab).performClick();
		}
		// Waits for the count before reading rows, since results may arrive later.
		TestHost.waitUntil(count + " results", () -> list.getAdapter().getCount() == count);
		return rows(list).keySet();
	}

	@Test
	public void untickedCategoryIsSavedAndItsPlacesLeaveTheMap() {
		// With clustering off every place is a single marker, so titles() sees each one.
		Settings.setClusterEnabled(TestHost.install(TestHost.backend().url()), false);
		MapScreen screen = MapScreen.start();
		TestHost.idleFor(1000); // the first load's own refilter
		assertTrue(screen.titles().containsAll(Arrays.asList("Haukadalur Church", "Skalholt Cathedral", "Geysir")));

		Intent intent = opened(screen, R.id.btn_filter);
		FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
		Map<String, View> rows = rows(filter.findViewById(android.R.id.list));
		assertEquals(new HashSet<>(Arrays.asList("Nature", "Culture and history", "Accommodation", "Swimming pools",
				"Road webcams")), rows.keySet());
		for (View row : rows.values()) {
			assertTrue(((CheckBox) row.findViewById(R.id.visible)).isChecked());
		}
		// Clicking the row toggles its checkbox, and leaving with back hands the choice to
		// MainActivity as the result.
		rows.get("Culture and history").performClick();
		filter.onBackPressed();
		shadowOf(screen.activity).receiveResult(intent, shadowOf(filter).getResultCode(), shadowOf(filter).getResultIntent());
		TestHost.idleFor(600);
		TestHost.waitUntil("the culture places to leave the map", () -> !screen.titles().contains("Haukadalur Church"));

		Cursor c = DataManager.getInstance().getDatabase().getAllPlaceCategories(new String[] {"category_id", "visible"});
		while (c.moveToNext()) {
			// Culture and history is category 2, and only it is stored with visible 0.
			assertEquals("category " + c.getInt(0), c.getInt(0) == 2 ? 0 : 1, c.getInt(1));
		}
		c.close();
		// Skalholt Cathedral leaves with its category, while Geysir, under another one, stays.
		assertFalse(screen.titles().contains("Skalholt Cathedral"));
		assertTrue(screen.titles().contains("Geysir"));
	}

	@Test
	public void searchFindsByKeywordSplitsByServiceAndKeepsTheQuery() {
		TestHost.install(TestHost.backend().url());
		MapScreen screen = MapScreen.start();
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened(screen, R.id.btn_search)).setup().get();
		((EditText) search.findViewById(R.id.search_box)).setText("Haukadalur");

		// Geysir and Strokkur do not have the word in their titles, so the match is not on titles
		// alone.
		Set<String> all = new HashSet<>(Arrays.asList("Geysir", "Strokkur", "Haukadalur Farm Stay", "Haukadalur Church"));
		assertEquals(all, search(search, 0, 4));
		// The services tab shows only the farm stay, and the places tab shows the other three.
		assertEquals(Collections.singleton("Haukadalur Farm Stay"), search(search, R.id.search_services, 1));
		all.remove("Haukadalur Farm Stay");
		assertEquals(all, search(search, R.id.search_places, 3));

		search.findViewById(R.id.clear_serach).performClick();
		// Clearing shows the no-result view and hides the list.
		TestHost.waitUntil("no result", () -> search.findViewById(R.id.search_no_result).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, search.findViewById(R.id.search_result).getVisibility());
		// A new SearchActivity built without an intent still shows the last query, so the query
		// outlives the activity.
		SearchActivity next = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertEquals("Haukadalur", ((EditText) next.findViewById(R.id.search_box)).getText().toString());
	}

	@Test
	public void chosenResultMovesTheMapToThePlace() {
		TestHost.install(TestHost.backend().url());
		MapScreen screen = MapScreen.start();
		Intent intent = opened(screen, R.id.btn_search);
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
		((EditText) search.findViewById(R.id.search_box)).setText("gullfoss");
		// The lowercase query must find exactly one result.
		search(search, 0, 1);

		ListView list = search.findViewById(R.id.search_result);
		// The adapter's item id is passed, as a real click would pass it.
		list.performItemClick(list.getChildAt(0), 0, list.getAdapter().getItemId(0));
		assertTrue(search.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		// 105 is the id of the place found.
		assertEquals(105, shadowOf(search).getResultIntent().getIntExtra("place_id", -1));
		shadowOf(screen.activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		TestHost.idleFor(10);

		CameraPosition camera = screen.map().getCameraPosition();
		// The camera must centre on the place and zoom in to at least 13.
		assertEquals(64.3262, camera.target.latitude, 1e-4);
		assertEquals(-20.1210, camera.target.longitude, 1e-4);
		assertTrue("zoom " + camera.zoom, camera.zoom >= 13);
	}
}
