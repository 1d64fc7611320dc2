package com.solderel.nddaily.util;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * 文件下载与存储空间
 */
public class FileUtils {

	/**
	 * @return free bytes of the external storage, -1 when it is not mounted
	 */
	public static long getExternalStorageSpace() {
		// -1 keeps "not mounted" apart from full storage, which gives 0.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return -1;
		}
		// Usable bytes, which can be fewer than the free bytes.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * Copies the content of source to destination, creating its folders and overwriting it.
	 */
	public static void copyURLToFile(URL source, File destination) throws IOException {
		org.apache.commons.io.FileUtils.copyURLToFile(source, destination);
	}
}
