/*
 * Keeps a sliding window of page-image loaders around the page being shown, held in a static map
 * keyed by page position. addBitmapLoaderExecutor first cancels loaders inside the new window that
 * are still queued. It then submits the current page and its neighbours to a task pool, and
 * finally trims the map around the current page. The pool reference and the map are static and
 * shared by every caller. The pool is fetched lazily and nulled on the immediate-shutdown path so
 * that a later call fetches a fresh one.
 */
package com.solderel.nddaily.business;

import android.os.Handler;

import com.common.madrobot.taskpool.TaskPoolManager;
import com.common.madrobot.taskpool.TaskPoolManagerImpl;
import com.solderel.nddaily.model.BookPage;
import com.solderel.nddaily.ui.BitmapLoader;
import com.solderel.nddaily.ui.NDGallery;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 纹理池
 * 
 */
public class TextureExecutorService {
	private final static String TAG = TextureExecutorService.class
			.getSimpleName();
	/**
	 * Number of loaders releaseCache keeps around the current page, and the modulus for the slot
	 * number each new BitmapLoader gets.
	 */
	public static final int CACHE_SIZE = 7;
	public static final int THREAD_POOL_SIZE = 3;
	private static TaskPoolManager taskPoolManager;

	/**
	 * Sorted by ascending position, so the key array built in releaseCache is sorted and an array
	 * index there is a position's rank.
	 */
	public static Map<Integer, BitmapLoader> textureCache = new TreeMap<Integer, BitmapLoader>(
			new Comparator<Integer>() {
				@Override
				public int compare(Integer obj1, Integer obj2) {
					return obj1.compareTo(obj2);
				}
			});

	private static void initTaskManager() {
		// Fetches a pool again whenever the previous one was shut down or nulled, so
		// addBitmapLoaderExecutor still works after shutdownExecutorPoolNow.
		if (taskPoolManager == null || taskPoolManager.isShutdown()) {
			taskPoolManager = TaskPoolManagerImpl.getTaskPool();
		}
	}

	/**
	 * 取消线程
	 */
	public static void shutdownExecutorPoolNow() {
		try {
			// Cancels every task before shutting down; the finally block nulls the reference even
			// if either call throws, so the next initTaskManager fetches a new pool.
			if (taskPoolManager != null) {
				taskPoolManager.cancelAllTasks(true);
				taskPoolManager.shutdown();
			}
			textureCache.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			taskPoolManager = null;
		}
	}

