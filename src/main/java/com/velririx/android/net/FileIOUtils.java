package com.velririx.android.net;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;

/**
 * File transfer helpers, handed on to commons-io.
 */
class FileIOUtils {

	/**
	 * Copies the content at url into file, creating its parent directories and replacing the file.
	 */
	static void copyURLToFile(URL url, File file) throws IOException {
		// Throws IOException when the URL cannot be opened or the file cannot be written.
		FileUtils.copyURLToFile(url, file);
	}
}
