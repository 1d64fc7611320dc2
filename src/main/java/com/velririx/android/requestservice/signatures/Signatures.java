package com.velririx.android.requestservice.signatures;

import com.velririx.android.feedback.FeedBackUtil;

import java.nio.charset.Charset;

/**
 * Request signature shared by the services (device token, push, feedback): it signs the same
 * text FeedBackUtil builds, the key, the request's pairs and the key's KEK.
 */
public class Signatures {

	/**
	 * Base64(SHA-1(UTF-8 bytes of "key=K&CONTENT&kek=HEX")), where K is key, CONTENT the
	 * request's "name=value&..." pairs in sent order and HEX = hex(MD5(K) xor MD5(seed)) from
	 * FeedBackUtil.getKEK; an empty content gives "key=K&kek=HEX".
	 */
	public static String signature(String content, String key) {
		// For content "a=1&b=2" and key "k" this signs "key=k&a=1&b=2&kek=HEX". Content must not
		// be null, as length() is called on it.
		String signed = "key=" + key + (content.length() == 0 ? "" : "&" + content) + "&kek="
				+ FeedBackUtil.getByteArrayToString(FeedBackUtil.getKEK(key));
		return FeedBackUtil.getSHA1Base64digest(signed.getBytes(Charset.forName("UTF-8")));
	}
}
