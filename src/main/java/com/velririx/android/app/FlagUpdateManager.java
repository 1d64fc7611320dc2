package com.velririx.android.app;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velririx.android.R;
import com.velririx.android.base.ApkDownloadManager;
import com.velririx.android.base.BaseNao;
import com.velririx.android.base.DownloadRunnable;
import com.velririx.android.push.PushApp;
import com.velririx.android.push.PushNao;
import com.velririx.android.push.PushNotificationService;
import com.velririx.android.util.Logger;
import com.velririx.android.util.MD5Util;
import com.velririx.android.util.NDConfigure;
import com.velririx.android.util.StringUtil;

import java.io.File;
import java.net.ConnectException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Keeps an app up to date and installs pushed apps.
 * <p>
 * The update service (URL_UPDATE) answers a JSON object that maps each app mark to its newest
 * package: {"NDDAILY_FOR_NDMEDIA":{"version":"1.1.0","url":"http://...apk","checksum":"md5 hex"}}.
 * A newer package is downloaded in the background and, once its MD5 matches, offered for
 * install; pushed apps (PushNao) are downloaded the same way and offered by a notification.
 */
public class FlagUpdateManager {

	private static final String TAG = "FlagUpdateManager";
	private static final String URL_UPDATE = NDConfigure.getProperty("URL_UPDATE", "http://update.example/flag/version.json");
	/**
	 * Created lazily under the class lock in getInstance.
	 */
	private static FlagUpdateManager instance;

	/** The newer package found by the last check, while it downloads. */
	private volatile String updateUrl;
	/**
	 * volatile, as these are written on the check's thread and read by the dialogs on the UI
	 * thread.
	 */
	private volatile String updatePath;
	/** The downloaded and verified newer package, ready to install. */
	private volatile String readyPath;

	public static synchronized FlagUpdateManager getInstance() {
		if (instance == null) {
			instance = new FlagUpdateManager();
		}
		return instance;
	}

