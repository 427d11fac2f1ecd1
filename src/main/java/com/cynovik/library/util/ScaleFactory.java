package com.cynovik.library.util;

import android.content.Context;

public class ScaleFactory {
	/**
	 * The screen density: 1.0 on a 160 dpi screen, 2.0 on a 320 dpi one.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
}
