/*
 * Wraps PackageManager and activity intents to query, install, uninstall and launch apps, and to
 * compare version names. Install and uninstall requests go out as custom broadcasts when a
 * receiver, activity or helper package for those actions is found; otherwise they open the system
 * install and delete screens. A broadcast carries the APK path or package name as a one-element
 * String array. isLocalVersionNew reads the installed version name and passes it to canBeUpdate,
 * which compares dotted or dashed numeric versions. All members are static and the class keeps no
 * state between calls.
 */
package com.velririx.android.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 应用AppUtil
 *
 */
public class AppUtil {

	private static final String LOG_TAG = AppUtil.class.getName();

	/**
	 * 默认安装广播
	 */
	public static final String DEFAULT_INSTALL = "com.android.AutoInstallFlash.INSTALL";

	/**
	 * 默认卸载广播
	 */
	public static final String DEFAULT_UNINSTALL = "com.android.AutoInstallFlash.UNINSTALL";

	/**
	 * 安装全路径保存KEY
	 */
	public static final String KEY_INSTALL = "key_install";

	/**
	 * 卸载packageName保存KEY
	 */
	public static final String KEY_UNINSTALL = "key_uninstall";

	/**
	 * 获取应用Package版本信息
	 *
	 * @param context
	 * @param packageName
	 * @return
	 */
	public static Map<String, Object> getAppInfo(Context context, String packageName) {
		// Stays null when the package is not found or any lookup throws, so callers must
		// null-check; on success the map holds five keys: versionCode, versionName, appName,
		// className and launcherClassName.
		Map<String, Object> appInfoMap = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
					StringUtil.toString(packageName), 0);
			if (packageInfo != null && packageInfo.applicationInfo != null) {
				appInfoMap = new HashMap<String, Object>();
				appInfoMap.put("versionCode", packageInfo.versionCode);
				appInfoMap.put("versionName", packageInfo.versionName);
				appInfoMap.put("appName", packageInfo.applicationInfo.loadLabel(context.getPackageManager()));
				appInfoMap.put("className", StringUtil.toString(packageInfo.applicationInfo.className));
				// The value stored is the launch Intent returned by PackageManager, which is null
				// when the package has no launcher entry.
				appInfoMap.put("launcherClassName", context.getPackageManager().getLaunchIntentForPackage(packageName));
			}

		} catch (PackageManager.NameNotFoundException e) {
			Log.e(SystemUtil.class.getName(), "没找到已安装的apk包");
		} catch (Exception e) {
		}
		return appInfoMap;
	}

	/**
	 * 确认应用是否安装
	 *
	 * @param packageName
	 * @return
	 */
	static public boolean checkAppInstall(Context context, String packageName) {
		// True only when the package resolves and its ApplicationInfo reports a non-empty package
		// name; a NameNotFoundException leaves it false.
		boolean result = false;
		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pkgInfo = pm.getPackageInfo(StringUtil.toString(packageName), 0);
			if (pkgInfo != null && pkgInfo.applicationInfo != null) {
				if (!StringUtil.isEmpty(pkgInfo.applicationInfo.packageName)) {
					result = true;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			System.out.println("NameNotFoundException ::->" + packageName);
		}
		return result;
	}

	/**
	 * APK文件信息
	 *
	 * @param context
	 * @param apkFilePath
	 * @return
	 */
	public static Map<String, Object> getApkFileInfo(Context context, String apkFilePath) {
		Map<String, Object> appInfoMap = null;
		try {
			// A missing file returns null early, so null can mean no file, an unparsable archive
			// or an exception; otherwise the map holds versionName and versionCode.
			if (!new File(apkFilePath).exists()) {
				return null;
			}
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkFilePath,
					PackageManager.GET_ACTIVITIES);
			if (packageInfo == null) {
				return appInfoMap;
			}
			appInfoMap = new HashMap<String, Object>();
			appInfoMap.put("versionName", packageInfo.versionName);
			appInfoMap.put("versionCode", packageInfo.versionCode);
		} catch (Exception e) {
		}
		return appInfoMap;
	}

	/**
	 * 系统默认安装应用
	 *
	 * @param context
	 * @param apkPath
	 */
	public static void defaultInstallApp(Context context, String apkPath) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			// NEW_TASK lets the activity start from a non-Activity context such as a Service or
			// the application context.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://" + StringUtil.toString(apkPath)),
					"application/vnd.android.package-archive");
			context.startActivity(i);
		} catch (Exception e) {

			// If the installer cannot be started, the APK at that path is deleted before the error
			// is logged, so a later call with the same path finds no file.
			File file = new File(apkPath);
			if (file != null && file.exists()) {
				file.delete();
			}
			Log.e(LOG_TAG, "安装应用[" + apkPath + "]异常...", e);
		}
	}

	/**
	 * 系统默认卸载应用
	 *
	 * @param context
	 * @param appPackageName
	 */
	public static void defaultUninstallApp(Context context, String appPackageName) {
		try {
			Uri packageURI = Uri.parse("package:" + StringUtil.toString(appPackageName));
			Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
			context.startActivity(intent);
		} catch (Exception e) {
			Log.e(LOG_TAG, "卸载应用[" + appPackageName + "]异常...", e);
		}
	}

	/**
	 * 启动应用
	 *
	 * @param context
	 * @param appPackageName
	 */
	public static void startApplication(Context context, String appPackageName) {
		Intent intent = null;
		try {

			PackageManager packageManager = context.getPackageManager();
			// Null when the package is not installed or has no launcher activity; that case is
			// logged, not thrown.
			intent = packageManager.getLaunchIntentForPackage(appPackageName);

			if (intent != null) {
				context.startActivity(intent);
			} else {
				Log.e(LOG_TAG, "启动应用[" + appPackageName + "]时获取应用Intent失败...");
			}

		} catch (Exception e) {
			Log.e(LOG_TAG, "启动应用[" + appPackageName + "," + intent + "]", e);
		}
	}

	// 1.本地安装的应用版本号最大
	// 2.远程发布的最新版本号没有进行设置
	static public boolean isLocalVersionNew(Context context, String packageName, String serviceVersionName) {
		// True when the server gave no version, or when the installed version name is present and
		// canBeUpdate(server, installed) reports no update. For server 1.2.0 and installed 1.3.0
		// the comparison stops at 2 < 3, so this returns true. A missing package or an empty
		// installed version gives false.
		boolean result = false;
		// :: result = true 用true，方法简单处理
		if (StringUtil.isEmpty(serviceVersionName)) {
			result = true;
		} else {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageInfo(StringUtil.toString(packageName), 0);
				String appVersionName = null;

				if (pkgInfo != null && pkgInfo.applicationInfo != null) {
					appVersionName = StringUtil.toString(pkgInfo.versionName);
				}

				if (!StringUtil.isEmpty(appVersionName)) {
					if (!canBeUpdate(serviceVersionName, appVersionName)) {
						result = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(LOG_TAG, "NameNotFoundException ::->" + packageName);
			}
		}

		return result;
	}

	/**
	 * 版本号比较,服务器版本更新了，就可以更新 兼容“\\d+\\.\\d+\\.\\d+”和“\\d{4}-\\d{2}-\\d{2}”两种方式
	 *
	 * @param newVersion
	 * @param oldVersion
	 * @return
	 */
	static public boolean canBeUpdate(String newVersion, String oldVersion) {
		// The format is chosen from newVersion alone, and oldVersion must match the same one. An
		// unrecognised newVersion never triggers an update, while an empty or differently
		// formatted oldVersion always does.
		boolean needUpdate = false;

		final String patternStr1 = "\\d+\\.\\d+\\.\\d+";
		final String patternStr2 = "\\d{4}-\\d{2}-\\d{2}";
		final String codespit1 = "\\.";
		final String codespit2 = "-";

		// :: 版本号格式判定
		String pattern = null;
		String codespit = null;

		if (newVersion.matches(patternStr1)) {
			pattern = patternStr1;
			codespit = codespit1;
		} else if (newVersion.matches(patternStr2)) {
			pattern = patternStr2;
			codespit = codespit2;
		}

		if (pattern == null) {
			needUpdate = false;
		} else {

			if (TextUtils.isEmpty(oldVersion) || !oldVersion.matches(pattern)) {
				// 本地没有版本号或版本号格式失效，更新一下
				needUpdate = true;
			} else {

				if (newVersion.matches(pattern)) {

					// Both strings matched the same pattern, so the two arrays have equal length
					// and indexing by the local length stays in range.
					String[] serverVersionCodeArray = newVersion.split(codespit);
					String[] localVersionCodeArray = oldVersion.split(codespit);

					// Parts are compared left to right as integers, and the first difference
					// decides. For 1.10.0 against 1.9.5: 1 = 1, then 10 > 9, so the result is
					// true. Equal versions run through every part and stay false.
					for (int i = 0; i < localVersionCodeArray.length; i++) {
						if (Integer.parseInt(serverVersionCodeArray[i]) > Integer.parseInt(localVersionCodeArray[i])) {
							needUpdate = true;
							break;
						} else if (Integer.parseInt(serverVersionCodeArray[i]) < Integer
								.parseInt(localVersionCodeArray[i])) {
							break;
						}
					}
				}
			}
		}

		return needUpdate;
	}

	/**
	 * 一键自动安装路径下的apk文件 注:sd卡下apk存放的目录结构因需考虑安装apk后, 返回apk路径时对文件操作的方便性 新建文件夹和覆盖策略,
	 * 特使用不同目录和文件命名来过渡
	 * 
	 * @param apkPath
	 *            apk文件在sd卡中的路径
	 * @return 已发起安装（静默广播或系统安装界面）返回true，apk无效时返回false
	 */
	public static boolean silentInstallApk(Context context, String apkPath, boolean enabledSilent) {
		boolean result = false;
		// Installation is attempted only for a non-empty path to an existing file that
		// PackageManager parses with both a package name and a version name; otherwise nothing is
		// sent and the result is false.
		if (!StringUtil.isEmpty(apkPath)) {
			File apkFile = new File(apkPath);
			if (apkFile != null && apkFile.exists()) {
				if (checkingApkAvailable(context, apkPath)) {

					// :: 兼容判断
					if (enabledSilent && isInstallerAvailable(context)) {

						// :: 配合文件 AndroidManifest.xml 方式
						Intent intent = new Intent();
						// Silent route: the path goes as a one-element array in the KEY_INSTALL
						// extra of the custom broadcast.
						intent.setAction(DEFAULT_INSTALL);
						intent.putExtra(KEY_INSTALL, new String[] { apkPath.trim() });
						context.sendBroadcast(intent);
					} else {
						// ::系统默认方式
						Intent i = new Intent(Intent.ACTION_VIEW);
						// Fallback opens the system installer; setFlags replaces any flags with
						// NEW_TASK so the activity can start outside an Activity.
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						i.setDataAndType(Uri.parse("file://" + apkPath.trim()),
								"application/vnd.android.package-archive");
						context.startActivity(i);
					}
					// True means a request was dispatched, not that installation finished; no
					// outcome is reported back.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 静默卸载应用
	 * 
	 * @param context
	 * @param packageName
	 */
	public static boolean silentUninstallApk(Context context, String packageName, boolean enabledSilent) {
		boolean result = false;
		if (!StringUtil.isEmpty(packageName)) {
			try {

				// Without enabledSilent, or when no handler for the uninstall action is found, the
				// system delete screen opens instead. Either way the result is true unless
				// dispatch throws; the exception is then logged and the result is false.
				if (enabledSilent && isUninstallAvailable(context)) {
					Intent intent = new Intent();
					intent.setAction(DEFAULT_UNINSTALL);
					intent.putExtra(KEY_UNINSTALL, new String[] { StringUtil.toString(packageName) });
					context.sendBroadcast(intent);
				} else {
					Uri packageURI = Uri.parse("package:" + packageName);
					Intent intent = new Intent(Intent.ACTION_DELETE, packageURI);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				result = true;
			} catch (Exception e) {
				Log.e(LOG_TAG, "卸载应用[" + packageName + "]失败...", e);
			}
		}
		return result;
	}

	// -------------------------------------------------------------------------------------
	/**
	 * 安装工具是否可用
	 * 
	 * @return
	 */
	public static boolean isInstallerAvailable(Context context) {
		// Starts true and becomes false only when no broadcast receiver, no activity and no helper
		// package resolve for the install action. getPackageInfo throws NameNotFoundException for
		// a missing package, and the catch turns that into false as well.
		boolean result = true;
		try {

			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent();
			intent.setAction(DEFAULT_INSTALL);

			// 一.系统应用
			List<ResolveInfo> receiversList = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
			// 确保系统中有能接受该广播的应用接受器
			if (receiversList.size() <= 0) {
				// 二.非系统应用
				List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
				if (activityList.size() <= 0) {
					if (null == packageManager.getPackageInfo("com.android.AutoInstallFlash", PackageManager.GET_ACTIVITIES)) {
						result = false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}

		return result;
	}

	/**
	 * 卸载工具是否有效
	 * 
	 * @return
	 */
	public static boolean isUninstallAvailable(Context context) {
		// Same three-step probe as isInstallerAvailable, applied to the uninstall action and
		// checking the same helper package name.
		boolean result = true;
		try {

			PackageManager packageManager = context.getPackageManager();
			Intent intent = new Intent();
			intent.setAction(DEFAULT_UNINSTALL);

			// 一.系统应用
			List<ResolveInfo> receiversList = packageManager.queryBroadcastReceivers(intent, PackageManager.GET_INTENT_FILTERS);
			// 确保系统中有能接受该广播的应用接受器
			if (receiversList.size() <= 0) {
				// 二.非系统应用
				List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
				if (activityList.size() <= 0) {
					if (null == packageManager.getPackageInfo("com.android.AutoInstallFlash", PackageManager.GET_ACTIVITIES)) {
						result = false;
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	/**
	 * apk有效性判定
	 * 
	 * @param apkPath
	 * @return
	 */
	public static boolean checkingApkAvailable(Context context, String apkPath) {
		boolean result = true;
		PackageManager packageManager = context.getPackageManager();
		// Parses the archive without installing it; a null result means the file is not a readable
		// APK.
		PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
		if (packageInfo == null) {
			return false;
		}
		ApplicationInfo appInfo = packageInfo.applicationInfo;
		if (packageManager == null || appInfo == null) {
			return false;
		}
		String packageName = appInfo.packageName;
		String version = packageInfo.versionName;
		// An archive lacking a package name or a version name is rejected, so silentInstallApk
		// sends nothing for it.
		if (StringUtil.isEmpty(packageName) || StringUtil.isEmpty(version)) {
			return false;
		}
		return result;
	}

}
