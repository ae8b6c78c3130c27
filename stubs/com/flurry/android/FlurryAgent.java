package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent (no served version has onStartSession(Context, String),
 * and its server can't be reached): it keeps one session open between the two calls and sends
 * nothing.
 */
public final class FlurryAgent {
	private static Context sessionContext;
	private static String apiKey;

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String key) {
		sessionContext = context;
		apiKey = key;
	}

	public static void onEndSession(Context context) {
		if (context == sessionContext) {
			sessionContext = null;
			apiKey = null;
		}
	}
}
