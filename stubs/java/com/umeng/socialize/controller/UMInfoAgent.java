// Stand-in for the Umeng social SDK's com.umeng.socialize.controller.UMInfoAgent: tells whether a
// platform is signed in; the sign-ins are kept in the app's shared preferences (platform -> uid).
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMInfoAgent {
	public static boolean isOauthed(Context context, SHARE_MEDIA platform) {
		return uid(context, platform) != null;
	}

	static String uid(Context context, SHARE_MEDIA platform) {
		return oauths(context).getString(platform.name(), null);
	}

	static SharedPreferences oauths(Context context) {
		return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
	}
}
