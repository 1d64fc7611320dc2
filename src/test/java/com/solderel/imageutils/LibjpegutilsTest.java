/*
 * Exercises the native JPEG slot API under Robolectric. A two-colour page written with ImageIO is
 * loaded into a numbered slot, measured, and drawn three ways: whole, one screen into a caller's
 * bitmap, and offset onto a canvas. The slot is then freed. A second test checks the result codes
 * for a missing, an empty and a non-JPEG file. Every call names the same slot index, so loading
 * must come before sizing and drawing, and freeing makes later lookups on that slot fail.
 */
package com.solderel.imageutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Pages are decoded natively into slots and drawn whole or one 768-pixel screen at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibjpegutilsTest {
	/**
	 * The colours split the page at row 768, half of its 1536-row height, so each screen-sized
	 * half is one solid colour.
	 */
	private static final int TOP = 0xffd02020, BOTTOM = 0xff2040c0;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void assertColor(int expected, int actual) {
		// Passes when each RGB channel differs by less than 16, which leaves room for JPEG's lossy
		// encoding; the failure message shows the actual pixel in hex.
		assertTrue(Integer.toHexString(actual), Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}

	@Test
	public void pageIsDrawnWholeAndByScreen() throws Exception {
		BufferedImage page = new BufferedImage(1024, 1536, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 1536; y++) {
			for (int x = 0; x < 1024; x++) {
				page.setRGB(x, y, y < 768 ? TOP : BOTTOM);
			}
		}
		File jpeg = tmp.newFile("p02.jpg");
		assertTrue(ImageIO.write(page, "jpg", jpeg));
		// The engine is initialised before any slot is loaded; every later call in this test
		// addresses slot 2.
		libjpegutils.initBitmapEngine();
		assertTrue(libjpegutils.loadingBitmap(jpeg.getPath(), 2));
		assertArrayEquals(new int[] { 1024, 1536 }, libjpegutils.getjpegsize(2));

		Bitmap whole = libjpegutils.drawBitmap(2);
		assertEquals(1536, whole.getHeight());
		assertColor(TOP, whole.getPixel(10, 10));
		assertColor(TOP, whole.getPixel(1013, 750));
		assertColor(BOTTOM, whole.getPixel(10, 790));
		assertColor(BOTTOM, whole.getPixel(1013, 1525));

		// The second half screen, as BitmapTexture.loadBitmap(index, screen) draws it.
		Bitmap screen = Bitmap.createBitmap(1024, 768, Bitmap.Config.RGB_565);
		// Offset 384 starts the screen at image row 384, so screen row 370 is image row 754 (top
		// colour) and screen row 400 is image row 784 (bottom colour).
		libjpegutils.drawBitmap(2, screen, 0, 384);
		assertColor(TOP, screen.getPixel(500, 370));
		assertColor(BOTTOM, screen.getPixel(500, 400));
		assertColor(BOTTOM, screen.getPixel(1013, 760));

		// Drawn at (100, 50) of a white 300x200 canvas from image row 700; the rest stays white.
		Bitmap canvas = libjpegutils.drawBitmap(2, 100, 50, 300, 200, 0, 700);
		assertColor(Color.WHITE, canvas.getPixel(90, 100));
		assertColor(Color.WHITE, canvas.getPixel(200, 40));
		// Canvas row 100 is 50 rows below the drawing's top edge at 50, so image row 750, still
		// the top colour; canvas (290, 190) maps to image row 840, the bottom colour.
		assertColor(TOP, canvas.getPixel(150, 100));
		assertColor(BOTTOM, canvas.getPixel(290, 190));

		// Once freed, the slot reports no size, and drawing from it returns rIMAGE_NOTEXIST
		// instead of drawing stale pixels.
		assertEquals(libjpegutils.rSUCCESS, libjpegutils.freejpeg(2));
		assertNull(libjpegutils.getjpegsize(2));
		assertEquals(libjpegutils.rIMAGE_NOTEXIST, libjpegutils.drawjpeg(2, screen));
	}

	@Test
	public void missingEmptyOrInvalidFileIsRejected() throws Exception {
		File missing = new File(tmp.getRoot(), "missing.jpg");
		File empty = tmp.newFile("empty.jpg");
		File text = tmp.newFile("text.jpg");
		FileOutputStream out = new FileOutputStream(text);
		out.write("not a jpeg".getBytes("US-ASCII"));
		out.close();
		// The boolean and bitmap wrappers report each failure as false or null, and slot 1 is left
		// without a size.
		assertFalse(libjpegutils.loadingBitmap(missing.getPath(), 1));
		assertFalse(libjpegutils.loadingBitmap(empty, 1));
		assertNull(libjpegutils.drawBitmap(1, text.getPath()));
		// A missing path gives rIMAGE_NOTEXIST, while an empty file or non-JPEG bytes give
		// rINVALID_IMAGEFILE.
		assertEquals(libjpegutils.rIMAGE_NOTEXIST, libjpegutils.loadjpegfile(missing.getPath(), 1));
		assertEquals(libjpegutils.rINVALID_IMAGEFILE, libjpegutils.loadjpegfile(empty.getPath(), 1));
		assertEquals(libjpegutils.rINVALID_IMAGEFILE, libjpegutils.loadjpegfile(text.getPath(), 1));
		assertNull(libjpegutils.getjpegsize(1));
	}
}
