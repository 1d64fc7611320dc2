/*
 * Turns system package broadcasts and two custom command broadcasts into calls on listeners kept
 * in one static list. onReceive reads package names from the "flags" string-array extra. For the
 * install and delete commands it calls every registered listener once per name. For package added,
 * replaced or removed it only reads the uid for the log line. Listeners are added through the
 * static add method, and the list is shared by every receiver instance.
 */
package com.velririx.android.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SilentInstallReceiver extends BroadcastReceiver {
	public static final String TAG = "TestInstallAPK";

	public static final String COMMAND_INSTALL = "com.android.AutoInstallFlash.commandinstall";
	public static final String COMMAND_DELETE = "com.android.AutoInstallFlash.commanddelete";
	public static final String COMMAND_FLAG = "flags";

	/**
	 * Static, so registrations outlive the receiver object Android creates for each broadcast; the
	 * getter hands out this list itself, so callers can change it directly.
	 */
	private static List<SilentActionListener> mSilentActionListeners = new ArrayList<SilentInstallReceiver.SilentActionListener>();

	/**
	 * Each callback gets the listener itself as its first argument, so one implementation can tell
	 * which registration fired.
	 */
	public interface SilentActionListener {
		public void onInstallFinish(SilentActionListener silentActionListener,
				String apkPath);

		public void onUnInstallFinish(
				SilentActionListener silentActionListener, String packageName);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Stays 0 for the two custom commands, because only the system package actions read
		// EXTRA_UID.
		int uid = 0;
		try {

			// 静默安装完成后接收广播
			String[] packageNames = intent.getStringArrayExtra(COMMAND_FLAG);

			if (Intent.ACTION_PACKAGE_ADDED.equals(action)
					|| Intent.ACTION_PACKAGE_REPLACED.equals(action)
					|| Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
				Bundle bundle = intent.getExtras();

				uid = bundle.getInt(Intent.EXTRA_UID);

			} else if (action.equals(COMMAND_INSTALL)) {
				// The outer loop walks names and the inner loop walks listeners from last to
				// first; with names [a, b] and listeners [L0, L1] the calls run L1(a), L0(a),
				// L1(b), L0(b).
				for (int i = 0; i < packageNames.length; i++) {
					Log.e(TAG, "--COMMAND_INSTALL--" + packageNames[i]);
					for (int j = mSilentActionListeners.size() - 1; j >= 0; j--) {
						SilentActionListener silentActionListener = mSilentActionListeners
								.get(j);
						silentActionListener.onInstallFinish(
								silentActionListener, packageNames[i]);
					}
				}

			} else if (action.equals(COMMAND_DELETE)) {
				for (int i = 0; i < packageNames.length; i++) {
					Log.e(TAG, "--COMMAND_DELETE--" + packageNames[i]);
					for (int j = mSilentActionListeners.size() - 1; j >= 0; j--) {
						SilentActionListener silentActionListener = mSilentActionListeners
								.get(j);
						silentActionListener.onUnInstallFinish(
								silentActionListener, packageNames[i]);
					}
				}
			}

			System.out.println("SystemEventReceiver.onReceive action["
					+ action + "],uid[" + uid + "],intent[" + intent + "]");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void addSilentActionListener(
			SilentActionListener silentActionListener) {
		mSilentActionListeners.add(silentActionListener);
	}

	public static List<SilentActionListener> getSilentActionListeners() {
		return mSilentActionListeners;
	}

}
