/*
 * Base class for transfers that run as a Runnable. It holds the URL, byte counts, retry budget and
 * running flag used by subclasses. Status changes go through updateTransferStatus, which sends a
 * TransferEvent to the listener and drops the listener after a completed or failed status. Errors
 * are reduced to the ERROR_CODE_ values and written to the Android log, and Apache HttpClient
 * helpers read status codes and bodies from responses.
 */
package com.solderel.nddaily.net;

import android.util.Log;

import com.solderel.nddaily.NDailyApplication;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.util.EntityUtils;

public abstract class DataTransfer implements Runnable, Serializable {
	private static final long serialVersionUID = 6585995110761436428L;

	protected String actionUrl;
	/**
	 * Java serialization skips transient fields and does not rerun their initializers. After
	 * deserializing, length and reconnectionTimes are 0 and running is false, while actionUrl and
	 * completed keep their values.
	 */
	transient long length;
	protected long completed;
	transient Date startTime;
	transient int reconnectionTimes = 3;
	transient boolean running = false;

	private int clientId;

	/**
	 * Starts as stopped, so the first RUNNING update counts as a change and reaches the listener.
	 */
	protected int transfer_status = Event.TRANSFER_STATUS_STOPED;

	protected transient TransferListener statusListener;

	public static final int ERROR_CODE_UNKOWN = 520224;
	public static final int ERROR_CODE_INDIRECT_URL = 520225;
	public static final int ERROR_CODE_NETWORK_INVALID = 520226;
	public static final int ERROR_CODE_IOEXCEPTION = 520227;
	public static final int ERROR_CODE_AUTHENTICATION_FIALED = 520228;

	public DataTransfer() {
	}

	public DataTransfer(int clientId, String url) {
		this.clientId = clientId;
		this.actionUrl = url;
	}

	public int getTransferStatus() {
		return transfer_status;
	}

	/**
	 * Consumes the response content and returns the status code.
	 */
	int getResponseCode(HttpResponse httpResponse) throws IOException {
		// The body is consumed only on 200; other codes leave the entity untouched.
		if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
			HttpEntity entity = httpResponse.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
		}
		return httpResponse.getStatusLine().getStatusCode();
	}

	String getResponseHTML(HttpResponse httpResponse) {
		try {
			// Returns null for a non-200 code or a missing entity; any failure while reading
			// becomes a RuntimeException.
			if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					return EntityUtils.toString(entity);
				} else {
					if (entity != null) {
						entity.consumeContent();
					}
					return null;
				}

			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("Response code error!");
		}
	}

	static String toTimeString(long totalTime) {
		// For example, 3725 seconds becomes "1h 2m 5s"; hours are not capped at 24.
		String rv = "";
		rv += (totalTime / 3600) + "h ";
		totalTime %= 3600;
		rv += (totalTime / 60) + "m ";
		totalTime %= 60;
		rv += totalTime + "s";
		return rv;
	}

	/**
	 * Handles an exception and selects the correct status code to report.
	 * 
	 * @param e
	 *            the exception thrown
	 */
	void throwException(Exception e) {
		int errorCode = ERROR_CODE_UNKOWN;

		// The order of checks matters: SocketException and UnknownHostException are IOException
		// subclasses and must be tested before the IOException branch. Anything else, such as a
		// NullPointerException, keeps ERROR_CODE_UNKOWN.
		if (e instanceof FileNotFoundException) {
			errorCode = ERROR_CODE_IOEXCEPTION;
		} else if (e instanceof SocketException) {
			errorCode = ERROR_CODE_NETWORK_INVALID;
		} else if (e instanceof UnknownHostException) {
			errorCode = ERROR_CODE_NETWORK_INVALID;
		} else if (e instanceof IOException) {
			errorCode = ERROR_CODE_IOEXCEPTION;
		}
		throwException(errorCode);

	}

	void throwException(int response_code) {
		// Only logs the code; nothing is thrown.
		printf(" throw exception :" + response_code);
	}

	private void taskTransferStatus(int statuscode) {
		printf("taskTransferStatus: " + statuscode);
	}

	public synchronized void updateTransferStatus(int status_code) {
		// A status equal to the current one is ignored, so the listener hears each change once.
		if (this.transfer_status != status_code) {
			this.transfer_status = status_code;
			if (statusListener != null) {
				Event event = new TransferEvent(this.transfer_status);
				statusListener.handleEvent(event);
			}
			// After a completed or failed status the listener is dropped, so setStatusListener
			// must be called again before the object is reused.
			if (this.transfer_status == Event.TRANSFER_STATUS_COMPLETED || this.transfer_status == Event.TRANSFER_STATUS_FAILED) {
				statusListener = null;
			}
		}
	}

	/**
	 * Inner class whose getURL reads the enclosing transfer's actionUrl at call time; the
	 * single-argument constructor leaves progress at 0.
	 */
	class TransferEvent implements Event {
		private float progress;
		private int status;

		public TransferEvent(int status_code) {
			this.status = status_code;
		}

		public TransferEvent(float progress, int status_code) {
			this.progress = progress;
			this.status = status_code;
		}

		@Override
		public int getTransferStatus() {
			return status;
		}

		@Override
		public String getURL() {
			return DataTransfer.this.actionUrl;
		}

		@Override
		public float getProgress() {
			return progress;
		}

	}

	public int getClientId() {
		return clientId;
	}

	/**
	 * Returns the client shared through NDailyApplication rather than a new one per transfer.
	 */
	protected HttpClient getHttpClient() {
		return NDailyApplication.getHttpClient();
	}

	protected void shutdownHttpClient() {
		NDailyApplication.shutdownHttpClient();
	}

	public abstract float getProgress();

	public long getCompleted() {
		return completed;
	}

	public String getActionUrl() {
		return actionUrl;
	}

	public boolean isRunning() {
		return running;
	}

	public abstract void interruptTransfer();

	public abstract void pauseTransfer();

	public void setStatusListener(TransferListener statusListener) {
		this.statusListener = statusListener;
	}

	public boolean hasStatusListener() {
		return statusListener != null;
	}

	/**
	 * Restores the retry budget that subclass resumes use up.
	 */
	public void resetConfiguration() {
		reconnectionTimes = 3;
	}

	protected void printf(String msg) {
		// Logs at warning level under the tag "DataTransfer", even when a subclass calls it.
		Log.w(DataTransfer.class.getSimpleName(),"#####: "+msg + "------");
	}
}
