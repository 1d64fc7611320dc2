// Stand-in for the Google Analytics SDK's com.google.android.apps.analytics.GoogleAnalyticsTracker:
// sends nothing; it only keeps the last page view tracked.
package com.google.android.apps.analytics;

import android.content.Context;

public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();
	private volatile String lastPageView;

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	public void startNewSession(String accountId, Context context) {
	}

	public void stopSession() {
	}

	public void trackPageView(String page) {
		lastPageView = page;
	}

	public String getLastPageView() {
		return lastPageView;
	}

	/** Nothing is ever sent, so no dispatch starts. */
	public boolean dispatch() {
		return false;
	}
}
