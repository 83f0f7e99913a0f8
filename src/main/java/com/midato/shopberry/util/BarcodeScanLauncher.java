package com.midato.shopberry.util;

import android.app.Activity;
import android.content.Intent;

import com.midato.shopberry.scan.ScanSupport;

/**
 * Starts the barcode scanner app; its result comes back to the activity with request code 49374.
 */
public final class BarcodeScanLauncher {

	private final Activity activity;

	public BarcodeScanLauncher(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Starts the scan.
	 * @throws android.content.ActivityNotFoundException when no scanner app is installed
	 */
	public final void startScan() {
		// The activity's onActivityResult has to match this request code to pick up the scan
		// result.
		activity.startActivityForResult(new Intent(ScanSupport.ACTION_SCAN), 49374);
	}
}
