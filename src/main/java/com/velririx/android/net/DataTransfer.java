/*
 * Base class for a runnable transfer holding the URL, byte progress, total length, running flag
 * and last status, and forwarding each status change to a TransferListener as a TransferEvent.
 * Subclasses supply progress, pause and interrupt, while error reporting maps exceptions to the
 * numeric codes below and logs them.
 */
package com.velririx.android.net;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;

public abstract class DataTransfer implements Runnable, Serializable {
	private static final long serialVersionUID = 6585995110761436428L;

	public final static int ERROR_CODE_UNKOWN = 520224;
	public final static int ERROR_CODE_INDIRECT_URL = 520225;
	public final static int ERROR_CODE_NETWORK_INVALID = 520226;
	public final static int ERROR_CODE_IOEXCEPTION = 520227;
	public final static int ERROR_CODE_AUTHENTICATION_FIALED = 520228;
	
	private int clientId;
	private String ndinfoValue;
	protected String actionUrl;
	protected long transferProgress;
	/**
	 * Starts as stopped; updateTransferStatus notifies only when the value actually changes.
	 */
	protected int transferStatus = Event.TRANSFER_STATUS_STOPED;
	/**
	 * Transient fields are runtime state left out of serialization.
	 */
	transient Date startTime;
	transient long length;
	transient int reconnectionTimes = 2;
	protected transient TransferListener statusListener ;
	transient boolean running = false;
	
	
	
	public DataTransfer(int clientId, String actionUrl) {
		this.clientId = clientId;
		this.actionUrl = actionUrl;
	}
	public String getNdinfoValue() {
		return ndinfoValue;
	}
	
	public abstract float getProgress();

	/**
	 * pause Transfer progress
	 */
	public abstract void pauseTransfer();

	/**
	 * interrupt Transfer progress
	 */
	public abstract void interruptTransfer();
	
	/**
	 * SocketException is an IOException subclass, so it is tested before the general IOException
	 * branch to get the network code; non-IO exceptions stay unknown.
	 */
	void throwException(Exception e){
		int errorCode = ERROR_CODE_UNKOWN;
		
		if(e instanceof FileNotFoundException){
			errorCode = ERROR_CODE_IOEXCEPTION;
		}else if (e instanceof SocketException){
			errorCode = ERROR_CODE_NETWORK_INVALID;
		}else if (e instanceof UnknownHostException){
			errorCode = ERROR_CODE_NETWORK_INVALID;
		}else if(e instanceof IOException){
			errorCode = ERROR_CODE_IOEXCEPTION;
		}
		throwException(errorCode);
		
	}
	
	
	
	/**
	 * Only logs the code; nothing is rethrown to the caller.
	 */
	void throwException(int errCode){
		Log.e(this.getClass().getName(), "errorCode:"+errCode);
	}
	
	public synchronized void updateTransferStatus(int status_code){
		if(transferStatus != status_code){
			transferStatus = status_code;
			
			if(statusListener != null){
				// Built from transferProgress, a byte count, so the event's getProgress and
				// getCompleted give bytes at the change, not a percentage.
				Event event = new TransferEvent(transferProgress,transferStatus);
				statusListener.handleEvent(event);
			}
		}
		
	}
	public boolean isRunning() {
		return running;
	}


	public void setStatusListener(TransferListener statusListener) {
		this.statusListener = statusListener;
	}
	
	public void setNdinfoValue(String ndinfoValue) {
		this.ndinfoValue = ndinfoValue;
	}
	
	class TransferEvent implements Event{
		private float progress;
		private int status;
		
		
		public TransferEvent(float progress, int status) {
			super();
			this.progress = progress;
			this.status = status;
		}

		@Override
		public int getTransferStatus() {
			return this.status;
			
		}

		@Override
		public String getURL() {
			return DataTransfer.this.actionUrl;
		}

		@Override
		public float getProgress() {
			return this.progress;
		}

		@Override
		public int getCompleted() {
			return (int)this.progress;
		}
		
		
	}
}
