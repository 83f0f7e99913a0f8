package com.midato.shopberry.util;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Holds information about the font used in the app. This acts
 * as a singleton. The load method must be called at initialization.
 * If the font cannot be loaded, it will fail silently and will
 * throw an exception when .getTypeface is called. 
 */
public enum AppFont {
	HANDWRITING_FONT("handwriting.ttf");
	
	private String fileName;
	private Typeface typeface;
	
	private AppFont(String fileName) {
	  this.fileName = fileName;
	}
	
	public final Typeface getTypeface() {
		if(this.typeface == null) {
			throw new IllegalStateException("Font was not properly initialized on application start.");
		}
		
		return this.typeface;
	}
	
	/**
	 * Any load failure is only logged and leaves the typeface null, so a later getTypeface call
	 * throws IllegalStateException.
	 */
	public final void load(AssetManager assetManager) {
	  try {
	    this.typeface = Typeface.createFromAsset(assetManager,fileName);
	  } catch (Throwable t) {
	    Log.e("ShopBerry", "Can't initiate custom font: " + t.getMessage(), t);
	  }
	}
}
