/*
 * Downloads one URL into a local file. It probes the server with a ranged request, then splits the
 * body into byte ranges handled by DownloadThread workers that share one RandomAccessFile. run()
 * opens the connection, allocates or reuses the workers, then blocks, polling progress every two
 * seconds until running turns false. The synchronized addConnected, addPaused and addFinished
 * counters track worker state. When every worker has paused, the file is closed, and deleted if
 * terminateDownload was called; when every worker has finished, the MD5 header, if present,
 * decides between completed and failed. Failures retry through resumeDownload while
 * reconnectionTimes stays above zero.
 */
package com.solderel.nddaily.net;

import com.solderel.nddaily.util.SKDMd5Generator;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

/**
 * Downloads a file over HTTP, split across several ranged threads when the
 * server supports resumption.
 */
public class DataDownloadThread extends DataTransfer {

	/**
	 * Null until allocateThreads runs, and null again once all workers finish, so a later run
	 * allocates fresh ranges. A run after a pause reuses the existing workers together with their
	 * progress.
	 */
	private DownloadThread[] threads;
	private int threadCount = 1;
	private File dest;
	private transient RandomAccessFile randomDest;

	private transient boolean destroyed;
	private boolean resumeSupported;
	private boolean done;
	private transient int connected;
	private transient int paused;
	private transient int finished;
	private transient int startByte;
	/**
	 * Takes "Pending", "NA", "Success" or "Failed"; it stays null until the first run sets it.
	 */
	private String verifyStatus;
	private String algorithm;
	private String checksum;
	private URL srcURL;
	private SocketAddress proxyAddr;

	/**
	 * Creates single-threaded download thread; as with several threads, it resumes only when the
	 * server answers 206.
	 * 
	 * @param clientId
	 * @param actionUrl
	 * @param dest
	 */
	public DataDownloadThread(int clientId, String actionUrl, String dest) {
		this(clientId, actionUrl, 1, dest);
	}

	/**
	 * Creates multi-threaded, resumabale download thread.
	 * 
	 * @param actionUrl
	 * @param threadCount
	 */
	public DataDownloadThread(int clientId, String actionUrl, int threadCount, String dest) {
		super(clientId, actionUrl);
		// A zero or negative count keeps the default of one thread.
		if (threadCount > 0) {
			this.threadCount = threadCount;
		}
		this.dest = new File(dest);

		// Creates any missing parent directories so the RandomAccessFile can be opened later.
		if (!this.dest.getParentFile().exists()) {
			this.dest.getParentFile().mkdirs();
		}
		// Set optimistically; run() replaces it with what the response code shows.
		resumeSupported = true;
	}

	public void setProxy(String proxyAddr, int proxyPort) {
		this.proxyAddr = new InetSocketAddress(proxyAddr, proxyPort);
	}

