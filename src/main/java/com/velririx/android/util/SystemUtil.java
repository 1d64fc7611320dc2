package com.velririx.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * 系统信息工具类
 */
public class SystemUtil {

	private final static String LOG_TAG = SystemUtil.class.getName();

	/**
	 * The installed package's info, or null when the package manager does not know it.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 ask for no extra package details.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(LOG_TAG, "没找到已安装的apk包", e);
			return null;
		}
	}

	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// 0 stands for an unknown version code when the package info cannot be read.
		return info == null ? 0 : info.versionCode;
	}

	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.versionName;
	}

	public static String getPackageName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? null : info.packageName;
	}

	/**
	 * The device serial number from "getprop ro.serialno" (a leading "SN:" is dropped), or "" when
	 * it cannot be read.
	 */
	public static String getDeviceSN() {
		Process process = null;
		try {
			process = Runtime.getRuntime().exec("getprop ro.serialno");
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			// Only the first line of the command's output is read.
			return StringUtil.toString(reader.readLine()).replace("SN:", "").trim();
		} catch (Exception e) {
			Log.e(LOG_TAG, "读取设备序列号异常", e);
			return "";
		} finally {
			if (process != null) {
				// The process is destroyed on every path, so it never outlives the call.
				process.destroy();
			}
		}
	}

	/**
	 * The Wi-Fi MAC address in "xx:xx:xx:xx:xx:xx" form, or null when there is no Wi-Fi info.
	 */
	public static String getLocalMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// Either a missing WifiManager or missing connection info gives null.
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		return info == null ? null : info.getMacAddress();
	}

	/**
	 * The screen size in pixels as {width, height}.
	 */
	public static int[] getDisplaySize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// These are the resources' display metrics, so the height may leave out system bars.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * Opens a resource packed with the application: from the assets directory when fromAssets is
	 * true, else from the root of the class path. Returns null when there is no such resource.
	 */
	public static InputStream getInputStream(String name, boolean fromAssets) {
		// The leading "/" makes the name absolute rather than relative to this class's package.
		return SystemUtil.class.getResourceAsStream((fromAssets ? "/assets/" : "/") + name);
	}
}
