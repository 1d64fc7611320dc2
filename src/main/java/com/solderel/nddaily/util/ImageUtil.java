package com.solderel.nddaily.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片工具
 */
public class ImageUtil {

	/**
	 * Writes bitmap to path in the given format and quality; an existing file is kept unless
	 * overwrite is set.
	 */
	public static void saveBitmap(Bitmap bitmap, CompressFormat format, int quality, String path,
			boolean overwrite) throws IOException {
		File file = new File(path);
		// With overwrite false, an existing file is kept even if its content differs.
		if (!overwrite && file.exists()) {
			return;
		}
		// Creates or truncates the file; its folder must already exist.
		OutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(format, quality, out);
		} finally {
			// Closed even when compress throws.
			out.close();
		}
	}
}
