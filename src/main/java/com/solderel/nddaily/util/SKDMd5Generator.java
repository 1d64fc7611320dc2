package com.solderel.nddaily.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e.toString());
		}
		InputStream in = new DigestInputStream(new FileInputStream(file), digest);
		try {
			byte[] buffer = new byte[8192];
			while (in.read(buffer) != -1) {
			}
		} finally {
			in.close();
		}
		String hex = String.format("%032x", new BigInteger(1, digest.digest()));
		return caseSensitive ? hex.equals(md5) : hex.equalsIgnoreCase(md5);
	}
}
