/*
 * Callbacks for a transfer's progress percentage and its status events.
 */
package com.velririx.android.net;

public interface TransferListener {

	public void handleProgress(String url, float progress);
	
	public void handleEvent(Event event);
}
