package com.cynovik.library.downloader;

/**
 * Callback for one download started through DownloadManager. Calls come on the main thread.
 */
public interface IDownloadInterface {
	void downloadStarted(DownloadManager manager, int fileSize);

	/** progress is the fraction received, from 0 to 1. */
	void downloadProgress(DownloadManager manager, float progress);

	void downloadRemoved(DownloadManager manager);

	void downloadPaused(DownloadManager manager);

	void downloadError(DownloadManager manager);

	/** targetFile is the full path of the saved file. */
	void downloadDoneOK(DownloadManager manager, String targetFile);

	void downloadGetBaseInfo(DownloadManager manager, String fileName, int fileSize);
}
