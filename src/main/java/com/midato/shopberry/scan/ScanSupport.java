package com.midato.shopberry.scan;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Tells whether a barcode scanner app is installed.
 */
public final class ScanSupport {

	/** The intent action the barcode scanner app answers. */
	public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";

	private ScanSupport() {
	}

	/**
	 * @return true when an activity answers the barcode scanner intent
	 */
	public static boolean isAvailable(Context context) {
		// MATCH_DEFAULT_ONLY counts only activities that accept implicit intents, which are the
		// ones startActivity would resolve.
		return !context.getPackageManager().queryIntentActivities(new Intent(ACTION_SCAN),
				PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}
}
