package com.solderel.nddaily.host;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test support: Android lets an app whose targetSdkVersion is below 21 start a service by an
 * implicit intent (it only logs a warning); Robolectric refuses every implicit one. The app
 * (targetSdkVersion 19) starts its scanner service by action, so tests that follow that edge use
 * this shadow: @Config(shadows = PreLollipopServiceIntents.class).
 */
@Implements(className = "android.app.ContextImpl")
public class PreLollipopServiceIntents extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		// Only a target of 21 or above keeps Robolectric's check. Below that, an implicit service
		// intent passes, as it does on a device.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
