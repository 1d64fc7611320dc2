package com.solderel.nddaily;

import android.os.Environment;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;

/** Test support: the stand-in server on port 80 (the app's URLs carry no port) and a fresh SD card. */
public final class StandIn {
	/** The app's data folder, a literal in its code. */
	public static final File ROOT = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily/");

	private StandIn() {
	}

	/** Starts the server on its sample data; posts are recorded in the given folder. */
	public static void start(File records) throws Exception {
		StandInServer.start(80, new File("stubs/server/data"), records);
	}

	public static void stop() throws Exception {
		StandInServer.stop();
	}

	/** A mounted card with an empty app folder, as on a first run. */
	public static void freshCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtils.deleteDirectory(ROOT);
	}
}
