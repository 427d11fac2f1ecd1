/*
 * Queues download requests and runs them through a bound download service, reporting each task's
 * events to a per-task callback. Requests enter through sendRequestWithURL or startDownload, which
 * post a message to a main-looper Handler; the handler queues the entity, binds the service if
 * needed, and hands queued entities to the service once connected. Service events arrive through
 * mServiceListener, which looks up the callback by uid. When a task ends, the callback is dropped,
 * and once none remain the service is unbound and the wake lock released. FileUtils holds
 * standalone helpers for unzipping and deleting files.
 */
package com.cynovik.library.downloader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cynovik.downloader.aidl.IDownloadListener;
import com.cynovik.downloader.aidl.IDownloader;
import com.cynovik.downloader.service.DownloadService;
import com.cynovik.library.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class DownloadManager {

	/**
	 * Listener installed on the service; every event carries a task uid that is looked up in
	 * mDownloadCallbacks and forwarded with this manager as the source, while re-add and add
	 * events are only logged.
	 */
	private IDownloadListener mServiceListener = new IDownloadListener.Stub() {
		
		@Override
		public void onDownloadTaskReadd(String uid, float initProgress)
				throws RemoteException {
			Log.d("DownloadManager", "onDownloadTaskReadd");
		}
		
		@Override
		public void onDownloadTaskAdd(String uid) throws RemoteException {
			Log.d("DownloadManager", "onDownloadTaskAdd");
		}
		
		@Override
		public void onDownloadTaskStart(String uid, String fileName, int fileSize)
				throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskStart callback: " + callback + " filepath: " + fileName + " filesize: " + fileSize);
            if (callback != null)
                callback.downloadStarted(DownloadManager.this, fileSize);
            
            // The wake lock is taken only when the default shared preference "wake_lock" is true
            // and the lock is not already held; it is released by the 1004 handler or
            // destroyInternal.
            if (PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("wake_lock", false)
                    && !mWakeLock.isHeld()) {
                mWakeLock.acquire();
            }
			
		}
		
		@Override
		public void onDownloadTaskRemove(String uid) throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskRemove callback: " + callback);
            if (callback != null)
                callback.downloadRemoved(DownloadManager.this);

            // Removal, finish and error are the three events that end a task, so each of them
            // calls taskFinished after notifying the callback.
            taskFinished(uid);
		}
		
		@Override
		public void onDownloadTaskProgress(String uid, float progress)
				throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            if (callback != null)
                callback.downloadProgress(DownloadManager.this, progress);
		}
		
		@Override
		public void onDownloadTaskPause(String uid, float progress)
				throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskPause callback: " + callback);
            if (callback != null)
                callback.downloadPaused(DownloadManager.this);
		}
		
		@Override
		public void onDownloadTaskFinish(String uid, String fileName)
				throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskFinish callback: " + callback + " filePath: " + fileName);
            if (callback != null)
                callback.downloadDoneOK(DownloadManager.this, fileName);

            taskFinished(uid);
		}
		
		@Override
		public void onDownloadTaskError(String uid, int errorCode)
				throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskError callback: " + callback);
            if (callback != null)
                callback.downloadError(DownloadManager.this);

            taskFinished(uid);
		}
		
		@Override
		public void onDownloadTaskBaseInfo(String uid, String fileName,
				int fileSize) throws RemoteException {
			IDownloadInterface callback = mDownloadCallbacks.get(uid);
            Log.d("DownloadManager", "onDownloadTaskBaseInfo callback: " + callback + " filepath: " + fileName + " filesize: " + fileSize);
            if (callback != null)
                callback.downloadGetBaseInfo(DownloadManager.this, fileName, fileSize);
		}
		
		// Drops the task's callback, then replaces any pending 1004 message with a single new one,
		// so several tasks ending together lead to one unbind check.
		private void taskFinished(String uid){
            mDownloadCallbacks.remove(uid);
            mHandler.removeMessages(1004);
            mHandler.sendEmptyMessage(1004);
		}
	};
	private IDownloader mAppService;
	/**
	 * On connection the service stub is stored, the listener is installed, and message 1002 starts
	 * whatever was queued while binding.
	 */
	private ServiceConnection onServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName compname, IBinder service) {
			Util.LOGI("DownloadManager", "SERVICE CONNECTED");
			mAppService = IDownloader.Stub.asInterface(service);
			bindServiceListener();
			
			mHandler.sendEmptyMessage(1002);
			
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Util.LOGI("DownloadManager", "SERVICE DISCONNECTED");
			// Clearing the stub makes the next 1001 message bind the service again.
			mAppService = null;
		}

	};
	
	/**
	 * FIFO of entities not yet handed to the service; entries leave it only in startNextDownload.
	 */
	private final LinkedList<DownloadEntity> mDownloadTasks = new LinkedList<DownloadEntity>();
	/**
	 * Maps uid to callback for tasks handed to the service; when it becomes empty the 1004 handler
	 * unbinds the service.
	 */
	private final Map<String, IDownloadInterface> mDownloadCallbacks = new HashMap<String, IDownloadInterface>();
	
	private Context mContext;
	/**
	 * Runs on the main looper, so the queue is only modified from that thread through these
	 * messages.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001: // start download
				mDownloadTasks.offer((DownloadEntity) msg.obj);

				// Binding is asynchronous: the entity stays queued and is started when
				// onServiceConnected sends 1002.
				if (mAppService == null) {
					final Intent it = new Intent(mContext, DownloadService.class);
					mContext.bindService(it, onServiceConn, Context.BIND_AUTO_CREATE);
				} else {
					bindServiceListener();
					startNextDownload();
				}
				break;

			case 1002: // service connected
				// Keeps starting queued entities until startNextDownload returns false, which
				// happens on an empty queue, a start the service rejects, or a RemoteException.
				while (startNextDownload()) {

				}
				break;

			case 1004: // task finished
				if (mAppService != null) {
					int taskLength = mDownloadCallbacks.size();
					Util.LOGI("DownloadManager",
							"unbinding service task length: " + taskLength);
					// The service is unbound only when no task callbacks remain; the wake lock is
					// released in either case.
					if (taskLength == 0) {
						destroyInternal();
					}
					
					releaseWakeLock();
					
				}
				break;

			default:
				break;
			}
		}

		// Peeks at the head of the queue and asks the service to start it; the entity is removed
		// from the queue only after the service accepts or rejects it, so a RemoteException leaves
		// it at the head.
		private boolean startNextDownload() {
			Util.LOGI("DownloadManager", "++++++task size: "
					+ mDownloadTasks.size());
			if (!mDownloadTasks.isEmpty()) {
				DownloadEntity entity = mDownloadTasks.peek();
				try {
					final int status = mAppService.getDownloadItemStatus(entity.uid);
					// For these three status values the existing item for the uid is removed
					// through the service before the new start.
					if (status == 0 || status == 3 || status == 4){
						mAppService.removeDownload(entity.uid, true);
					}
					// The callback is registered before the start call, so that events for this
					// uid that arrive once the download starts find it.
					mDownloadCallbacks.put(entity.uid, entity.callback);
					if (mAppService.startDownload(entity.uid, entity.url,
							entity.postData, entity.fileDir, null)) {
						mDownloadTasks.poll();
						return true;
					} else {
						// The service rejected the start: the callback is dropped, the entity is
						// dequeued, downloadError is reported, and false is returned so the 1002
						// loop stops.
						mDownloadCallbacks.remove(entity.uid);

						mDownloadTasks.poll();
						IDownloadInterface callback = entity.callback;
						if (callback != null)
							callback.downloadError(DownloadManager.this);

					}
				} catch (RemoteException e) {
				}
			}
			return false;
		}

	};
	
	private String mStatusMessage;

	private PowerManager.WakeLock mWakeLock;
	

	public static class FileUtils {

		/**
		 * Unzip a file to a folder, if the folder is exist, then delete it
		 * first.
		 * 
		 * @param zipFile
		 * @param destFolder
		 *            must be a folder, can't be a file
		 * @return the created folder, or null on error
		 */
		public static File unzipArchive(File zipFile, File destFolder) {
			String zipFileName = zipFile.getName();
			// The folder name is the file name up to the last ".zip", e.g. "maps.zip" in "/data/x"
			// gives "/data/x/maps"; the match is case-sensitive, so "maps.ZIP" returns null.
			int endIndex = zipFileName.lastIndexOf(".zip");
			if (endIndex == -1) {
				return null;
			}

			File folder = new File(destFolder, zipFileName.substring(0, endIndex));
			// if folder exist, delete it
			deleteFile(folder);
			if (unzipLocalFile(zipFile, folder)) {
				return folder;
			}
			// Partial output is removed on any failure, so callers either get a complete folder or
			// null.
			deleteFile(folder);
			return null;
		}

		private static boolean unzipLocalFile(File zipFile, File outputFolder) {
			boolean ok = true;

			Util.LOGI("DownloadManager",
					"ZIP extract to folder: " + outputFolder.getAbsolutePath());

			ok = createDirIfNotExists(outputFolder);
			if (ok) {
				byte[] buffer = new byte[8192];
				ZipFile in = null;

				try {
					in = new ZipFile(zipFile);
					Enumeration<? extends ZipEntry> e = in.entries();
					// The trailing separator means a sibling such as "/out/maps2" does not pass
					// the prefix test for "/out/maps".
					String outputPath = outputFolder.getCanonicalPath() + File.separator;

					while (ok && e.hasMoreElements()) {
						ZipEntry entry = e.nextElement();
						File file = new File(outputFolder, entry.getName());

						// reject entries that would be written outside the output folder
						if (!file.getCanonicalPath().startsWith(outputPath)) {
							// Setting ok ends the while loop at its next check, and unzipArchive
							// then deletes the folder.
							ok = false;
							continue;
						}

						if (entry.isDirectory()) {
							ok = createDirIfNotExists(file);
						} else {
							// Parent directories are created here because a file entry may come
							// before the entry for its directory.
							ok = createDirIfNotExists(file.getParentFile());

							try (BufferedInputStream is = new BufferedInputStream(
									in.getInputStream(entry));
									BufferedOutputStream os = new BufferedOutputStream(
											new FileOutputStream(file))) {
								for (;;) {
									// Copies in chunks of up to 8192 bytes until read returns -1
									// at end of entry.
									int nBytes = is.read(buffer, 0, buffer.length);
									if (nBytes == -1) {
										break;
									}
									os.write(buffer, 0, nBytes);
								}
							}
						}
					}
				} catch (ZipException ze) {
					ok = false;
					ze.printStackTrace();
				} catch (IOException ioe) {
					ok = false;
					ioe.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return ok;
		}

		/**
		 * Create dir if the directory does not exit in system.
		 * 
		 * @param dir
		 * @return true if the directory exist or created success
		 */
		public static boolean createDirIfNotExists(File dir) {
			// Returns true whenever the path already exists, even if it is a regular file rather
			// than a directory.
			boolean ret = true;
			if (!dir.exists()) {
				if (!dir.mkdirs()) {
					ret = false;
				}
			}
			return ret;
		}

		/**
		 * Deletes the specified file.
		 * 
		 * @param file
		 * @return true if the file is deleted successfully, false if it does
		 *         not exist or cannot be deleted.
		 */
		public static boolean deleteFile(File file) {
			// Deletes depth-first and stops at the first child that fails, leaving the rest in
			// place; a null or missing file returns false.
			boolean ret = true;
			if (file != null && file.exists()) {
				if (file.isDirectory()) {
					File[] contents = file.listFiles();
					int index = 0;
					while (index < contents.length && ret) {
						ret = deleteFile(contents[index]);
						index++;
					}
				}
				if (ret) {
					ret = file.delete();
				}
			} else {
				ret = false;
			}
			return ret;
		}
	}

	public DownloadManager(Context context) {
		// The application context is kept so the manager does not hold the caller's context for
		// binding and unbinding.
		this.mContext = context.getApplicationContext();
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A screen-dim wake lock tagged "DownloadManager"; it is only acquired when the
        // "wake_lock" preference is set.
        mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "DownloadManager");
	}
	
	/**
	 * Called on connect and on each 1001 while bound; a remote failure is only logged, leaving the
	 * service without this listener.
	 */
	private void bindServiceListener() {
		try {
			mAppService.setDownloadListener(mServiceListener);
		} catch (RemoteException e) {
			Log.e("DownloadManager", "set downlaod listener error", e);
		}
	}

	private void releaseWakeLock() {
		// Release is only called while the lock is held, since releasing an unheld wake lock
		// throws.
		if (mWakeLock.isHeld()){
			mWakeLock.release();
		}
	}

	public void startDownload(DownloadEntity entity) {

		// Posting to the handler keeps all queue changes on the main looper's thread.
		Message msg = mHandler.obtainMessage(1001, entity);

		msg.sendToTarget();
	}

	public void sendRequestWithURL(String uid, String url, String folderPath,
			String designatedName, IDownloadInterface callback) {
		String urlString = smartURLForString(url);
		if (urlString == null) {
			// On an invalid URL only mStatusMessage is set and the callback is never called.
			mStatusMessage = "Invalid URL " + url;
			Util.LOGE("DownloadManager", "send request " + mStatusMessage);
			return;
		}

		Util.LOGI("DownloadManager", urlString);

		DownloadEntity entity = new DownloadEntity();

		entity.uid = uid;
		entity.url = urlString;
		entity.postData = null;

		// With folderPath "/d" and no name, fileDir becomes "/d/"; with name "f.apk" it becomes
		// "/d/f.apk".
		if (designatedName == null || designatedName.length() == 0) {
			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			entity.fileDir = folderPath;
		} else {

			if (!folderPath.endsWith(File.separator)) {
				folderPath += File.separator;
			}
			folderPath += designatedName;
			entity.fileDir = folderPath;
		}

		entity.callback = callback;

		startDownload(entity);
	}

	public boolean isReceiving(String actionID) {
		if(mAppService == null){
			return false;
		}
		
		// If the remote call fails, status stays 0 and the method returns false.
		int status = 0;
		try {
			status = mAppService.getDownloadItemStatus(actionID);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
		if(status == 1 || status == 2 || status == 3){
			return true;
		}
		
		return false;
	}

	private void destroyInternal() {
		if (mAppService != null) {
			try {
				// The listener is cleared before unbinding so the service stops sending events to
				// this manager.
				mAppService.setDownloadListener(null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			
			mContext.unbindService(onServiceConn);
			mAppService = null;
			
		}
		
		releaseWakeLock();
	}

	protected static String smartURLForString(String str) {
		if (str == null)
			return null;

		if (str.length() == 0) {
			return null;
		}

		// Spaces become '+'; a string without "://" is treated as an http URL.
		String tmp = str.replace(' ', '+');
		String urlStr = null;

		final String separator = "://";
		int separatorIndex = tmp.indexOf(separator);
		if (separatorIndex == -1) {
			urlStr = "http://" + tmp;
		} else {
			String scheme = tmp.substring(0, separatorIndex);
			if (scheme.equalsIgnoreCase("http")
					|| scheme.equalsIgnoreCase("https")) {
				urlStr = tmp;
			}
		}

		return urlStr;

	}

	/**
	 * One queued request: uid keys the callback map, fileDir is either a directory ending in a
	 * separator or a full file path, and postData is set to null by sendRequestWithURL.
	 */
	static class DownloadEntity {
		String uid;
		String url;
		String fileDir;
		String postData;
		IDownloadInterface callback;
	}
}
