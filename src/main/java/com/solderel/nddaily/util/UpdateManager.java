/*
 * Checks a remote endpoint for a newer app version, downloads the package and offers to install
 * it. appUpdate fetches JSON on a new thread, and its result always reaches checkVersion through
 * the handler. checkVersion compares versions, then either reuses a downloaded file whose checksum
 * matches the one stored in SharedPreferences or starts a download whose completion posts back to
 * show the install dialog. initInstance must be called before appUpdate, from a thread with a
 * Looper, because the handler is created with the singleton and runs its callbacks, including
 * toasts and dialogs, on that thread.
 */
package com.solderel.nddaily.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.solderel.nddaily.net.DownloadManager;
import com.solderel.nddaily.net.Event;
import com.solderel.nddaily.net.TransferListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class UpdateManager {

	private static final String SP_LIB = "FLAG_UPDATE_SHARED_PREFERENCE";
	private static final String SP_CRC_KEY = "FLAG_UPDATE_CRC";
	private static UpdateManager instance;
	private Context mContext;

	private static final Object LOCK = new Object();

	private final String URLBASE = "http://update.example/check?app=";
	private static final int DOWNLOAD_FINISH = 1;
	private static final int CHECK_NET_FINISH = 2;
	private String mUrl;
	private SyssoftInfo syssoftInfo;
	private String mCurrentVersion;
	private File file;
	private SharedPreferences config;
	private String mAppID;
	private AlertDialog dialog;

	private UpdateManager() {
	}

	/**
	 * Creates the single instance under LOCK on first use. Every call replaces the stored context,
	 * so the latest caller's context is used for later toasts, dialogs and preferences.
	 */
	public static UpdateManager initInstance(Context context) {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new UpdateManager();
			}
			instance.mContext = context;
			return instance;
		}
	}

	public void appUpdate(String appID, String currentVersion) {
		mCurrentVersion = currentVersion;
		mAppID = appID;
		if (mContext == null) {
			return;
		}
		// config must be set before the thread starts, because requestServer writes the checksum
		// into it.
		config = mContext.getSharedPreferences(SP_LIB,
				Context.MODE_PRIVATE);
		mUrl = URLBASE + appID;
		Thread t = new Thread() {
			public void run() {
				try {
					syssoftInfo = requestServer();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Sent in finally, so checkVersion runs whatever the request's outcome, and it
					// then sees whatever syssoftInfo holds.
					handler.sendEmptyMessage(CHECK_NET_FINISH);
				}
			};
		};
		t.start();
	}

	/**
	 * Accepts server versions such as "1.10.0" or "2024-03-01"; any other form gives false. An
	 * empty local version, or one in a different form, gives true. Otherwise parts are compared
	 * left to right as integers: "1.10.0" against "1.9.3" is newer at 10 > 9, "1.2.0" against
	 * "1.2.0" is not, and a smaller server part ends the loop with false.
	 */
	private boolean patternDispatch() {
		String pattern = null;
		String spliter = null;
		boolean flag = false;

		// 第一种:
		if (syssoftInfo.versionId.matches("\\d+\\.\\d+\\.\\d+")) {
			pattern = "\\d+\\.\\d+\\.\\d+";
			spliter = "\\.";
		} else if (syssoftInfo.versionId.matches("\\d{4}-\\d{2}-\\d{2}")) {
			pattern = "\\d{4}-\\d{2}-\\d{2}";
			spliter = "-";
		}

		if (pattern == null) {
			return flag;
		}

		if (TextUtils.isEmpty(mCurrentVersion)
				|| !mCurrentVersion.matches(pattern)) {
			flag = true;
			return flag;
		}

		// 和当前版本对比
		if (syssoftInfo.versionId.matches(pattern)) {
			String[] serverCodeArray = syssoftInfo.versionId.split(spliter);
			String[] localCodeArray = mCurrentVersion.split(spliter);
			for (int i = 0; i < localCodeArray.length; i++) {
				if (Integer.parseInt(serverCodeArray[i]) > Integer
						.parseInt(localCodeArray[i])) {
					flag = true;
					break;
				} else if (Integer.parseInt(serverCodeArray[i]) < Integer
						.parseInt(localCodeArray[i])) {
					break;
				}
			}
		}
		return flag;
	}

	private void checkVersion() {
		try {
			// Both checks are needed because a reply without "version" still yields an object
			// whose versionId is null.
			if (syssoftInfo != null && syssoftInfo.versionId != null) {

				boolean flag = patternDispatch();
				Log.e(getClass().getName(), "flag:" + flag);
				if (!flag) {
					return;
				}
				Toast.makeText(mContext, "检查到更新!", Toast.LENGTH_LONG).show();
				// /////has new version
				file = new File("/sdcard/sdcard_ext/data/com.solderel.nddaily"
						+ "/app//" + syssoftInfo.versionId + ".apk");
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				// A file left from an earlier run is kept only when its checksum matches the
				// stored one; otherwise it is deleted and downloaded again.
				if (file.exists() == true
						&& !config.getString(SP_CRC_KEY, "").equals(
								CRC32.digest(file))) {
					file.delete();
				}
				if (file.exists()) {
					showUpdateDialog();
				} else {
					// ////////down new apk
					int totalLength = 0;
					if (file.exists())
						totalLength = (int) file.length();
					DownloadManager.createDownloadTask(syssoftInfo.download,
							1, file.getAbsolutePath(),
							new TransferListener() {
								@Override
								public void handleEvent(Event event) {
									// The install dialog is requested through the handler, and
									// only when the finished file's checksum matches the stored
									// one; a mismatch ends with no message.
									if (event.getTransferStatus() == Event.TRANSFER_STATUS_COMPLETED) {
										if (config.getString(SP_CRC_KEY, "")
												.equals(CRC32.digest(file))) {
											handler.sendEmptyMessage(DOWNLOAD_FINISH);
											Log.e(getClass().getName(),
													"handler send download finish！");
										}
									}
								}

								@Override
								public void handleProgress(String fileId,
										float percent) {
									Log.e(getClass().getName(), "progress:"
											+ percent);
								}
							});
				}
			}
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Created along with the singleton, so it is bound to the Looper of the thread that first
	 * called initInstance.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (DOWNLOAD_FINISH == msg.what) {
				Log.e(getClass().getName(), "end download show dialog");
				showUpdateDialog();
			} else if (CHECK_NET_FINISH == msg.what) {
				checkVersion();
			}
		}
	};

	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage("有新的版本，是否现在安装更新！")
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent i = new Intent(Intent.ACTION_VIEW);
								// Hands the downloaded file to the system package installer
								// through a file URI with the package MIME type.
								i.setDataAndType(Uri.parse(
										"file://" + file.getAbsolutePath()),
										"application/vnd.android.package-archive");
								mContext.startActivity(i);
							}
						});

		builder.setCancelable(true);
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (dialog != null) {
					dialog.cancel();
				}
			}
		});
		// The dialog field keeps the latest dialog; the negative button's parameter refers to the
		// clicked dialog, not to this field.
		dialog = builder.create();
		dialog.show();
	}

	private SyssoftInfo requestServer() throws IOException {
		SyssoftInfo syssoftInfo = null;
		try {
			// The reply must be JSON with an "app" object holding "version", "issuedate",
			// "download" and "checksum".
			String updateMessgeJson = getHttpString(mUrl, "utf-8");
			Log.e(getClass().getName(), "updateMessgeJson:" + updateMessgeJson);
			// In org.json, getJSONObject and getString throw on a missing key. That lands in the
			// catch below, which returns what was built so far, possibly an object with no
			// versionId.
			JSONObject appObject = new JSONObject(updateMessgeJson).getJSONObject("app");
			syssoftInfo = new SyssoftInfo();
			if (appObject != null) {
				syssoftInfo.versionId = appObject.getString("version");
				Log.e(getClass().getName(), "serverVersion:" + syssoftInfo.versionId);
				Log.e(getClass().getName(), "localVersion:" + mCurrentVersion);

				syssoftInfo.publishTime = appObject.getString("issuedate");
				Log.e(getClass().getName(), "syssoftInfo.publishTime:" + syssoftInfo.publishTime);
				syssoftInfo.download = appObject.getString("download");
				Log.e(getClass().getName(), "syssoftInfo.download:" + syssoftInfo.download);
				syssoftInfo.checksum = appObject.getString("checksum");
				Log.e(getClass().getName(), "syssoftInfo.checksum:" + syssoftInfo.checksum);
				SharedPreferences.Editor configEditor = config.edit();
				// commit writes synchronously, and an empty checksum is stored as "".
				configEditor.putString(SP_CRC_KEY, TextUtils.isEmpty(syssoftInfo.checksum) ? "" : syssoftInfo.checksum);
				configEditor.commit();
			}
			// An empty version string means there is no usable update, so null is returned.
			if (TextUtils.isEmpty(syssoftInfo.versionId)) {
				syssoftInfo = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return syssoftInfo;
	}

	public static String getHttpString(String sourceUrl, String default_encode)
			throws Exception {
		StringBuilder stringBuilder = new StringBuilder();
		BufferedReader reader = null;
		try {
			URL url = new URL(sourceUrl);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			reader = new BufferedReader(new InputStreamReader(connection
					.getInputStream(), default_encode));
			String line;
			// Each line is appended with "\n", so the result ends in a newline. The reader is
			// closed in finally, and errors are rethrown to the caller.
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line + "\n");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		return stringBuilder.toString();
	}

	/**
	 * Holds the fields parsed from the server reply; they are filled on the request thread and
	 * read by checkVersion on the handler thread.
	 */
	class SyssoftInfo {
		String versionId;
		String publishTime;
		String download;
		String checksum;
	}

}
