/*
 * Downloads one remote file over HTTP to a local path, resuming from the bytes already on disk by
 * sending a Range header that starts at the file's current length. The caller sets the paths,
 * listener, checksum and Ndinfo header, then runs the runnable on a worker thread. run reports
 * onStart, then onProgress from a side thread that polls once a second, then onFinish. Its finally
 * block reports onTerminate on every exit inside the request, and onPause follows whenever an
 * exception escapes. pause closes the output file so the copy loop fails, and the runnable removes
 * itself from its manager's shared collection when done.
 */
package com.velririx.android.base;

import android.text.TextUtils;

import com.velririx.android.util.DeviceTokenUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class DownloadRunnable implements Runnable {

	/**
	 * Callbacks run on the downloading thread, except periodic onProgress calls, which come from
	 * the polling thread.
	 */
	public static interface OnDownloadListener{
		void onProgress(int percent); 
		void onStart();
		void onFinish(DownloadRunnable runnable,String remotePath,String localPath,String checksum);
		void onTerminate(DownloadRunnable runnable);
		void onPause(DownloadRunnable runnable);
	}
	
	protected String mRemotePath;
	protected String mLocalPath;
	protected OnDownloadListener mDownloadListener;
	protected String mNdinfo;
	/**
	 * Owning manager; when it is set, run and removeFromManager drop this runnable from its
	 * downloadRunnables while holding that collection's lock.
	 */
	protected ApkDownloadManager apkDownloadManager;
	protected String mChecksum;
	
	public void setRemotePath(String remotePath) {
		this.mRemotePath = remotePath;
	}
	public void setLocalPath(String localPath) {
		this.mLocalPath = localPath;
	}
	public void setDownloadListener(OnDownloadListener downloadListener) {
		this.mDownloadListener = downloadListener;
	}
	public void setNdinfo(String ndinfo){
		this.mNdinfo = ndinfo;
	}
	public void setChecksum(String checksum) {
		this.mChecksum = checksum;
	}
	
	private long mLength;
	private long start;
	private RandomAccessFile dest;
	private  File mLocalFile;
	/**
	 * Cleared after the copy loop or in finally; the progress thread loops while it holds, so
	 * polling stops within about a second of the end.
	 */
	private boolean downloading=true;
	@Override
	public void run() {
		try {			
			HttpGet httpGet = new HttpGet(mRemotePath);
			InputStream in = null;
			try {
				mLocalFile = new File(mLocalPath);
				if(!mLocalFile.getParentFile().exists()){//文件不存在
					mLocalFile.getParentFile().mkdirs();//创建文件夹
				}
				if(mDownloadListener!=null){
					mDownloadListener.onStart();
				}

				// Resume offset: a file holding 400 bytes from an earlier attempt sends
				// bytes=400-, and a missing file gives 0, so the request is bytes=0-.
				start=mLocalFile.length();
				// rw mode keeps existing content and creates the file if it is missing, so earlier
				// bytes survive for the resume.
				dest = new RandomAccessFile(mLocalPath, "rw");
				httpGet.setHeader("Ndinfo", mNdinfo==null?"":mNdinfo);
				
				httpGet.setHeader("Range",//断点续传
						"bytes=" + start + "-");
				
		    	HttpResponse response = DeviceTokenUtil.getHttpClient().execute(httpGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = response.getStatusLine().getStatusCode();
				
				// Any 1xx or 2xx status counts as success; the total length is the resume offset
				// plus the bytes the server says remain. A 200 ignored the range and sends the
				// whole file, so it is written from the first byte.
				if (statusCode / 100 < 3) {
					if (statusCode == HttpStatus.SC_OK) start = 0;
					mLength = start + response.getEntity().getContentLength();
					// The progress thread polls the file size once a second until downloading is
					// cleared, either after the copy loop or in the finally block.
					new Thread(){
						@Override
						public void run() {
							try {
								while(downloading){
									if(mLocalFile!=null&&mLength!=0&&mDownloadListener!=null){
										// Example: resuming at 400 with 600 bytes remaining gives
										// mLength 1000, and 700 bytes on disk reports 70.
										long percent = (mLocalFile.length()*100/mLength);
										mDownloadListener.onProgress((int)percent);
									}
									Thread.sleep(1000);
								}
								
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}.start();
					
					in = response.getEntity().getContent();
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len=in.read(buffer))!=-1) {
						// Seeking to start before each write puts every chunk right after the
						// previous one, beginning at 0 for a 200 reply or at the resume offset for
						// a partial reply.
						dest.seek(start);
						dest.write(buffer, 0, len);
						start+=len;
					}
					downloading=false;
					if(mDownloadListener!=null){
						mDownloadListener.onProgress(100);
						mDownloadListener.onFinish(this,mRemotePath,mLocalPath,mChecksum);
					}
				} else if (statusCode == HttpStatus.SC_MOVED_TEMPORARILY || statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) { 
					if(mDownloadListener!=null){
						mDownloadListener.onProgress(100);
						mDownloadListener.onFinish(this,mRemotePath,mLocalPath,mChecksum);
					}
				} else {
					System.err.println("Method failed: " + statusLine);
					// Any other status throws, so finally reports onTerminate and the outer catch
					// then reports onPause.
					throw new Exception();
				}
			} finally { 
				// Runs after success, after the 302/416 branch and after failures. It stops the
				// progress thread, aborts the request and closes the file and stream before
				// onTerminate.
				downloading = false;
				if (httpGet != null) {
					httpGet.abort();
				}
				if(dest!=null){
					dest.close();
				}
				if(in!=null){
					in.close();
				}
				if(apkDownloadManager!=null){
					synchronized (apkDownloadManager.downloadRunnables) {
						apkDownloadManager.downloadRunnables.remove(this);
					}
				}
				
				if(mDownloadListener!=null){
					mDownloadListener.onTerminate(this);
				}
			}
		} catch (Exception e) {
			if(mDownloadListener!=null){
				mDownloadListener.onPause(this);
			}
			e.printStackTrace();
		}
	}
	/**
	 * Closing the file makes the next write in the copy loop throw IOException, so run ends
	 * through finally and then onPause; the partial file stays on disk for a later resume.
	 */
	public void pause(){
		if(dest!=null) {
			try {
				dest.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public boolean equals(Object obj) {
		if(obj==this) {
			return true;
		}
		if(obj==null||!(obj instanceof DownloadRunnable))
			return false;
		DownloadRunnable downloadRunnable = (DownloadRunnable)obj;
		if(!TextUtils.isEmpty(mRemotePath)&&mRemotePath.equals(downloadRunnable.mRemotePath)&&
				!TextUtils.isEmpty(mLocalPath)&&mLocalPath.equals(downloadRunnable.mLocalPath))
			return true;
		return false;
	}
	public void removeFromManager(){
		if(apkDownloadManager!=null){
			synchronized (apkDownloadManager.downloadRunnables) {
				apkDownloadManager.downloadRunnables.remove(this);
			}
		}
	}
	/**
	 * Same percentage as the progress thread, taken from the file size on disk; returns 0 until
	 * the response length is known.
	 */
	public int getProgress(){
		if(mLength<=0){
			return 0;
		}
		long progress = mLocalFile.length()*100/mLength;
		return (int)progress;
	}
	
	/**
	 * Caller-attached value, kept and returned but never read by this class.
	 */
	private Object obj;

	public void setObj(Object obj) {
		this.obj = obj;
	}
	
	public Object getObj() {
		return obj;
	}
}
