package com.flurry.android;

import android.content.Context;

/**
 * Plain stand-in for the Flurry analytics agent (a service, not rebuilt): sessions are accepted
 * and nothing is sent.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
