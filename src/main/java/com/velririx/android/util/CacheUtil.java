/*
 * Maps a URL to a file under one external-storage cache directory and downloads the URL into it.
 * getLocalPath names the file after MD5Util.getStringMD5 of the URL, optionally inside a
 * subdirectory. The copy methods create parent folders and a .nomedia marker in BASEPATH, then
 * stream the download to that path. urlBinaryFileCopy reuses an existing file, the Force variants
 * always download again, and the string variant rewrites text line by line between two given tags.
 * A download that fails after the output file is opened deletes that file and rethrows.
 */
package com.velririx.android.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

public class CacheUtil {
	/**
	 * Read once at class initialization. No separator is inserted here or in getLocalPath, so the
	 * configured value must supply the slashes around it.
	 */
	public final static String BASEPATH = Environment.getExternalStorageDirectory() + NDConfigure.getProperties().getProperty("BASE_LOCAL_PATH");

	public static String getLocalPath(String pUrl) {
		return getLocalPath(pUrl, null);
	}

	public static String getLocalPath(String pUrl, String subBasePath) {
		if (pUrl == null) {
			return null;
		} else if (pUrl.startsWith("/")) { // 绝对路径
			return pUrl;
		} else {
			// A null or empty subBasePath adds nothing; with subBasePath "img" the path is
			// BASEPATH + "img/" + the hash of pUrl.
			return BASEPATH + (TextUtils.isEmpty(subBasePath) ? "" : subBasePath + "/") + MD5Util.getStringMD5(pUrl);
		}
	}

	@SuppressWarnings("resource")
	public static String urlBinaryFileCopy(String pUrl) throws IOException {
		return urlBinaryFileCopy(pUrl, null);
	}

	@SuppressWarnings("resource")
	public static String urlBinaryFileCopy(String pUrl, String subBasePath) throws IOException {
		// For an absolute local path that exists, the early return below hands it back untouched.
		// If it does not exist, new URL fails with MalformedURLException before any file is
		// opened.
		String outputPath = getLocalPath(pUrl, subBasePath);
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		try {
			File file = new File(outputPath);
			// The cached copy is reused whenever a file exists at the path; a failed download
			// deletes what it wrote, so no partial file is left there.
			if (file.exists()) {
				return outputPath;
			}

			File hFile = new File(outputPath);
			if (!hFile.getParentFile().exists()) {
				hFile.getParentFile().mkdirs();
			}
			// Android's media scanner skips directories containing .nomedia, so cached files stay
			// out of media galleries; the marker is created in BASEPATH only, not in the
			// subdirectory.
			File nomediaFile = new File(BASEPATH, ".nomedia");
			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}

			URL url = new URL(pUrl);
			bufferedInputStream = new BufferedInputStream(url.openStream());
			// The output is opened only after the connection succeeds, so a failed connection
			// creates no file, and the catch below, seeing a null stream, deletes nothing.
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
			byte data[] = new byte[1024];
			int count;
			while ((count = bufferedInputStream.read(data)) != -1) {
				bufferedOutputStream.write(data, 0, count);
			}
		} catch (IOException e) {
			if (bufferedOutputStream != null) {
				new File(outputPath).delete();
			}
			throw e;
		} finally {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
		}
		System.gc();
		return outputPath;
	}

	@SuppressWarnings("resource")
	public static String urlBinaryFileCopyForce(String pUrl) throws IOException {
		return urlBinaryFileCopyForce(pUrl, null);
	}

	@SuppressWarnings("resource")
	public static String urlBinaryFileCopyForce(String pUrl, String subBasePath) throws IOException {
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;
		String outputPath = getLocalPath(pUrl, subBasePath);
		try {
			// There is no existence check here: FileOutputStream truncates any earlier copy, so
			// the file is always downloaded again.
			File hFile = new File(outputPath);
			if (!hFile.getParentFile().exists()) {
				hFile.getParentFile().mkdirs();
			}
			File nomediaFile = new File(BASEPATH, ".nomedia");
			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}

			URL url = new URL(pUrl);
			bufferedInputStream = new BufferedInputStream(url.openStream());
			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
			byte data[] = new byte[1024];
			int count;
			while ((count = bufferedInputStream.read(data)) != -1) {
				bufferedOutputStream.write(data, 0, count);
			}
		} catch (IOException e) {
			if (bufferedOutputStream != null) {
				new File(outputPath).delete();
			}
			throw e;
		} finally {
			if (bufferedInputStream != null) {
				bufferedInputStream.close();
			}
			if (bufferedOutputStream != null) {
				bufferedOutputStream.close();
			}
		}
		System.gc();
		return outputPath;
	}
 
	@SuppressWarnings("resource")
	public static String urlStringFileCopyForce(String tagStart, String pUrl, String tagEnd, String ecode) throws IOException {
		return urlStringFileCopyForce(tagStart, pUrl, null, tagEnd, ecode);
	}
	@SuppressWarnings("resource")
	public static String urlStringFileCopyForce(String tagStart, String pUrl, String subBasePath, String tagEnd, String ecode) throws IOException {
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedwriter = null;
		String outputPath = getLocalPath(pUrl, subBasePath);
		try {
			File hFile = new File(outputPath);
			// The old copy is removed before downloading, so if the download then fails, no file
			// remains at this path.
			if(hFile.exists()){
				hFile.delete();
			}
			hFile = new File(outputPath);
			if (!hFile.getParentFile().exists()) {
				hFile.getParentFile().mkdirs();
			}
			File nomediaFile = new File(BASEPATH, ".nomedia");
			if (!nomediaFile.exists()) {
				nomediaFile.createNewFile();
			}

			URL url = new URL(pUrl);
			bufferedReader = new BufferedReader(new InputStreamReader(url.openStream(), ecode));
			// FileWriter encodes with the platform default charset; ecode only decodes the
			// download.
			bufferedwriter = new BufferedWriter(new FileWriter(outputPath));
			bufferedwriter.write(tagStart);
			String tempLine = null;
			while ((tempLine = bufferedReader.readLine()) != null) {
				// readLine strips \n, \r or \r\n, and each line is rewritten with \n, so with tags
				// "<a>" and "</a>" a body "x\r\ny" is saved as "<a>x\ny\n</a>".
				bufferedwriter.write(tempLine + "\n");
			}
			bufferedwriter.write(tagEnd);
		} catch (IOException e) {
			if (bufferedwriter != null) {
				new File(outputPath).delete();
			}
			throw e;
		} finally {
			if (bufferedReader != null) {
				bufferedReader.close();
			}
			if (bufferedwriter != null) {
				bufferedwriter.close();
			}
		}
		System.gc();
		return outputPath;
	}

}
