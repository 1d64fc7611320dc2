/*
 * Adds timed messages to the dialog singleton: each show opens the dialog and schedules a
 * TimerTask that dismisses it after the given milliseconds. A new show cancels the pending task,
 * so only the latest timeout applies. A message alone defaults to LENGTH_LONG (3500 ms), and a
 * message with a cancel flag defaults to LENGTH_SHORT (2000 ms).
 */
package com.velririx.android.ui.progress;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressMessageManager extends ProgressDlgManager {
	public static final int LENGTH_LONG = 3500;//长
	public static final int LENGTH_SHORT = 2000;//短
	private Timer timer = new Timer();
	private TimerTask timerTask;

	
	/**
	 * Hides the base factory so calls through this class return the message subclass.
	 */
	public static ProgressDlgManager getInstance() {
		return getMessageInstance();
	}
	private ProgressMessageManager() {

	}

	
	public static ProgressMessageManager getMessageInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new ProgressMessageManager();
			}
			return (ProgressMessageManager) instance;
		}
	}
	
	public void show(String message) {
		show(message, LENGTH_LONG);
	}

	public void show(int length) {
		show(null, length);
	}

	public void show(String message, boolean enableCancel) {
		show(message, enableCancel, LENGTH_SHORT);
	}

	public void show(String message, boolean enableCancel, int length) {
		showProcessDialog(message, enableCancel);
		try {
			if (timerTask != null) {
				timerTask.cancel();
			}
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// Runs on the Timer's background thread and skips dismissing once the dialog
					// reference is already cleared.
					if (!isDismiss()) {
						ProgressMessageManager.this.dismiss();
					}
				}
			};
			timer.schedule(timerTask, length);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(String message, int length) {
		show(message, true, length);
	}

}
