/*
 * Appends timestamped lines to a file on external storage and forwards the remaining calls to
 * android.util.Log, mostly under a shared tag. The file opens once at class load; if that fails,
 * info writes nothing.
 */
package com.velririx.android.util;

import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * 日志输出类
 */
public class Log {
    public static final String TAG = "LOG_TAG";

    public static final boolean DEBUG = true;

    /**
     * 日志文件路径
     */
    private static final String LOG_FILE;

    private static RandomAccessFile logOut;

    static {
        String logPath = NDConfigure.getProperties().getProperty("LOG_FILE");
        // An empty or missing property falls back to app.log at the storage root; a set value is
        // appended directly, so it must start with a separator, e.g. "/logs/x.log".
        LOG_FILE = TextUtils.isEmpty(logPath) ? Environment.getExternalStorageDirectory() + "/app.log" : Environment.getExternalStorageDirectory() + logPath;
        File file = new File(LOG_FILE);
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        try {
            logOut = new RandomAccessFile(LOG_FILE, "rw");
            // Seeking to the current length makes later writes append instead of overwriting logs
            // from earlier runs.
            logOut.seek(logOut.length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Log() {
    }

    /**
     * 记录输出信息
     *
     * @param tag TAG
     * @param msg 内容
     */
    public static synchronized void info(String tag, String msg) {
        try {
            if (logOut != null) {
                // The class-level lock keeps concurrent lines whole; each record is
                // [timestamp]tag:msg followed by a newline.
                logOut.writeBytes("[" + DateUtil.getCurrentTimestamp() + "]" + tag + ":"
                        + msg + "\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void debug(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void printf(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static int i(String msg) {
        return android.util.Log.i(TAG, msg);
    }

    public static int v(String msg) {
        return android.util.Log.v(TAG, msg);
    }

    public static int d(String msg) {
        return android.util.Log.d(TAG, msg);
    }

    public static int e(String msg) {
        return android.util.Log.e(TAG, msg);
    }

    public static int e(String msg, Throwable t) {
        // Resolves to the three-argument overload below, which uses the default tag; the android
        // return value is dropped and -1 returned.
        Log.e(TAG, msg, t);
        return -1;
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable t) {
        return android.util.Log.e(tag, msg, t);
    }

    public static int w(String msg) {
        return android.util.Log.w(TAG, msg);
    }
}
