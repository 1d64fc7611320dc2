/*
 * Loads key/value settings once from a bundled properties resource and serves them with
 * caller-supplied defaults; getPropertyByMultiplicative turns a value written as factors into
 * their product.
 */
package com.velririx.android.util;

import android.text.TextUtils;

import java.util.Properties;

public class NDConfigure {
	private static Properties properties;

	static {
		try {
			properties = new Properties();
			// Load errors, including an absent resource, are swallowed, so lookups return their
			// defaults.
			properties.load(NDConfigure.class.getResourceAsStream("/assets/config.properties"));
			SVN_VERSION = getProperty("SVN_VERSION", "");
		} catch (Exception e) {
		}
	}

	private static String SVN_VERSION;

	public static String getSVN_VERSION() {
		return SVN_VERSION;
	}

	public static Properties getProperties() {
		return properties;
	}

	public static String getProperty(String key, String value) {
		if (!TextUtils.isEmpty((properties == null) ? "" : properties.getProperty(key))) {
			value = properties.getProperty(key);
		}
		return value;
	}

	public static long getPropertyByMultiplicative(String key, String value) {
		String[] values = getProperty(key, value).split("\\*");// 配置文件里面的值，以*写入。例如时间换算一天的时间：24*60*60*1000
		long result = 0;
		if (values == null) {
		} else {
			// "24*60*60*1000" gives 24, then 1440, 86400 and 86400000; a non-numeric or empty
			// factor throws NumberFormatException.
			result = Long.parseLong(values[0]);
			if (values.length == 1) {
			} else {
				for (int i = 1; i < values.length; i++) {
					result *= Long.parseLong(values[i]);
				}
			}
		}
		return result;
	}
}
