/*
 * Keeps one download per URL string in a static map, starting a DataDownloadThread with a single
 * worker on its own thread when none is running for that URL, and replacing the listener either
 * way. The other methods pause, stop, query or forget the mapped transfer by URL. The
 * simpleDownload overloads bypass the map and copy a URL straight to a file through FileIOUtils.
 */
package com.velririx.android.net;

import android.content.Context;

import com.velririx.android.requestservice.util.PreferencesUtil;
import com.velririx.android.util.SystemUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	/**
	 * Entries stay after a transfer pauses, finishes or fails; only interruptDownloadTask and
	 * removeTransferListener remove them.
	 */
	private static Map<String,DataTransfer> transferMap = new HashMap<String,DataTransfer>();
	
	/**
	 * Returns false instead of throwing when creation fails; a transfer already running for the
	 * URL is kept and only its listener is replaced.
	 */
	public static boolean createDownloadTask(Context context,String urlStr, String savePath, long startByte, TransferListener transferListener) throws Exception {
		boolean result;
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			// A stored transfer that has stopped running is replaced, and the new one overwrites
			// the map entry.
			if (dataTransfer == null || !dataTransfer.isRunning()) {
				dataTransfer = new DataDownloadThread(0, urlStr,1, savePath, startByte);
				dataTransfer.setNdinfoValue(getNdinfoValue(context));
				Thread t = new Thread(dataTransfer);
				t.start();
				transferMap.put(urlStr, dataTransfer);
			}
			dataTransfer.setStatusListener(transferListener);
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
	
	/**
	 * Passes a null context, so getNdinfoValue appends no device details.
	 */
	public static DataTransfer createDownloadTask(String urlStr, String savePath, TransferListener transferListener) throws Exception {
		return createDownloadTask(null, urlStr, savePath, transferListener);
	}
	
	/**
	 * Resumes from the bytes already saved at savePath, e.g. a 3000-byte file leads to a request
	 * for bytes=3000-. Errors are only logged, and the return is then whatever was assigned before
	 * the failure, possibly null.
	 */
	public static DataTransfer createDownloadTask(Context context,String urlStr, String savePath, TransferListener transferListener) throws Exception {
		long startByte;
		File tempFile = new File(savePath);
		if (tempFile.exists()){
			startByte = tempFile.length();
		}else{
			startByte = 0;
		}
		DataTransfer dataTransfer = null;
		try {
			dataTransfer = transferMap.get(urlStr);
			if (dataTransfer == null || !dataTransfer.isRunning()) {
				dataTransfer = new DataDownloadThread(0, urlStr,1, savePath, startByte);
				dataTransfer.setNdinfoValue(getNdinfoValue(context));
				Thread t = new Thread(dataTransfer);
				t.start();
				transferMap.put(urlStr, dataTransfer);
			}
			dataTransfer.setStatusListener(transferListener);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dataTransfer;
	}
	
	
	/**
	 * Joins five device and app values with | separators when a context is given; without one
	 * nothing is appended.
	 */
	private static String getNdinfoValue(Context context){
		StringBuffer sb = new StringBuffer();
		if(context != null){
		sb.append(PreferencesUtil.getDeviceCode(context) + "|");
		sb.append(SystemUtil.getPackageName(context) + "|");
		sb.append(SystemUtil.getAppVersionName(context) + "|");
		sb.append(SystemUtil.getDeviceSN() + "|");
		sb.append(SystemUtil.getLocalMacAddress(context));
		}
		return sb.toString();
	}
	
	
	/**
	 * pauseTransfer runs on a fresh thread so the caller does not wait while the workers are
	 * signalled.
	 */
	public static void pauseDownloadTask(final DataTransfer dataTransfer) {
		try {

			new Thread() {
				public void run() {
					dataTransfer.pauseTransfer();
				}
			}.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pauseDownloadTask(String urlStr) {
		try {
			final DataTransfer dataTransfer = transferMap.get(urlStr);
			if (dataTransfer != null) {
				pauseDownloadTask(dataTransfer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Stops the transfer on the calling thread, which deletes an unfinished file, and then drops
	 * it from the map.
	 */
	public static void interruptDownloadTask(String urlStr) {
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			if (dataTransfer != null) {
				dataTransfer.interruptTransfer();
				transferMap.remove(urlStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True for any mapped transfer whose status is not paused, including completed, failed or
	 * stopped ones.
	 */
	public static boolean isExistsDownloading(String urlStr) {
		DataTransfer dataTransfer = transferMap.get(urlStr);
		if (dataTransfer != null) {
			if (dataTransfer.transferStatus == Event.TRANSFER_STATUS_PAUSED) {
				return false;
			}
		}
		if(dataTransfer != null){// existing ?
			return true;
		}
		return false;
	}

	public static boolean isExistsDataTransfer(String urlStr) {
		DataTransfer dataTransfer = transferMap.get(urlStr);
		if (dataTransfer != null) {
			return true;
		}
		return false;
	}

	/**
	 * Only detaches the listener and forgets the URL; the transfer itself keeps running.
	 */
	public static void removeTransferListener(String urlStr) {
		try {
			DataTransfer dataTransfer = transferMap.get(urlStr);
			if (dataTransfer != null) {
				dataTransfer.setStatusListener(null);
				transferMap.remove(urlStr);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static boolean simpleDownload(String url,String local_path) throws Exception{
		return simpleDownload(new URL(url),local_path);
	}
	
	/**
	 * Creates missing parent directories first; any failure is logged and rethrown, so true is the
	 * only value returned.
	 */
	public static boolean simpleDownload(URL url, String local_path) throws Exception {
		try {
			System.out.println("simpleDownload begin: " + url);
			
			File localFile = new File(local_path);
			if(!localFile.getParentFile().exists()){
				localFile.getParentFile().mkdirs();
			}
			FileIOUtils.copyURLToFile(url, localFile);
			System.out.println("simpleDownload end: " + url);
			
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	
	/**
	 * Downloads to a temporary file, then renames it to the final path.
	 */
	public static boolean simpleDownload(String url,String local_temp_path,String clocal_path) throws Exception{
		// The rename to the final path happens only after copyURLToFile has returned without
		// throwing.
		try {
			URL sourceUrl = new URL(url);
			File tempFile = new File(local_temp_path);
			if(!tempFile.getParentFile().exists()){
				tempFile.getParentFile().mkdirs();
			}
			FileIOUtils.copyURLToFile(sourceUrl, tempFile);
			if(tempFile != null && tempFile.exists()){
				tempFile.renameTo(new File(clocal_path));
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

}
