/*
 * Prefixes each tag with the package name and forwards the message to Android's info or error log.
 */
package com.cynovik.library;

import android.util.Log;

public class Util {
	public static void LOGI(String tag, String message) {
		// "DownloadManager" becomes "com.cynovik.library.DownloadManager".
		tag = "com.cynovik.library." + tag;
		Log.i(tag, message);
	}

	public static void LOGE(String tag, String message) {
		tag = "com.cynovik.library." + tag;
		Log.e(tag, message);
	}
}
