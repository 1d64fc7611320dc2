// Stand-in for the Umeng social SDK's com.umeng.socialize.controller.UMSocialService: sign-in and
// share with no server. Signing in stores a new uid for the platform (see UMInfoAgent); a share is
// kept here (getLastShare*) and posted nowhere. Status 200 means success, 401 "not signed in".
// Listeners are called on the main thread, as the SDK's are.
package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners.SnsPostListener;
import com.umeng.socialize.controller.listener.SocializeListeners.SocializeClientListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMAuthListener;
import com.umeng.socialize.controller.listener.SocializeListeners.UMDataListener;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class UMSocialService {
	private static final int OK = 200;
	private static final int NOT_SIGNED_IN = 401;

	private final SocializeConfig config = new SocializeConfig();
	private final SocializeEntity entity = new SocializeEntity();
	private String shareContent;
	private UMImage shareMedia;
	private String lastShareContent;
	private UMImage lastShareMedia;

	UMSocialService() {
	}

	public SocializeConfig getConfig() {
		return config;
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage media) {
		shareMedia = media;
	}

	public String getLastShareContent() {
		return lastShareContent;
	}

	public UMImage getLastShareMedia() {
		return lastShareMedia;
	}

	/** Signs the platform in (keeping its uid if it already was) and hands back the uid. */
	public void doOauthVerify(final Context context, final SHARE_MEDIA platform, final UMAuthListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart(platform);
				String uid = UMInfoAgent.uid(context, platform);
				if (uid == null) {
					uid = UUID.randomUUID().toString();
					UMInfoAgent.oauths(context).edit().putString(platform.name(), uid).commit();
				}
				Bundle value = new Bundle();
				value.putString("uid", uid);
				listener.onComplete(value, platform);
			}
		});
	}

	public void deleteOauth(final Context context, final SHARE_MEDIA platform, final SocializeClientListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				UMInfoAgent.oauths(context).edit().remove(platform.name()).commit();
				listener.onComplete(OK, entity);
			}
		});
	}

	/** The signed-in account's info; with no profile server, its screen name is its uid. */
	public void getPlatformInfo(final Context context, final SHARE_MEDIA platform, final UMDataListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				String uid = UMInfoAgent.uid(context, platform);
				if (uid == null) {
					listener.onComplete(NOT_SIGNED_IN, null);
				} else {
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("uid", uid);
					info.put("screen_name", uid);
					listener.onComplete(OK, info);
				}
			}
		});
	}

	/** Shares the content and image set so far, if the platform is signed in. */
	public void directShare(final Context context, final SHARE_MEDIA platform, final SnsPostListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onStart();
				if (!UMInfoAgent.isOauthed(context, platform)) {
					listener.onComplete(platform, NOT_SIGNED_IN, entity);
				} else {
					lastShareContent = shareContent;
					lastShareMedia = shareMedia;
					listener.onComplete(platform, OK, entity);
				}
			}
		});
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
