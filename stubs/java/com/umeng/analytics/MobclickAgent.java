// Stand-in for the Umeng analytics SDK's com.umeng.analytics.MobclickAgent: usage statistics have no
// server here, so nothing is recorded.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
