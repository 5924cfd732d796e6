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
	 * @return the width in pixels of the screen held upright, which is its shorter side.
	 */
	public static int getScreenWidth(Context context) {
		return Math.min(context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}
}