	/**
	 * Asks the update service in the background whether a newer package than versionName exists
	 * for appmark and downloads it.
	 */
	public void checkUpadatePackage(Context context, final String appmark, final String versionName) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpResponse response = BaseNao.getHttpClient().execute(new HttpGet(URL_UPDATE));
					// The body is read before the status check, so the entity is consumed either
					// way.
					String body = EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						// A non-200 reply is only logged by the catch below.
						throw new ConnectException(response.getStatusLine().toString());
					}
					// An app mark missing from the reply means no update, not an error.
					JSONObject app = new JSONObject(body).optJSONObject(appmark);
					// version, url and checksum must all be present; a missing one throws and is
					// only logged.
					if (app != null && isNewer(app.getString("version"), versionName)) {
						String url = app.getString("url");
						final String localPath = PushNotificationService.getLocalPath(url, appmark);
						// Set before the download starts, so showDownloadDialog can find it while
						// it runs.
						updateUrl = url;
						updatePath = localPath;
						download(url, localPath, app.getString("checksum"), new Runnable() {
							@Override
							public void run() {
								// Set only after the MD5 matched, so showUpdateDialog offers only
								// a verified file.
								readyPath = localPath;
							}
						});
					}
				} catch (Exception e) {
					Logger.getInstance().e(TAG, "checkUpadatePackage: " + e);
				}
			}
		}.start();
	}

	/**
	 * Shows that the newer package is downloading, if it is.
	 */
	public void showDownloadDialog(Context context) {
		// A null path means no newer package was found in this process.
		DownloadRunnable runnable = updatePath == null ? null
				: ApkDownloadManager.getInstance().findDownloadRunnable(updateUrl, updatePath);
		if (runnable != null) {
			new AlertDialog.Builder(context).setTitle("软件更新")
					.setMessage("新版本正在下载中（" + runnable.getProgress() + "%），下载完成后将提示安装。")
					.setPositiveButton("确定", null).show();
		}
	}

	/**
	 * Offers to install the newer package, if it is downloaded.
	 */
	public void showUpdateDialog(final Context context) {
		// Read once, as the check's thread may change readyPath meanwhile.
		final String localPath = readyPath;
		// The file is checked again, since it may have been deleted after it was verified.
		if (localPath != null && new File(localPath).exists()) {
			new AlertDialog.Builder(context).setTitle("软件更新").setMessage("有新的版本，是否现在安装更新！")
					.setPositiveButton("安装", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No msgId is passed, since an update install comes from no push
							// message.
							context.startService(installIntent(context, localPath, null));
						}
					}).setNegativeButton("以后再说", null).show();
		}
	}

	/**
	 * Fetches the apps pushed to appmark in the background, downloads each and notifies that it
	 * can be installed; opening the notification installs it and replies the status.
	 */
	public void requestPushMessages(final Context context, final String appmark) {
		new Thread() {
			@Override
			public void run() {
				try {
					PushNao nao = PushNao.getInstance(PushNao.class, context);
					for (final PushApp app : nao.getPushAppsByHttp(context, appmark)) {
						final String localPath = PushNotificationService.getLocalPath(app.getUrl(), null);
						download(app.getUrl(), localPath, app.getChecksum(), new Runnable() {
							@Override
							public void run() {
								notifyInstall(context, app, localPath);
							}
						});
					}
				} catch (Exception e) {
					Logger.getInstance().e(TAG, "requestPushMessages: " + e);
				}
			}
		}.start();
	}

	private void notifyInstall(Context context, PushApp app, String localPath) {
		// The url's hash is both the notification id and the request code, so a repeat push of the
		// same url replaces its notification and, with FLAG_UPDATE_CURRENT, its intent extras.
		int id = app.getUrl().hashCode();
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.push_notification_layout);
		views.setImageViewResource(R.id.push_notification_logo_image, context.getApplicationInfo().icon);
		views.setTextViewText(R.id.push_notification_content_title, app.getAppName());
		views.setTextViewText(R.id.push_notification_content_text, app.getContent());
		Intent intent = installIntent(context, localPath, app.getMsgId());
		Notification notification = new Notification.Builder(context).setSmallIcon(context.getApplicationInfo().icon)
				.setTicker(app.getAppName()).setContent(views).setAutoCancel(true)
				.setContentIntent(PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT))
				.getNotification();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private static Intent installIntent(Context context, String localPath, String msgId) {
		Intent intent = new Intent(context, PushNotificationService.class);
		intent.setAction(PushNotificationService.PUSH_INSTALL_NOTIFICATION_ACTION);
		intent.putExtra(PushNotificationService.PUSH_NOTIFICATION_LOCAL_PATH, localPath);
		intent.putExtra(PushNotificationService.PUSH_NOTIFICATION_MSGID, msgId);
		return intent;
	}

	/**
	 * Runs ready once localPath holds the package with the given MD5: at once if it is already
	 * there, else after the download (resumed from a partial file); a mismatching download is
	 * deleted.
	 */
	private static void download(String url, String localPath, final String checksum, final Runnable ready) {
		// A file that is already present and matches is not downloaded again.
		if (matches(localPath, checksum)) {
			ready.run();
			return;
		}
		ApkDownloadManager.getInstance().start(new ApkDownloadManager.DownloadRunnableCreater() {
			@Override
			public DownloadRunnable createDownloadRunnable() {
				DownloadRunnable runnable = new DownloadRunnable();
				runnable.setChecksum(checksum);
				return runnable;
			}
		}, url, localPath, new DownloadRunnable.OnDownloadListener() {
			@Override
			public void onFinish(DownloadRunnable runnable, String remotePath, String localPath, String checksum) {
				// Verified again here, whatever the runnable itself checked.
				if (matches(localPath, checksum)) {
					ready.run();
				} else {
					// Deleted so the next try starts afresh rather than resuming the mismatching
					// file.
					new File(localPath).delete();
				}
			}

			// Progress, start, pause and termination are ignored; ready runs only from onFinish.
			@Override
			public void onProgress(int percent) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onTerminate(DownloadRunnable runnable) {
			}

			@Override
			public void onPause(DownloadRunnable runnable) {
			}
		}, null, null);
	}

	private static boolean matches(String localPath, String checksum) {
		File file = new File(localPath);
		// checksum must not be null; a missing file gives false before any hashing.
		return file.isFile() && checksum.equalsIgnoreCase(MD5Util.getFileMD5String(file));
	}

	/**
	 * Compares dotted version names part by part as numbers ("1.10" is newer than "1.9"); a
	 * missing or non-numeric part counts as 0.
	 */
	private static boolean isNewer(String version, String current) {
		// The dot is escaped, as split takes a regular expression.
		String[] parts = version.split("\\."), currentParts = StringUtil.toString(current).split("\\.");
		for (int i = 0; i < Math.max(parts.length, currentParts.length); i++) {
			// Example: "1.2" against "1.2.0" compares 1 to 1, 2 to 2 and 0 to 0, so it is not
			// newer.
			int a = i < parts.length ? StringUtil.toInteger(parts[i], 0) : 0;
			int b = i < currentParts.length ? StringUtil.toInteger(currentParts[i], 0) : 0;
			if (a != b) {
				return a > b;
			}
		}
		// Equal versions are not newer.
		return false;
	}
}
