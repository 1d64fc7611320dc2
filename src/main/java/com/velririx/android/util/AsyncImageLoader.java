/*
 * Shows images in views without blocking the UI thread. A URL already in the in-memory map is
 * shown at once. Otherwise a job is pushed onto a shared stack and the default icon is shown while
 * one background thread serves the stack newest-first. That thread tries a local file before
 * downloading, may resize, round and save a download, caches the bitmap by URL, and posts it to
 * the UI thread through an Activity. The result is applied only if the view's tag still equals the
 * URL, so callers tag each view with its URL; stopThread ends the worker and clearCache recycles
 * cached bitmaps.
 */
package com.velririx.android.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Stack;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片下载器
 * 
 */
public class AsyncImageLoader {

	private static final String TAG = AsyncImageLoader.class.getSimpleName();

	/**
	 * Side of a TextView that receives the image in setBitmapToView; any other value leaves the
	 * TextView without a compound drawable.
	 */
	public static final int POSITION_TOP = 3;
	public static final int POSITION_BOTTOM = 4;
	public static final int POSITION_LEFT = 5;
	public static final int POSITION_RIGHT = 6;

	// ------------------------------------------------------------------------------------

	private Context mContext = null;
	/**
	 * Target size and corner radius. Downloads are resized only when width and height are both set
	 * and a local path is given, and rounded only when the radius is also set.
	 */
	private Integer mIconWidth = null;
	private Integer mIconHeight = null;
	private Float mIconRoundPx = null;

	// ------------------------------------------------------------------------------------

	private ConcurrentHashMap<String, Bitmap> imageCacheMap = new ConcurrentHashMap<String, Bitmap>();
	private File mCacheDir = null;
	/**
	 * Shared with the worker thread; its stack serves as the lock for push, pop and wait.
	 */
	private PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Single worker, created eagerly but started only when the first job is queued.
	 */
	private PhotosLoader photoLoaderThread = new PhotosLoader();
	private Integer mDefaultIconId = null;

	/** 5：left  3：top 4：bottom 6：right  */
	private int showPosition = POSITION_TOP;

	// ------------------------------------------------------------------------------------

	/** 图片缓冲区大小 */
	private final static int BUFFER_SIZE = 1024;

	// ------------------------------------------------------------------------------------

	/**
	 * 图片下载器核心
	 * 
	 * @param context
	 * @param defaultIconId
	 *            默认图标
	 * @param iconWidth
	 *            默认图标宽度
	 * @param iconHeight
	 *            默认图标高度
	 * @param iconRoundPx
	 *            默认图标圆点弧度
	 */
	public AsyncImageLoader(Context context, Integer defaultIconId, Integer iconWidth, Integer iconHeight, Float iconRoundPx) {

		this.mContext = context;
		this.mIconWidth = iconWidth;
		this.mIconHeight = iconHeight;
		this.mIconRoundPx = iconRoundPx;

		// :: 初始化
		this.mDefaultIconId = defaultIconId;

		// One step below normal priority, so decoding and downloading yield to the UI thread.
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);

