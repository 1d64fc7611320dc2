package com.solderel.nddaily.util;

import com.velririx.android.util.MD5Util;

import java.io.File;
import java.io.IOException;

/**
 * 文件MD5校验
 */
public class SKDMd5Generator {

	/**
	 * @param md5 the expected MD5 in hex
	 * @param caseSensitive false compares the hex digits ignoring case
	 * @return whether the MD5 of file's content equals md5
	 */
	public static boolean verifyFile(File file, String md5, boolean caseSensitive) throws IOException {
		String hex = MD5Util.getFileMD5String(file);
		// Throwing keeps an unreadable file apart from a mismatch.
		if (hex == null) {
			throw new IOException("cannot read " + file);
		}
		// An md5 of null gives false, not an exception.
		return caseSensitive ? hex.equals(md5) : hex.equalsIgnoreCase(md5);
	}
}
