/*
 * Runs a StepAction on its own thread. The step runs and polling continues until flag or timeout
 * only when isInvalid returns true; otherwise the action ends at once. finishAction runs in both
 * cases unless the sleep is interrupted.
 */
package com.velririx.android.concurrent;

import android.util.Log;

public class ListenerThread extends Thread {
	private StepAction mStepAction;

	public ListenerThread(StepAction stepAction) {
		this.mStepAction = stepAction;
	}

	@Override
	public void run() {
		try {
			if (mStepAction.isInvalid()) {
				mStepAction.doStepAction();
			} else {
				mStepAction.flag = true;
			}

			long offset = 0;
			while (!mStepAction.flag) {
				// Sets flag as soon as isInvalid turns false, so the loop ends after this pass's
				// sleep.
				mStepAction.throughFlag();
				Log.e(this.getClass().getName(), "ListenerThread sleep:"
						+ mStepAction.during);
				Thread.sleep(mStepAction.during);
				offset += mStepAction.during;
				if (mStepAction.timeout > 0 && offset > mStepAction.timeout) {
					mStepAction.flag = true;
				}
				
			}
			mStepAction.finishAction();

			Log.e(this.getClass().getName(), "stop ListenerThread!");
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
