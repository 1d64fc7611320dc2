package com.solderel.nddaily.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 流工具
 */
public class IOUtils {

	/**
	 * @return the lines of input read in the given encoding
	 */
	public static List<String> readLines(InputStream input, String encoding) throws IOException {
		// Reads to the end but leaves input open; the caller closes it.
		return org.apache.commons.io.IOUtils.readLines(input, encoding);
	}
}
