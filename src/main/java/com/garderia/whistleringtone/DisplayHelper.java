package com.garderia.whistleringtone;

import android.content.Context;

public class DisplayHelper {

	/**
	 * @return whether the screen's smallest width is at least 600dp.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * @return the screen width in pixels.
	 */
	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
