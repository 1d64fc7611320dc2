package com.solderel.nddaily.net;

import android.content.Context;
import android.os.Environment;

import com.solderel.nddaily.util.FileUtils;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts background downloads and tracks them in a static map keyed by URL, so a URL has at most
 * one tracked task at a time.
 */
public class DownloadManager {

	private Context context;

	private static Map<String, DataTransfer> transferMap = new HashMap<String, DataTransfer>();

	/**
	 * 下载文件工具类
	 * 
	 * @param urlName
	 *            下载地址
	 * @param threadNum
	 *            下载线程数量
	 * @param tempFilePath
	 *            保存位置
	 * @return true 下载任务创建成功,false 下载任务创建失败
	 * @throws Exception
	 */
	public static boolean createDownloadTask(String urlName, int threadNum,
			String tempFilePath) throws Exception {
		try {
			boolean started = false;
			// The task is built before the storage check, so a construction failure throws even
			// when the card is not mounted.
			DataTransfer fileDown = new DataDownloadThread(
					0, urlName, threadNum,
					tempFilePath);
			String sdcardState = Environment.getExternalStorageState();
			// Returns false without starting anything unless external storage is mounted; this
			// overload never stores the task in transferMap.
			if (sdcardState.equals(Environment.MEDIA_MOUNTED)) {
				Thread downThread = new Thread(fileDown);
				downThread.start();
				started = true;
			}
			return started;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Create download task failed, error message :"
					+ e.getMessage());
		}
	}

	/**
	 * 下载文件工具类
	 * 
	 * @param urlName
	 *            下载地址
	 * @param threadNum
	 *            下载线程数量
	 * @param tempFilePath
	 *            保存位置
	 * @param transferListener
	 *            下载文件数据处理
	 * @return true 下载任务创建成功,false 下载任务创建失败
	 * @throws Exception
	 */
	public static boolean createDownloadTask(String urlName, int threadNum,
			String tempFilePath, TransferListener transferListener)
			throws Exception {
		try {
			DataTransfer dataTransfer = transferMap.get(urlName);
			// An existing task for the URL is reused only while it still runs; a finished or
			// stopped one is replaced by a new download.
			if (dataTransfer == null || !dataTransfer.isRunning()) {
				dataTransfer = new DataDownloadThread(
						0, urlName, threadNum,
						tempFilePath);// 创建下载线程
				// The listener is attached before the thread starts, so a fast transfer can't end
				// before anyone hears of it.
				dataTransfer.setStatusListener(transferListener);
				Thread downThread = new Thread(dataTransfer);
				downThread.start();// 启动线程
				transferMap.put(urlName, dataTransfer);
			}
			// The listener is attached every time, so a repeated call for a running URL moves
			// events to the new listener.
			dataTransfer.setStatusListener(transferListener);// 状态监听器
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Create download task failed, error message :"
					+ e.getMessage());
		}
	}

	// 中断所有任务
	public static void interruptDownloadTask() {
		if (transferMap != null && transferMap.size() > 0) {
			// The keys are copied first because interruptDownloadTask(key) removes entries, and
			// removing while iterating the live key set would throw.
			Object[] arr = transferMap.keySet().toArray(); // Map转成对象数组
			String key = null;
			for (int i = 0; i < arr.length; i++) {
				key = (String) arr[i];
				interruptDownloadTask(key);
			}
			// Replaces the map so that any key whose interrupt threw before its removal is still
			// dropped.
			transferMap = new HashMap<String, DataTransfer>();
		}
	}

	// 中断任务
	public static void interruptDownloadTask(String urlName) {
		try {
			DataTransfer dataTransfer = transferMap.get(urlName);
			if (dataTransfer != null) {
				dataTransfer.interruptTransfer();
				transferMap.remove(urlName);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * 简单连续下载文件
	 * 
	 * @param urlName
	 *            下载地址
	 * @param local_path
	 *            保存位置
	 * @return true 下载成功
	 * @throws Exception
	 */
	public static boolean simpleDownload(final String urlName,
			String local_path) throws Exception {
		try {
			URL url = new URL(urlName);
			File file = new File(local_path);
			// getParentFile() is null for a bare file name, which throws here and is rethrown to
			// the caller.
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileUtils.copyURLToFile(url, file);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 简单连续下载文件
	 * 
	 * @param urlName
	 *            下载地址
	 * @param local_temp_path
	 *            临时保存位置
	 * @param clocal_path
	 *            正式保存位置
	 * @return true 下载成功
	 * @throws Exception
	 */
	public static boolean simpleDownload(String urlName, String local_temp_path,
			String clocal_path) throws Exception {
		try {
			URL url = new URL(urlName);
			File file = new File(local_temp_path);
			if (!file.getParentFile().exists())
				file.getParentFile().mkdirs();
			FileUtils.copyURLToFile(url, file);
			// The rename result is not checked, so true is returned even if the file stays at the
			// temporary path.
			if (file != null && file.exists()) {
				file.renameTo(new File(clocal_path));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