	/**
	 * 关闭线程
	 */
	public static void shutdownExecutorPool() {
		try {
			// Unlike shutdownExecutorPoolNow, queued tasks are not cancelled and textureCache is
			// kept.
			taskPoolManager.shutdown();
			taskPoolManager = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 取得加载器
	 * 
	 * @param position
	 * @return
	 */
	public static BitmapLoader getLoaderFromCache(int position) {
		return textureCache.get(position);
	}

	/**
	 * 释放加载器
	 * 
	 * @param position
	 */
	public static void removeLoaderFromCache(int position) {
		textureCache.remove(position);
	}

	/**
	 * 为当前页及其前后几页提交加载任务，并释放窗口之外的缓存
	 */
	public static void addBitmapLoaderExecutor(int currPosition,
			List<BookPage> acts, int scrollDirection, Handler uiHandler) {
		long start = System.currentTimeMillis();
		initTaskManager();
		int gapSize = 1;
		if (scrollDirection == NDGallery.SCROLL_LEFT) {
			gapSize = -1;
		}
		// Window bounds. With currPosition 5 and gapSize 1: min 0, max 9, so pages 0..8 are
		// submitted. With scrollDirection SCROLL_LEFT (gapSize -1): min 2, max 7, so pages 2..6.
		int min_size = currPosition - 3 - gapSize - 1;
		// Clamps the upper bound to at least 3 so a negative currPosition still covers the first
		// pages, e.g. currPosition -2 gives 3 before gapSize is added.
		int max_size = currPosition + 3 < 3 ? 3 : currPosition + 3;
		max_size += gapSize;
		int actSize = acts.size();

		StringBuffer buffer = new StringBuffer();
		for (Iterator<Integer> iterator = textureCache.keySet().iterator(); iterator
				.hasNext();) {
			buffer.append(" index: [ " + iterator.next() + " ]");
		}
		System.err.println("addExecutor... done,currPosition: " + currPosition
				+ " hori_min_index: " + min_size + " hori_max_index: "
				+ max_size + " textureCache.size: " + textureCache.size()
				+ " buffer: " + buffer.toString() + " times: "
				+ (System.currentTimeMillis() - start));
		// Runs before any submission: queued loaders inside the window are dropped, so the loop
		// below resubmits them after the current page; its bound is inclusive, so a queued loader
		// at max_size is dropped and not resubmitted here.
		releaseQueueExecutor(min_size, max_size, currPosition);

		// The current page is submitted first and then skipped by the loop; positions outside
		// 0..actSize-1 are ignored, so an empty list submits nothing.
		if (currPosition >= 0 && currPosition < actSize) {
			addBitmapLoaderExecutor(currPosition, acts.get(currPosition),
					uiHandler);
		}
		for (int i = min_size; i < max_size; i++) {
			if (i < 0 || actSize <= i) {
				continue;
			}
			if (i == currPosition) {
				continue;
			}
			addBitmapLoaderExecutor(i, acts.get(i), uiHandler);
		}
		// Keeps more loaders on the higher-position side when gapSize is 1 and on the lower side
		// when it is -1.
		releaseCache(textureCache, currPosition, CACHE_SIZE, gapSize);

		buffer = new StringBuffer();
		for (Iterator<Integer> iterator = textureCache.keySet().iterator(); iterator
				.hasNext();) {
			buffer.append(" index: [ " + iterator.next() + " ]");
		}
		System.err.println("addExecutor... done,currPosition: "
				+ currPosition + " min_size: " + min_size + " max_size: "
				+ max_size + " textureCache.size: " + textureCache.size()
				+ " times: " + (System.currentTimeMillis() - start));
	}

	/**
	 * 添加线程
	 * 
	 * @param position
	 * @param page
	 * @param uiHandler
	 */
	private static synchronized void addBitmapLoaderExecutor(int position,
			BookPage page, Handler uiHandler) {
		// An existing entry is reused, so a position is not submitted again while it stays in the
		// map.
		BitmapLoader loader = textureCache.get(position);
		if (loader == null) {
			// For non-negative positions the first argument cycles through 0..CACHE_SIZE-1, e.g.
			// position 9 gives (9 + 7) % 7 = 2.
			loader = new BitmapLoader((position + CACHE_SIZE) % CACHE_SIZE,
					position, page, uiHandler);

			// The loader is cached only if the pool accepted it, so a rejected position is tried
			// again on the next call.
			if (taskPoolManager.submit(loader)) {
				textureCache.put(position, loader);
				System.err.println("addExecutor.addBitmapLoaderExecutor: "
						+ loader.toString());
			}
		}
	}

	/**
	 * 释放线程
	 * 
	 * @param min_index
	 * @param max_index
	 * @param exclude_index
	 */
	private static void releaseQueueExecutor(int min_index, int max_index,
			int exclude_index) {
		// Negative positions and the current page are skipped, so the current page's loader is
		// never cancelled here.
		for (int i = min_index; i <= max_index; i++) {
			if (i < 0) {
				continue;
			}
			if (i == exclude_index) {
				continue;
			}

			BitmapLoader loader = textureCache.get(i);
			// Only queued loaders are cancelled and dropped.
			if (loader != null && loader.getState() == BitmapLoader.STATE_QUEUED) {
				taskPoolManager.cancelTasks(loader);
				loader.clear();
				textureCache.remove(i);
			}
		}
	}

	/**
	 * 释放线程
	 * 
	 * @param textureCache
	 * @param median_key
	 * @param cache_size
	 * @param gapSize
	 */
	private static void releaseCache(Map<Integer, BitmapLoader> textureCache,
			Integer median_key, int cache_size, int gapSize) {
		try {
			StringBuffer buffer = new StringBuffer();
			if (textureCache.size() > 0) {
				for (Iterator<Integer> iterator = textureCache.keySet()
						.iterator(); iterator.hasNext();) {
					Integer pid = iterator.next();
					buffer.append(" index: [ " + pid + ", toString: "
							+ textureCache.get(pid).toString() + "]");
				}
			}
			System.err
					.println("releaseCache before, textureCache.size: "
							+ textureCache.size()
							+ " currPosition: "
							+ median_key
							+ " buffer: "
							+ buffer.toString());
			// With cache_size 7 the median is 3: gapSize 1 keeps 2 keys before the current one and
			// 4 after, gapSize -1 keeps 4 before and 2 after, and gapSize 0 keeps 3 on each side.
			int median_index = cache_size / 2;
			int min_prev_index = median_index - gapSize;
			int max_next_index = median_index + gapSize;
			// A snapshot, so removing entries inside the loop does not disturb iteration; i below
			// is a rank in this array, not a page position.
			Object[] keys = textureCache.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				// If median_key is not in the map, nothing is released.
				if (!median_key.equals(keys[i])) {
					continue;
				}

				int max_prev_index = 0;
				// Example: keys 0..8, median_key 5 at i 5, gapSize 1: keys[0..3), that is 0, 1 and
				// 2, are released; 5 + 4 = 9 is not below 8, so nothing after is released and six
				// loaders remain.
				if (i - min_prev_index > 0) {
					max_prev_index = i - min_prev_index;
					releaseCache(textureCache, keys, 0, max_prev_index);
				}
				if (i + max_next_index < keys.length - 1) {
					releaseCache(textureCache, keys, i + max_next_index
							+ 1, keys.length);
				}
				break;
			}
			StringBuffer buffer1 = new StringBuffer();
			for (Iterator<Integer> iterator = textureCache.keySet()
					.iterator(); iterator.hasNext();) {
				Integer pid = iterator.next();
				buffer1.append(" index: [ " + pid + ", toString: "
						+ textureCache.get(pid).toString() + "]");
			}
			System.err.println("releaseCache done, textureCache.size: "
					+ textureCache.size() + " currPosition: " + median_key
					+ " buffer: " + buffer1.toString());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
		}
	}

	/**
	 * 释放 keys 中 [min_index, max_index) 范围内的加载器
	 */
	private static void releaseCache(Map<Integer, BitmapLoader> textureCache,
			Object[] keys, int min_index, int max_index) {
		// The upper bound is exclusive, so equal bounds release nothing.
		if (min_index > max_index) {
			return;
		}
		for (int i = min_index; i < max_index; i++) {
			releaseCache(textureCache, (Integer) keys[i], false);
		}
	}

	/**
	 * 取消并移除指定键的加载器
	 */
	private static void releaseCache(Map<Integer, BitmapLoader> textureCache,
			Object key, boolean clear) {
		// The task is cancelled in the pool before the loader is cleared and its entry removed; a
		// key with no loader is ignored.
		BitmapLoader loader = textureCache.get(key);
		if (loader != null) {
			taskPoolManager.cancelTasks(loader);
			loader.clear();
			if (clear) {
				loader.clear();
			}
			textureCache.remove(key);
		}
	}

	/**
	 * 取消并移除全部加载器
	 */
	private static void releaseCache(Map<Integer, BitmapLoader> textureCache,
			boolean clear) {
		if (textureCache.size() > 0) {
			Object[] keys = textureCache.keySet().toArray();
			for (int i = 0; i < keys.length; i++) {
				releaseCache(textureCache, keys[i], clear);
			}
		}
	}

	/**
	 * 释放缓存
	 * 
	 * @param median_index
	 */
	public static void releaseCache(int median_index) {
		// gapSize 0 keeps up to three loaders on each side of median_index.
		releaseCache(textureCache, median_index, CACHE_SIZE, 0);
	}

	/**
	 * 释放全部缓存
	 */
	public static void releaseCache() {
		try {
			// Loaders are cancelled one by one while the pool still exists;
			// shutdownExecutorPoolNow then cancels anything left, clears the map and nulls the
			// pool.
			releaseCache(textureCache, true);
			shutdownExecutorPoolNow();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.gc();
		}
	}

	// 最后，将终结本次织构进程
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		// Runs only when an instance of this class is collected, and shuts down the shared static
		// pool without cancelling tasks or clearing textureCache.
		shutdownExecutorPool();
	}
}
