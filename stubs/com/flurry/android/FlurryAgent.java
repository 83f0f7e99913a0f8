package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, which no registry serves. It records nothing and
 * sends nothing; the screens call it at start and stop as they would the real agent.
 */
public final class FlurryAgent {
	private FlurryAgent() {
	}

	/**
	 * Empty here; the real agent starts a session.
	 */
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onPageView() {
	}

	public static void onEndSession(Context context) {
	}
}
