package com.cynovik.downloader.aidl;

/**
 * Events DownloadService reports for each download uid.
 */
interface IDownloadListener {
	void onDownloadTaskReadd(String uid, float initProgress);

	void onDownloadTaskAdd(String uid);

	void onDownloadTaskStart(String uid, String fileName, int fileSize);

	void onDownloadTaskRemove(String uid);

	/** progress is the fraction received, from 0 to 1. */
	void onDownloadTaskProgress(String uid, float progress);

	void onDownloadTaskPause(String uid, float progress);

	/** fileName is the full path of the saved file. */
	void onDownloadTaskFinish(String uid, String fileName);

	/** errorCode is the HTTP status, or -1 for an I/O failure. */
	void onDownloadTaskError(String uid, int errorCode);

	void onDownloadTaskBaseInfo(String uid, String fileName, int fileSize);
}
