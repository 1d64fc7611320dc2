/*
 * Receives status events and progress updates for a transfer URL.
 */
package com.solderel.nddaily.net;

public interface TransferListener
{
	void handleEvent(Event e);// 状态事件监听

	void handleProgress(String url, float progress);// 获取下载进度
}
