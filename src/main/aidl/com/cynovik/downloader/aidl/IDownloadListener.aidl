package com.cynovik.downloader.aidl;

/**
 * Events DownloadService reports for each download uid.
 */
interface IDownloadListener {
	void onDownloadTaskReadd(String uid, float initProcess);

	void onDownloadTaskAdd(String uid);

	void onDownloadTaskStart(String uid, String fileName, int fileSize);

	void onDownloadTaskRemove(String uid);

	/** process is the fraction received, from 0 to 1. */
	void onDownloadTaskProgress(String uid, float process);

	void onDownloadTaskPause(String uid, float process);

	/** fileName is the full path of the saved file. */
	void onDownloadTaskFinish(String uid, String fileName);

	/** errorCode is the HTTP status, or -1 for an I/O failure. */
	void onDownloadTaskError(String uid, int errorCode);

	void onDownloadTaskBaseInfo(String uid, String fileName, int fileSize);
}
