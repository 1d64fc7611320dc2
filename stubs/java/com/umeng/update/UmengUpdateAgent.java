// Stand-in for the Umeng update SDK's com.umeng.update.UmengUpdateAgent: its update server can't be
// had here, so a check never finds an update and shows nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void update(Context context) {
	}
}
