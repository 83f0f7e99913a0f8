/*
 * Shows a string resource as a toast. Four methods use the short duration and the two error
 * methods use the long one, and all of them pass through toast.
 */
package com.midato.shopberry.ui;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts from string resources: messages short, errors long. The optional arguments fill the
 * string's format placeholders.
 */
public final class ToastHelper {

	/**
	 * Static methods only; never instantiated.
	 */
	private ToastHelper() {
	}

	public static void show(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_SHORT, resId, args);
	}

	public static void showMessage(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_SHORT, resId, args);
	}

	public static void showInfo(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_SHORT, resId, args);
	}

	public static void showToast(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_SHORT, resId, args);
	}

	public static void showError(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_LONG, resId, args);
	}

	public static void showErrorToast(Context context, int resId, Object... args) {
		toast(context, Toast.LENGTH_LONG, resId, args);
	}

	private static void toast(Context context, int duration, int resId, Object... args) {
		// With no arguments the plain string is shown, so a '%' in it is not read as a format
		// placeholder; with arguments it is formatted.
		Toast.makeText(context, args.length == 0 ? context.getString(resId)
				: context.getString(resId, args), duration).show();
	}
}
