/*
 * Describes a transfer by one of the status codes below, a progress value and the URL of the file.
 */
package com.solderel.nddaily.net;

public interface Event
{
	public static final int TRANSFER_STATUS_UNKNOW = -1;
	public static final int TRANSFER_STATUS_RUNNING = 101;
	public static final int TRANSFER_STATUS_PAUSED = 102;
	public static final int TRANSFER_STATUS_STOPED = 103;
	public static final int TRANSFER_STATUS_COMPLETED = 104;
	public static final int TRANSFER_STATUS_FAILED = 105;

	public int getTransferStatus();// 获取状态

	public float getProgress();// 获取进度

	public String getURL();// 获取下载文件地址
	
}
