/*
 * Holds one page's display bitmap. It looks up the cached BitmapLoader for its index in
 * TextureExecutorService and draws the decoded JPEG from the native slot into a blank 1024x768
 * RGB_565 bitmap. When the view size is far enough from 1024x768, the bitmap is scaled to fit. A
 * page taller than 768 pixels is split into 768-pixel screens, and loadBitmap(index, screen) draws
 * one of them. display_status decides what getBitmapTexture hands to the draw methods: nothing,
 * the default bitmap while loading, or the texture. Those methods offset the image by margins that
 * init_context computes from the view size.
 */
package com.solderel.nddaily.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.solderel.imageutils.libjpegutils;
import com.solderel.nddaily.business.TextureExecutorService;

public class BitmapTexture {
	public static final String TAG = "BitmapTexture";

	/**
	 * display status.
	 */
	public final static int DISPLAY_STATUS_NONE = 0;

	public final static int DISPLAY_STATUS_LOADING = 1;

	public final static int DISPLAY_STATUS_BITMAP = 2;

	/** drawable height in pixels */
	int mHeight;

	/** drawable width in pixels */
	int mWidth;
	private Bitmap textureBitmap;
	private Bitmap defaultBitmap;
	/**
	 * NONE draws nothing, LOADING draws defaultBitmap, BITMAP draws textureBitmap.
	 */
	private int display_status = DISPLAY_STATUS_NONE;
	protected BitmapTexture() {

	}

	private int leftMargin = 0;
	private int topMargin = 0;
	private int bottomMargin = 0;

	/**
	 * Scale and margins are computed only here; later calls to setmWidth or setmHeight do not
	 * recompute them.
	 */
	public BitmapTexture(int mWidth, int mHeight, Bitmap default_bitmap) {
		this.mWidth = mWidth;
		this.mHeight = mHeight;

		defaultBitmap = default_bitmap;
		init_context();
	}

	public BitmapTexture(int index, int mWidth, int mHeight, Bitmap default_bitmap) {
		this(mWidth, mHeight, default_bitmap);
		mIndex = index;
	}

	/**
	 * Example: an 800x600 view gives scale 0.78125 and scaling, so both margins are 0. A 1280x800
	 * view gives scale min(1.25, 1.0417) = 1.0417, which is within 1.1, so no scaling: leftMargin
	 * (1280-1024)/2 = 128, bottomMargin (800-768)/2 = 16.
	 */
	private void init_context() {
		float scale1 = mWidth / 1024.0f;
		float scale2 = mHeight / 768.0f;
		if (scale1 < 1.0f && scale2 < 1.0f) {
			scale = Math.min(scale1, scale2);
		} else {
			scale = Math.min(scale1, scale2);
		}
		topMargin = 0;
		if (isNeedScaleBitmap()) {
			leftMargin = (int) ((mWidth - scale * 1024) / 2.0f);
			bottomMargin = (int) ((mHeight - scale * 768) / 2.0f);
		} else {
			leftMargin = (mWidth - 1024) / 2;
			bottomMargin = (mHeight - 768) / 2;
		}
		// Only the bottom margin is clamped; an unscaled 1000x768 view leaves leftMargin at -12.
		bottomMargin = (bottomMargin < 0) ? 0 : bottomMargin;
		System.out.println(" leftMargin:  " + leftMargin
				+ " bottomMargin: " + bottomMargin + " scale: " + scale);
	}

	/**
	 * Returns null when allocation fails, so callers can end up with a null textureBitmap.
	 */
	private static Bitmap getBlankBitmapTexture() {
		try {
			Bitmap blank_bitmap = Bitmap.createBitmap(1024, 768,
					Bitmap.Config.RGB_565);
			blank_bitmap.eraseColor(Color.WHITE);
			return blank_bitmap;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
		}
		return null;
	}

