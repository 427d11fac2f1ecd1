/*
 * Tests a first launch and a later one through SplashActivity, and the error path when the
 * download fails. The first launch must request the base service and then region 10, store twelve
 * places and show the help and upgrade views. A launch in a new process must make no request and
 * show no help.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	@Rule
	public TestHost host = new TestHost();

	@Test
	public void firstLaunchDownloadsAndStoresTheAtlasAndTheNextReadsItBack() {
		TestHost.install(TestHost.backend().url());
		// Only requests made after this point are checked.
		int before = TestHost.backend().requests().size();

		MapScreen first = MapScreen.launch();
		TestHost.waitUntil("help", () -> first.activity.findViewById(R.id.help_container) != null);

		List<String> requests = TestHost.backend().requests().subList(before, TestHost.backend().requests().size());
		assertTrue(requests.toString(), requests.get(0).contains("cmsszi=mobilebaseservice"));
		assertTrue(requests.toString(), requests.get(1).contains("POI_R=10"));
		assertEquals(12, DataManager.getInstance().getPlaces().size());
		Cursor stored = DataManager.getInstance().getDatabase().getPlacesInRegion(null, "10");
		assertEquals(12, stored.getCount());
		stored.close();
		assertEquals(View.VISIBLE, first.activity.findViewById(R.id.help_container).getVisibility());
		assertEquals(View.VISIBLE, first.activity.findViewById(R.id.upgrade_notification).getVisibility());
		// The first activity is destroyed before the new process starts.
		first.controller.pause().stop().destroy();
		int downloaded = TestHost.backend().requests().size();

		// The second launch must make no request and still load the twelve places from storage.
		TestHost.newProcess();
		MapScreen second = MapScreen.launch();

		assertEquals(downloaded, TestHost.backend().requests().size());
		assertEquals(12, DataManager.getInstance().getPlaces().size());
		// Null, not hidden: the help view is not added at all.
		assertNull(second.activity.findViewById(R.id.help_container));
	}

	@Test
	public void serverDownShowsTheErrorDialogWhoseOkFinishes() throws Exception {
		// The backend address is one where the download fails, which must show the error dialog.
		TestHost.install(TestHost.deadUrl());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		TestHost.waitUntil("the download error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.download_error_title),
				org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestHost.idleFor(10);

		assertTrue(activity.isFinishing());
	}
}
