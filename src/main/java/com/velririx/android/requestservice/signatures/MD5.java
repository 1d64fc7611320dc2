package com.velririx.android.requestservice.signatures;

import com.velririx.android.util.MD5Util;

/**
 * MD5 for request keys, e.g. the device key md5(mac + imei).
 */
public class MD5 {

	/**
	 * The MD5 of the UTF-8 bytes of str as lower-case hex.
	 */
	public static String hash(String str) {
		// A null str throws NullPointerException, since getStringMD5 calls getBytes on it.
		return MD5Util.getStringMD5(str);
	}
}
