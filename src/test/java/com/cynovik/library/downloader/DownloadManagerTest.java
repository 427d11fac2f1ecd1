/*
 * Drives DownloadManager against the TestHost backend under Robolectric. Each download starts
 * through sendRequestWithURL into the cache folder, and the test waits until its Recorder sees
 * done or error. The tests check the saved name and progress, that a finished uid can start again,
 * that missing or refused content ends in error, that isReceiving holds while a connection stalls,
 * how URLs are cleaned up, and which archives unzipArchive refuses.
 */
package com.cynovik.library.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cynovik.roadatlas.iceland.TestHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
	@Rule
	public TestHost host = new TestHost();

	private Application mApp;
	private DownloadManager mManager;

	/** Records what DownloadManager tells one download's callback. */
	static class Recorder implements IDownloadInterface {
		volatile String done;
		volatile boolean error;
		/**
		 * Starts at -1 so a test can tell that no progress call came.
		 */
		volatile float progress = -1;
		volatile String baseName;
		final String uid;

		Recorder(String uid) {
			this.uid = uid;
		}

		public void downloadStarted(DownloadManager manager, int fileSize) {
		}

		public void downloadProgress(DownloadManager manager, float progress) {
			this.progress = progress;
		}

		public void downloadRemoved(DownloadManager manager) {
		}

		public void downloadPaused(DownloadManager manager) {
		}

		public void downloadError(DownloadManager manager) {
			error = true;
		}

		public void downloadDoneOK(DownloadManager manager, String targetFile) {
			done = targetFile;
		}

		public void downloadGetBaseInfo(DownloadManager manager, String fileName, int fileSize) {
			baseName = fileName;
		}
	}

	@Before
	public void setUp() {
		mApp = TestHost.install(TestHost.backend().url());
		mManager = new DownloadManager(mApp);
	}

	private Recorder download(String uid, String url) {
		final Recorder recorder = new Recorder(uid);
		mManager.sendRequestWithURL(uid, url, mApp.getCacheDir().getAbsolutePath(), null, recorder);
		// Returns on either done or error, so the caller must check which one happened.
		TestHost.waitUntil(uid, () -> recorder.done != null || recorder.error);
		return recorder;
	}

	@Test
	public void savesTheServedZipUnderItsNameAndUnzipsIt() {
		Recorder r = download("atlas", TestHost.backend().url() + "index.php/?cmsszi=mobilebaseservice&resource=zip");

		assertFalse(r.error);
		// The expected name appears only in the query, not in the URL path.
		assertEquals(new File(mApp.getCacheDir(), "mobilebaseservice.zip").getAbsolutePath(), r.done);
		assertEquals("mobilebaseservice.zip", r.baseName);
		// Exactly 1 means the last report covered the whole length, which needs a known content
		// length.
		assertEquals(1f, r.progress, 0f);
		assertFalse(mManager.isReceiving("atlas"));

		// The folder is named after the archive without .zip.
		File folder = DownloadManager.FileUtils.unzipArchive(new File(r.done), mApp.getFilesDir());
		assertEquals(new File(mApp.getFilesDir(), "mobilebaseservice"), folder);
		assertTrue(new File(folder, "mobilebaseservice.cms.xml").isFile());
	}

	@Test
	public void aFinishedUidDownloadsAgain() {
		String url = TestHost.backend().url() + "index.php?cmsszi=mobileregionservice&POI_R=10";
		// The same uid is started twice, and the second start must be accepted once the first has
		// finished.
		assertTrue(download("region_10", url).done.endsWith("10.zip"));
		assertTrue(download("region_10", url).done.endsWith("10.zip"));
	}

	@Test
	public void missingAndRefusedContentEndInError() {
		String url = TestHost.backend().url() + "index.php?cmsszi=mobileregionservice&POI_R=";
		Recorder missing = download("region_5", url + "5");
		Recorder refused = download("region_0", url + "0&store=voucher&receipt=eA==");

		assertTrue(missing.error);
		assertNull(missing.done);
		assertTrue(refused.error);
		// No file is left for the refused response.
		assertFalse(new File(mApp.getCacheDir(), "0.zip").exists());
	}

	@Test
	public void isReceivingUntilTheDownloadEnds() throws Exception {
		// A loopback socket with backlog 1 that is not accepted yet: the connection gets no
		// response, so the download stays receiving.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Recorder r = new Recorder("silent");
		mManager.sendRequestWithURL("silent", "http://127.0.0.1:" + silent.getLocalPort() + "/a.zip",
				mApp.getCacheDir().getAbsolutePath(), null, r);
		TestHost.waitUntil("receiving", () -> mManager.isReceiving("silent"));

		// Accepting and closing at once ends the connection without a response, which must end in
		// error and clear the receiving state.
		silent.accept().close();
		silent.close();
		TestHost.waitUntil("the error", () -> r.error);

		assertFalse(mManager.isReceiving("silent"));
	}

	@Test
	public void invalidUrlIsNotRequested() {
		assertNull(DownloadManager.smartURLForString("ftp://host/a.zip"));
		assertEquals("http://host/a+b.zip", DownloadManager.smartURLForString("host/a b.zip"));
	}

	@Test
	public void unzipRefusesOtherNamesAndEntriesOutsideTheFolder() throws Exception {
		File upper = new File(mApp.getCacheDir(), "maps.ZIP");
		File evil = new File(mApp.getCacheDir(), "evil.zip");
		for (File f : new File[] {upper, evil}) {
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f));
			// evil.zip holds one entry that climbs out of the folder; maps.ZIP holds a plain entry
			// but has an upper-case extension.
			zip.putNextEntry(new ZipEntry(f == evil ? "../outside.txt" : "a.txt"));
			zip.write('x');
			zip.close();
		}

		assertNull(DownloadManager.FileUtils.unzipArchive(upper, mApp.getFilesDir()));
		assertNull(DownloadManager.FileUtils.unzipArchive(evil, mApp.getFilesDir()));
		// Neither the escaping entry nor a folder for the refused archive may be left behind.
		assertFalse(new File(mApp.getFilesDir(), "outside.txt").exists());
		assertFalse(new File(mApp.getFilesDir(), "evil").exists());
	}
}
