/*
 * Computes MD5 digests of strings and of file contents and renders them as lower-case hex, two
 * characters per byte, so each digest is 32 characters long. Each call takes a fresh
 * MessageDigest, so calls share no digest state.
 */
package com.velririx.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lower-case hex strings.
 */
public class MD5Util {

	private final static String LOG_TAG = MD5Util.class.getName();

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The masks also undo sign extension: byte 0xFF shifts to -1, and & 0xF keeps 15 for
			// each half, giving "ff"; byte 0x0A gives "0a".
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	/**
	 * The MD5 of the UTF-8 bytes of str.
	 */
	public static String getStringMD5(String str) {
		return toHex(newDigest().digest(str.getBytes(Charset.forName("UTF-8"))));
	}

	/**
	 * The MD5 of the file's content, or null when the file cannot be read.
	 */
	public static String getFileMD5String(File file) {
		MessageDigest digest = newDigest();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			return toHex(digest.digest());
		} catch (IOException e) {
			Log.e(LOG_TAG, "计算文件[" + file + "]的MD5异常", e);
			// A read failure midway yields null, never a digest of part of the file.
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
