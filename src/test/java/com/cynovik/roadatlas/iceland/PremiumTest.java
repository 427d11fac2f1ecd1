/*
 * Robolectric tests of the upgrade flow: the premium dialog and its price, voucher entry, a
 * voucher that switches the server, payment, and the update check that downloads only outdated
 * regions. The backend logs each request as a string; a test notes the log's size first and then
 * checks only later entries through requestsSince and requested. setUp waits for the help view so
 * that the upgrade button is wired before any test clicks it.
 */
package com.cynovik.roadatlas.iceland;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovik.roadatlas.iceland.model.Region;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import paypal.PayPal;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
	@Rule
	public TestHost host = new TestHost();

	private Application mApp;
	private SharedPreferences mPrefs;
	private MapScreen mScreen;

	@Before
	public void setUp() {
		mApp = TestHost.install(TestHost.backend().url());
		mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
		mScreen = MapScreen.start();
		// The places can reach the map before the views are wired; help comes after that.
		TestHost.waitUntil("help", () -> mScreen.activity.findViewById(R.id.help_container) != null);
	}

	/**
	 * Fails if nothing handled the click, then lets 10 ms of main-looper work run.
	 */
	private void click(View view) {
		assertTrue(view.performClick());
		TestHost.idleFor(10);
	}

	private Dialog openPremiumDialog() {
		click(mScreen.activity.findViewById(R.id.btn_upgrade));
		return ShadowDialog.getLatestDialog();
	}

	/**
	 * Types the text into the voucher dialog and presses its OK, which is the negative button, then
	 * runs only the OK listener, so that a download it starts has not answered yet.
	 */
	private void enterVoucher(String text) {
		click(openPremiumDialog().findViewById(R.id.voucher));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/**
	 * A view of the log from index from to its end; from must not be larger than the log's size.
	 */
	private static List<String> requestsSince(int from) {
		List<String> all = TestHost.backend().requests();
		return all.subList(from, all.size());
	}

	/**
	 * True only if a single request contains every part; for example, "POI_R=0" in one request and
	 * "store=voucher" in another does not match.
	 */
	private static boolean requested(int from, String... parts) {
		return requestsSince(from).stream().anyMatch(r -> {
			for (String part : parts) {
				if (!r.contains(part)) {
					return false;
				}
			}
			return true;
		});
	}

	private void waitForToast(String text) {
		TestHost.waitUntil(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void upgradeOpensThePremiumDialogAtRegionZerosPrice() {
		TextView buy = openPremiumDialog().findViewById(R.id.purchase_in_app);

		// The purchase button's text must end with the price of region 0.
		assertTrue(buy.getText().toString(), buy.getText().toString().endsWith("€4.99"));
	}

	@Test
	public void voucherIsStoredAndSentForRegionZeroWhoseRefusalIsReported() {
		int before = TestHost.backend().requests().size();
		// An empty voucher sends no request and stores nothing.
		enterVoucher("");
		TestHost.idleFor(10);
		assertEquals(before, TestHost.backend().requests().size());
		assertFalse(mPrefs.contains("voucher"));

		enterVoucher("abc");

		assertEquals("abc", mPrefs.getString("voucher", null));
		View loading = mScreen.activity.findViewById(R.id.loading_region);
		// The loading view stays visible while the download runs and is hidden once the failure
		// toast appears.
		assertEquals(View.VISIBLE, loading.getVisibility());
		waitForToast("Content Download Failed");
		assertEquals(View.GONE, loading.getVisibility());
		// Base64 of "abc"
		assertTrue(requestsSince(before).toString(), requested(before, "POI_R=0", "store=voucher&receipt=YWJj"));
	}

	@Test
	public void napoliSwitchesTheServerAndDownloadsTheAtlasAgain() {
		int before = TestHost.backend().requests().size();

		// This voucher stores staging, leaves no voucher behind and makes the app download the
		// atlas again through mobilebaseservice.
		enterVoucher("napoli");

		TestHost.waitUntil("the atlas again", () -> DataManager.getInstance().getAtlas() != null
				&& requested(before, "cmsszi=mobilebaseservice"));
		assertTrue(mPrefs.getBoolean("staging", false));
		assertFalse(mPrefs.contains("voucher"));
	}

	@Test
	public void paypalStoresAReceiptAndSendsItOnlyWhenPaid() {
		int before = TestHost.backend().requests().size();
		// Unpaid, the purchase shows a toast, stores no receipt and sends no request.
		click(openPremiumDialog().findViewById(R.id.purchase_in_app));

		assertEquals("Payment Not Completed", ShadowToast.getTextOfLatestToast());
		assertFalse(mPrefs.contains("receipt"));
		assertEquals(before, TestHost.backend().requests().size());

		// Marks payment as done; TestHost sets it back to false after each test.
		PayPal.setPaidForTest(true);
		click(openPremiumDialog().findViewById(R.id.purchase_in_app));

		assertTrue(mPrefs.getString("receipt", "").startsWith("PAY-"));
		TestHost.waitUntil("region 0 with the receipt", () -> requested(before, "POI_R=0", "store=paypal&receipt="));
	}

	@Test
	public void updateCheckDownloadsOnlyRegionsOlderThanTheServers() throws Exception {
		Region region0 = DataManager.getInstance().getAtlas().getRegion(0);
		Region region10 = DataManager.getInstance().getAtlas().getRegion(10);
		// The server's date of the regions, parsed with the same format KMLParser uses.
		long server = KMLParser.sTimestampFormat.parse("2015-03-01T12:00:00+0000").getTime();
		// A saved voucher lets the paid region 0 be requested with its receipt.
		Settings.saveVoucher(mApp, "abc");
		View upgrade = mScreen.activity.findViewById(R.id.btn_upgrade);

		// Dates equal to the server's are up to date.
		region0.downloadDate = server;
		region10.downloadDate = server;
		int before = TestHost.backend().requests().size();
		click(upgrade);
		waitForToast("Content Updated");
		assertTrue(requested(before, "cmsszi=mobileupdateservice"));
		assertFalse(requestsSince(before).toString(), requested(before, "POI_R="));

		// Region 10 is now 1 ms older than the server's, so only region 10 is downloaded.
		region10.downloadDate = server - 1;
		// Clears the earlier toast so that the wait sees a new "Content Updated".
		ShadowToast.reset();
		int free = TestHost.backend().requests().size();
		click(upgrade);
		waitForToast("Content Updated");
		assertTrue(requestsSince(free).toString(), requested(free, "POI_R=10"));
		assertFalse(requestsSince(free).toString(), requested(free, "POI_R=0"));

		// Once region 0 is outdated too, it is requested with the voucher, and the backend's
		// refusal ends in the failure toast.
		region0.downloadDate = server - 1;
		int paid = TestHost.backend().requests().size();
		click(upgrade);
		waitForToast("Content Download Failed");
		assertTrue(requestsSince(paid).toString(), requested(paid, "POI_R=0", "store=voucher&receipt=YWJj"));
		assertFalse(requestsSince(paid).toString(), requested(paid, "POI_R=10"));
	}
}
