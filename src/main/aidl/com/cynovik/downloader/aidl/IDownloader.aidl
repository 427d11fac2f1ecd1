package com.cynovik.downloader.aidl;

import com.cynovik.downloader.aidl.IDownloadListener;

/**
 * The binder of DownloadService.
 */
interface IDownloader {
	void setDownloadListener(IDownloadListener listener);

	/** 0 failed, 1 waiting, 2 receiving, 3 paused, 4 finished; -1 for an unknown uid. */
	int getDownloadItemStatus(String uid);

	/** With deleteFile, a file that did not finish is deleted too. */
	void removeDownload(String uid, boolean deleteFile);

	/**
	 * fileDir ending with the separator is a folder, and the file takes the name the server
	 * gives. Returns false while the uid is still waiting or receiving.
	 */
	boolean startDownload(String uid, String url, String postData, String fileDir, String extra);
}
