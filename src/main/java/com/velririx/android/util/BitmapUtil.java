package com.velririx.android.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片缩放与保存
 */
public class BitmapUtil {

	private final static String LOG_TAG = BitmapUtil.class.getName();

	/**
	 * Scales the bitmap to exactly width x height, ignoring its aspect ratio.
	 */
	public static Bitmap bitmapRoomBoth(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Scales the bitmap, keeping its aspect ratio, to the largest size that fits in maxWidth x
	 * maxHeight. When recycle is true the source bitmap is recycled once the scaled copy exists.
	 */
	public static Bitmap bitmapRoom(Bitmap bitmap, int maxWidth, int maxHeight, boolean recycle) {
		// A 400x200 bitmap fitted into 100x100 gives scale 0.25, so the result is 100x50.
		float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
		// Math.max(1, ...) keeps a very thin bitmap from scaling to size 0, which
		// createScaledBitmap rejects.
		Bitmap result = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// createScaledBitmap may return the source itself when the size is unchanged; recycling it
		// then would ruin the result.
		if (recycle && result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}

	/**
	 * Writes the bitmap to the file as PNG, replacing its content.
	 */
	public static void writeBitmapToFile(Bitmap bitmap, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			// Closed even when compress throws.
			out.close();
		}
	}

	/**
	 * Writes the bitmap to the file at path as PNG; a failure is logged, not thrown, so the caller
	 * keeps its bitmap.
	 */
	public static void saveBitmapToFile(Bitmap bitmap, String path) {
		try {
			writeBitmapToFile(bitmap, new File(path));
		} catch (IOException e) {
			Log.e(LOG_TAG, "保存图片[" + path + "]异常", e);
		}
	}
}
