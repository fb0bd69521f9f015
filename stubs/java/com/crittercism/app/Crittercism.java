package com.crittercism.app;

import android.content.Context;

/**
 * Plain stand-in for the Crittercism crash reporter (a service, not rebuilt): init accepts the
 * app id and reports nothing.
 */
public final class Crittercism {

	private Crittercism() {
	}

	public static void init(Context context, String appId) {
	}
}
