package com.solderel.nddaily.util;

/**
 * Base64 编码
 */
public class Base64 {

	/**
	 * @return source in standard Base64, on one line
	 */
	public static String encodeBytes(byte[] source) {
		return java.util.Base64.getEncoder().encodeToString(source);
	}
}
