/*
 * Runs an Action's step once and reports onSuccess or onError. It then keeps the thread alive,
 * sleeping in during-sized steps until flag is set.
 */
package com.velririx.android.concurrent;

import android.util.Log;

public class ActionThread extends Thread{
	private Action mAction;

	public ActionThread(Action action) {
		this.mAction = action;
	}

	@Override
	public void run() {

		try {
			doAction();
			mAction.onSuccess();
		} catch (Exception e) {
			mAction.onError("Exception");
		}

		long offset = 0;
		try {
			while (!mAction.flag) {
				Log.e(this.getClass().getName(), "ActionThread sleep:" + mAction.during);
				Thread.sleep(mAction.during);
				offset += mAction.during;
				// Example: during 500 and timeout 1200 set flag after the third sleep, at offset
				// 1500; a timeout of 0 waits for flag with no limit.
				if (mAction.timeout > 0 && offset > mAction.timeout) {
					mAction.flag = true;
				}
			}

			Log.e(this.getClass().getName(), "stop ActionThread!");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doAction() {
		mAction.doStepAction();
	}

}
