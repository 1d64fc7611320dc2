package com.velririx.android.util;

import android.os.Environment;

public class SDCardUtil {

	/**
	 * True when external storage is mounted read-write.
	 */
	public static boolean isSDCardAvailable() {
		// A read-only mount, MEDIA_MOUNTED_READ_ONLY, counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
