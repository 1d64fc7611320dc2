/*
 * On a CAN_GETVIEW message, calls endMakeView on the NDElementLayout carried in msg.obj.
 */
package com.velririx.android.ui;

import android.os.Handler;
import android.os.Message;

public class NDFlingHandler extends Handler {
	public static final int CAN_GETVIEW = 1;
	@Override
	public void handleMessage(Message msg) {
		if(msg.what == CAN_GETVIEW){
			NDElementLayout element = (NDElementLayout) msg.obj;
			element.endMakeView();
		}
	}
}
