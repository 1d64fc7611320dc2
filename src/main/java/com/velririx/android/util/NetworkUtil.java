/*
 * Checks whether any Wi-Fi, mobile or Ethernet link is connected, and fetches a URL's whole body
 * as a string, returning null on failure.
 */
package com.velririx.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.State;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class NetworkUtil {
	
	private final static String LOG_TAG = NetworkUtil.class.getName();

	public static boolean isNetworkAvailable(Context context) {
		boolean netState = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Each state stays null when the device reports no network of that type.
		State wifi = null;
		if (conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null) {
			wifi = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
					.getState();
		}
		State gprs = null;
		if (conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null) {
			gprs = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
					.getState();
		}
		State ethernet = null;
		if (conManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET) != null) {
			ethernet = conManager.getNetworkInfo(
					ConnectivityManager.TYPE_ETHERNET).getState();
		}
		if ((wifi != null && State.CONNECTED == wifi)
				|| (gprs != null && State.CONNECTED == gprs)
				||( ethernet != null && State.CONNECTED == ethernet)) {
			System.out.println("**** Network is on");
			netState = true;
		} else if (State.DISCONNECTED == wifi && State.DISCONNECTED == gprs
				&& State.DISCONNECTED == ethernet) {
			System.out.println("**** Network is off");
			netState = false;
		}

		return netState;
	}

	public static String requestURL(String url) {
		BufferedReader reader = null;
		try {
			if (!StringUtil.isEmpty(url)) {
				StringBuffer sb = new StringBuffer();
				URL requestUrl = new URL(StringUtil.toString(url));
				Log.debug(LOG_TAG, "请求地址::->" + requestUrl);
				reader = new BufferedReader(new InputStreamReader(
						requestUrl.openStream(), "UTF-8"));
				String line;
				// readLine drops line terminators, so a body "a\nb" comes back as "ab".
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
				return StringUtil.toString(sb);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, from a malformed URL to a read error, ends in a null return after
			// logging; an empty url returns null without a request.
			Log.e(LOG_TAG, "获取地址[" + url + "]下的数据发生异常.", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
