/*
 * Holds the one Application object in a static field so static helpers can reach its context,
 * content resolver, currency and screen density. onCreate sets that field first, then loads the
 * handwriting font and the measures.
 */
package com.midato.shopberry;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;

import com.midato.shopberry.util.AppFont;
import com.midato.shopberry.util.MeasureParser;

import java.util.Currency;
import java.util.Locale;

public class ShopBerryApplication extends Application {

	private static ShopBerryApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		// getContext and getResolver dereference this field, so they fail if they are called
		// before onCreate has run.
		instance = this;
		AppFont.HANDWRITING_FONT.load(getAssets());
		MeasureParser.loadMeasures(this);
	}

	public static ShopBerryApplication getInstance() {
		return instance;
	}

	public static Context getContext() {
		return instance.getApplicationContext();
	}

	public static ContentResolver getResolver() {
		return instance.getContentResolver();
	}

	public Currency getCurrency() {
		return Currency.getInstance(Locale.getDefault());
	}

	public int getDensityDpi() {
		return getResources().getDisplayMetrics().densityDpi;
	}
}
