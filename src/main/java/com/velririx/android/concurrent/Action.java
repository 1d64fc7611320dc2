/*
 * Base task for ActionThread and ListenerThread: subclasses override doStepAction and the
 * callbacks, during is the polling sleep in milliseconds, timeout caps total polling (0 means no
 * cap), and flag ends polling.
 */
package com.velririx.android.concurrent;

import android.util.Log;

public class Action {
	long during;
	long timeout;
	boolean flag;

	
	public Action(long during) {
		this(during, 0);
	}

	/**
	 * 
	 * @param during:自动执行步骤的时间间隔
	 * @param timeout:超时时间
	 */
	public Action(long during, long timeout) {
		this.during = during;
		this.timeout = timeout;
	}

	/**
	 * 执行步骤,此方法需要自己实现
	 */
	public void doStepAction() {

	};

	/**
	 * 成功后的回调此方法
	 */
	public void onSuccess() {
	}

	/**
	 * 失败后的回调此方法
	 * 
	 * @param message
	 */
	public void onError(String message) {
		Log.e(this.getClass().getName(), "message:" + message);
	}
	
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	
}
