/*
 * Thin static wrappers over commons-io IOUtils for copying one stream into another and for closing
 * quietly.
 */
package com.velririx.android.util;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers, handed on to commons-io.
 */
public class FileUtil {

	/**
	 * Copies until the input ends and closes neither stream, so the caller closes both.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		IOUtils.copy(in, out);
	}

	public static void closeQuietly(Closeable closeable) {
		IOUtils.closeQuietly(closeable);
	}
}
