/*
 * On the install action, opens the package installer for a downloaded file and reports status 2
 * for its message on a background thread. It also maps download URLs to local cache paths. Binding
 * returns null.
 */
package com.velririx.android.push;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;

import com.velririx.android.util.MD5Util;

public class PushNotificationService extends Service{

	public static final String PUSH_INSTALL_NOTIFICATION_ACTION = "com.velririx.flag.push.install.notfication.action";
	public static final String PUSH_NOTIFICATION_LOCAL_PATH = "PUSH_NOTIFICATION_LOCAL_PATH";
	public static final String PUSH_NOTIFICATION_MSGID = "PUSH_NOTIFICATION_MSGID";
	
	/***** 默认的基路径 *****/
	protected static final String BASEPATH = Environment.getExternalStorageDirectory() + "/sdcard_ext/data/com.velririx.flag.push/";
	
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		// A null intent is treated as having no action and is ignored.
		String action = (intent==null ?null: intent.getAction());
		if(PUSH_INSTALL_NOTIFICATION_ACTION.equals(action)){
			String localPath = intent.getStringExtra(PUSH_NOTIFICATION_LOCAL_PATH);
			final String msgId = intent.getStringExtra(PUSH_NOTIFICATION_MSGID);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(Uri.parse("file://" + localPath), "application/vnd.android.package-archive");
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			// The network reply runs off the main thread. Its failures are only printed and never
			// reach the caller.
			new Thread(){
				@Override
				public void run() {
					try {
						PushNao nao = PushNao.getInstance(PushNao.class, PushNotificationService.this);
						nao.replyStatus(PushNotificationService.this, msgId, 2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	/**
	 * A null URL gives null, and a path starting with "/" is used as is. Anything else becomes
	 * BASEPATH, then subBase plus "/" when subBase is non-empty, then the URL's MD5. Example:
	 * subBase "apk" gives BASEPATH + "apk/" + hash.
	 */
	public static String getLocalPath(String sourceUrl, String subBase){
		String localPath = null;
		if(sourceUrl==null){
		}else if(sourceUrl.startsWith("/")){
			localPath = sourceUrl;
		}else{
			localPath = BASEPATH + (TextUtils.isEmpty(subBase) ? "" : (subBase + "/")) + MD5Util.getStringMD5(sourceUrl);
		}
		return localPath;
	}
}
