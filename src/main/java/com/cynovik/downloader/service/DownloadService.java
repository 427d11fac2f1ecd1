/*
 * Runs downloads for a bound client. startDownload records a Task under its uid in mTasks, reports
 * the add at once and hands the task to a thread pool, where download() sends the request and
 * streams the body into a file. Reports from the worker are posted to the main looper and
 * delivered through report(), which reads the single listener set by setDownloadListener. A task's
 * status moves from WAITING to RECEIVING and ends at FINISHED or FAILED, and getDownloadItemStatus
 * reads it. removeDownload takes the task out of the map, but the worker keeps its own reference
 * to it.
 */
package com.cynovik.downloader.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bound service that downloads each accepted uid over HTTP(S) on a worker thread and reports to
 * the one listener DownloadManager sets. What a download reports reaches the listener on the main
 * thread; added and removed are reported at once, from the binder call.
 */
public class DownloadService extends Service {
	private static final int STATUS_FAILED = 0;
	private static final int STATUS_WAITING = 1;
	private static final int STATUS_RECEIVING = 2;
	private static final int STATUS_FINISHED = 4;
	private static final int STATUS_UNKNOWN = -1;

	/**
	 * Group 1 is the name after filename=, with or without quotes, up to a quote or semicolon:
	 * attachment; filename="a.zip" gives a.zip.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

	/**
	 * Binder calls can arrive on several binder threads at once, so the map must be concurrent.
	 */
	private final Map<String, Task> mTasks = new ConcurrentHashMap<String, Task>();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because it is set from a binder thread and read from the main thread; report()
	 * copies it once, so a listener cleared between the check and the call is not used.
	 */
	private volatile IDownloadListener mListener;

	private interface Report {
		void send(IDownloadListener listener) throws RemoteException;
	}

	private static class Task {
		String uid;
		String url;
		String postData;
		String fileDir;
		File file;
		volatile int status = STATUS_WAITING;
	}

	private final IDownloader.Stub mBinder = new IDownloader.Stub() {
		@Override
		public void setDownloadListener(IDownloadListener listener) {
			mListener = listener;
		}

		@Override
		public int getDownloadItemStatus(String uid) {
			Task task = mTasks.get(uid);
			return task == null ? STATUS_UNKNOWN : task.status;
		}

		@Override
		public void removeDownload(String uid, boolean deleteFile) {
			Task task = mTasks.remove(uid);
			if (task == null) {
				return;
			}
			// Only an unfinished file is deleted. file stays null until the worker has a
			// successful response, so before that nothing is deleted.
			if (deleteFile && task.status != STATUS_FINISHED && task.file != null) {
				task.file.delete();
			}
			// Sent directly rather than posted, so it can reach the listener before reports still
			// queued on the main thread.
			report(listener -> listener.onDownloadTaskRemove(uid));
		}

		@Override
		public boolean startDownload(String uid, String url, String postData, String fileDir, String extra) {
			final Task task = new Task();
			task.uid = uid;
			task.url = url;
			task.postData = postData;
			task.fileDir = fileDir;
			Task old = mTasks.putIfAbsent(uid, task);
			if (old != null) {
				// A uid that is still waiting or receiving is not started twice.
				if (old.status == STATUS_WAITING || old.status == STATUS_RECEIVING) {
					return false;
				}
				// A finished or failed task is replaced, so the same uid can be downloaded again.
				mTasks.put(uid, task);
			}
			report(listener -> listener.onDownloadTaskAdd(uid));
			mExecutor.execute(new Runnable() {
				@Override
				public void run() {
					download(task);
				}
			});
			return true;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mExecutor.shutdownNow();
	}

	private void report(Report report) {
		IDownloadListener listener = mListener;
		try {
			if (listener != null) {
				report.send(listener);
			}
		} catch (RemoteException e) {
			Log.e("DownloadService", "listener", e);
		}
	}

	private void reportOnMainThread(final Report report) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				report(report);
			}
		});
	}

	private void download(final Task task) {
		// Set before connecting, so the status is RECEIVING while the request waits for a
		// response.
		task.status = STATUS_RECEIVING;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(task.url).openConnection();
			if (task.postData != null) {
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(task.postData.getBytes("UTF-8"));
				os.close();
			}
			int code = conn.getResponseCode();
			// Codes of 400 and above fail with the HTTP code as errorCode, before any file is
			// chosen or created.
			if (code >= 400) {
				Log.e("DownloadService", task.uid + " HTTP " + code + " " + task.url);
				fail(task, code);
				return;
			}
			task.file = targetFile(task, conn);
			// This is -1 when the server sends no length, and then no progress is reported.
			final int size = conn.getContentLength();
			reportOnMainThread(listener -> listener.onDownloadTaskBaseInfo(task.uid, task.file.getName(), size));
			reportOnMainThread(listener -> listener.onDownloadTaskStart(task.uid, task.file.getAbsolutePath(), size));
			task.file.getParentFile().mkdirs();
			InputStream in = new BufferedInputStream(conn.getInputStream());
			OutputStream out = new FileOutputStream(task.file);
			try {
				byte[] buffer = new byte[8192];
				long received = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					received += n;
					if (size > 0) {
						// There is one report per read: after 8192 of 16384 bytes progress is 0.5,
						// and the last read gives 1.0 when the body matches the length.
						final float progress = (float) received / size;
						reportOnMainThread(listener -> listener.onDownloadTaskProgress(task.uid, progress));
					}
				}
			} finally {
				in.close();
				out.close();
			}
			task.status = STATUS_FINISHED;
			reportOnMainThread(listener -> listener.onDownloadTaskFinish(task.uid, task.file.getAbsolutePath()));
		} catch (IOException e) {
			// Connection, read and malformed-URL failures all end here with errorCode -1; a partly
			// written file is left in place.
			Log.e("DownloadService", task.uid + " " + task.url, e);
			fail(task, -1);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private void fail(final Task task, final int errorCode) {
		task.status = STATUS_FAILED;
		reportOnMainThread(listener -> listener.onDownloadTaskError(task.uid, errorCode));
	}

	/**
	 * A fileDir ending with the separator is a folder: the file takes the name in
	 * Content-Disposition, else the last segment of the URL path.
	 */
	private static File targetFile(Task task, HttpURLConnection conn) {
		if (!task.fileDir.endsWith(File.separator)) {
			return new File(task.fileDir);
		}
		String name = null;
		String disposition = conn.getHeaderField("Content-Disposition");
		if (disposition != null) {
			Matcher m = FILE_NAME.matcher(disposition);
			if (m.find()) {
				// getName keeps only the last segment, so a header name such as ../x.zip still
				// lands in fileDir as x.zip.
				name = new File(m.group(1)).getName();
			}
		}
		if (name == null || name.length() == 0) {
			// The query is not part of the path: for /index.php?x=1 the name is index.php.
			name = new File(conn.getURL().getPath()).getName();
		}
		return new File(task.fileDir, name);
	}
}
