/*
 * Downloads one URL into a local file by giving byte ranges to DownloadThread workers that all
 * write into one shared RandomAccessFile. run sends a ranged probe request, decides from the reply
 * whether ranges are honoured, sizes the job, builds the workers and then blocks, polling progress
 * every 500 ms. Workers report each connect, disconnect, pause and finish through the inner
 * handle, whose counters decide when the whole transfer has paused or finished. On completion the
 * file is checked against an MD5 header if the server sent one.
 */
package com.velririx.android.net;

import com.velririx.android.util.MD5Util;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class DataDownloadThread extends DataTransfer {
	/**
	 * Stays Pending when the server sends no MD5 header, and finishedAction treats Pending like
	 * Success.
	 */
	String verifyStatus = "Pending";
	private String checksum;
	private int threadCount;
	private URL src ;
	private File dest;
	/**
	 * Offset the probe request starts from; beginDownload later overwrites it with the workers'
	 * summed byte count.
	 */
	private transient long startByte = 0;
	private boolean resumeSupported;
	private DownloadThread[] threads;
	private transient RandomAccessFile randomDest;
	/**
	 * Worker tallies shared through DownloadThreadHandle: the transfer has paused once paused
	 * reaches threadCount, and finished once finished reaches threadCount.
	 */
	private transient int connected, paused, finished; 
	/**
	 * Set by terminateDownload so that the final pause deletes the partial file.
	 */
	private transient boolean destroyed;
	DownloadThreadHandle downloadHandle;
	public DataDownloadThread(int clientId, String actionUrl,
			int threadCount, String destinationFile){
		this(clientId,actionUrl,threadCount,destinationFile,0);
	}
	
	public DataDownloadThread(int clientId, String actionUrl,
			int threadCount, String destinationFile,long startByte) {
		super(clientId, actionUrl);
		// A count of zero or less falls back to a single worker.
		if(threadCount > 0){
			this.threadCount = threadCount;
		}else{
			this.threadCount = 1;
		}
		this.dest = new File(destinationFile);
		if(!dest.getParentFile().exists()){
			dest.getParentFile().mkdirs();
		}
		this.startByte = startByte;
		this.resumeSupported = true;
		downloadHandle = new DownloadThreadHandle();
		
	}


	/**
	 * Handed to every worker; its counter methods are synchronized on the handle so updates from
	 * concurrent workers do not interleave.
	 */
	class DownloadThreadHandle {
		synchronized void addConnected() {
			connected++;
			finishedAction();
		}

		synchronized void addDisconnected() {
			connected--;
			finishedAction();
		}

		/**
		 * Once every worker has paused, the counters are cleared for a later restart, the shared
		 * file is closed and, for a stopped transfer, deleted.
		 */
		synchronized void addPaused() {
			connected--;
			paused++;
			finishedAction();
			if (paused == threadCount) {
				connected = finished = 0;
				running = false;
				updateTransferStatus(Event.TRANSFER_STATUS_PAUSED);
				
				try {
					randomDest.close();
					if (destroyed) {
						dest.delete();
					}
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				
				System.gc();
			}
		}

		/**
		 * The last worker to finish drops the worker array, so later calculateCompleted calls keep
		 * the final transferProgress instead of recomputing it.
		 */
		synchronized void addFinished() {
			connected--;
			finished++;
			updateProgress();
			finishedAction();

			if (finished == threadCount) {
				threads = null;
				running = false;
				resumeSupported = true;
				try {
					randomDest.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				System.gc();

			}
		}

		boolean isResumeSupported() {
			return resumeSupported;
		}
	}

	/**
	 * A server that honours ranges is paused so a later start can resume; otherwise the transfer
	 * is stopped and its file removed on a separate thread.
	 */
	public void pauseTransfer() {
		try {
			updateTransferStatus(resumeSupported ? Event.TRANSFER_STATUS_PAUSED : Event.TRANSFER_STATUS_STOPED);
			if (resumeSupported)// if resume supported
				pauseDownload();
			else new Thread() {
				public void run() {
					interruptTransfer();
				}
			}.start();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void interruptTransfer(){
		terminateDownload();
		System.gc();
	}



	/**
	 * Blocks the thread it runs on until the transfer stops running, because beginDownload ends in
	 * the polling loop.
	 */
	public void run() {
		running = true;
		updateTransferStatus(Event.TRANSFER_STATUS_RUNNING);
		int response = 0;
		try {
			src = new URL(actionUrl);
			URLConnection urlConn = src.openConnection();
			urlConn.setRequestProperty("User-Agent", "NetFox");
			// Asks for everything from startByte on; only a 206 reply keeps several workers, any
			// other reply forces one.
			urlConn.setRequestProperty("RANGE", "bytes="+startByte+"-");
			urlConn.setRequestProperty("Ndinfo", this.getNdinfoValue());
			checksum = ((HttpURLConnection) urlConn).getHeaderField("MD5");
			response = ((HttpURLConnection) urlConn).getResponseCode();
			resumeSupported = response == HttpURLConnection.HTTP_PARTIAL;
			if (!resumeSupported)
				threadCount = 1;

			length = ((HttpURLConnection) urlConn).getContentLength();
			// An unusable reply sets reconnectionTimes to -1 so the catch block reports failure
			// instead of retrying.
			if (length < 0|| (response != HttpURLConnection.HTTP_OK && response !=HttpURLConnection.HTTP_PARTIAL)) {
				reconnectionTimes = -1;
				throw new SocketException(
						"Empty HTTP response!response: " + response
								+ " getContentLength: " + length);
			}

			String size = toSizeString(length);
			System.err.print("size: " + size + " response: " + response);

			// The reply then covers only the remaining bytes, so adding startByte gives the whole
			// size, e.g. startByte 1000 and a 4000-byte reply give length 5000.
			if (resumeSupported)
				length += startByte;

			if (threads == null)
				allocateThreads(urlConn);
			beginDownload();
		} catch (Exception e) {
			e.printStackTrace();
			running = false;
			System.out.println(" Exception reconnectionTimes: "
					+ reconnectionTimes);
			// resumeDownload decrements the counter, so the default of 2 allows two further
			// attempts before failure is reported.
			if (reconnectionTimes > 0) {
				try {
					Thread.sleep(1000);
					resumeDownload();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

			} else {
				this.updateTransferStatus(Event.TRANSFER_STATUS_FAILED);
				// A response of 0 means no status was read, so the exception type picks the error
				// code; any other unusable status is reported as itself.
				if(response == 0 || response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL){
					this.throwException(e);
				}else{
					this.throwException(response);
				}
				System.gc();
			}
		}
	}

	/**
	 * Splits length minus startByte evenly, with ranges counted from offset 0; the last worker
	 * takes the remainder and reuses the probe connection. With length 5000, startByte 1000 and
	 * two workers, bytesPerThread is 2000, giving ranges 0-1999 and 2000-4999.
	 */
	private void allocateThreads(URLConnection urlConn) throws MalformedURLException {
		threads = new DownloadThread[threadCount];
		int bytesPerThread = (int) ((length-startByte) / threadCount);
		int i;
		for (i = 0; i < threadCount - 1; i++)
			threads[i] = new DownloadThread(src, (bytesPerThread * i), (bytesPerThread * (i + 1)) - 1);

		threads[i] = new DownloadThread(src, (bytesPerThread * i), (int) (length - 1));
		threads[i].setFirstTouchConnection(urlConn);
	}

	private void beginDownload() throws IOException {
		randomDest = new RandomAccessFile(dest, "rw");
		paused =0;// reset so a resumed download counts its paused threads afresh
		startTime = new Date();
		calculateCompleted();
		// On a first start the newly built workers have counted nothing, so this sums to zero.
		startByte = (int)this.transferProgress;
		for (int i = 0; i < threadCount; i++) {
			threads[i].setHandle(downloadHandle);
			threads[i].setDest(randomDest);
			// Each worker's count starts at the file's current length, so a single worker with
			// range start 0 writes after the bytes already on disk.
			threads[i].setCompleted(dest.length());
			threads[i].startThread();
		}

		beginProgressUpdates();
	}


	/**
	 * Pausing the workers lets the last addPaused close and delete the file; the file is also
	 * deleted here unless every worker finished.
	 */
	private synchronized void terminateDownload() {
		destroyed = true;
		updateTransferStatus(Event.TRANSFER_STATUS_STOPED);
		if (threads != null) {
			pauseDownload();
		}
		if (finished != threadCount)
			if(dest.exists()){
				dest.delete();
			}

		running = false;
	}

	/**
	 * Called after every counter change, but acts only once finished equals threadCount.
	 */
	private void finishedAction() {
		if (finished == threadCount) {
			//File verification
			beginVerification();
			if(verifyStatus.equals("Success") || verifyStatus.equals("Pending")){
				updateTransferStatus(Event.TRANSFER_STATUS_COMPLETED);
			}else{
				updateTransferStatus(Event.TRANSFER_STATUS_FAILED);
			}
			
		}
	}

	private synchronized void pauseDownload() {
		if (!running)
			return;

		for (DownloadThread t : threads)
			t.pauseThread();
	}

	/**
	 * If every worker had already finished, completion is reported again instead of restarting;
	 * otherwise run starts afresh on a new thread with the existing workers.
	 */
	private synchronized void resumeDownload() {
		if (running)
			return;

		if (finished == threadCount) {

			calculateCompleted();
			finished = threadCount;
			resumeSupported = true;
			finishedAction();
			updateProgress();
		} else {
			destroyed = false;
			Thread t = new Thread(this);
			t.start();
		}
		reconnectionTimes--;
	}

	private void calculateCompleted() {
		if (threads != null) {
			transferProgress = 0;
			for (DownloadThread t : threads)
				transferProgress += t.getCompleted();
		}
	}

	/**
	 * Divides by 1024 up to three times, e.g. 5242880 becomes 5.00 followed by two spaces and MB,
	 * since the unit carries its own leading space.
	 */
	private String toSizeString(long length) {
		float f = length ;
		String unit = " Bytes" ;
		if(f >= 1024.0f){
			unit = " KB";
			f /= 1024.0f;
			
		}
		if(f >= 1024.0f){
			unit = " MB";
			f /= 1024.0f;
			
		}
		if(f >= 1024.0f){
			unit = " GB";
			f /= 1024.0f;
			
		}
		return String.format("%.2f %s", f,unit);
	}

	
	

	/**
	 * Runs on the thread executing run and returns only after a pause, finish or stop sets running
	 * to false.
	 */
	private void beginProgressUpdates() {
		try {
			while (running) {

				if (running)
					updateProgress();

				Thread.sleep(500);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	private synchronized void updateProgress() {
		calculateCompleted();
		if(statusListener != null){
			statusListener.handleProgress(this.actionUrl, getProgress());
		}
	}
	
	

	private void beginVerification() {
		if(checksum != null){
			if(verifyStatus.equals("Pending")){
				String md5String = MD5Util.getFileMD5String(dest);
				if (checksum.equals(md5String)) {
					verifyStatus = "Success";
					
				} else {
					verifyStatus = "Failed";
					
				}
			}
		}
	}

	@Override
	public float getProgress() {
		// Percentage of the whole file, e.g. 2500 of 5000 bytes gives 50.0; a zero length returns
		// 0 instead of NaN.
		return length == 0 ? 0 : ((float) transferProgress / length * 100);
	}
}
