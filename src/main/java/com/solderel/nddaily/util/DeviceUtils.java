package com.solderel.nddaily.util;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 设备信息
 */
public class DeviceUtils {

	/**
	 * @return the real size of the screen in pixels, {width, height}, system bars included
	 */
	public static int[] getScreenSize(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		// getRealMetrics needs API 17 or later; getMetrics would leave the system bars out.
		activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}
}
