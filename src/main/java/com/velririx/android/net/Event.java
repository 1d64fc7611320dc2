/*
 * Status codes and accessors for the transfer notifications delivered to a TransferListener.
 */
package com.velririx.android.net;

public interface Event {
	final int TRANSFER_STATUS_UNKNOW = -1;
	final int TRANSFER_STATUS_RUNNING = 101;
	final int TRANSFER_STATUS_PAUSED = 102;
	final int TRANSFER_STATUS_STOPED = 103;
	final int TRANSFER_STATUS_COMPLETED = 104;
	final int TRANSFER_STATUS_FAILED = 105;
	public int getTransferStatus();
	public String getURL();
	public float getProgress();
	public int getCompleted();
}
