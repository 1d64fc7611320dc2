package com.solderel.nddaily.util;

import com.velririx.android.util.StringUtil;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtil {

	/**
	 * @return the folder that holds the file at path
	 */
	public static String getParentFile(String path) {
		// Null when path has no folder part, such as a bare file name.
		return new File(path).getParent();
	}

	/**
	 * @return the file name a download from url is saved under (the last segment of url)
	 */
	public static String formatFileName(String url) {
		return StringUtil.formatFileName(url);
	}

	/**
	 * Deletes the file, or the folder with everything in it; failures are ignored.
	 */
	public static void deleteFile(File file) {
		// A null file is also accepted without throwing.
		org.apache.commons.io.FileUtils.deleteQuietly(file);
	}
}