	/**
	 * When scaling, the old bitmap is recycled and a new blank one is made, because
	 * resizeBitmapTexture leaves a smaller scaled copy that cannot hold a 1024x768 draw; the
	 * unscaled path reuses the existing bitmap.
	 */
	void initBitmapTexture() {
		long begin = System.currentTimeMillis();
		try {
			if (isNeedScaleBitmap()) {
				if (textureBitmap != null) {
					textureBitmap.recycle();
					textureBitmap = null;
				}
				textureBitmap = getBlankBitmapTexture();

			} else {
				if (textureBitmap == null) {
					textureBitmap = getBlankBitmapTexture();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError ome) {
			ome.printStackTrace();
		}
		System.out.println("onDraw coust initBitmapTexture靠这里浪费时间了??? times: "
				+ (System.currentTimeMillis() - begin));
	}

	/**
	 * Swaps bitmaps and takes the other texture's status; fromTexture keeps its own status.
	 */
	public void exchangeBitmapTexture(BitmapTexture fromTexture) {
		Bitmap tempTexture = this.textureBitmap;
		this.textureBitmap = fromTexture.textureBitmap;
		display_status = fromTexture.display_status;
		fromTexture.textureBitmap = tempTexture;
	}

	/**
	 * The Bitmap object is shared, not duplicated, and the current screen restarts at 0.
	 */
	public void copyFrom(BitmapTexture bitmapTexture) {
		mCurrScreen = 0;
		display_status = bitmapTexture.display_status;
		this.textureBitmap = bitmapTexture.textureBitmap;
		this.mIndex = bitmapTexture.mIndex;
		this.mTotalScreen = bitmapTexture.mTotalScreen;
	}

	/**
	 * Integer division: a height of 2000 gives 2 screens, and the remaining 464 rows are not
	 * counted.
	 */
	public void loadScreen() {
		int[] bitmapInfo = libjpegutils.getjpegsize(mIndex);
		if (null != bitmapInfo && bitmapInfo.length >= 2)
			setTotalScreen(bitmapInfo[1] / 768);
	}

	/**
	 * Only a cached, loaded loader with positive height yields BITMAP. A missing or unloaded
	 * loader resets to one screen at screen 0 and LOADING.
	 */
	public int loadBitmap() {
		long begin = System.currentTimeMillis();
		BitmapLoader loader = TextureExecutorService.getLoaderFromCache(mIndex);
		if (null != loader && loader.isLoaded()) {
			if (loader.getBitmap_height() > 0) {
				setTotalScreen(loader.getBitmap_height() / 768);
				initBitmapTexture();
				// Draws the top of the decoded image into the blank bitmap before any scaling.
				libjpegutils.drawBitmap(mIndex, textureBitmap);
				resizeBitmapTexture();
				display_status = DISPLAY_STATUS_BITMAP;

			} else {
				display_status = DISPLAY_STATUS_LOADING;
			}

		} else {
			mCurrScreen = 0;
			mTotalScreen = 1;
			display_status = DISPLAY_STATUS_LOADING;
		}
		Log.d(TAG, "onDraw coust loadBitmap() complete,  defaulBitmap: "
				+ " mIndex: " + mIndex + " isLoaded: " + ((null != loader) ? loader.toString() : null) + " times: "
				+ (System.currentTimeMillis() - begin));
		return display_status;
	}

	/**
	 * Requires screen < height/768; for example, a height of 1536 allows screens 0 and 1. The
	 * total screen count changes only when index is this texture's own index.
	 */
	public void loadBitmap(int index, int screen) {
		long begin = System.currentTimeMillis();
		BitmapLoader loader = TextureExecutorService.getLoaderFromCache(index);
		if (null != loader && loader.isLoaded()
				&& loader.getBitmap_height() > 0 && (loader.getBitmap_height() / 768) > screen) {
			if (index == mIndex && loader.getBitmap_height() > 0) {
				setTotalScreen(loader.getBitmap_height() / 768);
			}
			initBitmapTexture();
			// Draws from source y = screen * 768, and the returned bitmap replaces the texture.
			textureBitmap = libjpegutils.drawBitmap(index, textureBitmap, 0, screen * 768);
			resizeBitmapTexture();
			display_status = DISPLAY_STATUS_BITMAP;

		} else {
			display_status = DISPLAY_STATUS_LOADING;
		}
		Log.e(TAG, "DrawBitmap complete, "
				+ " defaulBitmap: "
				+ " mIndex: " + mIndex + " isLoaded: " + ((null != loader) ? loader.isLoaded() : false) + " times: "
				+ (System.currentTimeMillis() - begin));

	}

	public void drawBitmapTexture(Canvas canvas,
			float left, float top, Paint paint) {
		Bitmap bitmap = getBitmapTexture();
		if (null != bitmap && !bitmap.isRecycled()) {
			canvas.drawBitmap(bitmap, leftMargin + left, topMargin + top, paint);
		}
	}

	/**
	 * Nothing is drawn when dst ends above the bottom margin. dst moves up by bottomMargin and is
	 * inset by leftMargin on each side, and src loses two left margins of width to match.
	 */
	public void drawBitmap(Canvas canvas,
			Rect src, Rect dst, Paint paint) {
		Bitmap bitmap = getBitmapTexture();
		if (null != bitmap && !bitmap.isRecycled()) {
			if ((dst.bottom - bottomMargin) > 0) {
				dst.set(dst.left + leftMargin, dst.top - bottomMargin, dst.right - leftMargin, dst.bottom - bottomMargin);
				src.set(src.left, src.top - bottomMargin, src.right - leftMargin * 2, src.bottom - bottomMargin);
				canvas.drawBitmap(bitmap, src, dst, paint);
			}
		}
	}

	/**
	 * Scales between 0.9 and 1.1 draw unscaled. Views of 1024x768 or 1024x743 never scale.
	 */
	public boolean isNeedScaleBitmap() {
		if (isSizeMatched()) {
			return false;
		} else {
			return scale < 1 ? (scale < 0.9f) : (scale > 1.1f);
		}
	}

	public boolean isSizeMatched() {
		return ((1024 == mWidth) && (768 == mHeight || 768 == mHeight + 25));
	}

	/**
	 * On failure the unscaled bitmap stays in place; on success it is recycled and replaced.
	 */
	void resizeBitmapTexture() {
		if (isNeedScaleBitmap()) {
			try {
				long start = System.currentTimeMillis();
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				Bitmap newBitmapTexture = Bitmap.createBitmap(textureBitmap, 0, 0, 1024, 768, matrix, false);
				textureBitmap.recycle();
				textureBitmap = newBitmapTexture;
				System.out.println(String.format("\n1 Resize bitmap iterative: (%d msec)", System.currentTimeMillis() - start)
						+ "");
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError ome) {
				ome.printStackTrace();
			}
		}
	}

	/**
	 * Set by init_context; 1.0 until then.
	 */
	private float scale = 1.0f;

	/**
	 * 获取 BitmapTexture 的 Bitmap.
	 * 
	 */
	private Bitmap getBitmapTexture() {
		// In BITMAP state a missing texture is reloaded first. That reload may switch the status
		// to LOADING but still returns the texture field.
		Bitmap bitmap = null;
		if (DISPLAY_STATUS_LOADING == display_status) {
			bitmap = defaultBitmap;
		} else if (DISPLAY_STATUS_BITMAP == display_status) {
			if (null == textureBitmap) {
				loadBitmap();
			}
			bitmap = this.textureBitmap;
		}
		return bitmap;
	}

	/**
	 * Fills the texture with black rather than recycling it; a garbage collection is requested
	 * whether or not that succeeds.
	 */
	public void releaseBitmap() {
		try {
			textureBitmap.eraseColor(Color.BLACK);// 可能报错！
		} catch (Exception e) {
		} finally {
			System.gc();
		}
	}

	/** current screen to be drawn */
	int mCurrScreen;

	/**
	 * Recycles only the default bitmap; textureBitmap is left alone, since copyFrom can share it
	 * with another texture.
	 */
	public final void clear() {
		mWidth = 0;
		mHeight = 0;
		mIndex = -1;
		mTotalScreen = 1;
		mCurrScreen = 0;
		try {
			if (null != defaultBitmap) {
				defaultBitmap.recycle();
				defaultBitmap = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Get loaded flag of this BitmapTexture.
	 * 
	 * @return true when the bitmap is being displayed
	 */
	public final boolean isLoaded() {
		return display_status == DISPLAY_STATUS_BITMAP;
	}

	public boolean isEmptyStatus() {
		return display_status == DISPLAY_STATUS_NONE;
	}

	public void setDisplayStatus(int display_status) {
		this.display_status = display_status;
	}

	/**
	 * Get drawable width in pixels.
	 * 
	 * @return the drawable width
	 */
	public final int getWidth() {
		return mWidth;
	}

	/**
	 * Get drawable height in pixels.
	 * 
	 * @return the drawable height
	 */
	public final int getHeight() {
		return mHeight;
	}

	public void setCurrScreen(int current) {
		this.mCurrScreen = current;
	}

	public int getCurrScreen() {
		return mCurrScreen;
	}

	/** total screen in one page */
	private int mTotalScreen = 1;

	public void setTotalScreen(int total) {
		this.mTotalScreen = total;
	}

	public int getTotalScreen() {
		System.out.println("BitmapTexture.getTotalScreen: " + mTotalScreen + " index: " + mIndex);
		return mTotalScreen;
	}

	/**
	 * The same value keys the loader cache and names the native slot passed to libjpegutils; -1
	 * when unset or cleared.
	 */
	private int mIndex = -1;

	public void setIndex(int index) {
		mIndex = index;
	}

	public int getIndex() {
		return mIndex;
	}

	public int getmWidth() {
		return mWidth;
	}

	public void setmWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public int getmHeight() {
		return mHeight;
	}

	public void setmHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	public Bitmap getTextureBitmap() {
		return textureBitmap;
	}

	public void setTextureBitmap(Bitmap texture_bitmap) {
		this.textureBitmap = texture_bitmap;
	}

}
