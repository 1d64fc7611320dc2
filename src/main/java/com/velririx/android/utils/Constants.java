/*
 * Builds two directory paths under external storage when the class loads, each taking its subpath
 * from NDConfigure and passing a built-in default.
 */
package com.velririx.android.utils;

import android.os.Environment;

import com.velririx.android.util.NDConfigure;

public class Constants {
	public static final String FILE_PATH_CACHED_DIRECTORY = Environment.getExternalStorageDirectory() + NDConfigure.getProperty("CONTENT_TYPESET_ROOT_DIRECTORY", "/sdcard_ext/data/com.solderel.android.typeset.content") + "/cache/";
	
	public static final String FILE_PATH_DOWNLOAD = Environment.getExternalStorageDirectory() + NDConfigure.getProperty("ANDROID_UI_LIB_FILE_PATH_DOWNLOAD", "/我的图片/");
}
