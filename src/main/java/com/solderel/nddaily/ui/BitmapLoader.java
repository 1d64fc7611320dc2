/*
 * Decodes a book page's local JPEG into a native slot keyed by the page position, using
 * libjpegutils, and records its width and height. A task pool runs it through call(). call() runs
 * loadTexture and turns any exception into STATE_ERROR. A successful decode moves the state to
 * LOADED and posts a refresh message carrying the position. A missing path or failed decode sets
 * it to UNLOADED. clear() frees the native slot and resets every field, and compareWith treats
 * tasks for pages with the same id as equal.
 */
package com.solderel.nddaily.ui;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.common.madrobot.taskpool.Task;
import com.solderel.imageutils.libjpegutils;
import com.solderel.nddaily.BookPageActivity;
import com.solderel.nddaily.model.BookPage;
import com.velririx.android.util.StringUtil;

public class BitmapLoader implements Task<BookPage> {
	/**
	 * Indicates whether the drawable has its texture loaded.
	 */
	public final static int STATE_UNLOADED = 0;

	/**
	 * Drawable state: queued for loading.
	 */
	public final static int STATE_QUEUED = 1;

	/**
	 * Drawable state: loading.
	 */
	public final static int STATE_LOADING = 2;

	/**
	 * Drawable state: loaded in memory.
	 */
	public final static int STATE_LOADED = 3;

	/**
	 * Drawable state: an error occured while loading the texture.
	 */
	public final static int STATE_ERROR = 4;
	private static final String TAG = "BitmapLoader";
	int mId = 0;
	/**
	 * New loaders start queued; loadTexture does not decode again once the state is LOADED or
	 * ERROR.
	 */
	int mState = STATE_QUEUED;
	/**
	 * -1 means no position; the position is both the native slot handed to libjpegutils and arg1
	 * of the refresh message.
	 */
	private int mPosition = -1;
	private BookPage bookPage;
	private Handler handler;
	private int bitmap_width;
	private int bitmap_height;

	public BitmapLoader(int id, int position, BookPage bookPage, Handler handler) {
		mId = id;
		mPosition = position;
		this.bookPage = bookPage;
		this.handler = handler;
	}

	/**
	 * Without a handler no refresh message is ever sent, and mId stays 0.
	 */
	public BitmapLoader(int position, BookPage bookPage) {
		mPosition = position;
		this.bookPage = bookPage;
	}

	/**
	 * Synchronized, so two concurrent calls on one loader run in turn; the second then sees LOADED
	 * and skips the native decode.
	 */
	private synchronized void loadTexture() {
		long begin = System.currentTimeMillis();
		String path = (null != bookPage) ? bookPage.getHori_content_local_path() : null;
		// A null page or empty local path leaves the loader UNLOADED without calling native code.
		if (StringUtil.isNull(path)) {
			mState = STATE_UNLOADED;
		} else {

			System.err.println("BitmapLoader begin loadTexture: " + mPosition);

			// The short-circuit order matters: the native decode runs only when the state is
			// neither ERROR nor LOADED, and getjpegsize then reads the size of that same slot.
			if (mState != STATE_ERROR && mState != STATE_LOADED && libjpegutils.loadingBitmap(path, mPosition)) {
				int[] bitmapInfo = libjpegutils.getjpegsize(mPosition);
				bitmap_width = bitmapInfo[0];
				bitmap_height = bitmapInfo[1];
				mState = STATE_LOADED;
				if (handler != null) {
					// Negative positions are not announced; the message is delayed by 10 ms.
					if (mPosition >= 0) {
						// message 6: bitmap of this position has been loaded
						Message msg = handler.obtainMessage(BookPageActivity.MSG_TYPE_REFRESH_BITMAP);
						msg.arg1 = mPosition;
						handler.sendMessageDelayed(msg, 10);
					}
				}
				Log.e(TAG,
						"Load BitmapTexture complete , \tposition: " + mPosition + " times: " + (System.currentTimeMillis() - begin));

			} else if (mState != STATE_LOADED) {
				Log.e(TAG, "Load BitmapTexture failed , \tposition: " + mPosition);
				mState = STATE_UNLOADED;
			}
		}
	}

	/**
	 * Frees the slot for the current position before it is reset to -1; an exception here is
	 * swallowed and can leave the fields partly reset.
	 */
	public void clear() {
		try {
			libjpegutils.freejpeg(mPosition);
			mId = 0;
			mState = STATE_UNLOADED;
			mPosition = -1;
			bookPage = null;
			handler = null;
		} catch (Exception e) {
		}
	}

	public final boolean isLoaded() {
		return mState == STATE_LOADED;
	}

	public int getState() {
		return mState;
	}

	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int mPosition) {
		this.mPosition = mPosition;
	}

	public BookPage getBookPage() {
		return bookPage;
	}

	public void setBookPage(BookPage bookPage) {
		this.bookPage = bookPage;
	}

	@Override
	public String toString() {
		return "this.mState: " + (mState == STATE_LOADED ? true : mState)
				+ " mPosition: " + mPosition + " mId: " + mId + super.toString();
	}

	/**
	 * Exceptions never reach the pool; they become STATE_ERROR and the page is returned as usual.
	 */
	@Override
	public BookPage call() throws Exception {

		try {
			loadTexture();
		} catch (Exception e) {
			mState = STATE_ERROR;
		}
		return bookPage;
	}

	@Override
	public void cancel() {
		System.err.println(" cancel Task with index: " + bookPage);
	}

	@Override
	public void postExecute(BookPage page, Throwable throwable) {
		System.out.println(" postExecute.index:" + page + " throwable: " + throwable);
	}

	@Override
	public void preExecute() throws Exception {

	}

	/**
	 * The argument must be a BitmapLoader, and both loaders need non-null pages.
	 */
	@Override
	public boolean compareWith(Task<BookPage> task) {
		return this.bookPage.getId() == ((BitmapLoader) task).getBookPage().getId();
	}

	public int getBitmap_width() {
		return bitmap_width;
	}

	public void setBitmap_width(int bitmap_width) {
		this.bitmap_width = bitmap_width;
	}

	public int getBitmap_height() {
		return bitmap_height;
	}

	public void setBitmap_height(int bitmap_height) {
		this.bitmap_height = bitmap_height;
	}

}
