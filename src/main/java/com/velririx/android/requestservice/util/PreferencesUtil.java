/*
 * Stores and reads a few values in the private "app_pre" shared preferences file: the offset
 * between a server clock and the local clock, a terminal code string and a Wi-Fi tips flag. Each
 * save writes synchronously with commit, and each getter returns a fixed default when the key was
 * never written.
 */
package com.velririx.android.requestservice.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.velririx.android.requestservice.data.DeviceData;

public class PreferencesUtil {
	
	
	/**
	 * Stores serverdate minus the local time, not the server time itself; a server time of
	 * 1,000,500 passed in when the local clock shows 1,000,000 is kept as 500.
	 */
	public static void saveServerDate(Context context,long serverdate) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		//保存服务器时间与本地时间的差值
		preferences.edit().putLong("serverdate", serverdate-System.currentTimeMillis()).commit();
		Log.e("saveServerDate", ""+preferences.getLong("serverdate", -1));
	}
	
	public static long getServerDate(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		// Returns the stored offset, or -1 if none was saved; adding it to
		// System.currentTimeMillis() gives the estimated server time.
		return preferences.getLong("serverdate", -1);
	}
	  
	public static void saveDeviceCode(Context context,String deviceCode) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		//保存终端编号
		preferences.edit().putString("key_devicecode",deviceCode).commit();
		
	}

	public static String getDeviceCode(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		return preferences.getString("key_devicecode", null);
	}


	public static void saveWifiTips(Context context,boolean wifitips) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("wifi_tips", wifitips).commit();
	}
	
	public static boolean getWifiTips(Context context) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		return preferences.getBoolean("wifi_tips", false);
	}
	/**
	 * Writes the code and the offset from one DeviceData in two separate commits; a null
	 * DeviceData stores a null code, and a missing datetime counts as 0, so the offset becomes
	 * minus the current time.
	 */
	public static void saveServerDate(Context context,DeviceData deviceData) {
		SharedPreferences preferences = context.getSharedPreferences("app_pre", Context.MODE_PRIVATE);
		//保存终端编号
		preferences.edit().putString("key_devicecode", deviceData != null ? deviceData.getDevicecode() : null).commit();
		//保存服务器时间与本地时间的差值
		preferences.edit().putLong("serverdate", 
				((deviceData!=null && deviceData.getDatetime()!=null)?
						deviceData.getDatetime().longValue():0L)-System.currentTimeMillis()).commit();
		Log.e("saveServerDate", ""+preferences.getString("key_devicecode", null));
		Log.e("saveServerDate", ""+preferences.getLong("serverdate", 0));
	}

}
