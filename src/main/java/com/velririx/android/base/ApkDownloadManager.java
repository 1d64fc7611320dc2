/*
 * Runs download jobs on a single worker thread and keeps its own ordered list of accepted jobs,
 * which it uses to catch duplicates and to pause. start builds or reuses a DownloadRunnable keyed
 * by remote and local path, submits new ones to the executor and appends them to the list. pause
 * and pauseALL take waiting jobs out of the executor queue, or call pause on a job that may
 * already be running. Jobs are matched with equals on DownloadRunnable, and the lookup helpers
 * build throwaway key objects with only the two paths set. The singleton shares the list and
 * executor; start, pause and pauseALL are synchronized, the lookup methods are not.
 */
package com.velririx.android.base;

import com.velririx.android.util.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ApkDownloadManager {
	private static final String TAG = "ApkDownloadManager";
	/**
	 * Monitor for the lazy creation of the singleton in getInstance.
	 */
	private static  Object LOCK = new Object();
	private static ApkDownloadManager instance;
	/** 下载线程池 **/
	private ThreadPoolExecutor mThreadPoolExecutor;
	/** 下载的集合 */
	List<DownloadRunnable> downloadRunnables;

	public static ApkDownloadManager getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ApkDownloadManager();
			}
			return instance;
		}
	}

	private ApkDownloadManager() {
		// One core and one maximum thread with an unbounded queue, so jobs run one at a time in
		// submission order and later ones wait in the queue, where checkInQueue and remove can
		// find them.
		mThreadPoolExecutor = new ThreadPoolExecutor(1,1, 0, TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
		downloadRunnables = new LinkedList<DownloadRunnable>();
	}

	public interface DownloadRunnableCreater {
		public DownloadRunnable createDownloadRunnable();
	}

	public synchronized void start(String remotePath, String localPath,
			DownloadRunnable.OnDownloadListener downloadListener, Object obj) {
		start(null, remotePath, localPath, downloadListener, null, obj);
	}

	/**
	 * 
	 * @param downloadListener
	 *            DownloadListener回调接口 可以null 然后通过apkDownloadManager.checkInQueue(remotePath,
	 *            localPath)
	 */
	public synchronized void start(
			DownloadRunnableCreater downloadRunnableCreater,
			String remotePath, String localPath,
			DownloadRunnable.OnDownloadListener downloadListener, String ndinfo, Object obj) {
		// A creator lets callers supply their own DownloadRunnable; if it returns null, nothing is
		// queued and the call does nothing.
		DownloadRunnable downloadRunnable = null;
		if (downloadRunnableCreater != null) {
			downloadRunnable = downloadRunnableCreater
					.createDownloadRunnable();
		} else {
			downloadRunnable = new DownloadRunnable();
		}

		if (downloadRunnable != null) {
			downloadRunnable.apkDownloadManager = this;
			downloadRunnable.setRemotePath(remotePath);
			downloadRunnable.setLocalPath(localPath);
			downloadRunnable.setNdinfo(ndinfo);
			// The lookup comes after both paths are set because matching relies on equals. When a
			// job for the same pair already exists, only its listener is replaced, obj is not
			// applied and no second download is submitted.
			DownloadRunnable aRunnable = findDownloadRunnable(downloadRunnable);
			if (aRunnable != null) {
				aRunnable.setDownloadListener(downloadListener);
				try {
					Logger.getInstance().d(TAG,
							"下载队列第---------------------" +downloadRunnables.indexOf(aRunnable) + "位");
				} catch (Exception e) {
					e.printStackTrace();
				}

			} else {
				downloadRunnable.setObj(obj);
				downloadRunnable.setDownloadListener(downloadListener);
				mThreadPoolExecutor.execute(downloadRunnable);
				// The job is appended just after this log, so size + 1 is its position counted
				// from 1.
				Logger.getInstance().d(TAG, "下载队列第------------------------" + (downloadRunnables.size() + 1) + "位");
				downloadRunnables.add(downloadRunnable);
			}
		}

	}

	public synchronized void pause(String remotePath, String localPath) {
		DownloadRunnable key = new DownloadRunnable();
		key.setRemotePath(remotePath);
		key.setLocalPath(localPath);
		DownloadRunnable downloadRunnable = findDownloadRunnable(key);
		if (downloadRunnable != null) {
			// A job still in the executor queue has not started, so it is dropped from both the
			// queue and the list; otherwise it is asked to pause and stays in the list.
			if (checkInQueue(downloadRunnable)) {
				// 删除队列中的等待
				mThreadPoolExecutor.remove(downloadRunnable);
				downloadRunnables.remove(downloadRunnable);
			} else {
				// 暂停已经开始的
				downloadRunnable.pause();
			}
		}
	}

	/**
	 * Scans the executor's pending queue, not the list, so the job currently running reports
	 * false; because matching uses equals, a key with only the paths set finds the real job.
	 */
	public boolean checkInQueue(DownloadRunnable downloadRunnable) {
		boolean inQueueFlag = false;
		for (Iterator<Runnable> iterator = mThreadPoolExecutor.getQueue()
				.iterator(); iterator.hasNext();) {
			Runnable queueRunnable = iterator.next();
			if (queueRunnable instanceof DownloadRunnable) {
				DownloadRunnable aQueueDownloadRunnable = (DownloadRunnable) queueRunnable;
				if (aQueueDownloadRunnable.equals(downloadRunnable)) {
					inQueueFlag = true;
				}
			}
		}
		return inQueueFlag;
	}

	/**
	 * Returns the stored instance, not the argument, so callers act on the object that was
	 * actually submitted.
	 */
	public DownloadRunnable findDownloadRunnable(
			DownloadRunnable downloadRunnable) {
		for (Iterator<DownloadRunnable> iterator = downloadRunnables.iterator(); iterator
				.hasNext();) {
			DownloadRunnable oldDownloadRunnable = iterator.next();
			if (oldDownloadRunnable.equals(downloadRunnable)) {
				return oldDownloadRunnable;
			}
		}
		return null;
	}

	public boolean checkInQueue(String remotePath, String localPath) {
		DownloadRunnable key = new DownloadRunnable();
		key.setRemotePath(remotePath);
		key.setLocalPath(localPath);
		return checkInQueue(key);
	}

	public DownloadRunnable findDownloadRunnable(String remotePath,
			String localPath) {
		DownloadRunnable downloadRunnable = new DownloadRunnable();
		downloadRunnable.setRemotePath(remotePath);
		downloadRunnable.setLocalPath(localPath);
		return findDownloadRunnable(downloadRunnable);
	}

	public DownloadRunnable getHeadDownloadRunnable() {
		// Jobs run in order on one thread, so the first entry is the oldest job still listed.
		return downloadRunnables.size() == 0 ? null : downloadRunnables.get(0);
	}

	public List<DownloadRunnable> getDownloadRunnables() {
		return downloadRunnables;
	}

    public ThreadPoolExecutor getThreadPoolExecutor() {
		return mThreadPoolExecutor;
	}
    public synchronized void pauseALL() {
		// Stops at index 1, so entries 1 to n-1 leave the executor queue and entry 0 is handled
		// below; with 3 jobs, indices 2 and 1 are removed.
		for (int i = downloadRunnables.size() - 1; i > 0; i--) {
			mThreadPoolExecutor.remove(downloadRunnables.get(i));
		}
		// only the head task may already be running, so it is paused instead of dequeued
		if (!downloadRunnables.isEmpty()) {
			DownloadRunnable downloadRunnable = downloadRunnables.get(0);
			if (downloadRunnable != null) {
				downloadRunnable.pause();
			}
		}
		// After clearing, start treats every path pair as new.
		downloadRunnables.clear();
	}

}