		// Cache files go to an image directory on external storage when it is mounted, otherwise
		// to the app's internal cache directory.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			mCacheDir = new File(android.os.Environment.getExternalStorageDirectory(), "image");
		} else {
			mCacheDir = mContext.getCacheDir();
		}

		if (!mCacheDir.exists()) {
			mCacheDir.mkdirs();
		}

	}

	/**
	 * 图片下载器核心
	 * 
	 * @param context
	 * @param defaultIconId
	 *            默认图标
	 */
	public AsyncImageLoader(Context context, Integer defaultIconId) {

		this(context, defaultIconId, null, null, null);

	}

	// ------------------------------------------------------------------------------------

	/**
	 * 图片下载器入口
	 * 
	 * @param url
	 *            远程下载图片地址
	 * @param localImagePath
	 *            本地图片地址
	 * @param showImageView
	 *            显示图片view
	 */
	public void displayImage(String url, String localImagePath, View showImageView) {

		// :: 将Bitmap与ImageView关联并加入Cache中
		if (imageCacheMap.containsKey(url)) {

			// A null view is accepted: on a miss the image is still fetched into the cache, so a
			// later call can show it at once.
			if (showImageView != null) {
				setBitmapToView(showImageView, imageCacheMap.get(url));
			}

		} else {

			// :: 只属于图片显示的一个占位过程
			queuePhoto(url, localImagePath, showImageView);

			// :: 加载默认图标
			if (showImageView != null && mDefaultIconId != null) {
				// The default icon is decoded from resources on every miss and stays until the
				// loader posts a result for a view still tagged with this URL.
				setBitmapToView(showImageView, BitmapFactory.decodeResource(mContext.getResources(), mDefaultIconId));
			}
		}
	}

	private void queuePhoto(String url, String localImagePath, View showImageView) {

		// :: 此处不需要处理已经下载的url相同图片地址的View弹出处理（毕竞是最后一个）

		// :: 此处是将之前的队列中已经相邻的view进行置空处理
		photosQueue.clean(showImageView);

		// :: 重新刷新队列
		PhotoToLoad p = new PhotoToLoad(url, localImagePath, showImageView);

		// ::专用于启动线程的异步加载过程
		synchronized (photosQueue.photosToLoad) {
			// Push and notifyAll run under the stack's lock, which PhotosLoader also holds when it
			// waits, so a sleeping worker wakes for this job. The clean call just before removed
			// earlier pending jobs for the same view, leaving only its latest request.
			photosQueue.photosToLoad.push(p);
			photosQueue.photosToLoad.notifyAll();
		}

		// start thread if it's not started yet
		if (photoLoaderThread.getState() == Thread.State.NEW) {
			// Starts the worker only while it has never run; once it has ended its state is
			// TERMINATED and this check does not start it again.
			photoLoaderThread.start();
		}
	}

	// ----------------------------------------------------------

	// Called in the UI thread: displays the Bitmap and assigns it to the row's view
	private void setBitmapToView(View showImageView, Bitmap bitmap) {

		if (showImageView != null) {

			if (showImageView instanceof ImageView) {

				((ImageView) showImageView).setImageBitmap(bitmap);

			} else if (showImageView instanceof TextView) {
				// The drawable goes on the side named by showPosition: POSITION_LEFT fills the
				// first argument, TOP the second, RIGHT the third and BOTTOM the fourth, with the
				// others null.
				FastBitmapDrawable fastDrawable = new FastBitmapDrawable(bitmap);
				((TextView) showImageView).setCompoundDrawablesWithIntrinsicBounds(
						showPosition == POSITION_LEFT ? fastDrawable : null
						, showPosition == POSITION_TOP ? fastDrawable : null
						, showPosition == POSITION_RIGHT ? fastDrawable : null
						, showPosition == POSITION_BOTTOM ? fastDrawable : null
				);
			} else if (showImageView instanceof RadioButton) {
				//FIXME:需要验证
				((RadioButton) showImageView).setButtonDrawable(bitmap == null ? null : new BitmapDrawable(bitmap));
				((RadioButton) showImageView).invalidate();
			}
		}
	}

	/**
	 * UI-thread task posted by the loader; a null bitmap, meaning the load failed, falls back to
	 * the default icon when one was given.
	 */
	class BitmapDisplayer implements Runnable {
		Bitmap mBitmap = null;
		View mView = null;

		public BitmapDisplayer(Bitmap b, View view) {
			mBitmap = b;
			mView = view;
		}

		public void run() {

			if (mView != null) {

				if (mBitmap != null) {

					setBitmapToView(mView, mBitmap);

				} else if (mDefaultIconId != null) {

					setBitmapToView(mView, BitmapFactory.decodeResource(mContext.getResources(), mDefaultIconId));
				}
			}
		}
	}

	// ----------------------------------------------------------

	// 通过Http获取并缓存图片
	private Bitmap getNetworkImageBitmap(String url, String localImagePath) {
		Bitmap result = null;

		File f = null;

		// With no local path, the file is named after the URL's hashCode inside the cache
		// directory, so a hash of -12345 gives the file -12345; otherwise the given path is used
		// as is.
		if (StringUtil.isEmpty(localImagePath)) {
			String filename = String.valueOf(url.hashCode());
			f = new File(mCacheDir, filename);
		} else {
			f = new File(localImagePath);
		}

		// Creates the parent directory so a later save to localImagePath has somewhere to write.
		if (!f.getParentFile().exists()) {
			f.getParentFile().mkdirs();
		}

		// :: 优先从sdcard本地获取图片
		try {

			Bitmap bitmap = null;
			// A missing file throws FileNotFoundException, which is logged and leads to the
			// network branch. A present but undecodable file also leaves result null.
			FileInputStream fis = new FileInputStream(f);
			bitmap = decodeFile(fis);
			result = bitmap;

		} catch (FileNotFoundException e) {
			Logger.getInstance().e(TAG, "找不到缓存图片或sdcard未加载！", e);
		}

		if (result == null) {

			// :: 从网络上获取图片
			try {

				Bitmap bitmap = null;
				URL imageUrl = new URL(url);

				InputStream is = imageUrl.openStream();
				bitmap = decodeFile(is);

				// :: 进行大小、圆角处理，后保存至sdcard
				if (bitmap != null && !StringUtil.isEmpty(localImagePath)
						&& mIconWidth != null && mIconHeight != null) {

					// Processing and saving happen only with a local path and both dimensions set;
					// a download for a job without a local path is returned unresized and is not
					// written to disk here.
					bitmap = ImageUtil.resizeImage(bitmap, mIconWidth, mIconHeight);
					if (mIconRoundPx != null) {
						bitmap = ImageUtil.getRoundedCornerBitmap(bitmap, mIconRoundPx);
					}

					if (SDCardUtil.isSDCardAvailable()) {
						BitmapUtil.saveBitmapToFile(bitmap, localImagePath);
					}
				}

				result = bitmap;
			} catch (Exception ex) {

				// Any download or decode failure yields null, which the loader passes on so the
				// default icon is shown.
				result = null;

				ex.printStackTrace();

			}
		}

		return result;
	}

	private Bitmap decodeFile(InputStream is) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// RGB_565 uses 2 bytes per pixel instead of 4, so a 100x100 image takes 20,000 bytes;
			// sample size 1 decodes at full resolution.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			opt.inSampleSize = 1;
			opt.inPurgeable = true;
			opt.inInputShareable = true;
			bitmap = BitmapFactory.decodeStream(is, null, opt);
			// The stream is closed here, so callers hand it over; decode errors are swallowed and
			// the method returns null.
			is.close();
		} catch (Exception e) {

		}
		return bitmap;
	}

	// ----------------------------------------------------------

	class PhotosLoader extends Thread {

		public void run() {
			try {
				// Runs until interrupted. It waits on the stack's lock while the stack is empty
				// and rechecks the size after waking. It then pops the newest job, so the most
				// recently requested view is served first.
				while (true) {
					// ::等待加载
					if (photosQueue.photosToLoad.size() == 0) {
						synchronized (photosQueue.photosToLoad) {
							photosQueue.photosToLoad.wait();
						}
					}

					if (photosQueue.photosToLoad.size() != 0) {

						PhotoToLoad photoToLoad;
						synchronized (photosQueue.photosToLoad) {
							photoToLoad = photosQueue.photosToLoad.pop();
						}

						// ::获取url对应的bitmap，并放入缓存
						Bitmap bmp = getNetworkImageBitmap(photoToLoad.mUrl, photoToLoad.mLocalImagePath);
						// Only successful loads are cached, so a failed URL is fetched again on
						// the next displayImage call.
						if (bmp != null) {
							imageCacheMap.put(photoToLoad.mUrl, bmp);
						}

						// ::通知view线程显示bitmap
						// ::仅当获取的图片标识与当前的url相同（即判定同一个view下获取的图片地址是否相同）
						if (photoToLoad.mShowImageView != null
								&& StringUtil.toString(photoToLoad.mShowImageView.getTag()).equals(photoToLoad.mUrl)) {

							// Reached only when the view's tag, as a string, still equals this
							// URL; a view reused for another URL in the meantime is left alone.
							BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.mShowImageView);

							Activity mainActivity = null;

							// runOnUiThread needs an Activity, taken from the loader's context or
							// else the view's context; with neither, the bitmap is cached but not
							// shown.
							if (mContext != null && mContext instanceof Activity) {
								mainActivity = (Activity) mContext;
							} else if (photoToLoad.mShowImageView.getContext() instanceof Activity) {
								mainActivity = (Activity) photoToLoad.mShowImageView.getContext();
							}

							if (mainActivity != null) {
								mainActivity.runOnUiThread(bd);
							}
						}
					}

					// Checks and clears the interrupt flag after each job; an interrupt during
					// wait() throws InterruptedException instead, which also ends the loop.
					if (Thread.interrupted()) {
						break;
					}
				}
			} catch (InterruptedException e) {
			}
		}
	}

	class PhotosQueue {

		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		// :: 此处根据imageView不再需要的图片进行了清理工作，好像用处不大
		public void clean(View view) {
			// Walks from the top index down so a removal does not shift entries not yet visited;
			// views are matched by reference, and each step holds the stack's lock.
			for (int j = photosToLoad.size() - 1; j >= 0;) {
				synchronized (photosToLoad) {
					try {
						if (photosToLoad.get(j).mShowImageView == view) {
							photosToLoad.remove(j);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				--j;
			}
		}
	}

	/**
	 * Draws the bitmap unscaled at the top-left of its bounds. Intrinsic and minimum sizes equal
	 * the bitmap's size, or 0 for null, and TextView uses them to size the compound drawable.
	 */
	class FastBitmapDrawable extends Drawable {

		private final Paint mPaint = new Paint();
		private int mAlpha = 255;

		FastBitmapDrawable(Bitmap b) {
			mBitmap = b;

			if (b != null) {
				mWidth = mBitmap.getWidth();
				mHeight = mBitmap.getHeight();
			} else {
				mWidth = mHeight = 0;
			}

		}

		@Override
		public void draw(Canvas canvas) {
			Rect r = getBounds();
			if (canvas != null && mBitmap != null && r != null) {
				canvas.drawBitmap(mBitmap, r.left, r.top, mPaint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
			mAlpha = alpha;
			mPaint.setAlpha(alpha);
		}

		@Override
		public int getAlpha() {
			return mAlpha;
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			mPaint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}

		@Override
		public void setFilterBitmap(boolean filter) {
			mPaint.setFilterBitmap(filter);
		}

		@Override
		public int getIntrinsicWidth() {
			return mWidth;
		}

		@Override
		public int getIntrinsicHeight() {
			return mHeight;
		}

		@Override
		public int getMinimumWidth() {
			return mWidth;
		}

		@Override
		public int getMinimumHeight() {
			return mHeight;
		}

		public void setBitmap(Bitmap b) {
			mBitmap = b;

			if (b != null) {
				mWidth = mBitmap.getWidth();
				mHeight = mBitmap.getHeight();
			} else {
				mWidth = mHeight = 0;
			}
		}

		public Bitmap getBitmap() {
			return mBitmap;
		}

		private int mWidth;
		private int mHeight;
		private Bitmap mBitmap;
	}

	/**
	 * One pending request: the URL serves as the cache key and as the tag value the view must
	 * still carry.
	 */
	private class PhotoToLoad {

		public String mUrl;
		public String mLocalImagePath;
		public View mShowImageView;

		public PhotoToLoad(String url, String localImagePath, View showImageView) {
			mUrl = url;
			mLocalImagePath = localImagePath;
			mShowImageView = showImageView;
		}
	}

	// ::停止图片加载线程
	public void stopThread() {
		// Interrupting wakes the worker from wait(), or stops it after its current job.
		photoLoaderThread.interrupt();
	}

	// ::清除缓存的图片
	public void clearCache() {

		Bitmap bitmap = null;

		// Recycles each cached bitmap, releasing its pixel memory, then empties the map. A
		// recycled bitmap can no longer be drawn, including one still shown in a view.
		Iterator<String> iterator = imageCacheMap.keySet().iterator();

		while (iterator.hasNext()) {
			String imageUrl = iterator.next();
			bitmap = imageCacheMap.get(imageUrl);
			if (bitmap != null) {
				bitmap.recycle();
			}
		}

		imageCacheMap.clear();
		System.gc();
	}

	/**
	 * 设置位置,只允许top，bottom，left，right
	 * 目前只可对TextView的四个位置进行设置，对其他ImageView则无效
	 *
	 * @param showPosition
	 */
	public void setShowPosition(int showPosition) {
		// Expects POSITION_TOP, BOTTOM, LEFT or RIGHT (3 to 6). It affects only TextView targets,
		// and only images set after the call.
		this.showPosition = showPosition;
	}

	// ------------------------------------------------------------------------------------

}