	@Override
	public void run() {
		running = true;
		updateTransferStatus(Event.TRANSFER_STATUS_RUNNING);
		int response = 0;
		try {
			URLConnection connection;
			if (proxyAddr != null) {
				Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAddr);
				connection = getURL().openConnection(proxy);
			} else {
				connection = getURL().openConnection();
			}
			// Asking for the whole body as a range reveals range support: 206 means parts can be
			// fetched separately, while a plain 200 forces one thread. The header must be set
			// before getHeaderField, which opens the connection.
			connection.setRequestProperty("Range", "bytes=0-");
			checksum = connection.getHeaderField("MD5");
			response = ((HttpURLConnection) connection).getResponseCode();
			printf("download response code: " + response + " md5: " + checksum);
			resumeSupported = (response == HttpURLConnection.HTTP_PARTIAL);
			length = connection.getContentLength();
			// Setting reconnectionTimes to -1 makes the catch block skip retries. A 404, for
			// example, reaches throwException(404), while a 200 with no length maps the
			// SocketException to ERROR_CODE_NETWORK_INVALID.
			if (length < 0 || (response != HttpURLConnection.HTTP_OK && response != HttpURLConnection.HTTP_PARTIAL)) {
				reconnectionTimes = -1;
				throw new SocketException("Empty HTTP response!");
			}

			String status;
			status = "Spawning...";
			toSizeString(length);

			if (!resumeSupported) {
				threadCount = 1;
			}
			if (verifyStatus == null) {
				verifyStatus = isVerifiable() ? "Pending" : "NA";
			}

			// spawn threads
			if (status.equals("Failed")) {
				threads = null;
			} else {
				// Keeping existing workers keeps their completed counts, so a resumed run
				// continues each range where it stopped.
				if (threads == null) {
					allocateThreads();
				}
				beginDownload();
			}
		} catch (Exception e) {
			e.printStackTrace();
			running = false;
			System.out.println(" Exception reconnectionTimes: " + reconnectionTimes);
			// Each retry goes through resumeDownload, which decrements reconnectionTimes. Starting
			// from 3, this gives up to three retries one second apart, each on a new thread. A
			// null URL from getURL fails here with response 0 and ends as ERROR_CODE_UNKOWN.
			if (reconnectionTimes > 0) {
				try {
					Thread.sleep(1000);
					resumeDownload();
				} catch (Exception ex) {
				}
			} else {
				updateTransferStatus(Event.TRANSFER_STATUS_FAILED);
				if (response == 0 || response == HttpURLConnection.HTTP_OK || response == HttpURLConnection.HTTP_PARTIAL) {
					// response code 0 is no connection or malformed URL
					throwException(e);
				} else {
					throwException(response);
				}
				System.gc();
			}
		}
	}

	/**
	 * 满足下载功能的多线程连接
	 */
	private void allocateThreads() {
		threads = new DownloadThread[threadCount];
		// Uses integer division. With length 1000 and 3 threads, incr is 333, giving inclusive
		// ranges 0-332 and 333-665, and the last thread takes the remainder, 666-999.
		int incr = (int) (length / threadCount);
		int i = 0;
		for (i = 0; i < threadCount - 1; i++) {
			int start = incr * i;
			int middle = start + incr - 1;
			threads[i] = new DownloadThread(getURL(), proxyAddr, start, middle);
		}
		threads[i] = new DownloadThread(getURL(), proxyAddr, incr * i, (int) (length - 1));
	}

	/**
	 * Handles threading.
	 * 
	 * @throws IOException
	 */
	private void beginDownload() throws IOException {
		// One file handle is shared by all workers, and each worker writes its own range.
		randomDest = new RandomAccessFile(dest, "rw");
		paused = 0;
		startTime = new Date();

		// completed is summed before the workers start, so a resumed download counts bytes already
		// written.
		calculateCompleted();
		startByte = (int) completed;

		for (int i = 0; i < threadCount; i++) {
			threads[i].setManager(this);
			threads[i].setDest(randomDest);
			threads[i].startThread();
		}
		// Blocks the thread that entered run() until running becomes false.
		beginProgressUpdates();
	}

	synchronized void addConnected() {
		connected++;
		updateStatus();
	}

	synchronized void addDisconnected() {
		connected--;
		updateStatus();
	}

	synchronized void addPaused() {
		connected--;
		paused++;
		updateStatus();
		// Acts only once every worker has paused: it resets the counters so the next run starts
		// from zero connected, ends the progress loop and closes the file.
		if (paused == threadCount) {
			finished = 0;
			connected = 0;
			running = false;
			try {
				randomDest.close();
				// After terminateDownload, the partial file is removed here, once writes have
				// stopped.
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

	public synchronized void terminateDownload() {
		destroyed = true;
		updateTransferStatus(Event.TRANSFER_STATUS_STOPED);
		if (threads != null) {
			pauseDownload();
		}
		// Deletes at once as well, covering the case where no workers exist to pause. A finished
		// download (done) is kept.
		if (!done && dest.exists()) {
			dest.delete();
		}
		running = false;
	}

	synchronized void addFinished() {
		connected--;
		finished++;
		updateProgress();
		if (finished == threadCount) {
			// Clearing threads makes the next run allocate new ranges instead of reusing finished
			// workers.
			threads = null;
			running = false;

			done = true;
			resumeSupported = true;
			try {
				randomDest.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Called after the file is closed, so the checksum reads the complete file.
			updateStatus();
			// Automatic verification
			if (verifyStatus.equals("Pending")) {
				beginVerification();
			}
			if (verifyStatus.equals("NA"))
			{
			}
			System.gc();
		}
	}

	private void updateStatus() {
		// Acts only once all workers have finished, and then repeats the MD5 check on every call.
		if (finished == threadCount) {
			if (checksumMatches()) {
				updateTransferStatus(Event.TRANSFER_STATUS_COMPLETED);
			} else {
				throwException(DataTransfer.ERROR_CODE_AUTHENTICATION_FIALED);
				updateTransferStatus(Event.TRANSFER_STATUS_FAILED);
			}
		}
	}

	private boolean checksumMatches() {
		try {
			// A missing MD5 header counts as a match.
			return StringUtil.isNull(checksum) || SKDMd5Generator.verifyFile(dest, checksum, false);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public synchronized void pauseDownload() {
		if (running) {
			for (DownloadThread t : threads) {
				t.pauseThread();
			}
		}
	}

	@Override
	public void pauseTransfer() {
		try {
			// Without range support, a pause cannot be resumed, so it becomes a cancel:
			// terminateDownload runs on its own thread and deletes the partial file.
			updateTransferStatus(resumeSupported ? Event.TRANSFER_STATUS_PAUSED : Event.TRANSFER_STATUS_STOPED);
			if (!resumeSupported) {// cancel
				new Thread() {
					@Override
					public void run() {
						DataDownloadThread.this.interruptTransfer();
					}
				}.start();
			} else {
				pauseDownload();
			}
		} catch (Exception e) {
		}
	}

	public synchronized void resumeDownload() {
		if (!running) {
			// A finished download is reported again without network access; length is set to
			// completed so progress reads 100.
			if (done) {
				// skip the resume if already completed
				calculateCompleted();
				finished = threadCount;
				length = completed;
				resumeSupported = true;
				updateStatus();
				updateProgress();
				if (verifyStatus.equals("Pending")) {
					beginVerification();
				}
			} else {
				destroyed = false;
				Thread downloadThread = new Thread(this);
				downloadThread.start();
			}
			// Runs on every resume while not running, user resumes included; resetConfiguration
			// restores the budget of 3.
			reconnectionTimes--;
		}
	}

	private void calculateCompleted() {
		// When threads is null, completed keeps its previous value.
		if (threads != null) {
			completed = 0;
			for (DownloadThread t : threads) {
				completed += t.getCompleted();
			}
		}
	}

	public URL getURL() {
		// Parsed once and cached. A malformed URL returns null, and parsing is tried again on the
		// next call.
		if (srcURL == null) {
			try {
				srcURL = new URL(this.actionUrl);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		return srcURL;
	}

	public File getDestination() {
		return dest;
	}

	public boolean isVerifiable() {
		return (algorithm != null);
	}

	public boolean isResumeSupported() {
		return resumeSupported;
	}

	/**
	 * 转化文件大下为x.xx MB KB
	 * 
	 * @param v
	 * @return
	 */
	private String toSizeString(long v) {
		int count = 0;
		String[] units = new String[] { " Bytes", " KB", " MB", " GB" };
		float value = v;
		// Divides by 1024 until the value drops below 1024 or the GB unit is reached, so for
		// example 1536 becomes 1.50 KB.
		while (count < units.length - 1 && value >= 1024F) {
			value /= 1024F;
			count++;
		}
		return String.format("%.2f %s", value, units[count]);
	}

	private void beginProgressUpdates() {
		try {
			// Sleeps two seconds between updates; the loop ends on its next check after running
			// turns false.
			while (running) {
				if (running) {
					updateProgress();
				}
				Thread.sleep(2000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notifies the listener of the current progress.
	 */
	private synchronized void updateProgress() {
		calculateCompleted();
		if (statusListener != null) {
			statusListener.handleProgress(actionUrl, getCurrentProgress());
		}
	}

	public float getCurrentProgress() {
		// Returns a percentage from 0 to 100, for example 25.0 for 250 of 1000 bytes. Zero length
		// returns 0 rather than NaN.
		return length == 0 ? 0 : ((float) completed / (float) length * 100.0F);
	}

	private void beginVerification() {
		try {
			boolean validated = SKDMd5Generator.verifyFile(dest, checksum, false);
			if (validated) {
				verifyStatus = "Success";
			} else {
				verifyStatus = "Failed";
			}
		} catch (IOException e) {
			// An IOException leaves verifyStatus at "Pending"; messages reading "Stream closed"
			// are not printed.
			if (!e.getMessage().equals("Stream closed")) {
				e.printStackTrace();
			}
		}
	}

	public synchronized boolean isComplete() {
		return finished == threadCount;
	}

	public String getSavedFilePath() {
		return (dest != null) ? dest.getAbsolutePath() : null;
	}

	@Override
	public float getProgress() {
		return getCurrentProgress();
	}

	@Override
	public void interruptTransfer() {
		terminateDownload();
		System.gc();
	}
}
