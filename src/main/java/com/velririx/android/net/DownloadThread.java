/*
 * Downloads one inclusive byte range of a URL into a shared RandomAccessFile, with completed
 * counting the bytes of the range written so far. Each startThread runs run on a new thread, which
 * connects, streams 1 KB blocks to start + completed and reports the outcome to the owning
 * DataDownloadThread's handle. Failed connects and reads are retried after ten seconds while fewer
 * than three failures have been counted, a stream that ends early is reconnected at once, and
 * canContinue is the pause flag that pauseThread clears.
 */
package com.velririx.android.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadThread implements Runnable, Serializable {
	/**
	 * Bounds are inclusive, so the range holds end - start + 1 bytes.
	 */
	private long start, end;
	private long completed;
	private URL src;
	private transient RandomAccessFile dest;
	/**
	 * The probe connection DataDownloadThread already opened with its own Range header; cleared on
	 * restart so retries open fresh connections.
	 */
	URLConnection firstTouchConnection;
	private static final long serialVersionUID = -8742718528787862492L;
	private boolean canContinue;
	private transient Thread thread;
	private transient BufferedInputStream bin;
	DataDownloadThread.DownloadThreadHandle downloadHandle;
	private int connectionFailedCount;

	public DownloadThread(URL src, long start, long end) {
		this.src = src;
		this.start = start;
		this.end = end;
	}

	@Override
	public void run() {
		boolean connected = false;
		// A range already fully written, or an empty one, skips the network and reports connect
		// and finish at once so the handle's counters stay balanced.
		if (completed != (end - start + 1) && (end - start + 1) > 0) {
			try {
				URLConnection conn;

				if (firstTouchConnection != null){
					conn = firstTouchConnection;
				}else {
					conn = src.openConnection();
				}
				
				// Without range support the server sends from the beginning, so the count is reset
				// to zero.
				if (downloadHandle.isResumeSupported()) {
					conn.setConnectTimeout(60000);

				} else
					completed = 0;

				// The probe connection has already connected with its own Range header, and
				// request properties cannot be set after connecting.
				if (firstTouchConnection == null) {
					conn.setRequestProperty("Range", "bytes=" + (start + completed) + "-" + end);
					System.err.println(getClass().getName()+"bytes=" + (start + completed)+"-"+end);
				}
				
				if (!downloadHandle.isResumeSupported()) {
				} // if

				// A pause requested before the request was sent is reported without reading
				// anything.
				if (!canContinue) {
					downloadHandle.addPaused();
				} else {
					int code = ((HttpURLConnection) conn).getResponseCode();
					if(code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL){
						bin = new BufferedInputStream(conn.getInputStream());
						downloadHandle.addConnected();
						connected = true;

						byte[] data = new byte[1024];
						int bytesRead = 0;
						while (canContinue) {

							bytesRead = bin.read(data);

							if (bytesRead == -1)
								break;

							// Seek and write happen under the shared file's lock so workers
							// writing other ranges cannot move the file pointer in between.
							synchronized (dest) {
								dest.seek(start + completed);
								dest.write(data, 0, bytesRead);
								completed += bytesRead;
							}
						}

						// Still allowed to run but short of the range means the stream ended
						// early, so the worker reconnects for the rest straight away.
						if (canContinue) {
							if (completed != (end - start + 1)) {
								downloadHandle.addDisconnected();
								startThread();
								return;
							} else
								downloadHandle.addFinished();

						} else
							downloadHandle.addPaused();

						bin.close();
						
					}else{
						// The count is never reset, so the third failure over the worker's life
						// pauses it instead of retrying.
						connectionFailedCount++;
						if(canContinue && connectionFailedCount < 3 ){
							restartThread();
						}else{
							downloadHandle.addPaused();
						}
					}
					
				}

			} catch (SocketTimeoutException e) {
				connectionFailedCount ++;
				e.printStackTrace();
				if(canContinue && connectionFailedCount < 3 ){
					if(connected){
						downloadHandle.addDisconnected();
					}
					restartThread();
				}else{
					// addPaused decrements connected, so a worker that never connected first adds
					// one to keep the tally balanced.
					if(!connected){
						downloadHandle.addConnected();
					}
					
					downloadHandle.addPaused();
				}
			} catch (IOException e) {
				connectionFailedCount ++;
				if(canContinue && connectionFailedCount < 3 ){
					if(connected){
						downloadHandle.addDisconnected();
					}
					restartThread();
				}else{
					if(!connected){
						downloadHandle.addConnected();
					}
					downloadHandle.addPaused();
				}
				e.printStackTrace();
			}

		} else {
			
			downloadHandle.addConnected();
			downloadHandle.addFinished();
		}

	}

	/**
	 * Waits ten seconds on the current thread and then continues on a new one, which opens a fresh
	 * connection with its own Range header.
	 */
	private void restartThread() {
		System.out.println("restartThread");
		firstTouchConnection = null;
		try {
			Thread.sleep(10000);
			startThread();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public void setFirstTouchConnection(URLConnection urlConn) {
		this.firstTouchConnection = urlConn;
	}
	
	/**
	 * Closes any previous stream and sets the run flag before running on a new thread.
	 */
	public void startThread()  {
		
			try {
			
			if (bin != null)			
					bin.close();
			}catch (IOException e) {
				e.printStackTrace();
			}
		canContinue = true;
		thread = new Thread(this);
		thread.start();

	}

	public void setHandle(DataDownloadThread.DownloadThreadHandle downloadHandle) {
		this.downloadHandle = downloadHandle;
	}

	public void setDest(RandomAccessFile dest) {
		this.dest = dest;
	}
	
	public void setCompleted(long completed) {
		this.completed = completed;
	}

	/**
	 * A worker that is not running reports the pause itself, with addConnected first to balance
	 * the decrement; a running one clears canContinue so its read loop exits and reports, except
	 * when its range is already complete, which is reported here.
	 */
	public void pauseThread() {
		if (!canContinue) {
			downloadHandle.addConnected();
			downloadHandle.addPaused();
		} else {
			canContinue = false;

			if (completed == (end - start + 1)) {
				downloadHandle.addConnected();
				downloadHandle.addPaused();
			}
		}
	}

	public long getCompleted() {
		return completed;
	}
}
