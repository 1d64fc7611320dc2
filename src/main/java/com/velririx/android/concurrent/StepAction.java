/*
 * Action whose isInvalid condition gates ListenerThread's polling; with the default false, the
 * thread skips the step and calls finishAction immediately.
 */
package com.velririx.android.concurrent;

public class StepAction extends Action {

	public StepAction(long during, long timeout) {
		super(during, timeout);
	}

	public boolean isInvalid() {
		return false;
	}

	public void finishAction() {

	}

	public StepAction(long during) {
		super(during);
	}

	/**
	 * 设置flag属性,使得任务终止
	 */
	void throughFlag() {
		if (!isInvalid())
			flag = true;

	}
}
